// Stand-in for the OneSignal push SDK's notification payload: no registry serves it here. A plain
// holder of the two fields the app reads: the custom data and the raw JSON text of the push.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public JSONObject additionalData;
    public String rawPayload;
}
