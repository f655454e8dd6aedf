package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the Google Mobile Ads SDK reward handed to OnUserEarnedRewardListener. The app reads
 * none of its members.
 */
public interface RewardItem {
}
