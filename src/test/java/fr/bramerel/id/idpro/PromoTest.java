/*
 * Each test adds a promo to the stub back end, fills the control form with that code and checks
 * the result. An accepted code raises a dialog over the still-current form, and its discount
 * applies only once confirmed. A refused code shows the error bar and stores nothing on the
 * activity.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import fr.bramerel.id.idpro.fragments.APCommandeInfosFragment;
import fr.bramerel.id.idpro.fragments.APInfoAchatFragment;

import org.junit.Test;

/** The promo code of the order form, checked with payment/promos/<code>. */
public class PromoTest extends APTestCase {

    @Test
    public void validCodeShowsTheDiscountThenThePurchaseAtTheReducedPrice() {
        // This code is active and takes 2.50 off.
        backend.ajouterPromo("PROMOVALIDE", 2.50, true);
        start();
        login("promo-valide@test.fr");
        controleForm("PROMOVALIDE");

        AlertDialog remise = dialog();
        assertEquals(string(R.string.Le_code_est_valide_Vous_beneficiez_d_une_remise_de) + " "
                + String.format("%.2f", 2.50) + "€", message(remise));
        assertTrue(activity.getCurrentFragment() instanceof APCommandeInfosFragment);
        press(remise, AlertDialog.BUTTON_POSITIVE);

        screen(APInfoAchatFragment.class);
        assertEquals("PROMOVALIDE", activity.codePromo);
        assertEquals("Martin", activity.currentCommande.getNom());
        // 3.50 is the 6.00 price seen in the purchase tests less the 2.50 discount.
        assertEquals(string(R.string.Acheter_pour_seulement_, 3.50), text(R.id.validerTextView));
    }

    @Test
    public void inactiveOrUnknownCodeShowsTheErrorBarAndStaysOnTheForm() {
        backend.ajouterPromo("PROMOINACTIVE", 2.50, false);
        start();
        login("promo-invalide@test.fr");
        controleForm("PROMOINACTIVE");
        assertEquals(string(R.string.Le_code_n_est_pas_valide), errorBar());

        // The bar closes itself after 5 s; the unknown code (404) brings it back.
        settle();
        settle();
        settle();
        // The bar is checked gone first, so the message read below comes from the second check and
        // not from the first bar.
        assertEquals(View.GONE, view(R.id.errorLinearLayout).getVisibility());
        // This code was never added to the back end.
        type(R.id.promoEditText, "PROMOINCONNUE");
        click(R.id.validerLayout);
        assertEquals(string(R.string.Le_code_n_est_pas_valide), errorBar());

        assertTrue(activity.getCurrentFragment() instanceof APCommandeInfosFragment);
        // Neither refused code leaves a code or an id on the activity.
        assertNull(activity.codePromo);
        assertEquals(0, activity.idPromo);
    }
}
