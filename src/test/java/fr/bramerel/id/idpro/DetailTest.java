/*
 * Sets up orders directly in the back end's records, opens their detail through the menu and
 * history as a user would, and checks what the detail shows and what its actions send. The helpers
 * at the end share the navigation. history waits until every row is laid out, tapOrder finds a row
 * by its title text, and openDetail waits for the loading overlay to hide. The detail is loaded
 * from the back end each time it opens, so record fields changed between openings show on the next
 * one.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubBackend;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.fragments.APDetailFragment;
import fr.bramerel.id.idpro.fragments.APHistoriqueFragment;
import fr.bramerel.id.idpro.fragments.APUpdatePhotoFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/** The order detail (APDetailFragment), reached from the history. */
public class DetailTest extends APTestCase {

    @Test
    public void refusedPhotoShowsTheReasonThePlaquetteToShareAndTheRetakeLink() {
        StubBackend.Compte compte = login("detail-refus@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, APMainActivity.kTypeControle);
        // With photoOK at 2 and a reason set, the detail is expected to show state etat5 together
        // with that reason.
        commande.photoOK = 2;
        commande.motifRefus = "Photo floue";
        commande.photo = jpeg(40, 50);
        start();
        openDetail(commande.id);

        assertEquals(string(R.string.etat5).toUpperCase(), text(R.id.etatTextView));
        assertEquals(View.VISIBLE, view(R.id.refusTextView).getVisibility());
        assertEquals("Photo floue", text(R.id.refusTextView));
        Bitmap plaquette = ((BitmapDrawable) ((ImageView) view(R.id.plaquetteImageView)).getDrawable()).getBitmap();
        // The width of 40 matches the JPEG stored on the order, proving the plaquette is that
        // photo.
        assertEquals(40, plaquette.getWidth());

        // Sharing starts an ACTION_SEND intent for an image, whose stream Uri points to a
        // non-empty file on disk.
        click(R.id.mailTextView);
        Intent partage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, partage.getAction());
        assertEquals("image/*", partage.getType());
        Uri uri = partage.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(uri.getPath()).length() > 0);

