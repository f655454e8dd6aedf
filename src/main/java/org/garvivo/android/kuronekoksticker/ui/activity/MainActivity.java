/*
 * Runs the home stamp screen on top of BaseStampActivity. It spends gacha stars to open
 * GachaActivity, reacts to launch intents from local notifications, and switches between the gacha
 * button and a rewarded-video button. Star count, reward-video time, the first-gacha flag and the
 * sound setting live in the AppPreferences singleton, and stamp fill state lives in the StampBoard
 * singleton, so every dialog and button here reads and writes the same shared state. onResume
 * works out the reward state again on each return to the screen. A finished rewarded video only
 * records the grant; its confirmation dialog appears on the next onResume, through the loader's
 * rewarded flag.
 */
package org.garvivo.android.kuronekoksticker.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import app.stamp.AppPreferences;
import app.stamp.LocalPushScheduler;
import app.stamp.NotificationPermission;
import app.stamp.StampBoard;
import app.stamp.StarRefill;
import app.stamp.StickerHelper;
import app.stamp.UpgradeNotifier;

import util.AlertDialogBuilder;
import util.Analytics;
import util.BannerAd;
import util.DelayedTask;
import util.RandomUtil;
import util.RewardedAdLoader;

import java.util.List;

import org.garvivo.android.kuronekoksticker.R;

public class MainActivity extends BaseStampActivity {

    /**
     * Dispatches on the intent action, and a null intent or an unknown action does nothing. It is
     * called from onCreate on a fresh start and from onNewIntent, so an action that arrives while
     * the activity is alive is handled too.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "action_launch_from_gacha_notification")) {
                Analytics.getInstance().logEvent("from_launch", "local_push_fullstar");
            } else if ("action_upgrade_notify".equals(action)) {
                Analytics.getInstance().logEvent("from_launch", "upgrade_notification");
                UpgradeNotifier.handle(this);
            } else if (TextUtils.equals(action, "action_launch_from_gacha_try_now")) {
                // Starts a play 700 ms later through the same playGacha path as the button, so it
                // either spends a star or shows the not-enough-star dialog.
                DelayedTask.postDelayed(new DelayedTask.DelayedTaskCallback() {
                    @Override
                    public void run() {
                        playGacha();
                    }
                }, 700);
            } else if ("action_local_push_bouns".equals(action)) {
                // A missing extra counts as a single bonus.
                boolean isSingle = intent.getBooleanExtra("extra_key_is_single", true);
                grantStampBonus(isSingle);
            }
        }
    }

    /**
     * Turns the reward-video button on once an ad has loaded, replacing the disabled background
     * that showRewardLoadingLayout set.
     */
    private void showRewardVideoButton() {
        findViewById(R.id.TextRewardVideoText).setVisibility(View.VISIBLE);
        ImageButton rewardVideoButton = (ImageButton) findViewById(R.id.ButtonRewardVideo);
        rewardVideoButton.setBackgroundResource(R.drawable.btn_video_reward_selector);
    }

    /**
     * Marks bonus cells as filled on the stamp board and flags their row as new. The bonus list
     * must hold exactly four cells; otherwise nothing is granted and no dialog appears. A single
     * bonus uses only the first of the four cells.
     */
    private void grantStampBonus(boolean isSingle) {
        List<StampBoard.Cell> result = LocalPushScheduler.getBonusEntries();
        if (isSingle) {
            if ((result != null) && (result.size() == 4)) {
                StampBoard.Cell bonus1 = result.get(0);
                StampBoard.getInstance().setFilled(bonus1.row, bonus1.column, true);
                AppPreferences.getInstance().setNewCreator(bonus1.row, true);
                showBonusDialog(result, isSingle);
            }
        } else {
            if ((result != null) && (result.size() == 4)) {
                for (int i = 0; i < 4; ++i) {
                    StampBoard.Cell bonusCell = result.get(i);
                    StampBoard.getInstance().setFilled(bonusCell.row, bonusCell.column, true);
                    AppPreferences.getInstance().setNewCreator(bonusCell.row, true);
                }
                showBonusDialog(result, isSingle);
            }
        }
        // Runs whether or not a bonus was granted, so the free-play badge appears even when the
        // list was missing or the wrong size.
        AppPreferences.getInstance().setFirstGacha(true);
        findViewById(R.id.ImageFreePop).setVisibility(View.VISIBLE);
    }

