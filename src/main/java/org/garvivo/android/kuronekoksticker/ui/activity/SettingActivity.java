/*
 * Settings screen whose controls write straight to AppPreferences. It offers a gacha notification
 * toggle checked against the system notification state, a sound-effect toggle, and rows that open
 * the store listing, a share sheet and two web pages. The notification toggle also schedules or
 * cancels the gacha recovery notification, the same calls MainActivity makes on pause and resume.
 */
package org.garvivo.android.kuronekoksticker.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import app.stamp.AppPreferences;
import app.stamp.NotificationPermission;
import app.stamp.StickerHelper;

import util.Analytics;
import util.RandomUtil;

import org.garvivo.android.kuronekoksticker.R;

public class SettingActivity extends Activity {

    private void initSettings() {
        setContentView(R.layout.activity_setting);

        final CheckBox gachaCheckBox = (CheckBox) findViewById(R.id.CheckGachaNotification);
        // The box shows checked only when notifications are enabled, the permission is granted and
        // the stored preference is on. When the system blocks notifications it shows unchecked,
        // without changing the stored value.
        if (NotificationPermission.isPermissionGranted(this) && NotificationPermission.isNotificationEnabled(getApplicationContext())) {
            gachaCheckBox.setChecked(AppPreferences.getInstance().isGachaNotificationEnabled());
        } else {
            gachaCheckBox.setChecked(false);
        }
        gachaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When notifications are off for the app, the user is sent to settings with 1;
                // when the permission is missing, with 2. In both cases the box is reverted and
                // the preference is left unchanged.
                if (!NotificationPermission.isNotificationEnabled(getApplicationContext())) {
                    NotificationPermission.openNotificationSettings(SettingActivity.this, 1);
                    gachaCheckBox.setChecked(false);
                    return;
                }
                if (!NotificationPermission.isPermissionGranted(SettingActivity.this)) {
                    NotificationPermission.openNotificationSettings(SettingActivity.this, 2);
                    gachaCheckBox.setChecked(false);
                    return;
                }

                // Stored only after both system checks pass; the schedule or cancel call then
                // follows the new value.
                AppPreferences.getInstance().setGachaNotificationEnabled(isChecked);
                if (isChecked) {
                    StickerHelper.scheduleGachaRecovery(getApplicationContext());
                    Analytics.getInstance().logEvent("button", "gacha_notification_on");
                } else {
                    StickerHelper.cancelGachaNotification(getApplicationContext());
                    Analytics.getInstance().logEvent("button", "gacha_notification_off");
                }
            }
        });

        final CheckBox seCheckBox = (CheckBox) findViewById(R.id.CheckSe);
        // Sound changes take effect at once, because playGacha reads this preference on every
        // play.
        seCheckBox.setChecked(AppPreferences.getInstance().isSoundEnabled());
        seCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance().setSoundEnabled(isChecked);
            }
        });

        // The attention badge stays until the review row is tapped once, and the tapped flag is
        // saved only while the badge is still visible.
        if (!AppPreferences.getInstance().isReviewTapped()) {
            findViewById(R.id.ImageReviewAttention).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.LayoutReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RandomUtil.openPlayStore(SettingActivity.this, getApplicationContext().getPackageName());
                ImageView attentionImageView = (ImageView) findViewById(R.id.ImageReviewAttention);
                if (attentionImageView.getVisibility() == View.VISIBLE) {
                    attentionImageView.setVisibility(View.GONE);
                    AppPreferences.getInstance().setReviewTapped(true);
                }
                Analytics.getInstance().logEvent("button", "info_review");
            }
        });

        findViewById(R.id.LayoutShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // The shared text is the app name followed by a store link built from this package
                // name, with a share referrer.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=share");
                // If no app can take the share, the exception is printed and the analytics event
                // below is still logged.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                Analytics.getInstance().logEvent("button", "info_share");
            }
        });

        findViewById(R.id.LayoutInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RandomUtil.openUrl(SettingActivity.this, "https://www.instagram.com/sample_creator/");
            }
        });

        findViewById(R.id.LayoutPrivacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app can open the page, the exception is caught and printed, and the screen
                // stays as it was.
                try {
                    Uri uri = Uri.parse("https://sticker-maker.example/privacy/policy.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initSettings();
        super.onCreate(savedInstanceState);
        RandomUtil.setStatusBarColor(this, R.color.stamp_statusbar_color);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
