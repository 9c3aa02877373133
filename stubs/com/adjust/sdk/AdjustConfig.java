// Stand-in for the Adjust attribution SDK's configuration: no registry serves it here. It only
// holds what the app passes to it.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_PRODUCTION = "production";

    public AdjustConfig(Context context, String appToken, String environment) {
    }
}
