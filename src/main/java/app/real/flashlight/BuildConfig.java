package app.real.flashlight;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.real.flashlight";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "selene";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "7.7.7";
  public static final String RM_ADS_PRODUCT_ID = "real.flash.adsoff";
  public static final String RSA = "YOUR_LICENSE_PUBLIC_KEY";
  public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  public static final boolean FLAVOR_FREE_FLASH = false;
  public static final boolean FLAVOR_REAL_FLASH = true;
}
