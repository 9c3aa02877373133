/*
 * Changes the logged-in account's e-mail through the update-mail screen and checks both the app's
 * preferences and the back end's account object. A free address is saved in both and confirmed by
 * a dialog. An address owned by another account shows mail_already_used and leaves both unchanged.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import backend.StubBackend;

import fr.bramerel.id.idpro.fragments.APUpdateMailFragment;
import fr.bramerel.id.idpro.utils.APAppPreferences;

import org.junit.Test;

/** Changing the account's e-mail on APUpdateMailFragment, reached through the menu. */
public class UpdateMailTest extends APTestCase {

    @Test
    public void newEmailIsSavedInTheAppAndTheBackEnd() {
        StubBackend.Compte compte = login("mail-old@test.fr");
        updateMailScreen();
        // The screen opens filled with the current address.
        assertEquals("mail-old@test.fr", text(R.id.emailEditText));
        type(R.id.emailEditText, "mail-new@test.fr");
        click(R.id.connexionMdpTextView);

        AlertDialog confirmation = dialog();
        assertEquals(string(R.string.Votre_email_est_bien_pris_en_compte_merci), message(confirmation));
        assertEquals("mail-new@test.fr", new APAppPreferences(activity).compteEmail());
        assertEquals("mail-new@test.fr", compte.email);
    }

    @Test
    public void emailOfAnotherAccountShowsMailAlreadyUsedAndKeepsTheOldOne() {
        // Another account takes this address first, so the change below collides with it.
        backend.creerCompte("mail-taken@test.fr", "secret1");
        StubBackend.Compte compte = login("mail-mine@test.fr");
        updateMailScreen();
        type(R.id.emailEditText, "mail-taken@test.fr");
        click(R.id.connexionMdpTextView);

        assertEquals(string(R.string.mail_already_used), errorBar());
        assertEquals("mail-mine@test.fr", new APAppPreferences(activity).compteEmail());
        assertEquals("mail-mine@test.fr", compte.email);
    }

    private void updateMailScreen() {
        start();
        menu(R.string.menu_update_mail);
        screen(APUpdateMailFragment.class);
    }
}
