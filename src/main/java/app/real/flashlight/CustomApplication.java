package app.real.flashlight;

import android.app.Application;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public final class CustomApplication extends Application {

    private InterstitialAd mInterstitialAd = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The first call only creates the ad and starts loading it; later calls show it once it has
     * loaded, and leave it alone while it is still loading. Once closed, the listener loads the
     * next ad.
     */
    public synchronized void loadOrShowInterstAd() {

        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {

            MobileAds.initialize(this);
            MobileAds.setAppMuted(true);

            mInterstitialAd.show();

        } else if (mInterstitialAd == null || !mInterstitialAd.isLoading()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(BuildConfig.INTERSTITIAL_AD_UNIT_ID);

            // Reloading on close means the next call finds an ad ready and shows it instead of
            // building a new one.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // reload ad after close for the next interaction
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
