/*
 * Simulates pushes by calling OneSignal's received and opened handlers directly with notifications
 * built from JSON. A received push shows its alert as a dialog whose positive button opens the
 * order's detail. An opened push starts the main activity with an intent, which either creates the
 * activity or reaches it as a new intent. Each account gets two orders, so the detail shown must
 * match the id the push carried.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import backend.StubBackend;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.fragments.APAccueilFragment;
import fr.bramerel.id.idpro.fragments.APDetailFragment;
import fr.bramerel.id.idpro.fragments.APHistoriqueFragment;
import fr.bramerel.id.idpro.utils.APAppPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends APTestCase {

    @Test
    public void pushReceivedWhileOpenShowsItsMessageAndLeadsToTheOrder() throws JSONException {
        StubBackend.Compte compte = login("push-received@test.fr");
        backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste);
        StubBackend.Commande commande = backend.creerCommande(compte.id, APMainActivity.kTypeControle);
        start();
        screen(APAccueilFragment.class);

        // The push goes to the handler the app registered with OneSignal while the home screen is
        // current.
        OneSignal.getNotificationReceivedHandler().notificationReceived(push(commande.id, "Photo validée"));
        // The dialog's message is the alert from the raw payload.
        assertEquals("Photo validée", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertOrderShown(commande.id);
    }

    @Test
    public void tappedPushStartsTheAppOnItsOrder() throws JSONException {
        StubBackend.Compte compte = login("push-tapped@test.fr");
        StubBackend.Commande premiere = backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste);
        StubBackend.Commande seconde = backend.creerCommande(compte.id, APMainActivity.kTypeControle);
        new APAppPreferences(RuntimeEnvironment.getApplication()).saveTuto(false);

        // setup() takes the activity through create, start and resume with the tapped push's
        // intent.
        ActivityController<APMainActivity> controller =
                Robolectric.buildActivity(APMainActivity.class, tap(seconde.id, "Photo refusée"));
        activity = controller.setup().get();
        assertOrderShown(seconde.id);

        // Tapped while the app is open: the running activity gets the new intent.
        controller.newIntent(tap(premiere.id, "Signature refusée"));
        assertOrderShown(premiere.id);
    }

    private OSNotification push(int idCommande, String alert) throws JSONException {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        // The order id is sent as a string under id_commande, with the type set to commande.
        notification.payload.additionalData =
                new JSONObject().put("id_commande", String.valueOf(idCommande)).put("type", "commande");
        // rawPayload is a JSON string, and its alert field becomes the shown message.
        notification.payload.rawPayload = new JSONObject().put("alert", alert).toString();
        return notification;
    }

    /** Taps the push: the intent the app's handler starts. */
    private Intent tap(int idCommande, String alert) throws JSONException {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = push(idCommande, alert);
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        // The opened handler starts the activity, and the application shadow's next started
        // activity is that intent.
        OneSignal.getNotificationOpenedHandler().notificationOpened(result);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(APMainActivity.class.getName(), intent.getComponent().getClassName());
        // The alert travels in the intent as the message extra.
        assertEquals(alert, intent.getStringExtra("message"));
        return intent;
    }

    private void assertOrderShown(int idCommande) {
        APDetailFragment detail = screen(APDetailFragment.class);
        // The detail's order must be the one named in the push, and the title is Commande_n
        // followed by its id.
        assertEquals(idCommande, detail.commande.getDocumentId());
        assertEquals(string(R.string.Commande_n) + idCommande, text(R.id.titreTextView));
        // Opened from the history, which back then shows.
        assertEquals(2, activity.historyFragments.size());
        // Index 0 holds the history, with the detail above it.
        assertTrue(activity.historyFragments.get(0) instanceof APHistoriqueFragment);
    }
}
