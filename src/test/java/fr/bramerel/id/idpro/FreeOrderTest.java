/*
 * Tests the free order a logged-in user sends. Each test logs in on the stub back end, starts the
 * app, optionally supplies a camera photo, and taps the free choice on the order screen. On
 * success the chain is a confirmation dialog, then a share prompt, then a system chooser. The
 * order is stored with the photo at its original size and shown in history. When the back end
 * refuses, the error bar shows, nothing is stored, and the order screen stays.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import backend.StubBackend;

import fr.bramerel.id.idpro.fragments.APHistoriqueFragment;
import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;
import fr.bramerel.id.idpro.fragments.APValiderPhotoFragment;
import fr.bramerel.id.idpro.models.APCommande;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * The free order of a logged-in user, sent from "Je veux" type 1. Its other entry,
 * APValiderPhotoFragment.envoyerGratuit, is only called after a log-in or sign-up with type 1 when
 * no APJeVeuxFragment is in the stack; type 1 is only set by APJeVeuxFragment, which the menu puts
 * at the stack's root, so no screen path reaches it.
 */
public class FreeOrderTest extends APTestCase {

    @Test
    public void freeOrderIsSentConfirmedSharedAndShownInHistory() {
        // Logged in before start, so the order goes out without passing through the login screen.
        StubBackend.Compte compte = login("free-order@test.fr");
        start();
        // The photo is taken before opening the order screen, so there is a picture to send with
        // the order.
        takePhoto();
        openJeVeux();
        // The first choice is the free order; it is sent at once with no payment step.
        click(R.id.photos1TextView);

        AlertDialog confirmation = dialog();
        assertEquals(string(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement),
                message(confirmation));
        // The loading layout is already hidden by the time the confirmation dialog shows.
        assertEquals(View.GONE, activity.mainLoadingLayout.getVisibility());
        press(confirmation, DialogInterface.BUTTON_POSITIVE);
        // OK on the confirmation opens a second dialog asking the user to share the service.
        AlertDialog share = dialog();
        assertEquals(string(R.string.Partagez_le_service_autour_de_vous), message(share));
        press(share, DialogInterface.BUTTON_POSITIVE);

        // Accepting the share prompt starts a chooser whose wrapped EXTRA_INTENT is the actual
        // text send.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(string(R.string.TEXT_SHARE), send.getStringExtra(Intent.EXTRA_TEXT));

        // The orders are read under backend's lock, as every other access to the stub's maps in
        // these tests is.
        List<StubBackend.Commande> stored;
        synchronized (backend) {
            stored = backend.commandes.values().stream().filter(c -> c.clientId == compte.id)
                    .collect(Collectors.toList());
        }
        assertEquals(1, stored.size());
        StubBackend.Commande commande = stored.get(0);
        assertEquals(1, commande.typeEnvois);
        assertEquals("free-order@test.fr", commande.email);
        // The stored bytes decode back to 33 by 47, the size takePhoto made, so the photo reached
        // the back end unscaled.
        Bitmap sent = BitmapFactory.decodeByteArray(commande.photo, 0, commande.photo.length);
        assertEquals(33, sent.getWidth());
        assertEquals(47, sent.getHeight());

        // After the share step the app is on the history screen, which loads the new order from
        // the back end.
        screen(APHistoriqueFragment.class);
        waitUntil(() -> ((ListView) view(R.id.commandesListView)).getCount() == 1);
        APCommande shown = (APCommande) ((ListView) view(R.id.commandesListView)).getItemAtPosition(0);
        assertEquals(commande.id, shown.getDocumentId());
        // Exactly one history screen is kept by the activity after this path.
        assertEquals(1, activity.historyFragments.size());
    }

    @Test
    public void freeOrderRefusedByTheBackEndShowsTheErrorBar() {
        StubBackend.Compte compte = login("free-order-refused@test.fr");
        start();
        openJeVeux();
        // The account was closed on the back end since the log-in.
        synchronized (backend) {
            // Removed after login but before the tap, so the app still believes it is logged in
            // while the back end no longer knows the account.
            backend.comptes.remove(compte.id);
        }
        click(R.id.photos1TextView);
        assertEquals(string(R.string.error_message), errorBar());
        assertEquals(View.GONE, activity.mainLoadingLayout.getVisibility());
        // On refusal the app stays on the order screen and the back end holds no order for the
        // account.
        screen(APJeVeuxFragment.class);
        synchronized (backend) {
            assertTrue(backend.commandes.values().stream().noneMatch(c -> c.clientId == compte.id));
        }
    }

    /** The home photo button, answered by the camera the way loadCamera's result is. */
    private void takePhoto() {
        click(R.id.btnPhotoTextView);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // 33 by 47 is the size the stored order's decoded photo is later checked against.
        Bitmap photo = Bitmap.createBitmap(33, 47, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The bitmap is returned under the "data" extra, the key a camera result carries its
        // thumbnail in.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        screen(APValiderPhotoFragment.class);
    }

    private void openJeVeux() {
        menu(R.string.menu_je_veux);
        screen(APJeVeuxFragment.class);
    }
}