    // 0: stars left, 1: reward video available, 2: waiting for the 3 hour cooldown
    private int getRewardState() {
        int state;
        if (AppPreferences.getInstance().getGameGachaStar() == 0) {
            long currentTime = System.currentTimeMillis();
            long lastTime = AppPreferences.getInstance().getLastRewardVideoTime();
            // The difference is taken as an absolute value, so a stored time later than the clock
            // is also measured by its distance. 10800000 ms is 3 × 60 × 60 × 1000. For example, a
            // video watched 2 hours ago gives 7200000 ms, which is not over the limit, so the
            // state is 2.
            long diffTime = Math.abs(currentTime - lastTime);
            if (diffTime > 10800000L) {
                state = 1;
            } else {
                state = 2;
            }
        } else {
            state = 0;
        }
        return state;
    }

    private void openGacha() {
        Intent i = new Intent(getApplicationContext(), GachaActivity.class);
        startActivity(i);
    }

    /**
     * Spends one star and opens GachaActivity; with zero or fewer stars nothing is spent and a
     * dialog appears instead. The lower count is saved before the label refreshes and the gacha
     * opens, so the star is gone even if the user leaves the gacha at once.
     */
    private void playGacha() {
        int gachaStar = AppPreferences.getInstance().getGameGachaStar();
        if (gachaStar <= 0) {
            showNotEnoughStarDialog();
        } else {
            gachaStar--;
            AppPreferences.getInstance().setGameGachaStar(gachaStar);
            updateStarCount(gachaStar);
            if (AppPreferences.getInstance().isSoundEnabled()) {
                StarRefill.getInstance().play();
            }
            openGacha();
        }
    }

    /**
     * Builds the bonus dialog from the same list that grantStampBonus just applied: one stamp
     * image for a single bonus, or four read by index for the multi bonus, which needs at least
     * four entries. The stored local-push status picks the title, with 1 selecting the one-day
     * title and any other value the general one.
     */
    private void showBonusDialog(List<StampBoard.Cell> cellList, boolean isSingle) {
        int pushType = AppPreferences.getInstance().getLocalPushStatus();
        View baseView;
        LayoutInflater inflater = LayoutInflater.from(this);
        if (isSingle) {
            baseView = inflater.inflate(R.layout.dialog_1bouns_stamp, null);
            ImageView imageStamp1 = (ImageView) baseView.findViewById(R.id.ImageStamp01);
            StampBoard.Cell cell = cellList.get(0);
            imageStamp1.setImageResource(getStampResId(cell));
        } else {
            baseView = inflater.inflate(R.layout.dialog_4bouns_stamp, null);
            ImageView imageStamp1 = (ImageView) baseView.findViewById(R.id.ImageStamp01);
            StampBoard.Cell bounsCell1 = cellList.get(0);
            imageStamp1.setImageResource(getStampResId(bounsCell1));

            ImageView imageStamp2 = (ImageView) baseView.findViewById(R.id.ImageStamp02);
            StampBoard.Cell bounsCell2 = cellList.get(1);
            imageStamp2.setImageResource(getStampResId(bounsCell2));

            ImageView imageStamp3 = (ImageView) baseView.findViewById(R.id.ImageStamp03);
            StampBoard.Cell bounsCell3 = cellList.get(2);
            imageStamp3.setImageResource(getStampResId(bounsCell3));

            ImageView imageStamp4 = (ImageView) baseView.findViewById(R.id.ImageStamp04);
            StampBoard.Cell bounsCell4 = cellList.get(3);
            imageStamp4.setImageResource(getStampResId(bounsCell4));
        }

        final AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setCustomView(baseView);

        TextView titleTextView = (TextView) baseView.findViewById(R.id.TextBonusTitle);
        if (pushType == 1) {
            titleTextView.setText(R.string.dialog_bouns_1day_title);
        } else {
            titleTextView.setText(R.string.dialog_bouns_title);
        }

        baseView.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Spends a star through playGacha before closing, so a star-less user sees the
        // not-enough-star dialog as this one closes.
        baseView.findViewById(R.id.ButtonGacha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playGacha();
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Logs the same push status that chose the title, after the dialog is shown.
        LocalPushScheduler.logDialogEvent(pushType);
    }

    /**
     * The gacha and reward panels are shown one at a time; this is also the fallback when an ad
     * fails to load.
     */
    private void showGachaLayout() {
        findViewById(R.id.LayoutGacha).setVisibility(View.VISIBLE);
        findViewById(R.id.LayoutRewardViedeo).setVisibility(View.GONE);
    }

    /**
     * Single-button notice shown when playGacha finds no stars.
     */
    private void showNotEnoughStarDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        View contentView = inflater.inflate(R.layout.dialog_message_1button, null);
        dialog.setCustomView(contentView);
        TextView messageView = (TextView) contentView.findViewById(R.id.TextMessage);
        messageView.setText(R.string.gacha_not_enough_star);
        Button okButton = (Button) contentView.findViewById(R.id.ButtonPositive);
        okButton.setText(R.string.close);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Explains that a stamp cannot be used yet and offers a gacha play. The preview can page
     * through the row's empty columns. The ImageView tag holds the current position in stampList,
     * and each arrow moves it by one and hides at either end, so paging stays inside the list. For
     * example, with three empty columns and the tapped stamp at position 0, left is hidden and
     * right is shown; after two right taps the position is 2 and right hides.
     */
    private void showCannotUseStampDialog(final int row, final int stampIndex) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.dialog_cannot_use_stamp, null);

