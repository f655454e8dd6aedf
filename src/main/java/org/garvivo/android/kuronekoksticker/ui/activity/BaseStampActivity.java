/*
 * The chosen tab is kept in AppPreferences as the header position, which both the tab row and the
 * grid read; a tab tap stores it and rebuilds both. Tab 0 shows history cells from StampBoard; tab
 * n shows row n-1 of StampBoard.stampResourceIds, with unfilled stamps dimmed. onResume refreshes
 * the star count, the tabs and the grid, so a subclass must have set a content view holding these
 * ids by then.
 */
package org.garvivo.android.kuronekoksticker.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.stamp.AppPreferences;
import app.stamp.StampBoard;

import org.garvivo.android.kuronekoksticker.R;

/**
 * The main screen's stamp board: one tab per category (the history, then the creator rows of
 * StampBoard), the stamps of the chosen one, the star count and the ways to the other screens.
 */
public abstract class BaseStampActivity extends Activity {
    /**
     * Cells per grid; each row of stampResourceIds needs at least this many entries, and history
     * is asked for indexes 0 to 11.
     */
    private static final int STAMPS_PER_CATEGORY = 12;

    /**
     * Index 0 is the history tab and index i above 0 is StampBoard row i-1, so this array's length
     * sets how many rows get a tab.
     */
    protected final int[] categoryNameIds = {
            R.string.category_history,
            R.string.category_creator_01,
            R.string.category_creator_02,
            R.string.category_creator_03,
            R.string.category_creator_04,
            R.string.category_creator_05,
            R.string.category_creator_06,
            R.string.category_creator_07,
            R.string.category_creator_08,
            R.string.category_creator_09,
            R.string.category_creator_10,
    };

    /**
     * Gets the StampBoard row (tab minus one) and column of a tapped stamp, whether or not it is
     * usable.
     */
    protected abstract void onStampClick(int row, int column);

    /**
     * Gets the grid position of a tapped history cell, even an empty one.
     */
    protected abstract void onHistoryStampClick(int index);

    protected int getCurrentCategory() {
        return AppPreferences.getInstance().getHeaderPosition();
    }

    protected void initViews() {
        setOpenOnClick(R.id.ButtonBookmarkList, BookmarkActivity.class);
        setOpenOnClick(R.id.ButtonCompleteRate, CompleteRateActivity.class);
        setOpenOnClick(R.id.ButtonSetting, SettingActivity.class);
    }

    private void setOpenOnClick(int viewId, final Class<? extends Activity> activityClass) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseStampActivity.this, activityClass));
            }
        });
    }

    protected void initTabs() {
        LinearLayout tabs = (LinearLayout) findViewById(R.id.LayoutTabs);
        // Old tabs are removed first so repeated calls don't stack them.
        tabs.removeAllViews();
        for (int i = 0; i < categoryNameIds.length; i++) {
            final int category = i;
            TextView tab = new TextView(this);
            String title = getString(categoryNameIds[i]);
            // isNewCreator is keyed by creator row, so tab i checks row i-1; the history tab never
            // gets the new label.
            if (i > 0 && AppPreferences.getInstance().isNewCreator(i - 1)) {
                title = getString(R.string.category_new, title);
            }
            tab.setText(title);
            tab.setTextColor(0xFF212121);
            tab.setPadding(24, 16, 24, 16);
            tab.setBackgroundResource(R.drawable.bg_tab);
            tab.setSelected(i == getCurrentCategory());
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.getInstance().setHeaderPosition(category);
                    // Opening a creator tab clears its new mark, so the rebuilt tab row drops the
                    // label.
                    if (category > 0) {
                        AppPreferences.getInstance().setNewCreator(category - 1, false);
                    }
                    // Both are rebuilt in full: the tabs to move the selection and labels, the
                    // grid for the new category.
                    initTabs();
                    initStampPages();
                }
            });
            tabs.addView(tab);
        }
    }

    protected void initStampPages() {
        GridLayout grid = (GridLayout) findViewById(R.id.GridStamps);
        grid.removeAllViews();
        final int category = getCurrentCategory();
        for (int i = 0; i < STAMPS_PER_CATEGORY; i++) {
            final int index = i;
            // Inflated with the grid as parent for its layout params but left unattached, since
            // addView attaches it below.
            ImageView image = (ImageView) getLayoutInflater().inflate(R.layout.stamp_image_item, grid, false);
            if (category == 0) {
                StampBoard.Cell cell = StampBoard.getInstance().getHistoryAt(i);
                // A null history cell leaves the image as inflated.
                if (cell != null) {
                    image.setImageResource(getStampResId(cell));
                }
            } else {
                image.setImageResource(StampBoard.stampResourceIds[category - 1][i]);
                // Unusable stamps still show and still take taps, at quarter opacity; subclasses
                // can change the rule by overriding isStampUsable.
                if (!isStampUsable(category - 1, i)) {
                    image.setAlpha(0.25f);
                }
            }
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category == 0) {
                        onHistoryStampClick(index);
                    } else {
                        onStampClick(category - 1, index);
                    }
                }
            });
            grid.addView(image);
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void initAds() {
    }

    protected boolean isStampUsable(int row, int column) {
        return StampBoard.getInstance().isFilled(row, column);
    }

    protected int getStampResId(StampBoard.Cell cell) {
        // History cells index the same table as the tabs, by their own row and column.
        return StampBoard.stampResourceIds[cell.row][cell.column];
    }

    protected Bitmap getStampBitmap(int row, int column) {
        // Decodes a new bitmap on each call.
        return BitmapFactory.decodeResource(getResources(), StampBoard.stampResourceIds[row][column]);
    }

    protected void updateStarCount(int count) {
        ((TextView) findViewById(R.id.TextStarCount)).setText(getString(R.string.star_count, count));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a star count changed elsewhere shows on return.
        updateStarCount(AppPreferences.getInstance().getGameGachaStar());
        initTabs();
        initStampPages();
    }
}
