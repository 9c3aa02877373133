/*
 * Tests the order history list and its rows against orders created directly in the stub back end.
 * The orders are given varied state fields, and the tests check newest-first order, today's date
 * and the colour of each row's state dot. They also check that tapping a row opens its detail,
 * that delete reloads an empty list, that having no account gives the error dialog, and that
 * leaving mid-load does not crash.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubBackend;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.fragments.APCGVFragment;
import fr.bramerel.id.idpro.fragments.APDetailFragment;
import fr.bramerel.id.idpro.fragments.APHistoriqueFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The order history (APHistoriqueFragment, APCommandesAdapter). */
public class HistoryTest extends APTestCase {

    /**
     * Expected dot colours read back from each row's GradientDrawable; ORANGE is compared as this
     * exact ARGB value.
     */
    private static final int RED = Color.RED, GREEN = Color.GREEN, ORANGE = 0xFFFF7D00;

    @Test
    public void historyListsTheOrdersWithTheirStateAndOpensOne() {
        StubBackend.Compte compte = login("history-list@test.fr");
        // Created oldest first: free, control, control refused, permit with signature refused,
        // then a permit with other state values, so the list should show them reversed.
        StubBackend.Commande gratuite = backend.creerCommande(compte.id, APMainActivity.kTypePhotoGratuite);
        StubBackend.Commande enCours = backend.creerCommande(compte.id, APMainActivity.kTypeControle);
        StubBackend.Commande refusee = backend.creerCommande(compte.id, APMainActivity.kTypeControle);
        // Giving photoOK 2 turns this control order's dot from orange to red.
        refusee.photoOK = 2;
        StubBackend.Commande signatureRefusee = backend.creerCommande(compte.id, APMainActivity.kTypePermis);
        signatureRefusee.photoOK = 1;
        signatureRefusee.signaOK = 2;
        StubBackend.Commande annulee = backend.creerCommande(compte.id, APMainActivity.kTypePermis);
        // photoOK 5 with signaOK 0 also gives a red dot.
        annulee.photoOK = 5;
        annulee.signaOK = 0;
        start();
        openHistory();

        // Newest first: each row shows its number, its date and the dot of its state.
        int[][] attendus = {{annulee.id, RED}, {signatureRefusee.id, RED}, {refusee.id, RED},
                {enCours.id, ORANGE}, {gratuite.id, GREEN}};
        // Waits for the first row to exist before counting, since the adapter is set only once the
        // load ends.
        row(0);
        assertEquals(attendus.length, ((ListView) view(R.id.commandesListView)).getAdapter().getCount());
        // The stub dates each order at creation, so every row shows today's date in dd/MM/yyyy.
        String date = string(R.string.row_date, new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        for (int i = 0; i < attendus.length; i++) {
            View row = row(i);
            assertEquals(string(R.string.row_commande_numero, attendus[i][0]), rowText(row, R.id.rowTitreTextView));
            assertEquals(date, rowText(row, R.id.rowDateTextView));
            GradientDrawable dot = (GradientDrawable) row.findViewById(R.id.rowEtatView).getBackground();
            assertEquals("row " + i, attendus[i][1], dot.getColor().getDefaultColor());
        }

        // Position 3 is the unreviewed control order (orange), so the detail screen must carry
        // that order's id.
        tapRow(3);
        APDetailFragment detail = screen(APDetailFragment.class);
        assertEquals(enCours.id, detail.commande.getDocumentId());
        assertEquals(string(R.string.Commande_n) + enCours.id, text(R.id.titreTextView));
    }

    @Test
    public void deleteReloadsTheListWithoutTheOrder() {
        StubBackend.Compte compte = login("history-delete@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste);
        start();
        openHistory();

        // Each row has its own delete icon; clicking it deletes on the back end and reloads the
        // list.
        row(0).findViewById(R.id.rowDeleteImageView).performClick();
        // The empty text becoming visible marks the end of the reload.
        waitUntil(() -> view(R.id.emptyTextView).getVisibility() == View.VISIBLE);
        assertFalse(backend.commandes.containsKey(commande.id));
        assertEquals(0, ((ListView) view(R.id.commandesListView)).getAdapter().getCount());
    }

    @Test
    public void historyWithoutAccountShowsTheErrorDialog() {
        // No login before opening history, so the list request fails and an error dialog replaces
        // the list.
        start();
        openHistory();
        assertEquals(string(R.string.error_message), message(dialog()));
    }

    /** Leaving the screen before the list has loaded does not crash the app. */
    @Test
    public void leavingBeforeTheListLoadsDoesNotCrash() {
        StubBackend.Compte compte = login("history-leave@test.fr");
        backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste);
        start();
        // Opening history and leaving for the terms page both happen under backend's lock, so the
        // list request ends only after the history screen is gone.
        synchronized (backend) {
            openHistory();
            menu(R.string.menu_cgv);
            screen(APCGVFragment.class);
        }
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
        assertTrue(activity.getCurrentFragment() instanceof APCGVFragment);
    }

    private void openHistory() {
        menu(R.string.menu_historique);
        screen(APHistoriqueFragment.class);
    }

    private View row(int position) {
        ListView list = view(R.id.commandesListView);
        // getChildAt covers only laid-out rows, so this waits until the row at that position
        // exists.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private void tapRow(int position) {
        ListView list = view(R.id.commandesListView);
        // performItemClick goes through the list's own item listener, then settle lets the
        // resulting navigation finish.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        settle();
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