        final AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.setCustomView(contentView);

        TextView messageView = (TextView) contentView.findViewById(R.id.TextMessage);
        messageView.setText(R.string.protect_stamp_message);

        Button okButton = (Button) contentView.findViewById(R.id.ButtonPositive);
        okButton.setText(R.string.try_gacha);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playGacha();
                dialog.cancel();
            }
        });

        Button cancelButton = (Button) contentView.findViewById(R.id.ButtonNegative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        final ImageView imageView = (ImageView) contentView.findViewById(R.id.ImageIcon);
        imageView.setImageBitmap(getStampBitmap(row, stampIndex));
        final List<Integer> stampList = StampBoard.getInstance().getEmptyColumns(row);
        final int maxCount = stampList.size();
        // Position of the tapped stamp among the row's empty columns; the int is boxed and
        // compared by value.
        final int initIndex = stampList.indexOf(stampIndex);
        imageView.setTag(initIndex);
        final Button scrollLeft = (Button) contentView.findViewById(R.id.ButtonScrollLeft);
        final Button scrollRight = (Button) contentView.findViewById(R.id.ButtonScrollRight);
        if (initIndex > 0) {
            scrollLeft.setVisibility(View.VISIBLE);
        } else {
            scrollLeft.setVisibility(View.INVISIBLE);
        }
        if (initIndex < (maxCount - 1)) {
            scrollRight.setVisibility(View.VISIBLE);
        } else {
            scrollRight.setVisibility(View.INVISIBLE);
        }

        scrollLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read back from the tag, where it is kept between clicks.
                int currentTagIndex = (int) (imageView.getTag());
                currentTagIndex--;

                imageView.setTag(currentTagIndex);
                imageView.setImageBitmap(getStampBitmap(row, stampList.get(currentTagIndex)));

                if (currentTagIndex > 0) {
                    scrollLeft.setVisibility(View.VISIBLE);
                } else {
                    scrollLeft.setVisibility(View.INVISIBLE);
                }
                if (currentTagIndex < (maxCount - 1)) {
                    scrollRight.setVisibility(View.VISIBLE);
                } else {
                    scrollRight.setVisibility(View.INVISIBLE);
                }
            }
        });
        scrollRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentTagIndex = (int) (imageView.getTag());
                currentTagIndex++;

                imageView.setTag(currentTagIndex);
                imageView.setImageBitmap(getStampBitmap(row, stampList.get(currentTagIndex)));

                if (currentTagIndex > 0) {
                    scrollLeft.setVisibility(View.VISIBLE);
                } else {
                    scrollLeft.setVisibility(View.INVISIBLE);
                }
                if (currentTagIndex < (maxCount - 1)) {
                    scrollRight.setVisibility(View.VISIBLE);
                } else {
                    scrollRight.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Puts a banner ad inside the dialog's own content view.
        BannerAd bannerAd = new BannerAd(this);
        bannerAd.attach(contentView);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Analytics.getInstance().logEvent("dialog", "can_not_use_stamp");
    }

    /**
     * Chooses the bottom panel from getRewardState. With stars left, the gacha panel shows.
     * Otherwise the reward panel shows in a disabled look while an ad loads, then becomes active
     * on load or falls back to the gacha panel on failure. State 1 loads at once, while state 2
     * goes through loadAdDelayed.
     */
    private void refreshRewardState() {
        int state = getRewardState();
        if (state == 0) {
            showGachaLayout();
        } else {
            showRewardLoadingLayout();

            RewardedAdLoader.AdLoadListener onBackgroundAdLoadListener = new RewardedAdLoader.AdLoadListener() {
                @Override
                public void onAdFailedToLoad() {
                    showGachaLayout();
                }

                @Override
                public void onAdLoaded() {
                    showRewardVideoButton();
                }
            };
            if (state == 1) {
                RewardedAdLoader.getInstance().loadAd(this, onBackgroundAdLoadListener);
            } else {
                RewardedAdLoader.getInstance().loadAdDelayed(this, onBackgroundAdLoadListener);
            }
        }
    }

    private void showRewardLoadingLayout() {
        findViewById(R.id.LayoutGacha).setVisibility(View.GONE);
        findViewById(R.id.LayoutRewardViedeo).setVisibility(View.VISIBLE);
        ImageButton rewardVideoButton = (ImageButton) findViewById(R.id.ButtonRewardVideo);
        rewardVideoButton.setBackgroundResource(R.drawable.btn_reward_disable);
    }

    /**
     * Shows the confirmation only when the loader's rewarded flag is set, and clears the flag
     * first so each reward produces one dialog. It is called from onResume.
     */
    private void showRewardEarnedDialog() {
        if (RewardedAdLoader.getInstance().isRewarded()) {
            RewardedAdLoader.getInstance().resetRewarded();
            LayoutInflater inflater = LayoutInflater.from(this);
            final AlertDialogBuilder dialog = new AlertDialogBuilder(this);
            View contentView = inflater.inflate(R.layout.dialog_message_1button, null);
            dialog.setCustomView(contentView);

            TextView messageView = (TextView) contentView.findViewById(R.id.TextMessage);
            messageView.setText(R.string.reward_rewarded_meesage);
            Button okButton = (Button) contentView.findViewById(R.id.ButtonPositive);
            okButton.setText(R.string.close);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void initAds() {
        super.initAds();

        BannerAd bannerAd = new BannerAd(this);
        bannerAd.load();

    }

    /**
     * History taps pass row -1, which makes the send screen read from the history list; nothing
     * opens when getHistoryAt returns null.
     */
    @Override
    protected void onHistoryStampClick(int stampIndex) {
        StampBoard.Cell cell = StampBoard.getInstance().getHistoryAt(stampIndex);
        if (cell != null) {
            StickerHelper.openSendStamp(this, -1, stampIndex, getString(categoryNameIds[getCurrentCategory()]));
        }
    }

    /**
     * A usable stamp goes straight to the send screen with its row; any other stamp opens the
     * cannot-use dialog.
     */
    @Override
    protected void onStampClick(int row, int stampIndex) {
        if (isStampUsable(row, stampIndex)) {
            StickerHelper.openSendStamp(this, row, stampIndex, getString(categoryNameIds[getCurrentCategory()]));
        } else {
            showCannotUseStampDialog(row, stampIndex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and the views created
        // afterwards.
        setTheme(android.R.style.Theme_NoTitleBar);
        super.onCreate(savedInstanceState);
        RandomUtil.setStatusBarColor(this, R.color.stamp_statusbar_color);
        // initViews inflates the layout first, and the later init calls and the launch-intent
        // handling run against it.
        initViews();
        initTabs();
        initStampPages();

        initAds();

        // Launch actions run after the views exist, because the bonus path shows the free-play
        // badge and a dialog; a recreated activity has handled them already.
        if (savedInstanceState == null) {
            handleLaunchIntent(getIntent());
        }

        NotificationPermission.requestPermission(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    protected void onPause() {
        // Paired with onResume: when the setting is on, leaving the screen schedules the gacha
        // recovery notification and returning cancels it.
        if (AppPreferences.getInstance().isGachaNotificationEnabled()) {
            StickerHelper.scheduleGachaRecovery(getApplicationContext());
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (AppPreferences.getInstance().isGachaNotificationEnabled()) {
            StickerHelper.cancelGachaNotification(getApplicationContext());
        }
        super.onResume();
        // Recomputed on every resume, because the star count and video time may have changed while
        // away, for example after a rewarded video.
        refreshRewardState();
        showRewardEarnedDialog();
    }

    @Override
    protected void initViews() {

        setContentView(R.layout.activity_main);
        super.initViews();
        // Tapping always tries a play. The first tap also hides the free-play badge and clears the
        // first-gacha flag, even when no star was available.
        findViewById(R.id.ButtonGacha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playGacha();
                View popView = findViewById(R.id.ImageFreePop);
                if (popView.getVisibility() == View.VISIBLE) {
                    popView.setVisibility(View.GONE);
                    AppPreferences.getInstance().setFirstGacha(false);
                }
            }
        });

        findViewById(R.id.ButtonRewardVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On reward the star count is set to 5, not increased by 5, and the current time
                // is stored to start the 3-hour wait. markRewarded lets the next onResume show the
                // confirmation dialog.
                RewardedAdLoader.getInstance().show(MainActivity.this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        RewardedAdLoader.getInstance().markRewarded();
                        AppPreferences.getInstance().setGameGachaStar(5);
                        AppPreferences.getInstance().setLastRewardVideoTime(System.currentTimeMillis());
                    }
                });
            }
        });

        // Restores the free-play badge from the stored flag each time the views are built.
        if (AppPreferences.getInstance().isFirstGacha()) {
            findViewById(R.id.ImageFreePop).setVisibility(View.VISIBLE);
        }
    }
}
