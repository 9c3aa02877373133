/*
 * Starts the app against the shared back end and checks three things. The home screen appears, and
 * the back end's prices and tariff ids reach the activity fields and APAppPreferences. The default
 * uncaught exception handler is the app's ExceptionHandler.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.StubBackend;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.activities.ExceptionHandler;
import fr.bramerel.id.idpro.fragments.APAccueilFragment;
import fr.bramerel.id.idpro.utils.APAppPreferences;

import org.junit.Test;

public class StartTest extends APTestCase {

    @Test
    public void startShowsHomeWithThePricesOfTheBackEnd() {
        start();
        screen(APAccueilFragment.class);
        // Prices arrive after the screen shows, so the test waits for prixPermis to become
        // positive before reading any of the four. The 0.001 delta absorbs double rounding.
        waitUntil(() -> activity.prixPermis > 0);
        assertEquals(4.90, activity.prixPhotoPoste, 0.001);
        assertEquals(3.90, activity.prixControle, 0.001);
        assertEquals(6.90, activity.prixControlePoste, 0.001);
        assertEquals(6.00, activity.prixPermis, 0.001);
        APAppPreferences preferences = new APAppPreferences(activity);
        assertEquals(tarifId(APMainActivity.kTypePermis), preferences.tarifIdPermis());
        assertEquals(tarifId(StubBackend.kTypeSecondCode), preferences.tarifIdSecondeAnts());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
    }

    /**
     * Returns the id of the back end's tariff with the app's partner id and this sending type.
     * get() fails the test if there is none.
     */
    private int tarifId(int typeEnvois) {
        return backend.tarifs.stream().filter(t -> t.partenaire.equals(APMainActivity.kPartenaireId) && t.typeEnvois == typeEnvois)
                .findFirst().get().id;
    }
}
