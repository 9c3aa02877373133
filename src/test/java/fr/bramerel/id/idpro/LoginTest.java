/*
 * Tests logging in on the login screen against the stub back end. It checks what a good or bad
 * login leaves in the app preferences and the menu's account line. It checks the field rules in
 * the order they are applied. It runs the temporary-password path from the forgotten-password
 * screen through choosing a new password. It checks that form-special characters survive encoding,
 * and that a refused reset returns the server's error code through the web service.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import backend.StubBackend;

import fr.bramerel.id.idpro.fragments.APAccueilFragment;
import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;
import fr.bramerel.id.idpro.fragments.APMotDePasseOublieFragment;
import fr.bramerel.id.idpro.fragments.APSeConnecterFragment;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.webservices.APWebServicesCompte;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Logging in on APSeConnecterFragment, reached from the order choice when logged out. */
public class LoginTest extends APTestCase {

    @Test
    public void loginWithoutConfirmationGoesHomeAndTheMenuShowsTheAccount() {
        StubBackend.Compte compte = backend.creerCompte("login@test.fr", "secret1");
        loginScreen();
        type(R.id.emailEditText, "login@test.fr");
        type(R.id.passwordEditText, "secret1");
        click(R.id.connexionButtonTextView);

        screen(APAccueilFragment.class);
        assertEquals(string(R.string.menu_connecte, "login@test.fr"), menuAccount());
        APAppPreferences preferences = new APAppPreferences(activity);
        // The account id is saved as text, and the saved token must be one the stub issued.
        assertEquals("" + compte.id, preferences.compteClientId());
        assertTrue(backend.jetons.containsKey(preferences.jwt()));
    }

    @Test
    public void wrongPasswordWithConfirmationShowsError2AndStaysLoggedOut() {
        backend.creerCompte("login-wrong@test.fr", "secret1");
        loginScreen();
        type(R.id.emailEditText, "login-wrong@test.fr");
        // Filling the confirmation field too shows the error holds with confirmation in use.
        type(R.id.confirmEmailEditText, "login-wrong@test.fr");
        type(R.id.passwordEditText, "mauvais");
        click(R.id.connexionButtonTextView);

        assertEquals(string(R.string.error_2), errorBar());
        assertTrue(activity.getCurrentFragment() instanceof APSeConnecterFragment);
        // A refused login saves no account id and the menu keeps its logged-out text.
        assertNull(new APAppPreferences(activity).compteClientId());
        assertEquals(string(R.string.menu_non_connecte), menuAccount());
    }

    @Test
    public void fieldChecksShowTheFirstFailingRule() {
        loginScreen();
        // Each press reports only the first failing rule in turn: address missing, address
        // invalid, confirmation invalid, addresses different, then password missing.
        assertEquals(string(R.string.L_adresse_email_est_obligatoire), submitError());
        type(R.id.emailEditText, "login-checks");
        assertEquals(string(R.string.L_adresse_email_n_est_pas_valide), submitError());
        type(R.id.emailEditText, "login-checks@test.fr");
        type(R.id.confirmEmailEditText, "login-checks");
        assertEquals(string(R.string.L_adresse_email_de_confirmation_n_est_pas_valide), submitError());
        type(R.id.confirmEmailEditText, "autre@test.fr");
        assertEquals(string(R.string.Les_deux_adresses_emails_sont_differentes), submitError());
        type(R.id.confirmEmailEditText, "login-checks@test.fr");
        // With both addresses valid and equal, the missing password is the last rule that fails.
        assertEquals(string(R.string.Le_mot_de_passe_est_obligatoire), submitError());
        assertNull(new APAppPreferences(activity).compteClientId());
    }

    @Test
    public void temporaryPasswordAsksForANewOneAndLogsIn() {
        StubBackend.Compte compte = backend.creerCompte("login-temp@test.fr", "secret1");
        loginScreen();
        click(R.id.motDePasseOublieTextView);
        screen(APMotDePasseOublieFragment.class);
        type(R.id.emailEditText, "login-temp@test.fr");
        click(R.id.connexionMdpTextView);
        // OK on the confirmation returns to login, where the temporary password is then typed.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        screen(APSeConnecterFragment.class);

        // Read from the stub's map because the reset set it on the server side.
        String temporaire = backend.comptes.get(compte.id).motDePasseTemporaire;
        assertNotNull(temporaire);
        type(R.id.emailEditText, "login-temp@test.fr");
        type(R.id.passwordEditText, temporaire);
        click(R.id.connexionButtonTextView);
        AlertDialog nouveau = dialog();
        assertEquals(string(R.string.Entrez_votre_nouveau_mot_de_passe), message(nouveau));
        ((EditText) shadowOf(nouveau).getView()).setText("nouveau1");
        press(nouveau, AlertDialog.BUTTON_POSITIVE);

        screen(APAccueilFragment.class);
        // Accepting the dialog changes the password on the back end and clears the temporary one.
        assertEquals("nouveau1", compte.motDePasse);
        assertNull(compte.motDePasseTemporaire);
        // Kept, but never as the password itself.
        assertNotNull(new APAppPreferences(activity).comptePassword());
        assertNotEquals("nouveau1", new APAppPreferences(activity).comptePassword());
        assertEquals(string(R.string.menu_connecte, "login-temp@test.fr"), menuAccount());
    }

    /** E-mail and password are sent form-encoded, so "+", "&" and "%" reach the server as typed. */
    @Test
    public void formCharactersInEmailAndPasswordLogIn() {
        // The password holds "&", "+" and "%", each of which would change meaning in a form body
        // if not encoded.
        backend.creerCompte("lea+pro@test.fr", "a&b+c%d");
        loginScreen();
        type(R.id.emailEditText, "lea+pro@test.fr");
        type(R.id.passwordEditText, "a&b+c%d");
        click(R.id.connexionButtonTextView);

        screen(APAccueilFragment.class);
        assertEquals(string(R.string.menu_connecte, "lea+pro@test.fr"), menuAccount());
    }

    /** A refused reset (HTTP 401) hands on the server's error code, read from the error body. */
    @Test
    public void refusedResetReportsTheServersErrorCode() {
        backend.creerCompte("login-reset@test.fr", "secret1");
        // Called directly with a wrong temporary password, so the back end answers 401.
        APResultFlux result = APWebServicesCompte.resetPassword("login-reset@test.fr", "nouveau1", "faux",
                RuntimeEnvironment.getApplication());
        assertTrue(result.isError());
        // Code 2 comes from the error body of that 401 response.
        assertEquals(2, result.getCode());
    }

    /** From home, through the menu's order choice (logged out), to the login screen. */
    private void loginScreen() {
        start();
        menu(R.string.menu_je_veux);
        screen(APJeVeuxFragment.class);
        click(R.id.photos3TextView);
        screen(APSeConnecterFragment.class);
    }

    /** Presses the login button; returns the error bar's text once it has closed again. */
    private String submitError() {
        click(R.id.connexionButtonTextView);
        String text = errorBar();
        // Moves the main looper six seconds ahead so the bar that just opened has closed before
        // the next press opens a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return text;
    }

    private String menuAccount() {
        // The menu's account line shows the logged-in address or the logged-out text.
        return ((TextView) activity.findViewById(R.id.compteTextView)).getText().toString();
    }
}
