// Stand-in for the AppRate rating prompt library: no registry serves it here. A small working
// replacement: it counts calls in its own SharedPreferences and, from the 3rd one on, asks once
// per call to rate the app. "Noter" opens the store page and "Non merci" stop the asking for
// good; "Plus tard" only closes the dialog.
package com.breuhteam.apprate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {

    private static final String PREFS = "apprate";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_DONT_ASK = "dont_ask";
    private static final int LAUNCHES_BEFORE_ASKING = 3;

    public static void app_launched(final Context context, final String appPackage) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_ASK, false)) {
            return;
        }
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCHES, launches).commit();
        if (launches < LAUNCHES_BEFORE_ASKING) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle("Noter l'application")
                .setMessage("Vous appréciez l'application ? Prenez un instant pour la noter. Merci !")
                .setPositiveButton("Noter", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_ASK, true).commit();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackage)));
                    }
                })
                .setNegativeButton("Non merci", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_ASK, true).commit();
                    }
                })
                .setNeutralButton("Plus tard", null)
                .show();
    }
}
