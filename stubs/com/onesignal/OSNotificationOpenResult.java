// Stand-in for the OneSignal push SDK's "push tapped" result: no registry serves it here. A plain
// holder of the tapped notification and the action.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
    public OSNotificationAction action;
}
