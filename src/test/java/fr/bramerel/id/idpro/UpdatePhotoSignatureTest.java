/*
 * Drives the app under Robolectric against the in-memory StubBackend to check the retake of a
 * refused photo or signature. Each test seeds a logged-in account with one order whose check
 * states it sets itself. It then goes from the home warning to the detail screen and answers the
 * camera or signature activity with a generated bitmap. Finally it asserts on both the screen and
 * the order held in the back end. The success tests rely on the stub setting photoOK or signaOK
 * back to 0 on a retake; the failure tests break the upload by removing the order or by pointing
 * the host at a closed port.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import backend.StubBackend;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.activities.APSignatureActivity;
import fr.bramerel.id.idpro.fragments.APDetailFragment;
import fr.bramerel.id.idpro.fragments.APHistoriqueFragment;
import fr.bramerel.id.idpro.fragments.APUpdatePhotoFragment;
import fr.bramerel.id.idpro.fragments.APUpdateSignatureFragment;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;
import fr.bramerel.id.idpro.webservices.APWebServicesConstantes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * Updating the photo and the signature: a permis order (type 5) whose photo or signature the back office refused is
 * mended from its detail screen, reached from the home screen's warning.
 */
public class UpdatePhotoSignatureTest extends APTestCase {

    @Test
    public void refusedPhotoIsRetakenFromTheOrderDetail() {
        // Photo state 2 (refused, retake) and signature state 1 (accepted), so the home warning
        // must be the photo one.
        StubBackend.Commande commande = refusedOrder("update-photo@test.fr", 2, 1);
        openDetail(R.string.Photo_refusee);
        click(R.id.photoTextView);
        screen(APUpdatePhotoFragment.class);
        // The odd width 41 is traced below: it must reach the preview and then the uploaded bytes
        // unchanged.
        answerCamera(41, 53);
        // Reads the bitmap back out of the preview, so the width shows the camera's picture is
        // displayed at the size it was returned.
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.userImageView)).getDrawable()).getBitmap();
        assertEquals(41, shown.getWidth());

        // Sending posts the photo; the success dialog's positive button then leads back to the
        // history list.
        click(R.id.validerTextView);
        AlertDialog done = dialog();
        assertEquals(string(R.string.La_photo_a_bien_ete), message(done));
        press(done, DialogInterface.BUTTON_POSITIVE);
        screen(APHistoriqueFragment.class);
        // The stub's commande/miseajourPhoto stores the file part named photo, sets photoOK back
        // to 0 (pending) and empties motifRefus.
        assertEquals(0, commande.photoOK);
        // Decoding the stored bytes proves the upload carried a real image of the same 41-pixel
        // width, whatever format the app encoded it in.
        assertEquals(41, BitmapFactory.decodeByteArray(commande.photo, 0, commande.photo.length).getWidth());
    }

    @Test
    public void refusedSignatureIsRedrawnFromTheOrderDetail() {
        // The reverse of the photo case: photo accepted (1), signature refused (2).
        StubBackend.Commande commande = refusedOrder("update-signature@test.fr", 1, 2);
        openDetail(R.string.Signature_refusee);
        // Only the signature retake is offered: no photo link, no plaquette to share.
        assertEquals((string(R.string.etat12) + string(R.string.etat17)).toUpperCase(), text(R.id.etatTextView));
        assertEquals(View.GONE, view(R.id.photoTextView).getVisibility());
        assertEquals(View.GONE, view(R.id.plaquetteImageView).getVisibility());
        assertEquals(View.GONE, view(R.id.mailTextView).getVisibility());
        // The signature link opens the update screen, which starts APSignatureActivity for a
        // result; the test reads that pending request instead of running the activity.
        click(R.id.signatureTextView);
        screen(APUpdateSignatureFragment.class);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(APSignatureActivity.class.getName(), request.intent.getComponent().getClassName());
        // receiveResult below matches the answer to this request by its intent, so the request
        // must be taken here first.
        assertEquals(123, request.requestCode);

        // A 71 x 29 white bitmap, encoded as PNG (lossless, so quality 100 changes nothing) and
        // passed as bytes under "bitmap".
        Bitmap signature = Bitmap.createBitmap(71, 29, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        signature.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Returning RESULT_OK sends the signature straight away: the success dialog follows with
        // no tap on a send button, unlike the photo path.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("bitmap", png.toByteArray()));

        AlertDialog done = dialog();
        assertEquals(string(R.string.La_signature_a_bien_ete), message(done));
        // The loading overlay must already be hidden when the dialog shows, so a finished upload
        // does not leave the screen blocked.
        assertEquals(View.GONE, activity.mainLoadingLayout.getVisibility());
        press(done, DialogInterface.BUTTON_POSITIVE);
        screen(APHistoriqueFragment.class);
        // Same reset as in the photo case, on signaOK.
        assertEquals(0, commande.signaOK);
        assertEquals(71, BitmapFactory.decodeByteArray(commande.signature, 0, commande.signature.length).getWidth());
    }

    @Test
    public void photoOfAnOrderGoneFromTheBackEndShowsTheErrorBar() {
        StubBackend.Commande commande = refusedOrder("update-photo-gone@test.fr", 2, 1);
        openDetail(R.string.Photo_refusee);
        click(R.id.photoTextView);
        screen(APUpdatePhotoFragment.class);
        answerCamera(20, 20);
        // The order is removed under the back end's lock, as the store requires while its HTTP
        // thread may be reading it; the app then posts for an id that no longer exists.
        synchronized (backend) {
            backend.commandes.remove(commande.id);
        }
        click(R.id.validerTextView);
        // commandeDe finds nothing, so commande/miseajourPhoto answers 404 with the bare body 4,
        // shown as the error_4 text.
        assertEquals(string(R.string.error_4), errorBar());
        assertEquals(View.GONE, activity.mainLoadingLayout.getVisibility());
        // After the failure the app stays on the photo screen, so the photo can be sent again.
        screen(APUpdatePhotoFragment.class);
        // The removed order object is still held here; its photo stays null because the stub never
        // stored the upload.
        assertNull(commande.photo);
    }

    /** An upload that can't reach the server is a failure, not a sent photo. */
    @Test
    public void photoSentWhileTheServerIsUnreachableShowsTheError() throws IOException {
        StubBackend.Commande commande = refusedOrder("update-photo-offline@test.fr", 2, 1);
        openDetail(R.string.Photo_refusee);
        click(R.id.photoTextView);
        screen(APUpdatePhotoFragment.class);
        answerCamera(20, 20);
        // Saved so the finally block can restore it; the field is static, so leaving it changed
        // would send every later request in the JVM to the dead port.
        String host = APWebServicesConstantes.kURLHost;
        // Binding port 0 gets a free port from the system, and closing the socket at the end of
        // the try leaves that port with no listener, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            APWebServicesConstantes.kURLHost = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        try {
            click(R.id.validerTextView);
            // A transport failure shows the generic error_message, not one of the numbered
            // back-end errors.
            assertEquals(string(R.string.error_message), errorBar());
        } finally {
            APWebServicesConstantes.kURLHost = host;
        }
        // Nothing reached the stub, so the order has no photo and the app keeps the photo screen
        // open.
        screen(APUpdatePhotoFragment.class);
        assertNull(commande.photo);
    }

    /** When the images folder is missing, it is made and the new signature sent. */
    @Test
    public void signatureIsSentWhenTheImagesFolderIsMissing() {
        StubBackend.Commande commande = refusedOrder("update-signature-folder@test.fr", 1, 2);
        openDetail(R.string.Signature_refusee);
        click(R.id.signatureTextView);
        screen(APUpdateSignatureFragment.class);
        // The signature request is taken before the folder is removed and answered only
        // afterwards, so the folder is gone when the result is handled.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // File.delete fails on a non-empty directory, hence the loop first; listFiles gives null
        // when the folder is absent, so the folder must exist at this point, and assertTrue
        // confirms it is really gone.
        File folder = new File(APWebServicesCommande.IMAGE_PATH);
        for (File file : folder.listFiles()) file.delete();
        assertTrue(folder.delete());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 58 x 23 bitmap left with its default transparent pixels; only its width is checked at
        // the end.
        Bitmap.createBitmap(58, 23, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("bitmap", png.toByteArray()));

        AlertDialog done = dialog();
        assertEquals(string(R.string.La_signature_a_bien_ete), message(done));
        // The stored width proves the signature was still written and uploaded although the folder
        // had to be made again.
        assertEquals(58, BitmapFactory.decodeByteArray(commande.signature, 0, commande.signature.length).getWidth());
    }

    /** A logged-in account with a type-5 order whose checks the back office has set. */
    private StubBackend.Commande refusedOrder(String email, int photoOK, int signaOK) {
        // The check states use the back-office codes of StubBackend.Commande: 0 pending, 1
        // accepted, 2 refused with a retake.
        StubBackend.Compte compte = login(email);
        // Set under the back end's lock, the monitor the stub's handler holds while serving a
        // request, so the app never reads a half-set order.
        synchronized (backend) {
            StubBackend.Commande commande = backend.creerCommande(compte.id, APMainActivity.kTypePermis);
            commande.paiementOK = true;
            commande.photoOK = photoOK;
            commande.signaOK = signaOK;
            // commande/reasonsreject returns this text to the detail screen.
            commande.motifRefus = "Refus";
            return commande;
        }
    }

    /** Home warns about the refusal; "see the order" opens its detail. */
    private void openDetail(int warning) {
        start();
        AlertDialog dialog = dialog();
        assertEquals(string(warning), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        screen(APDetailFragment.class);
        // The detail loads its data in the background; waiting for the overlay to be GONE makes
        // the later view checks run on the loaded screen.
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
    }

    private void answerCamera(int width, int height) {
        // Opening the photo screen launches the camera for a result at once; the test takes that
        // pending intent and checks it is an image capture.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // A capture with no output file returns its picture as a Bitmap under "data", which this
        // result imitates; it is filled green so it is not blank.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        settle();
    }
}
