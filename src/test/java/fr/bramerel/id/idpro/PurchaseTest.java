/*
 * Wallets and accounts are set up in the stub back end, and then each test follows the same route:
 * saved photo, control form, purchase screen. After paying, the back end's own records are read
 * back: the wallet credits, the order's amount and fields, and the history screen's single row.
 * The wallet list shows a title row first, so the first wallet row is child 1.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubBackend;

import fr.bramerel.id.idpro.fragments.APHistoriqueFragment;
import fr.bramerel.id.idpro.fragments.APInfoAchatFragment;
import fr.bramerel.id.idpro.models.APCommande;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The purchase screen: the price, the wallets that cover it (wallet/usable), payment by
 * wallet (wallet/debit) then the order sent (commande/miseajour), and the free path.
 */
public class PurchaseTest extends APTestCase {

    @Test
    public void payWithAnAttachedWalletSendsTheOrderToTheHistory() {
        StubBackend.Compte moi = login("achat-wallet@test.fr");
        // There are three wallets: one with 20 and one with 5, both shared with this account, and
        // the account's own wallet with 3.
        StubBackend.PorteMonnaie ami = porteMonnaie("achat-wallet-ami@test.fr", 20, moi);
        StubBackend.PorteMonnaie pauvre = porteMonnaie("achat-wallet-pauvre@test.fr", 5, moi);
        StubBackend.PorteMonnaie mien = backend.crediter(moi.id, 3);
        start();
        commander(null);
        // The price on this screen is 6.00 before any promo.
        assertEquals(string(R.string.Acheter_pour_seulement_, 6.00), text(R.id.validerTextView));

        // Only the wallet that covers the 6.00 € is offered (below the list's title).
        ViewGroup wallets = lignesPorteMonnaie();
        // The list holds the title plus one row: 20 covers 6.00, while 5 and 3 do not.
        assertEquals(2, wallets.getChildCount());
        // Another owner's wallet reads Porte_monnaie_de with that owner's address, then the
        // balance with two decimals on a second line.
        assertEquals(string(R.string.Porte_monnaie_de) + " achat-wallet-ami@test.fr\n" + string(R.string.Solde_)
                + " " + String.format("%.2f", 20.0) + " €", texte(wallets.getChildAt(1), R.id.walletTextView));
        wallets.getChildAt(1).findViewById(R.id.walletButtonTextView).performClick();
        AlertDialog confirmation = dialog();
        assertEquals(string(R.string.Souhaitez_vous_utiliser_le_porte_monnaie_de_, "achat-wallet-ami@test.fr"),
                message(confirmation));
        press(confirmation, AlertDialog.BUTTON_POSITIVE);

        // The sent-order dialog is a new one; dialogApres waits for it to replace the
        // confirmation.
        AlertDialog envoyee = dialogApres(confirmation);
        assertEquals(string(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement),
                message(envoyee));
        press(envoyee, AlertDialog.BUTTON_POSITIVE);
        StubBackend.Commande commande = commandeDe(moi);
        historiqueMontre(commande);
        // The chosen wallet holds 20 − 6 = 14; the two wallets not used keep 5 and 3.
        assertEquals(14.0, ami.credit, 0.001);
        assertEquals(5.0, pauvre.credit, 0.001);
        assertEquals(3.0, mien.credit, 0.001);
        assertTrue(commande.paiementOK);
        assertEquals(6.0, commande.montant, 0.001);
        assertEquals("Martin", commande.nom);
        assertNotNull(commande.photo);
    }

    @Test
    public void walletCreditTooLowIsRefusedAndNothingIsSent() {
        StubBackend.Compte moi = login("achat-wallet-vide@test.fr");
        StubBackend.PorteMonnaie mien = backend.crediter(moi.id, 10);
        start();
        commander(null);
        ViewGroup wallets = lignesPorteMonnaie();
        // The account's own wallet reads Votre_porte_monnaie instead of an owner's address.
        assertEquals(string(R.string.Votre_porte_monnaie) + "\n" + string(R.string.Solde_) + " "
                + String.format("%.2f", 10.0) + " €", texte(wallets.getChildAt(1), R.id.walletTextView));

        // Spent elsewhere meanwhile: the back end refuses the debit.
        synchronized (backend) {
            // The credit is lowered after the list is built, so the row is still offered but the
            // debit of 6.00 from 2 is refused.
            mien.credit = 2;
        }
        wallets.getChildAt(1).findViewById(R.id.walletButtonTextView).performClick();
        AlertDialog confirmation = dialog();
        assertEquals(string(R.string.Souhaitez_vous_utiliser_votre_porte_monnaie_pour_payer_), message(confirmation));
        press(confirmation, AlertDialog.BUTTON_POSITIVE);

        // The refused debit shows the generic error message and leaves the purchase screen
        // current.
        assertEquals(string(R.string.error_message), message(dialogApres(confirmation)));
        assertTrue(activity.getCurrentFragment() instanceof APInfoAchatFragment);
        assertEquals(2.0, mien.credit, 0.001);
        // No order was created for this account.
        assertTrue(backend.commandes.values().stream().noneMatch(c -> c.clientId == moi.id));
    }

