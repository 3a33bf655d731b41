/*
 * Stand-in for the Google Mobile Ads listener (an ad service, not rebuilt).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
