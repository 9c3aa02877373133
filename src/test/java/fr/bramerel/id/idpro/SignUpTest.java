/*
 * Drives the sign-up form through its views against the shared back end and checks four outcomes:
 * a new account, an e-mail already taken, the terms link and the Facebook button. Each test first
 * calls signUpForm, which walks from home to the form. Results are then read back from the back
 * end's account map, from APAppPreferences and from the activity's current fragment. Each test
 * uses its own e-mail address, because accounts are found by address in a back end map shared
 * through APTestCase.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.StubBackend;

import fr.bramerel.id.idpro.fragments.APCGVFragment;
import fr.bramerel.id.idpro.fragments.APCommandeInfosFragment;
import fr.bramerel.id.idpro.fragments.APInscriptionFragment;
import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;
import fr.bramerel.id.idpro.fragments.APSeConnecterFragment;
import fr.bramerel.id.idpro.utils.APAppPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Signing up and the Facebook log in: the sign-up form APInscriptionFragment, reached from the login screen. */
public class SignUpTest extends APTestCase {

    @Test
    public void signUpCreatesTheAccountAndGoesOnToTheChosenTypesForm() {
        signUpForm();
        type(R.id.emailEditText, "signup@test.fr");
        type(R.id.passwordEditText, "secret1");
        click(R.id.inscriptionTextView);

        screen(APCommandeInfosFragment.class);
        // The new account's id is unknown to the test, so the account is found by its e-mail.
        // get() fails the test if sign-up made no account with that address.
        StubBackend.Compte compte = backend.comptes.values().stream()
                .filter(c -> c.email.equals("signup@test.fr")).findFirst().get();
        APAppPreferences preferences = new APAppPreferences(activity);
        // The id is turned into text before comparing, because the preference returns it as a
        // string.
        assertEquals("" + compte.id, preferences.compteClientId());
        assertEquals("signup@test.fr", preferences.compteEmail());
        // The order choice stays under the form: login and sign-up screens are gone.
        activity.onBackPressed();
        screen(APJeVeuxFragment.class);
    }

    @Test
    public void emailAlreadyTakenShowsError1OnTheForm() {
        // The address is registered beforehand, so this sign-up takes the path for an e-mail
        // already in use.
        backend.creerCompte("signup-taken@test.fr", "secret1");
        signUpForm();
        type(R.id.emailEditText, "signup-taken@test.fr");
        type(R.id.passwordEditText, "autre12");
        click(R.id.inscriptionTextView);

        // error_1 is the text expected in the error bar. The form stays and no client id is
        // stored, so a failed sign-up logs nobody in.
        assertEquals(string(R.string.error_1), errorBar());
        assertTrue(activity.getCurrentFragment() instanceof APInscriptionFragment);
        assertNull(new APAppPreferences(activity).compteClientId());
    }

    @Test
    public void cgvLinkOpensTheCgvScreenAndBackReturnsToTheForm() {
        signUpForm();
        click(R.id.alerteTextView);
        screen(APCGVFragment.class);
        activity.onBackPressed();
        screen(APInscriptionFragment.class);
    }

    @Test
    public void facebookButtonSignsNobodyInAndTheFormStays() {
        signUpForm();
        // The count is taken before the click, so the last assertion can prove the button created
        // no account.
        int comptes = backend.comptes.size();
        click(R.id.login_button);

        assertTrue(activity.getCurrentFragment() instanceof APInscriptionFragment);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(new APAppPreferences(activity).compteClientId());
        assertEquals(comptes, backend.comptes.size());
    }

    /** Home → menu → order choice (control, logged out) → login screen → sign-up link. */
    private void signUpForm() {
        start();
        menu(R.string.menu_je_veux);
        screen(APJeVeuxFragment.class);
        // No login() comes before this step, so this order type leads to the login screen and not
        // to the order form.
        click(R.id.photos3TextView);
        screen(APSeConnecterFragment.class);
        click(R.id.inscrisCompteTextView);
        screen(APInscriptionFragment.class);
    }
}