    @Test
    public void priceZeroAfterThePromoTakesTheFreePath() {
        // With a 10 discount on a 6.00 price, the test expects an amount of 0.
        backend.ajouterPromo("ACHATOFFERT", 10, true);
        StubBackend.Compte moi = login("achat-gratuit@test.fr");
        start();
        commander("ACHATOFFERT");
        // The sent-order dialog comes at once: no wallet choice or confirmation is shown.
        AlertDialog envoyee = dialog();
        assertEquals(string(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement),
                message(envoyee));
        press(envoyee, AlertDialog.BUTTON_POSITIVE);

        StubBackend.Commande commande = commandeDe(moi);
        historiqueMontre(commande);
        assertEquals(0.0, commande.montant, 0.001);
        assertEquals("Martin", commande.nom);
        // The free path creates no invoice for this account.
        assertTrue(backend.factures.values().stream().noneMatch(f -> f.clientId == moi.id));
    }

    /**
     * The photo as the camera result saves it (taking the photo is tested elsewhere), then menu →
     * order type 3 → the form filled in (with the promo code, accepted, if one is given) → the
     * purchase screen.
     */
    private void commander(String promo) {
        activity.saveImage(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888), "currentImagePresent.jpg");
        controleForm(promo);
        // An accepted code's discount dialog must be confirmed before the purchase screen opens.
        if (promo != null) press(dialog(), AlertDialog.BUTTON_POSITIVE);
        screen(APInfoAchatFragment.class);
    }

    private StubBackend.PorteMonnaie porteMonnaie(String proprietaire, double credit, StubBackend.Compte utilisateur) {
        StubBackend.Compte compte = backend.creerCompte(proprietaire, "secret1");
        // The wallet's credit and user list are set under the backend's lock, like the other
        // direct changes to the back end in these tests.
        synchronized (backend) {
            StubBackend.PorteMonnaie porteMonnaie = backend.crediter(compte.id, credit);
            // The test relies on this entry to make the wallet appear on that account's purchase
            // screen.
            porteMonnaie.utilisateurs.add(utilisateur.id);
            return porteMonnaie;
        }
    }

    private ViewGroup lignesPorteMonnaie() {
        // Waits until the wallet list is visible before its rows are counted.
        waitUntil(() -> view(R.id.nextLinearLayout).getVisibility() == View.VISIBLE);
        return view(R.id.nextLinearLayout);
    }

    private String texte(View ligne, int id) {
        return ((TextView) ligne.findViewById(id)).getText().toString();
    }

    /** The next dialog shown after the given one. */
    private AlertDialog dialogApres(AlertDialog precedent) {
        // The previous dialog stays the latest until the next one shows, so checking only for
        // non-null would return it again.
        waitUntil(() -> ShadowDialog.getLatestDialog() != precedent && ShadowDialog.getLatestDialog() != null);
        return dialog();
    }

    private StubBackend.Commande commandeDe(StubBackend.Compte compte) {
        // Returns the first order of this client in the back end; get() throws if there is none.
        return backend.commandes.values().stream().filter(c -> c.clientId == compte.id).findFirst().get();
    }

    private void historiqueMontre(StubBackend.Commande commande) {
        screen(APHistoriqueFragment.class);
        waitUntil(() -> ((ListView) view(R.id.commandesListView)).getAdapter() != null);
        ListView liste = view(R.id.commandesListView);
        // The list has exactly one row, whose document id is the back end's order id.
        assertEquals(1, liste.getAdapter().getCount());
        assertEquals(commande.id, ((APCommande) liste.getAdapter().getItem(0)).getDocumentId());
    }
}
