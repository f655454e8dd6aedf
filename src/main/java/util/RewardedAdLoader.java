/*
 * A singleton keeps two flags: loaded, set by loadAd and consumed by show, and rewarded, which
 * callers set and clear around a granted reward. loadAdDelayed holds the load back until three
 * hours have passed since the last reward video recorded in AppPreferences.
 */
package util;

import android.app.Activity;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import app.stamp.AppPreferences;

/**
 * Loads and shows the rewarded video ad. The ad network is not built in: the ad loads at once and,
 * when shown, earns its reward.
 */
public class RewardedAdLoader {
    public interface AdLoadListener {
        void onAdLoaded();

        void onAdFailedToLoad();
    }

    /**
     * Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
     */
    private static final long REWARD_VIDEO_INTERVAL = 3 * 60 * 60 * 1000L;
    private static RewardedAdLoader instance = new RewardedAdLoader();
    private boolean loaded;
    private boolean rewarded;

    public static RewardedAdLoader getInstance() {
        return instance;
    }

    public void loadAd(Activity activity, AdLoadListener listener) {
        loaded = true;
        listener.onAdLoaded();
    }

    public void loadAdDelayed(final Activity activity, final AdLoadListener listener) {
        // abs turns a last time in the future into a positive gap as well. Example: a video two
        // hours ago gives a delay of 3 h − 2 h = 1 h; anything three or more hours back gives 0.
        long elapsed = Math.abs(System.currentTimeMillis() - AppPreferences.getInstance().getLastRewardVideoTime());
        DelayedTask.postDelayed(new DelayedTask.DelayedTaskCallback() {
            @Override
            public void run() {
                loadAd(activity, listener);
            }
        }, Math.max(0, REWARD_VIDEO_INTERVAL - elapsed));
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // show does nothing unless an ad is loaded; clearing loaded before the reward means each
        // load yields at most one reward.
        if (loaded) {
            loaded = false;
            listener.onUserEarnedReward(new RewardItem() {
            });
        }
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public void markRewarded() {
        rewarded = true;
    }

    public void resetRewarded() {
        rewarded = false;
    }
}
