package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import fr.bramerel.id.idpro.fragments.APCommandeInfosFragment;
import fr.bramerel.id.idpro.fragments.APInfoAchatFragment;
import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;

import org.junit.Test;

/** Job 9: the promo code of the order form, checked with payment/promos/<code>. */
public class PromoTest extends APTestCase {

    @Test
    public void validCodeShowsTheDiscountThenThePurchaseAtTheReducedPrice() {
        backend.ajouterPromo("PROMOVALIDE", 2.50, true);
        start();
        login("promo-valide@test.fr");
        remplirFormulaire("PROMOVALIDE");

        AlertDialog remise = dialog();
        assertEquals(string(R.string.Le_code_est_valide_Vous_beneficiez_d_une_remise_de) + " "
                + String.format("%.2f", 2.50) + "€", message(remise));
        assertTrue(activity.getCurrentFragment() instanceof APCommandeInfosFragment);
        press(remise, AlertDialog.BUTTON_POSITIVE);

        screen(APInfoAchatFragment.class);
        assertEquals("PROMOVALIDE", activity.codePromo);
        assertEquals("Martin", activity.currentCommande.getNom());
        assertEquals(string(R.string.Acheter_pour_seulement_, 3.50), text(R.id.validerTextView));
    }

    @Test
    public void inactiveOrUnknownCodeShowsTheErrorBarAndStaysOnTheForm() {
        backend.ajouterPromo("PROMOINACTIVE", 2.50, false);
        start();
        login("promo-invalide@test.fr");
        remplirFormulaire("PROMOINACTIVE");
        assertEquals(string(R.string.Le_code_n_est_pas_valide), errorBar());

        // The bar closes itself after 5 s; the unknown code (404) brings it back.
        settle();
        settle();
        settle();
        assertEquals(View.GONE, view(R.id.errorLinearLayout).getVisibility());
        type(R.id.promoEditText, "PROMOINCONNUE");
        click(R.id.validerLayout);
        assertEquals(string(R.string.Le_code_n_est_pas_valide), errorBar());

        assertTrue(activity.getCurrentFragment() instanceof APCommandeInfosFragment);
        assertNull(activity.codePromo);
        assertEquals(0, activity.idPromo);
    }

    /** Menu → order type 3 → the form filled in with the promo code, submitted. */
    private void remplirFormulaire(String promo) {
        click(R.id.btnMenuImageView);
        ((ViewGroup) activity.findViewById(R.id.menuEntriesLayout)).getChildAt(1).performClick();
        screen(APJeVeuxFragment.class);
        click(R.id.photos3TextView);
        screen(APCommandeInfosFragment.class);
        type(R.id.emailEditText, "lea.martin@test.fr");
        type(R.id.nomEditText, "Martin");
        type(R.id.prenomEditText, "Lea");
        type(R.id.telEditText, "0600000000");
        type(R.id.codeEditText, "75001");
        type(R.id.promoEditText, promo);
        click(R.id.validerLayout);
    }
}
