// Stand-in for the Facebook sign-in SDK's login manager: no registry serves it here. It never
// signs anyone in: a login request opens nothing and reports nothing, so the app stays on its
// form.
package com.facebook.login;

import android.app.Activity;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    }
}
