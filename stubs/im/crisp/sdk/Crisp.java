// Stand-in for the Crisp chat SDK: no registry serves it here. It keeps no session and reaches
// no chat service; it only has the calls the app makes at start-up.
package im.crisp.sdk;

import android.content.Context;

public class Crisp {

    private static Crisp instance;

    public static void initialize(Context context) {
        instance = new Crisp();
    }

    public static Crisp getInstance() {
        return instance;
    }

    public void setWebsiteId(String websiteId) {
    }

    public static class Session {

        public static void setData(String key, String value) {
        }
    }
}
