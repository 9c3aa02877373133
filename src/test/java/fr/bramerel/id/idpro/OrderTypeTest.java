/*
 * Each type view is clicked from the Je veux screen, its next screen and the activity's typePhoto
 * are checked, and back returns to Je veux for the next type. Prices are read from the type texts
 * only once the activity holds a permit price. Without an account, every type leads to the login
 * screen with typePhoto still set to that type.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.activities.APSignatureActivity;
import fr.bramerel.id.idpro.fragments.APCommandeInfosFragment;
import fr.bramerel.id.idpro.fragments.APCommandeInfosPosteFragment;
import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;
import fr.bramerel.id.idpro.fragments.APSeConnecterFragment;
import fr.bramerel.id.idpro.fragments.APSignatureFragment;

import org.junit.Test;

/** Choosing the order type: the five types, their prices and where each leads. */
public class OrderTypeTest extends APTestCase {

    /**
     * The type views are listed in order: index i has typePhoto i + 1, which the logged-out test
     * relies on.
     */
    private static final int[] kTypeViews = {R.id.photos1TextView, R.id.photos2TextView,
            R.id.photos3TextView, R.id.photos4TextView, R.id.photos5TextView};

    @Test
    public void typesShowTheirPricesAndLeadALoggedInUserToTheirNextStep() {
        login("types-logged@test.fr");
        openJeVeux();
        // Each price follows the type's label after a space, with one decimal and €.
        assertEquals(string(R.string.Recevoir_mes_photos_par_La_Poste) + " 4.9€", text(R.id.photos2TextView));
        assertEquals(string(R.string.Faire_controler_mes_photos_pour_document_officiel) + " 3.9€",
                text(R.id.photos3TextView));
        assertEquals(string(R.string.Faire_controler_mes_photos_d_identite_pour_document_officiel_et_les_recevoir_Par_La_Poste)
                + " 6.9€", text(R.id.photos4TextView));
        assertEquals(string(R.string.PHOTO_d_identite_signature_pour_demande_de_permis_de_conduire_en_ligne)
                + " 6.0€", text(R.id.photos5TextView));

        // Types 2 and 4 share the postal form and type 3 uses the short form; only typePhoto tells
        // 2 and 4 apart.
        chooseThenBack(R.id.photos2TextView, APCommandeInfosPosteFragment.class, APMainActivity.kTypePhotoPoste);
        chooseThenBack(R.id.photos3TextView, APCommandeInfosFragment.class, APMainActivity.kTypeControle);
        chooseThenBack(R.id.photos4TextView, APCommandeInfosPosteFragment.class, APMainActivity.kTypePhotoControlePoste);
        chooseThenBack(R.id.photos5TextView, APSignatureFragment.class, APMainActivity.kTypePermis);
        // Type 5 also starts the signature activity for a result; because it is the first activity
        // started for a result, types 2 to 4 started none.
        assertEquals(APSignatureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Type 1 (free order, sent at once) is FreeOrderTest's.
    }

    @Test
    public void withoutAnAccountEveryTypeAsksToLogIn() {
        openJeVeux();
        for (int i = 0; i < kTypeViews.length; i++) {
            // Even when login is asked for, typePhoto is set to the chosen type, i + 1.
            chooseThenBack(kTypeViews[i], APSeConnecterFragment.class, i + 1);
        }
    }

    /** Home, then the side menu's "Je veux" entry, once the prices are in. */
    private void openJeVeux() {
        start();
        // Waits until the activity holds a permit price above zero before any price text is read.
        waitUntil(() -> activity.prixPermis > 0);
        menu(R.string.menu_je_veux);
        screen(APJeVeuxFragment.class);
    }

    private void chooseThenBack(int typeView, Class<? extends Fragment> next, int typePhoto) {
        click(typeView);
        screen(next);
        assertEquals(typePhoto, activity.typePhoto);
        // Back from each next screen must lead to Je veux again, or the following choice clicks on
        // the wrong screen.
        activity.onBackPressed();
        screen(APJeVeuxFragment.class);
    }
}
