/*
 * Tests the forgotten-password screen against the stub back end. Each test reaches the screen by
 * real navigation from home, submits an e-mail, then checks both what the app shows and what the
 * back end recorded. A known address gets a confirmation dialog whose OK returns to login and
 * leaves a temporary password on the account. An unknown address shows error 5 and stays on the
 * form. Leaving during the request must still end on login.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import backend.StubBackend;

import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;
import fr.bramerel.id.idpro.fragments.APMotDePasseOublieFragment;
import fr.bramerel.id.idpro.fragments.APSeConnecterFragment;

import org.junit.Test;

/** The forgotten password: APMotDePasseOublieFragment, reached from the login screen's forgotten-password link. */
public class ForgotPasswordTest extends APTestCase {

    @Test
    public void knownEmailShowsTheConfirmationAndOkGoesBackToLogin() {
        // The account exists before the screen opens so the request finds it; the returned record
        // is read afterwards to see that a temporary password was set on it.
        StubBackend.Compte compte = backend.creerCompte("forgot@test.fr", "secret1");
        forgotPasswordScreen();
        type(R.id.emailEditText, "forgot@test.fr");
        click(R.id.connexionMdpTextView);

        AlertDialog confirmation = dialog();
        assertEquals(string(R.string.forgot_password_message_ok), message(confirmation));
        assertNotNull(compte.motDePasseTemporaire);
        press(confirmation, AlertDialog.BUTTON_POSITIVE);
        screen(APSeConnecterFragment.class);
    }

    @Test
    public void unknownEmailShowsError5AndStays() {
        forgotPasswordScreen();
        type(R.id.emailEditText, "forgot-unknown@test.fr");
        click(R.id.connexionMdpTextView);

        assertEquals(string(R.string.error_5), errorBar());
        // No dialog and no navigation: the error leaves the user on the form to correct the
        // address.
        assertTrue(activity.getCurrentFragment() instanceof APMotDePasseOublieFragment);
    }

    /** Going back while the request runs does not crash the app when it ends. */
    @Test
    public void goingBackWhileTheRequestRunsDoesNotCrash() {
        StubBackend.Compte compte = backend.creerCompte("forgot-back@test.fr", "secret1");
        forgotPasswordScreen();
        // Typing, sending, going back and checking the login screen all happen while this test
        // holds backend's lock, which is the case named above: a request still under way when the
        // screen is left.
        synchronized (backend) {
            type(R.id.emailEditText, "forgot-back@test.fr");
            click(R.id.connexionMdpTextView);
            activity.onBackPressed();
            screen(APSeConnecterFragment.class);
        }
        // After the lock is released the request can finish, and the loading layout going away
        // marks that end. The account must then hold its temporary password, and the app must
        // still be on login.
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
        assertNotNull(compte.motDePasseTemporaire);
        assertTrue(activity.getCurrentFragment() instanceof APSeConnecterFragment);
    }

    /** Home → menu → order choice (logged out) → login screen → forgotten-password link. */
    private void forgotPasswordScreen() {
        start();
        menu(R.string.menu_je_veux);
        screen(APJeVeuxFragment.class);
        click(R.id.photos3TextView);
        screen(APSeConnecterFragment.class);
        click(R.id.motDePasseOublieTextView);
        screen(APMotDePasseOublieFragment.class);
    }
}
