/*
 * Helpers for sending and sharing stamp images, the gacha recovery alarm and a rewarded-ad dialog
 * that unlocks bookmarks. openSendStamp first passes through ensureStoragePermission. On Android
 * 10 and later that check returns true; below that it may request the permission or show a
 * settings dialog and return false, so the user has to act again. shareImageToApp writes the
 * bitmap to a tmp folder with saveBitmapToTmp, turns the path into a URI with getFileUri and sends
 * it with ACTION_SEND. The gacha alarm count and the bookmark flag live in AppPreferences, and the
 * gacha alarm broadcasts to KStickerAlarmReceiver.
 */
package app.stamp;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import util.AlarmScheduler;
import util.AlertDialogBuilder;
import util.PermissionUtils;
import util.RewardedAdLoader;

import org.garvivo.android.kuronekoksticker.R;
import org.garvivo.android.kuronekoksticker.receiver.KStickerAlarmReceiver;
import org.garvivo.android.kuronekoksticker.ui.activity.SendStampActivity;

public class StickerHelper {

    /**
     * コールバック
     */
    public interface RewardCallback {
        /**
         * Runs after the bookmark flag has been stored and the earned dialog shown, so an
         * implementation can refresh from the saved state.
         */
        void onRewarded();
    }

    public static void cancelGachaNotification(Context context) {
        AlarmScheduler scheduler = new AlarmScheduler(context);
        PendingIntent intent = createGachaPendingIntent(context);
        // Cancels the scheduled alarm because createGachaPendingIntent rebuilds the identical
        // intent.
        scheduler.cancel(intent);
    }

    private static boolean ensureStoragePermission(Activity activity) {
        // Android 10 以降はパーミッションを確認しない
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        if (PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }

        // 初回は必ずリクエスト
        if (AppPreferences.getInstance().isFirstPermissionRequest()) {
            AppPreferences.getInstance().setFirstPermissionRequest(false);
            PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        }

        // 2回目以降
        if (PermissionUtils.shouldShowRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        } else {
            showPermissionDialog(activity);
        }
        return false;
    }

    public static String getStorageDirectory(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 戻り値は使わない
            context.getExternalFilesDir("");
        }

