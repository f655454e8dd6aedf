/*
 * Application subclass that sets up app-wide state once per process start. It keeps itself in a
 * static field and starts Mobile Ads initialization with an empty completion callback. It
 * initializes the preferences singleton with the application context, creates the notification
 * channel, loads the stamp board, and starts star refill and analytics. It then schedules all
 * local pushes.
 */
package org.garvivo.android.kuronekoksticker;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.stamp.AppPreferences;
import app.stamp.LocalPushScheduler;
import app.stamp.NotificationScheduler;
import app.stamp.StampBoard;
import app.stamp.StarRefill;

import util.Analytics;

/**
 * アプリケーションクラス
 */
public class KStickerApplication extends Application {

    private static KStickerApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // admob 初期化
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // make sure the static singleton is initialized
        final AppPreferences appPrefs = AppPreferences.getInstance();
        appPrefs.init(getApplicationContext());
        NotificationScheduler.createChannel(getApplicationContext());

        StampBoard.getInstance().load();

        // start star refill
        StarRefill.getInstance().start(getApplicationContext());

        Analytics.getInstance().init(getApplicationContext());

        // A stored start time of 0 means none was ever recorded, so the first launch sets it and
        // later launches keep that value.
        if (appPrefs.getLocalPushStartTime() == 0) {
            appPrefs.setLocalPushStartTime(System.currentTimeMillis());
        }
        LocalPushScheduler.scheduleAll(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
