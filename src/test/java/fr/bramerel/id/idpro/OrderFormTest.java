/*
 * Each test picks an order type from the Je veux screen and then submits the form after filling
 * one more field each time, so every submit must report the first still-invalid field and nothing
 * else. The last submit uses click rather than valider because no error is expected. The purchase
 * screen's current order is then checked against what was typed.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.fragments.APCommandeInfosFragment;
import fr.bramerel.id.idpro.fragments.APCommandeInfosPosteFragment;
import fr.bramerel.id.idpro.fragments.APInfoAchatFragment;
import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;
import fr.bramerel.id.idpro.models.APCommande;

import org.junit.Test;

/** The order forms: both check their fields in order, then open the purchase screen. */
public class OrderFormTest extends APTestCase {

    @Test
    public void infosFormChecksEachFieldInOrderThenOpensThePurchase() {
        // Here start runs before login, and the first submit expects the email field to be empty.
        start();
        login("form-infos@test.fr");
        commander(R.id.photos3TextView);
        screen(APCommandeInfosFragment.class);

        assertEquals(string(R.string.L_adresse_email_est_obligatoire), valider());
        // The value has no @ and is refused as an address; the postal test uses one that ends at
        // the @ for the same error.
        type(R.id.emailEditText, "pas-une-adresse");
        assertEquals(string(R.string.L_adresse_email_n_est_pas_valide), valider());
        type(R.id.emailEditText, "lea.martin@test.fr");
        assertEquals(string(R.string.Le_nom_est_obligatoire), valider());
        type(R.id.nomEditText, "Martin");
        assertEquals(string(R.string.Le_prenom_est_obligatoire), valider());
        type(R.id.prenomEditText, "Lea");
        assertEquals(string(R.string.Le_telephone_est_obligatoire), valider());
        type(R.id.telEditText, "0600000000");
        // This form asks for no street or city: after the telephone only the postal code is
        // required, in codeEditText.
        assertEquals(string(R.string.Le_code_postal_est_obligatoire), valider());
        type(R.id.codeEditText, "75001");
        click(R.id.validerLayout);

        screen(APInfoAchatFragment.class);
        // The form's values are read back from the activity's current order, not from the
        // fragment.
        APCommande commande = activity.currentCommande;
        assertEquals("lea.martin@test.fr", commande.getEmail());
        assertEquals("Martin", commande.getNom());
        assertEquals("Lea", commande.getPrenom());
        assertEquals("0600000000", commande.getTelephone());
    }

    @Test
    public void posteFormChecksEachFieldInOrderThenOpensThePurchase() {
        start();
        login("form-poste@test.fr");
        commander(R.id.photos4TextView);
        screen(APCommandeInfosPosteFragment.class);
        // Type 4 sets typePhoto to the control-and-post type before the form shows.
        assertEquals(APMainActivity.kTypePhotoControlePoste, activity.typePhoto);
        // The email field is prefilled with the logged-in address, so it is cleared before the
        // first submit.
        assertEquals("form-poste@test.fr", text(R.id.emailEditText));
        // On this form the second button reads et_passer_au_paiement.
        assertEquals(string(R.string.et_passer_au_paiement), text(R.id.button2TextView));

        type(R.id.emailEditText, "");
        assertEquals(string(R.string.L_adresse_email_est_obligatoire), valider());
        type(R.id.emailEditText, "form-poste@");
        assertEquals(string(R.string.L_adresse_email_n_est_pas_valide), valider());
        type(R.id.emailEditText, "form-poste@test.fr");
        assertEquals(string(R.string.Le_nom_est_obligatoire), valider());
        type(R.id.nomEditText, "Durand");
        assertEquals(string(R.string.Le_prenom_est_obligatoire), valider());
        type(R.id.prenomEditText, "Paul");
        assertEquals(string(R.string.Le_telephone_est_obligatoire), valider());
        type(R.id.telEditText, "0611111111");
        // The postal form adds the street before the postal code and the city after it; its postal
        // code is in codePostalEditText, a different id from the other form's.
        assertEquals(string(R.string.L_adresse_est_obligatoire), valider());
        type(R.id.adresseEditText, "1 rue de la Paix");
        assertEquals(string(R.string.Le_code_postal_est_obligatoire), valider());
        type(R.id.codePostalEditText, "75002");
        assertEquals(string(R.string.La_ville_est_obligatoire), valider());
        type(R.id.villeEditText, "Paris");
        click(R.id.validerLayout);

        screen(APInfoAchatFragment.class);
        APCommande commande = activity.currentCommande;
        assertEquals("Durand", commande.getNom());
        assertEquals("1 rue de la Paix", commande.getAdresse());
        assertEquals("75002", commande.getCodePostal());
        assertEquals("Paris", commande.getVille());
    }

    /** Menu → "Commander mes photos" → the order type. */
    private void commander(int type) {
        // The screen check makes sure Je veux is current before the type view is clicked.
        menu(R.string.menu_je_veux);
        screen(APJeVeuxFragment.class);
        click(type);
    }

    /** Submits the form; the check's message, read at once (the bar closes itself after 5 s). */
    private String valider() {
        view(R.id.validerLayout).performClick();
        return errorBar();
    }
}
