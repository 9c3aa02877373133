// Stand-in for the Facebook sign-in SDK's token tracker: no registry serves it here. The stand-in
// never signs anyone in, so the token never changes and onCurrentAccessTokenChanged is never
// called.
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                        AccessToken currentAccessToken);

    /** As in the SDK: the tracker stops listening. The stand-in never listens. */
    public void stopTracking() {
    }
}
