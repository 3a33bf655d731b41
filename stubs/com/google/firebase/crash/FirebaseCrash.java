/*
 * Stand-in for Firebase Crash Reporting (not served by a registry): messages go to the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
