/*
 * Drives the main activity's side menu and its back handling through Robolectric. The first test
 * opens the drawer from each screen in turn and clicks the row at the same index as the kEntries
 * entry, so the table's order must match the layout's rows. The second test goes home → history
 * and then presses back twice. It checks that the hidden home fragment is reused and that the
 * second back finishes the activity.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.fragments.APAccueilFragment;
import fr.bramerel.id.idpro.fragments.APAvantagesFragment;
import fr.bramerel.id.idpro.fragments.APCGVFragment;
import fr.bramerel.id.idpro.fragments.APCommentCaMarcheFragment;
import fr.bramerel.id.idpro.fragments.APControleFragment;
import fr.bramerel.id.idpro.fragments.APDemandeEnLigneFragment;
import fr.bramerel.id.idpro.fragments.APFaireControleFragment;
import fr.bramerel.id.idpro.fragments.APGestionPorteMonnaieFragment;
import fr.bramerel.id.idpro.fragments.APHistoriqueFragment;
import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;
import fr.bramerel.id.idpro.fragments.APMesFacturesFragment;
import fr.bramerel.id.idpro.fragments.APMonCompteFragment;
import fr.bramerel.id.idpro.fragments.APUpdateMailFragment;
import fr.bramerel.id.idpro.fragments.SISAVFragment;

import org.junit.Test;

public class NavigationTest extends APTestCase {

    /** The menu entries in the order shown, with the screen each opens. */
    private static final Object[][] kEntries = {
            {R.string.menu_accueil, APAccueilFragment.class},
            {R.string.menu_je_veux, APJeVeuxFragment.class},
            {R.string.menu_historique, APHistoriqueFragment.class},
            {R.string.menu_factures, APMesFacturesFragment.class},
            {R.string.menu_porte_monnaie, APGestionPorteMonnaieFragment.class},
            {R.string.menu_mon_compte, APMonCompteFragment.class},
            {R.string.menu_update_mail, APUpdateMailFragment.class},
            {R.string.menu_sav, SISAVFragment.class},
            {R.string.menu_avantages, APAvantagesFragment.class},
            {R.string.menu_cgv, APCGVFragment.class},
            {R.string.menu_comment_ca_marche, APCommentCaMarcheFragment.class},
            {R.string.menu_controle, APControleFragment.class},
            {R.string.menu_demande_en_ligne, APDemandeEnLigneFragment.class},
            {R.string.menu_faire_controle, APFaireControleFragment.class}};

    @Test
    public void menuButtonOfEveryScreenOpensTheDrawerAndEachEntryItsScreen() {
        login("menu@test.fr");
        start();
        screen(APAccueilFragment.class);
        // After login and start, the home screen's account line is the menu_connecte string
        // formatted with the logged-in address.
        assertEquals(string(R.string.menu_connecte, "menu@test.fr"),
                ((TextView) activity.findViewById(R.id.compteTextView)).getText().toString());
        LinearLayout entries = activity.findViewById(R.id.menuEntriesLayout);
        // There is one row per table entry: a row added to the layout but not to kEntries, or the
        // reverse, fails here before any click.
        assertEquals(kEntries.length, entries.getChildCount());
        for (int i = 0; i < kEntries.length; i++) {
            Object[] entry = kEntries[i];
            // The drawer is reopened on each pass because choosing an entry closes it; each click
            // starts from the screen the previous entry opened.
            click(R.id.btnMenuImageView);
            waitUntil(() -> menuOpen());
            TextView row = (TextView) entries.getChildAt(i);
            assertEquals(string((Integer) entry[0]), row.getText().toString());
            row.performClick();
            @SuppressWarnings("unchecked")
            Fragment shown = screen((Class<Fragment>) entry[1]);
            assertTrue(shown.isVisible());
            // A screen opened from the menu leaves a history of exactly one fragment, whatever
            // screens were open before.
            assertEquals(1, activity.historyFragments.size());
            // Waiting for the close before the next pass keeps the next waitUntil(menuOpen) from
            // passing on a drawer that is still open.
            waitUntil(() -> !menuOpen());
        }
    }

    @Test
    public void backShowsThePreviousScreenAndClosesTheAppOnTheLast() {
        login("back@test.fr");
        start();
        APAccueilFragment home = screen(APAccueilFragment.class);
        // The home's order-tracking link opens the history screen on top of home.
        click(R.id.suiviCommanesTextView);
        screen(APHistoriqueFragment.class);
        // Home is hidden, not removed, so back can show the same instance again.
        assertTrue(home.isHidden());

        activity.onBackPressed();
        // This compares instances: back must return the hidden home fragment, not a new one.
        assertEquals(home, screen(APAccueilFragment.class));
        assertTrue(home.isVisible());
        // isShown also requires every ancestor view to be visible, which the fragment's isVisible
        // does not check.
        assertTrue(home.getView().isShown());
        // The history fragment is removed from the fragment manager, not just hidden.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof APHistoriqueFragment));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // With only home left, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** Robolectric draws no frames: the drawer's slide advances on computeScroll, as at each frame. */
    private boolean menuOpen() {
        activity.drawerLayout.computeScroll();
        return activity.drawerLayout.isDrawerOpen(activity.menuLayout);
    }
}
