// Stand-in for the Facebook sign-in SDK's callback manager: no registry serves it here. It holds
// nothing: the sign-in stand-in never reports a result.
package com.facebook;

public interface CallbackManager {

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
