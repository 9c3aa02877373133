/*
 * Drives card payment end to end through the UI against the back end: for an order of type 3 and
 * for a wallet top-up. Each flow first pays with CardService's default answer and checks both the
 * refusal bar and that the back end is unchanged. It then swaps CardService.answerer for a
 * callback that yields a token, and checks the result on screen and in the back end's records. A
 * third test covers the amount screen's empty-amount check.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import backend.StubBackend;

import com.stripe.android.CardService;

import fr.bramerel.id.idpro.fragments.APAchatPorteMonnaieFragment;
import fr.bramerel.id.idpro.fragments.APGestionPorteMonnaieFragment;
import fr.bramerel.id.idpro.fragments.APHistoriqueFragment;
import fr.bramerel.id.idpro.fragments.APInfoAchatFragment;
import fr.bramerel.id.idpro.fragments.APPaiementFragment;
import fr.bramerel.id.idpro.fragments.APPaiementPorteMonnaieFragment;
import fr.bramerel.id.idpro.models.APCommande;

import org.junit.After;
import org.junit.Test;

/**
 * The card payment of an order, and the wallet top-up by card. The card stand-in answers
 * unpaid as shipped; these tests set it to paid where they say so.
 */
public class CardPaymentTest extends APTestCase {

    @After
    public void unpaidAgain() {
        // answerer is static and shared by every test in the JVM. Leaving it set to paid would
        // make another test's first payment succeed.
        CardService.answerer = CardService.UNPAID;
    }

    @Test
    public void cardRefusedSendsNothingThenPaidSendsTheOrderToTheHistory() {
        // Each test logs in with its own email, so its orders and wallet can be told apart in the
        // shared back end by client id.
        StubBackend.Compte moi = login("carte-commande@test.fr");
        start();
        activity.saveImage(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888), "currentImagePresent.jpg");
        controleForm(null);
        screen(APInfoAchatFragment.class);
        // Waits for the loading overlay to hide, so the tap acts on the loaded order.
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
        click(R.id.validerTextView);

        screen(APPaiementFragment.class);
        // 6.00 is the amount this test expects for type 3 with no promo code.
        assertEquals(string(R.string.paiement_montant, 6.00), text(R.id.montantTextView));
        carte();
        // performClick is used instead of click(), which would settle first. The error bar hides
        // itself after a delay, so settling could remove it before errorBar reads it.
        view(R.id.payerButton).performClick();
        assertEquals(string(R.string.paiement_refuse), errorBar());
        // After a refusal, no order exists for this client, so nothing reached the back end.
        assertTrue(backend.commandes.values().stream().noneMatch(c -> c.clientId == moi.id));

        // The callback ignores the card and hands back a fixed token, which lets the payment go
        // through.
        CardService.answerer = (card, cb) -> cb.onToken("tok_test");
        click(R.id.payerButton);
        AlertDialog envoyee = dialog();
        assertEquals(string(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement),
                message(envoyee));
        press(envoyee, AlertDialog.BUTTON_POSITIVE);

        screen(APHistoriqueFragment.class);
        StubBackend.Commande commande = backend.commandes.values().stream().filter(c -> c.clientId == moi.id).findFirst().get();
        // The adapter is only set once the history request has answered.
        waitUntil(() -> ((ListView) view(R.id.commandesListView)).getAdapter() != null);
        ListView liste = view(R.id.commandesListView);
        // Exactly one row is expected, and it is this order. The record must also be marked paid,
        // carry 6.0 within 0.001, keep the name typed in the form, and have an invoice tied to it.
        assertEquals(1, liste.getAdapter().getCount());
        assertEquals(commande.id, ((APCommande) liste.getAdapter().getItem(0)).getDocumentId());
        assertTrue(commande.paiementOK);
        assertEquals(6.0, commande.montant, 0.001);
        assertEquals("Martin", commande.nom);
        assertTrue(backend.factures.values().stream().anyMatch(f -> f.idCommande == commande.id));
    }

    @Test
    public void walletTopUpRefusedThenPaidShowsTheNewBalance() {
        StubBackend.Compte moi = login("carte-recharge@test.fr");
        // The wallet is credited before start, so the first load of the wallet screen reads 1.5.
        StubBackend.PorteMonnaie mien = backend.crediter(moi.id, 1.5);
        start();
        ouvrirRecharge();
        assertEquals("30 €", text(R.id.photo2ButtonTextView));
        click(R.id.photo2ButtonTextView);

        screen(APPaiementPorteMonnaieFragment.class);
        // The expected label is formatted with the int 30, as the top-up fragment casts prix to
        // int.
        assertEquals(string(R.string.paiement_porte_monnaie_montant, 30), text(R.id.montantTextView));
        carte();
        view(R.id.payerButton).performClick();
        assertEquals(string(R.string.paiement_refuse), errorBar());
        // mien is the back end's own record, so an unchanged credit proves the refused payment
        // credited nothing.
        assertEquals(1.5, mien.credit, 0.001);

        CardService.answerer = (card, cb) -> cb.onToken("tok_test");
        click(R.id.payerButton);
        // On success the fragment pops back to the wallet screen and reloads it. The balance text
        // only changes when that reload answers, so the test waits for it.
        screen(APGestionPorteMonnaieFragment.class);
        // 1.5 already there plus the 30 paid gives 31.5.
        waitUntil(() -> text(R.id.soldeTextView).equals("31.5 €"));
        assertEquals(31.5, mien.credit, 0.001);
    }

    @Test
    public void walletTopUpAsksForAnAmountThenTakesTheTypedOne() {
        StubBackend.Compte moi = login("carte-montant@test.fr");
        backend.crediter(moi.id, 1.5);
        start();
        ouvrirRecharge();

        // Validating with the amount field empty shows a dialog instead of moving on.
        click(R.id.validerMontantButtonTextView);
        AlertDialog vide = dialog();
        assertEquals(string(R.string.Merci_de_saisir_un_montant), message(vide));
        press(vide, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.getCurrentFragment() instanceof APAchatPorteMonnaieFragment);

        // The typed 25 becomes the amount, and the next screen's label is formatted with it.
        type(R.id.montantEditText, "25");
        click(R.id.validerMontantButtonTextView);
        screen(APPaiementPorteMonnaieFragment.class);
        assertEquals(string(R.string.paiement_porte_monnaie_montant, 25), text(R.id.montantTextView));
    }

    /** Menu → the wallet screen, its balance loaded → the amount screen. */
    private void ouvrirRecharge() {
        menu(R.string.menu_porte_monnaie);
        screen(APGestionPorteMonnaieFragment.class);
        // Waiting for the loaded balance ensures the wallet screen's request has finished before
        // leaving it.
        waitUntil(() -> text(R.id.soldeTextView).equals("1.5 €"));
        click(R.id.choisirMontantButtonTextView);
        screen(APAchatPorteMonnaieFragment.class);
    }

    private void carte() {
        // Fills the four card fields. In the paid case the outcome comes from the answerer, not
        // from the number.
        type(R.id.numeroEditText, "4242424242424242");
        type(R.id.moisEditText, "12");
        type(R.id.anneeEditText, "30");
        type(R.id.cvcEditText, "123");
    }
}
