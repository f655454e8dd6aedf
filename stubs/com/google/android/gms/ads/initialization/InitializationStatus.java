package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK initialisation result. The app reads none of its members.
 */
public interface InitializationStatus {
}
