/*
 * Follows an order's signature step under Robolectric. The main activity starts
 * APSignatureActivity for a result. The tests either run that activity on a drawn stroke and hand
 * its result back, or give the main activity a result made by hand. The returned bytes must be PNG
 * data and end up as currentSignature.jpg under APWebServicesCommande.IMAGE_PATH, set on
 * activity.currentCommande. draw makes the stroke, and hasDarkPixel proves it reached the image.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.github.gcacace.signaturepad.views.SignaturePad;

import fr.bramerel.id.idpro.activities.APSignatureActivity;
import fr.bramerel.id.idpro.fragments.APCommandeInfosFragment;
import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;
import fr.bramerel.id.idpro.fragments.APSignatureFragment;
import fr.bramerel.id.idpro.fragments.APValiderPhotoFragment;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Drawing the signature: the signature drawn in APSignatureActivity comes back to the order. */
public class SignatureTest extends APTestCase {

    @Test
    public void drawnSignatureIsSavedAndOpensTheOrderForm() {
        start();
        click(R.id.btnPhotoTextView);
        // The photo button starts a camera capture for a result. No camera runs, so the test
        // checks the action and answers with a 40×40 bitmap in the data extra.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        screen(APValiderPhotoFragment.class);
        click(R.id.validerTextView);
        screen(APSignatureFragment.class);

        // Once the photo is validated, the signature screen starts APSignatureActivity with
        // request code 123. That same intent builds the real activity, so it gets exactly what the
        // app sent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(123, request.requestCode);
        APSignatureActivity signatureActivity =
                Robolectric.buildActivity(APSignatureActivity.class, request.intent).setup().get();
        SignaturePad pad = signatureActivity.findViewById(R.id.signature_pad);
        // Drawing, clearing and checking that the pad is empty tests the clear button. A fresh
        // stroke is drawn before validating.
        draw(pad);
        assertFalse(pad.isEmpty());
        signatureActivity.findViewById(R.id.effacerTextView).performClick();
        assertTrue(pad.isEmpty());
        draw(pad);
        signatureActivity.findViewById(R.id.validerTextView).performClick();

        // Validating finishes the activity with RESULT_OK and puts the image bytes in the bitmap
        // extra.
        assertTrue(signatureActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signatureActivity).getResultCode());
        Intent result = shadowOf(signatureActivity).getResultIntent();
        byte[] png = result.getByteArrayExtra("bitmap");
        // The first four bytes are the PNG file signature (0x89 then P, N, G), so the extra holds
        // PNG data.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap drawn = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue("the stroke is in the image", hasDarkPixel(drawn));

        // The file is deleted first, so the decode below can only succeed if this run wrote it.
        File signature = new File(APWebServicesCommande.IMAGE_PATH + "currentSignature.jpg");
        signature.delete();
        // The signature activity's own result intent is handed back to the main activity under the
        // original request, as the system would deliver it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        screen(APCommandeInfosFragment.class);
        Bitmap saved = BitmapFactory.decodeFile(signature.getPath());
        assertNotNull(saved);
        // Equal widths tie the saved file to the image that was drawn.
        assertEquals(drawn.getWidth(), saved.getWidth());
        assertEquals(signature, activity.currentCommande.getSignature());
        // The signature screen left the stack: back returns to the photo check.
        activity.onBackPressed();
        screen(APValiderPhotoFragment.class);
    }

    @Test
    public void leavingTheSignatureScreenWithoutValidatingGoesBack() {
        // The test logs in and waits for prixPermis to become positive before choosing
        // photos5TextView. Here that choice leads straight to the signature screen.
        login("signature-cancel@test.fr");
        start();
        waitUntil(() -> activity.prixPermis > 0);
        menu(R.string.menu_je_veux);
        screen(APJeVeuxFragment.class);
        click(R.id.photos5TextView);
        screen(APSignatureFragment.class);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(APSignatureActivity.class.getName(), request.intent.getComponent().getClassName());

        // A cancel with no data returns to the order choice. The history then holds one entry, so
        // the signature screen was not kept on it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        screen(APJeVeuxFragment.class);
        assertEquals(1, activity.historyFragments.size());
    }

    /** When the images folder is missing, it is made and the signature saved. */
    @Test
    public void signatureIsSavedWhenTheImagesFolderIsMissing() {
        login("signature-folder@test.fr");
        start();
        waitUntil(() -> activity.prixPermis > 0);
        menu(R.string.menu_je_veux);
        screen(APJeVeuxFragment.class);
        click(R.id.photos5TextView);
        screen(APSignatureFragment.class);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // The folder is emptied before it is removed, because File.delete fails on a folder that
        // still has files. listFiles returns null if the folder does not exist, so the loop needs
        // it to exist.
        File folder = new File(APWebServicesCommande.IMAGE_PATH);
        for (File file : folder.listFiles()) file.delete();
        assertTrue(folder.delete());
        // Here no signature activity runs: a blank 60×20 PNG goes in the bitmap extra, and its
        // width of 60 is what the saved file must have.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("bitmap", png.toByteArray()));

        screen(APCommandeInfosFragment.class);
        Bitmap saved = BitmapFactory.decodeFile(APWebServicesCommande.IMAGE_PATH + "currentSignature.jpg");
        assertNotNull(saved);
        assertEquals(60, saved.getWidth());
    }

    /** A zigzag stroke across the pad, as a finger draws it. */
    private void draw(SignaturePad pad) {
        // Every event carries the same down time as the start of the gesture. Each 10 ms sleep
        // gives the next move a later event time than the one before.
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // x runs 40, 60, … 220, while y is 80 for odd i and 20 for even i, which makes the zigzag.
        // At i = 10 the point is (220, 20), where the up event ends the stroke.
        for (int i = 1; i <= 10; i++) {
            SystemClock.sleep(10);
            pad.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    20 + i * 20, i % 2 == 0 ? 20 : 80, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 220, 20, 0));
    }

    /**
     * Scans the pixels column by column and returns true at the first one that is not fully
     * transparent and has a red value below 128. For example, opaque black (alpha 255, red 0)
     * counts. An image that is all transparent or all white gives false.
     */
    private static boolean hasDarkPixel(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 0 && Color.red(pixel) < 128) return true;
            }
        }
        return false;
    }
}