        // Builds the path from the external storage root plus "/android/data/" and the package
        // name, on every API level.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/" + context.getPackageName();
    }

    // API 24 以上では FileProvider 経由の URI を返す
    public static Uri getFileUri(Context context, String filePath) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The package name serves as the FileProvider authority; getUriForFile throws
            // IllegalArgumentException if no provider with that authority covers the path.
            fileUri = FileProvider.getUriForFile(context, context.getPackageName(), new File(filePath));
        } else {
            fileUri = Uri.fromFile(new File(filePath));
        }
        return fileUri;
    }


    private static PendingIntent createGachaPendingIntent(Context context) {
        Intent intent = new Intent(context, KStickerAlarmReceiver.class);
        intent.setAction("org.garvivo.android.kuronekoksticker.alarm.GACHA_NOTIFICATION");
        intent.setPackage(context.getPackageName());
        // Request code 0 is also used by the bonus intent, but the different actions keep the two
        // PendingIntents distinct.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void openSendStamp(Activity activity, int creatorIndex, int stampIndex, String category) {
        // Returns without launching while permission is missing; the user must tap again after
        // granting.
        if (!ensureStoragePermission(activity)) {
            return;
        }

        Intent intent = new Intent(activity, SendStampActivity.class);
        intent.putExtra("creator_index", creatorIndex);
        intent.putExtra("stamp_index", stampIndex);
        intent.putExtra("category_string", category);
        activity.startActivity(intent);
    }

    /**
     * Writes the bitmap as PNG under <storage>/tmp and returns the path, or null if the write
     * failed.
     */
    public static String saveBitmapToTmp(Context context, Bitmap bitmap, String fileName) {
        String dirname = StickerHelper.getStorageDirectory(context) + File.separator + "tmp";
        File dirFile = new File(dirname);
        // The mkdirs result is not checked; if the folder is missing, the FileOutputStream below
        // throws and null is returned.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String filename = dirname + File.separator + fileName;

        FileOutputStream fos = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            byte[] bitmapData = stream.toByteArray();
            stream.close();
            // A file with the same name is overwritten.
            fos = new FileOutputStream(filename);
            fos.write(bitmapData, 0, bitmapData.length);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filename;
    }

    public static void scheduleGachaRecovery(Context context) {

        // すでにfullならセットしない
        int gachaNum = AppPreferences.getInstance().getGameGachaStar();
        if (gachaNum < 5) {
            if (StampBoard.getInstance().isFull()) {
                return;
            }

            AlarmScheduler scheduler = new AlarmScheduler(context);
            long now = System.currentTimeMillis();
            long miss = 300000L * (5 - gachaNum);
            PendingIntent intent = createGachaPendingIntent(context);
            scheduler.scheduleAt(AlarmManager.RTC_WAKEUP, now + miss, intent);
        }
    }

    public static void shareImageToApp(Activity activity, Bitmap bitmap, String fileName, String targetApp) {
        String filePath = saveBitmapToTmp(activity.getApplicationContext(), bitmap, fileName);
        // Nothing is shared if the image could not be written.
        if (filePath == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        // A null targetApp leaves the intent open to any app that accepts image/png.
        if (targetApp != null) {
            intent.setPackage(targetApp);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri fileUri = getFileUri(activity.getApplicationContext(), filePath);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // When the named app is not found, the package is cleared and the same intent is sent
            // to any app that takes image/png.
            Toast.makeText(activity.getApplicationContext(), "KakaoTalk app is not installed.", Toast.LENGTH_SHORT).show();
            intent.setPackage(null);
            activity.startActivity(intent);
        }
    }


    /**
     * The reward button stays unclickable, as in the layout, until onAdLoaded makes it clickable.
     */
    public static void showRewardDialog(Activity act, RewardCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(act);
        View layout = inflater.inflate(R.layout.dialog_bookmark_reward, null);

        final AlertDialogBuilder dialog = new AlertDialogBuilder(act);
        dialog.setCustomView(layout);

        layout.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        final Button button = layout.findViewById(R.id.ButtonReward);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RewardedAdLoader.getInstance().show(act, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // Order matters: the dialog closes, the flag is stored, the earned dialog
                        // opens and then the callback runs, so the callback sees bookmarks already
                        // enabled.
                        dialog.cancel();
                        // ブックマークステータスを更新
                        AppPreferences.getInstance().setBookmarkEnabled(true);

                        // 獲得ダイアログを表示
                        showRewardEarnedDialog(act);

                        if (callback != null) {
                            callback.onRewarded();
                        }
                    }
                });
            }
        });
        // setOnClickListener makes the button clickable; it stays unclickable until the ad loads.
        button.setClickable(false);

        RewardedAdLoader.AdLoadListener listener = new RewardedAdLoader.AdLoadListener() {

            @Override
            public void onAdLoaded() {
                // リワードが読み込み終わった
                // ボタンを押せるようにする
                button.setBackgroundResource(R.drawable.btn_normal_invert_selector);
                button.setClickable(true);
            }

            @Override
            public void onAdFailedToLoad() {
                // リワードがリードできなかった
            }
        };
        // The load starts only after both listeners exist; if it fails, the reward button stays
        // unclickable and only Close works.
        RewardedAdLoader.getInstance().loadAd(act, listener);

        // Touches outside the dialog don't dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void showRewardEarnedDialog(Activity act) {
        LayoutInflater inflater = LayoutInflater.from(act);
        View layout = inflater.inflate(R.layout.dialog_bookmark_earned_reward, null);

        final AlertDialogBuilder dialog = new AlertDialogBuilder(act);
        dialog.setCustomView(layout);

        layout.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void showPermissionDialog(Activity act) {
        LayoutInflater inflater = LayoutInflater.from(act);
        View layout = inflater.inflate(R.layout.dialog_permission_request_message, null);

        final AlertDialogBuilder dialog = new AlertDialogBuilder(act);
        dialog.setCustomView(layout);

        layout.findViewById(R.id.ButtonPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the app's settings so the user can grant storage there, then closes the
                // dialog.
                PermissionUtils.openAppSettings(act);
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
