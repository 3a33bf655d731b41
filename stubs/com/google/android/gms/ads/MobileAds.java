/*
 * Stand-in for the Google Mobile Ads set-up (an ad service, not rebuilt): nothing to set up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    public static void initialize(Context context) {
    }

    public static void setAppMuted(boolean muted) {
    }
}
