// Stand-in for the OneSignal push SDK's notification: no registry serves it here. A plain holder
// of the payload the app reads.
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
}
