/*
 * Checks the wallet screen against StubBackend: the owner's balance, the list of accounts allowed
 * to spend the wallet, and adding or removing one by e-mail through the app's dialogs. State is
 * seeded straight into the back-end store. Each step is then read from both the rendered rows and
 * the stub's PorteMonnaie.utilisateurs list, which the stub appends to on add and removes from on
 * delete. The app's calls finish in the background, so the tests wait on users() before asserting.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.StubBackend;

import fr.bramerel.id.idpro.fragments.APGestionPorteMonnaieFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The wallet (APGestionPorteMonnaieFragment): balance, users, add and delete a user. */
public class WalletTest extends APTestCase {

    @Test
    public void walletShowsBalanceAndUsersAndAddsAndDeletesOne() {
        StubBackend.Compte compte = login("wallet-owner@test.fr");
        // proche is attached before the app starts; ami only needs to exist, since the stub
        // refuses to add an e-mail with no account.
        StubBackend.Compte proche = backend.creerCompte("wallet-proche@test.fr", "secret1");
        StubBackend.Compte ami = backend.creerCompte("wallet-ami@test.fr", "secret1");
        // There is no wallet yet, so crediter creates the owner's wallet and holds the amount
        // rounded to cents.
        StubBackend.PorteMonnaie porteMonnaie = backend.crediter(compte.id, 12.5);
        porteMonnaie.utilisateurs.add(proche.id);
        start();
        openWallet();

        // The 12.5 credited is expected back as written, then a space and the euro sign.
        assertEquals("12.5 \u20ac", text(R.id.soldeTextView));
        // With at least one user the third message is text3; the empty case in the next test shows
        // text2.
        assertEquals(string(R.string.gestion_porte_monnaie_text3), text(R.id.message3TextView));
        assertEquals(List.of("wallet-proche@test.fr"), users());

        // The stub appends the new id, so the new user comes last both on screen and in the store.
        addUser("wallet-ami@test.fr");
        waitUntil(() -> users().size() == 2);
        assertEquals(List.of("wallet-proche@test.fr", "wallet-ami@test.fr"), users());
        assertEquals(List.of(proche.id, ami.id), porteMonnaie.utilisateurs);

        LinearLayout rows = view(R.id.usersLinearLayout);
        // Child 0 is the divider, so child 1 is the first user row, proche's.
        rows.getChildAt(1).findViewById(R.id.deleteImageView).performClick();
        AlertDialog confirmation = dialog();
        // The confirmation names the e-mail of the row being removed.
        assertEquals(string(R.string.gestion_porte_monnaie_text4, "wallet-proche@test.fr"), message(confirmation));
        press(confirmation, DialogInterface.BUTTON_POSITIVE);
        // The stub removes the id as an Integer object, not at an index, so only proche's id goes
        // and ami's stays.
        waitUntil(() -> users().size() == 1);
        assertEquals(List.of("wallet-ami@test.fr"), users());
        assertEquals(List.of(ami.id), porteMonnaie.utilisateurs);
    }

    @Test
    public void addUserChecksTheEmailAndNeedsAnAccount() {
        StubBackend.Compte compte = login("wallet-checks@test.fr");
        start();
        openWallet();
        // No wallet yet: an empty one.
        assertEquals("0.0 \u20ac", text(R.id.soldeTextView));
        assertEquals(string(R.string.gestion_porte_monnaie_text2), text(R.id.message3TextView));

        // The empty address is refused by the app itself, before any request.
        addUser("");
        assertEquals(string(R.string.L_adresse_email_est_obligatoire), errorBar());
        // Waits, calling settle on each try, until the bar hides again, so the next error is not
        // read from the bar still showing this one.
        waitUntil(() -> { settle(); return view(R.id.errorLinearLayout).getVisibility() == View.GONE; });
        addUser("pas-une-adresse");
        assertEquals(string(R.string.L_adresse_email_n_est_pas_valide), errorBar());

        // The address is well formed but no account has it, so the stub answers 404 with error 3
        // before it looks up or creates any wallet.
        addUser("wallet-inconnu@test.fr");
        // The end of the add shows as the overlay going INVISIBLE, not GONE as after loading.
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.INVISIBLE); // the add task ended
        assertTrue(users().isEmpty());
        assertEquals(string(R.string.gestion_porte_monnaie_text2), text(R.id.message3TextView));
        // Whether or not a wallet exists for this owner, none has gained a user.
        assertTrue(backend.porteMonnaies.values().stream()
                .noneMatch(p -> p.proprietaireId == compte.id && !p.utilisateurs.isEmpty()));
    }

    private void openWallet() {
        menu(R.string.menu_porte_monnaie);
        screen(APGestionPorteMonnaieFragment.class);
        // The scroll view turns visible once the wallet has loaded, so the checks wait for it.
        waitUntil(() -> view(R.id.mainScrollView).getVisibility() == View.VISIBLE);
    }

    private void addUser(String email) {
        click(R.id.addUserButtonTextView);
        AlertDialog saisie = dialog();
        assertEquals(string(R.string.gestion_porte_monnaie_text5), message(saisie));
        ((EditText) shadowOf(saisie).getView()).setText(email);
        press(saisie, DialogInterface.BUTTON_POSITIVE);
    }

    /** The e-mails of the user rows (the first child is a divider). */
    private List<String> users() {
        LinearLayout rows = view(R.id.usersLinearLayout);
        List<String> emails = new ArrayList<>();
        // Starts at 1 to skip the divider; each later row holds its e-mail in mailUserTextView.
        for (int i = 1; i < rows.getChildCount(); i++) {
            emails.add(((TextView) rows.getChildAt(i).findViewById(R.id.mailUserTextView)).getText().toString());
        }
        return emails;
    }
}
