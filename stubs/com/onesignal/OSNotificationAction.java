// Stand-in for the OneSignal push SDK's notification action: no registry serves it here. A plain
// holder of the action type.
package com.onesignal;

public class OSNotificationAction {

    public ActionType type;

    public enum ActionType {
        Opened
    }
}
