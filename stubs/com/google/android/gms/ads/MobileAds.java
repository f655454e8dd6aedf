package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for the Google Mobile Ads SDK entry point, which is not served here. There is no ad
 * network to start, so initialisation completes at once.
 */
public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls the listener at once inside initialize, while the SDK reports completion later.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
