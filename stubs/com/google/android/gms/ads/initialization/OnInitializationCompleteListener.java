package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK callback of MobileAds.initialize.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