        // The signature link stays hidden for this order. The retake link opens the photo update
        // screen on this same order.
        assertEquals(View.GONE, view(R.id.signatureTextView).getVisibility());
        click(R.id.photoTextView);
        assertEquals(commande.id, screen(APUpdatePhotoFragment.class).commande.getDocumentId());
    }

    @Test
    public void changeEmailChecksTheAddressThenUpdatesTheOrder() {
        StubBackend.Compte compte = login("detail-mail@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste);
        start();
        openDetail(commande.id);
        assertEquals(string(R.string.EMAIL) + " : detail-mail@test.fr", text(R.id.emailTextView));

        // An empty address is refused with the error bar.
        enterEmail("");
        assertEquals(string(R.string.L_adresse_email_est_obligatoire), errorBar());
        // The bar hides itself after a delay. Waiting until it is gone ensures the next errorBar
        // reads the new message, not the previous one.
        waitUntil(() -> { settle(); return view(R.id.errorLinearLayout).getVisibility() == View.GONE; });
        enterEmail("pas-une-adresse");
        assertEquals(string(R.string.L_adresse_email_n_est_pas_valide), errorBar());

        enterEmail("nouvelle@test.fr");
        AlertDialog confirmation = dialog();
        assertEquals(string(R.string.L_adresse_email_a_bien_ete_modifie), message(confirmation));
        // The record is already updated while the confirmation shows. Pressing OK then refreshes
        // the label.
        assertEquals("nouvelle@test.fr", backend.commandes.get(commande.id).email);
        press(confirmation, DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.EMAIL) + " : nouvelle@test.fr", text(R.id.emailTextView));
    }

    @Test
    public void secondAntsCodeOfferCreatesTheLinkedOrder() {
        StubBackend.Compte compte = login("detail-code2@test.fr");
        StubBackend.Commande permis = backend.creerCommande(compte.id, APMainActivity.kTypePermis);
        // Photo and signature both set to 1, with a photo: the detail is expected to offer the
        // second code.
        permis.photoOK = 1;
        permis.signaOK = 1;
        permis.photo = jpeg(30, 40);
        start();
        openDetail(permis.id);

        click(R.id.secondCodeTextView);
        assertEquals(string(R.string.popup_detail_second_code), message(dialog()));
        // dialog() returns the newest showing dialog, so each call reads the dialog in front:
        // confirmation first, then success.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.Votre_demande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement),
                message(dialog()));
        // The back end links both orders both ways: the permis points to the new order, and the
        // new order points back.
        StubBackend.Commande seconde = backend.commandes.get(permis.commandeLiee);
        assertEquals(StubBackend.kTypeSecondCode, seconde.typeEnvois);
        assertEquals(permis.id, seconde.commandeLiee);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        screen(APHistoriqueFragment.class);

        // Pending, then given by the back office: the second plaquette comes with its share link.
        openDetail(permis.id);
        assertEquals(View.GONE, view(R.id.secondCodeTextView).getVisibility());
        assertEquals(string(R.string.detail_attente_code2), text(R.id.attenteCode2TextView));
        // Setting code2PhotoOK on the record between openings acts as the back office's answer.
        // The next load shows the validated text and the second plaquette.
        permis.code2PhotoOK = 1;
        openDetail(permis.id);
        assertEquals(string(R.string.Votre_commande_d_un_second_code_ePhoto_est_validee), text(R.id.attenteCode2TextView));
        assertEquals(View.VISIBLE, view(R.id.plaquette2ImageView).getVisibility());
        click(R.id.mail2TextView);
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void secondAntsCodeIsOfferedOnlyForARecentFullyAcceptedPermis() {
        StubBackend.Compte compte = login("detail-code2-non@test.fr");
        StubBackend.Commande ancienne = backend.creerCommande(compte.id, APMainActivity.kTypePermis);
        ancienne.photoOK = 1;
        ancienne.signaOK = 1;
        Calendar septMois = Calendar.getInstance();
        septMois.add(Calendar.MONTH, -7);
        // Seven months back is written in the server's date format, using Locale.ROOT so the
        // digits stay ASCII whatever the default locale. This order is expected to be too old for
        // the offer.
        ancienne.datePrise = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(septMois.getTime());
        StubBackend.Commande signatureEnCours = backend.creerCommande(compte.id, APMainActivity.kTypePermis);
        // Only the photo is accepted here, not the signature, so this order gets no offer either.
        signatureEnCours.photoOK = 1;
        start();

        openDetail(ancienne.id);
        // The state text is etat12 followed by etat16, upper-cased.
        assertEquals((string(R.string.etat12) + string(R.string.etat16)).toUpperCase(), text(R.id.etatTextView));
        assertEquals(View.GONE, view(R.id.secondCodeTextView).getVisibility());
        openDetail(signatureEnCours.id);
        assertEquals(View.GONE, view(R.id.secondCodeTextView).getVisibility());
    }

    /** Back while its two requests still run shows the history, no crash. */
    @Test
    public void backWhileTheDetailLoadsShowsTheHistory() {
        StubBackend.Compte compte = login("detail-retour@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste);
        start();
        ListView list = history();
        // The tap and back press happen while this thread holds the back end's monitor, so any
        // back end code that synchronizes on it waits until the block ends.
        synchronized (backend) {
            tapOrder(list, commande.id);
            activity.onBackPressed();
            settle();
        }
        // The late answers must still hide the overlay and leave the history showing.
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
        settle();
        screen(APHistoriqueFragment.class);
    }

    /** Menu → history → the order's row → its detail, once loaded. */
    private void openDetail(int id) {
        tapOrder(history(), id);
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
        settle();
    }

    /** Menu → history, once its list is loaded. */
    private ListView history() {
        menu(R.string.menu_historique);
        screen(APHistoriqueFragment.class);
        ListView list = view(R.id.commandesListView);
        // Waiting until the child count equals the adapter's count ensures every row exists, since
        // tapOrder only searches laid-out children.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    /** Taps the order's row: its detail opens and starts loading. */
    private void tapOrder(ListView list, int id) {
        // Rows are matched by their title built from the order id, so the test does not depend on
        // row order.
        String titre = string(R.string.row_commande_numero, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.rowTitreTextView)).getText().toString().equals(titre)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
            }
        }
        // If no row matched, this wait times out and fails the test.
        screen(APDetailFragment.class);
    }

    private void enterEmail(String email) {
        click(R.id.editImageView);
        AlertDialog saisie = dialog();
        ((EditText) shadowOf(saisie).getView()).setText(email);
        press(saisie, DialogInterface.BUTTON_POSITIVE);
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Returns the JPEG bytes of a blank image of the given size, at quality 90, for use as an
        // order's photo.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
