// Stand-in for the Adjust attribution SDK: no registry serves it here. It records nothing and
// sends nothing; it only has the calls the app makes.
package com.adjust.sdk;

public class Adjust {

    public static void onCreate(AdjustConfig config) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void trackEvent(AdjustEvent event) {
    }
}
