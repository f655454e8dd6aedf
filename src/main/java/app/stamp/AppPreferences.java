/*
 * Singleton wrapper over one private SharedPreferences file that stores the app's settings, game
 * counters, timestamps and serialized stamp lists under fixed string keys. init must be called
 * with a Context before any getter or setter, because every accessor goes through the preferences
 * field, which stays null until then. The typed setters pass to putInt, putLong, putString or
 * putBoolean. Each of those opens its own editor and writes one key, so consecutive setters are
 * separate writes rather than one batch. Getters supply a per-key default that is returned while
 * the key has never been written.
 */
package app.stamp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint({"CommitPrefEdits", "NewApi"})
public class AppPreferences {

    // Returns the instance created at class load; it cannot be used until init has run.
    public static synchronized AppPreferences getInstance() {
        return instance;
    }

    public void init(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app; calling init again replaces the
        // handle but still opens the same named file.
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void setContinuouslyLose(int value) {
        putInt("pref_continuously_lose", value);
    }

    public int getContinuouslyLose() {
        return getInt("pref_continuously_lose", 0);
    }

    public void setGameGachaStar(int value) {
        putInt("pref_game_gacha_star", value);
    }

    public int getGameGachaStar() {
        // A default of 5 is the full star count; scheduleGachaRecovery sets a recovery alarm only
        // for values below 5.
        return getInt("pref_game_gacha_star", 5);
    }

    public void setLastLaunchTime(long value) {
        putLong("pref_last_launch_time", value);
    }

    public long getLastLaunchTime() {
        return getLong("pref_last_launch_time", 0);
    }

    public void setLocalPushStatus(int status) {
        putInt("pref_local_push_status", status);
    }

    public int getLocalPushStatus() {
        // The status counts local push steps; 0 means no push has been shown yet, which
        // scheduleLocalPush handles as its first case.
        return getInt("pref_local_push_status", 0);
    }

    // 第一回ガチャかどうか
    public boolean isFirstGacha() {
        return getBoolean("pref_is_first_gacha", true);
    }

    // ブックマークのステータスをセットする
    public void setBookmarkEnabled(boolean enabled) {
        putBoolean("pref_is_enable_bookmark", enabled);
    }

    // ブックマークのステータスを取得する
    public boolean isBookmarkEnabled() {
        return getBoolean("pref_is_enable_bookmark", false);
    }

    // ヘッダーの位置をセットする
    public void setHeaderPosition(int position) {
        putInt("pref_header_position", position);
    }

    // ヘッダーの位置を取得する
    public int getHeaderPosition() {
        return getInt("pref_header_position", 1);
    }

    public void setStampEnabled(int creatorId, int stampId, boolean enabled) {
        // The key combines both ids, e.g. creator 3 and stamp 12 give "pref_stamp_enable_3_12", so
        // each stamp has its own flag.
        putBoolean("pref_stamp_enable_" + creatorId + "_" + stampId, enabled);
    }

    // is_first_gachaの値をセットする
    public void setFirstGacha(boolean value) {
        putBoolean("pref_is_first_gacha", value);
    }

    // 4種類のスタンプのデータをセットする
    public void setBonusStamp(String value) {
        // The value is the '&'-joined list of "row,column" pairs built by saveBonusStamps, e.g.
        // "0,3&2,1&4,0&1,5".
        putString("pref_4bouns_stamp", value);
    }

    // ブックマークしたスタンプのデータをセットする
    public void setBookmarkStamp(String value) {
        putString("pref_bookmark_stamp", value);
    }

    public String getBonusStamp() {
        // The empty default splits into a single element, so getBonusEntries returns null until
        // bonus stamps have been saved.
        return getString("pref_4bouns_stamp", "");
    }

    public String getBookmarkStamp() {
        return getString("pref_bookmark_stamp", "");
    }

    public boolean isStampEnabled(int creatorId, int stampId, boolean isNew) {
        // While no flag is stored for this pair, the caller's isNew argument is returned as the
        // answer.
        return getBoolean("pref_stamp_enable_" + creatorId + "_" + stampId, isNew);
    }

    // 新しいクリエータかどうか
    public void setNewCreator(int index, boolean isNew) {
        putBoolean("pref_new_creator_" + index, isNew);
    }

    // 新しいクリエータかどうか
    public boolean isNewCreator(int index) {
        return getBoolean("pref_new_creator_" + index, false);
    }

    public void setLastSettingTapTime(long value) {
        putLong("pref_get_last_setting_tap_time", value);
    }

    public long getLastSettingTapTime() {
        return getLong("pref_get_last_setting_tap_time", 0);
    }

    /**
     * 最後に完成率をセットする。
     */
    public void setLastCompleteRate(int rate) {
        putInt(PREF_KEY_LAST_COMPLETE_RATE, rate);
    }

    /**
     * 最後の完成率を取得する。
     */
    public int getLastCompleteRate() {
        // -1 is returned until a rate has been stored.
        return getInt(PREF_KEY_LAST_COMPLETE_RATE, -1);
    }

    public void setGachaNotificationEnabled(boolean value) {
        putBoolean("pref_enable_gacha_notification", value);
    }

    public boolean isGachaNotificationEnabled() {
        return getBoolean("pref_enable_gacha_notification", false);
    }

    public String getInstallReferrer() {
        // Returns "organic" when nothing is stored under this key.
        return getString("pref_install_referrer", "organic");
    }

    public void setLocalPushStartTime(long value) {
        putLong("pref_key_local_push_start_time", value);
    }

    public long getLocalPushStartTime() {
        return getLong("pref_key_local_push_start_time", 0);
    }

    public void setReviewTapped(boolean value) {
        putBoolean("pref_tapped_review_in_setting", value);
    }

    public boolean isReviewTapped() {
        return getBoolean("pref_tapped_review_in_setting", false);
    }


    public void setFirstPermissionRequest(boolean value) {
        putBoolean("pref_is_first_request_permission", value);
    }

    public boolean isFirstPermissionRequest() {
        // Stays true until ensureStoragePermission clears it, so the first storage check always
        // goes straight to the system permission prompt.
        return getBoolean("pref_is_first_request_permission", true);
    }

    public void setSoundEnabled(boolean value) {
        putBoolean("pref_enable_sound", value);
    }

    public boolean isSoundEnabled() {
        return getBoolean("pref_enable_sound", true);
    }

    public void setLastRewardVideoTime(long value) {
        putLong("pref_last_reward_videwo_time", value);
    }

    public long getLastRewardVideoTime() {
        return getLong("pref_last_reward_videwo_time", 0);
    }

    public void setRecoverTimeForStar(long value) {
        putLong("pref_recover_time_for_star", value);
    }

    public long getRecoverTimeForStar() {
        return getLong("pref_recover_time_for_star", 0);
    }

    // useApply starts true and is never reassigned in this class, so writes use apply. apply
    // updates the in-memory values at once and writes to disk in the background, whereas commit
    // would write synchronously and block the caller.
    private void commitEditor(SharedPreferences.Editor e) {
        if (useApply) {
            e.apply();
        } else {
            e.commit();
        }
    }

    // Protected, so callers outside the package and its subclasses must go through getInstance.
    protected AppPreferences() {
    }

    // Null until init; every get and put dereferences it.
    private SharedPreferences preferences;
    private static AppPreferences instance = new AppPreferences();
    // Name of the single preferences file that holds every key in this class.
    private static String prefsName = "PREF_GARVIVO";
    private static boolean useApply = true;

    private static final String PREF_KEY_LAST_COMPLETE_RATE = "pref_key_last_complete_rate";

    // The generic accessors are public, so other code can read any key, but it must pass the same
    // default as the typed getter to get the same result for an unset key.
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putInt(String key, int intData) {
        // A fresh editor is opened per call, so each put is written on its own.
        SharedPreferences.Editor e = preferences.edit();
        e.putInt(key, intData);
        commitEditor(e);
    }

    public void putLong(String key, long longData) {
        SharedPreferences.Editor e = preferences.edit();
        e.putLong(key, longData);
        commitEditor(e);
    }

    public void putString(String key, String stringData) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString(key, stringData);
        commitEditor(e);
    }

    public void putBoolean(String key, boolean booleanData) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(key, booleanData);
        commitEditor(e);
    }
}
