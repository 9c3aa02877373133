/*
 * Starts the process-wide services (Adjust attribution, Crisp chat and OneSignal push) and routes
 * push notifications to the main screen. A notification that arrives with extra data becomes a
 * Notification task, whose onPostExecute calls pushMessageReceive on mainActivity. A notification
 * that the user opens instead starts APMainActivity with the order id, type and alert text as
 * extras. mainActivity is a public field that is never assigned in this class, so received pushes
 * are only forwarded while some other code has set it. The lifecycle callbacks registered in
 * onCreate drive Adjust's pause and resume for every activity.
 */
package fr.bramerel.id.idpro.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import fr.bramerel.id.idpro.utils.APAsyncTask;

import im.crisp.sdk.Crisp;

import org.json.JSONException;
import org.json.JSONObject;

public class APApplication extends Application {

    public APMainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        // The SDK is initialised from the application so that it is ready before any activity
        // resumes and reports to Adjust.
        Adjust.onCreate(config);

        //init crisp
        Crisp.initialize(this);
        // Retrieve instance object
        Crisp crisp = Crisp.getInstance();

        // Set your website identifier
        crisp.setWebsiteId("YOUR_CRISP_WEBSITE_ID");
        // This session value is attached to every Crisp conversation opened from the app.
        Crisp.Session.setData("Version", "Android Photo Identité");

        // The opened and received handlers are both installed here. Subscription is dropped when
        // the user disables notifications, and a push that arrives while the app is in front is
        // still shown as a system notification.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
                .setNotificationReceivedHandler(new ExampleNotificationReceivedHandler())
                .unsubscribeWhenNotificationsAreDisabled(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();
        // Adjust needs resume and pause events to track sessions, and one application-level
        // callback covers every activity, so no activity has to call it itself.
        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override public void onActivityDestroyed(Activity activity) { }

            @Override public void onActivityPaused(Activity activity) {
                Adjust.onPause();
            }

            @Override public void onActivityResumed(Activity activity) {
                Adjust.onResume();
            }

            @Override public void onActivitySaveInstanceState(Activity activity,
                                                              Bundle outState) { }

            @Override public void onActivityStarted(Activity activity) { }

            @Override public void onActivityStopped(Activity activity) { }
        });
    }

    class ExampleNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            // Pushes with no additional data are ignored entirely.
            JSONObject data = notification.payload.additionalData;
            if (data != null) {
                System.out.println("LOGDEV ExampleNotificationReceivedHandler " + data.toString());

                // Passing null as the fallback makes a missing key give null instead of an empty
                // string.
                String id_commande = data.optString("id_commande", null);
                String type = data.optString("type", null);
                if (mainActivity != null) {
                    Notification not = new Notification();
                    not.idCommande = id_commande;
                    not.type = type;
                    try {
                        // The alert text is read from the raw payload. If parsing fails, message
                        // stays null but the task still runs.
                        JSONObject json = new JSONObject(notification.payload.rawPayload);
                        not.message = json.getString("alert");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // doInBackground does nothing, so all the delivery work happens in
                    // onPostExecute.
                    not.startTask();
                }

            }
        }
    }

    class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            JSONObject data = result.notification.payload.additionalData;
            if (data != null) {
                System.out.println("LOGDEV ExampleNotificationOpenedHandler data = " + data);

                String id_commande = data.optString("id_commande", null);
                String type = data.optString("type", null);

                Intent intent = new Intent(getApplicationContext(), APMainActivity.class);
                // NEW_TASK is required because the intent is started from the application context,
                // not from an activity. REORDER_TO_FRONT brings an existing APMainActivity forward
                // instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("id_commande", id_commande);
                intent.putExtra("type", type);

                try {
                    JSONObject json = new JSONObject(result.notification.payload.rawPayload);
                    // If the payload has no alert, the intent is still sent without a message
                    // extra.
                    intent.putExtra("message", json.getString("alert"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                startActivity(intent);
            }
        }
    }

    /**
     * Carries one received push to mainActivity. The three fields must be filled in before
     * startTask is called.
     */
    public class Notification extends APAsyncTask {

        public String idCommande;
        public String type;
        public String message;

        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // After the user closed the app with back, the finished screen can show no dialog.
            if (mainActivity.isFinishing()) return;
            // The status argument is always the fixed string "ok".
            mainActivity.pushMessageReceive(idCommande, "ok", message, type);
        }
    }
}
