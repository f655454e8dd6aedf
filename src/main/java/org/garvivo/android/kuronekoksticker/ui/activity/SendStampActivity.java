/*
 * Shows one stamp large and lets the user page through a list of stamps, share the one on screen,
 * and toggle its bookmark. The creator_index extra decides which StampBoard list is used. The
 * mutable field selectedIndex is the single cursor that the arrows, both share buttons and the
 * bookmark button read, so they all act on the stamp on screen. Sharing also records that stamp in
 * the StampBoard history.
 */
package org.garvivo.android.kuronekoksticker.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.stamp.AppPreferences;
import app.stamp.StampBoard;
import app.stamp.StickerHelper;

import util.Analytics;
import util.BannerAd;
import util.RandomUtil;

import java.util.List;

import org.garvivo.android.kuronekoksticker.R;

public class SendStampActivity extends Activity {
    /**
     * Position in the chosen cell list of the stamp on screen. Every listener reads it, and the
     * arrows keep it within 0..size-1 by hiding themselves at the ends.
     */
    private int selectedIndex;

    private void initAdContainer() {
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_container);
        BannerAd bannerAd = new BannerAd(this);
        bannerAd.load();
        bannerAd.attach(adContainer);
    }

    private void initContents() {
        setContentView(R.layout.activity_send_stamp);

        findViewById(R.id.ImageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Negative rows select a list: -1 is history, -2 is all filled cells (also the default
        // when the extra is missing), and -3 is the selected cells. Any other value is a row whose
        // filled cells are listed.
        int row = getIntent().getIntExtra("creator_index", -2);
        int stampIndex = getIntent().getIntExtra("stamp_index", 0);

        String category = getIntent().getStringExtra("category_string");
        TextView categoryText = (TextView) findViewById(R.id.text_stamp_category);
        categoryText.setText(category);

        final List<StampBoard.Cell> cells;
        if (row == -1) {
            cells = StampBoard.getInstance().getHistory();
            selectedIndex = stampIndex;
        } else if (row == -2) {
            cells = StampBoard.getInstance().getFilledCells();
            selectedIndex = stampIndex;
        } else if (row == -3) {
            cells = StampBoard.getInstance().parseSelectedCells();
            selectedIndex = stampIndex;
        } else {
            cells = StampBoard.getInstance().getFilledCellsInRow(row);
            // For a real row the incoming stamp index is a column, so it is converted to its
            // position among that row's filled cells. In the list modes it is already a position.
            selectedIndex = StampBoard.indexOfCell(cells, row, stampIndex);
        }

        final ImageView icon = (ImageView) findViewById(R.id.ImageIcon);
        int resId;
        // The list must not be empty and selectedIndex must fall inside it, or this get throws.
        StampBoard.Cell cell = cells.get(selectedIndex);
        resId = StampBoard.stampResourceIds[cell.row][cell.column];

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        icon.setImageBitmap(bitmap);

        findViewById(R.id.ButtonOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StampBoard.Cell sharedCell = cells.get(selectedIndex);

                // Shares the bitmap currently shown, which the arrows keep in step with
                // selectedIndex. The file is named after the stamp's resource id with a .png
                // suffix.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) (icon.getDrawable());
                Bitmap bitmap = bitmapDrawable.getBitmap();
                String fileName = StampBoard.stampResourceIds[sharedCell.row][sharedCell.column] + ".png";
                StickerHelper.shareImageToApp(SendStampActivity.this, bitmap, fileName, null);
                StampBoard.getInstance().recordHistory(sharedCell.row, sharedCell.column);
                Analytics.getInstance().logEvent("button", "send_other");
            }
        });

        findViewById(R.id.ButtonKakao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StampBoard.Cell sharedCell = cells.get(selectedIndex);

                BitmapDrawable bitmapDrawable = (BitmapDrawable) (icon.getDrawable());
                Bitmap bitmap = bitmapDrawable.getBitmap();
                String fileName = StampBoard.stampResourceIds[sharedCell.row][sharedCell.column] + ".png";
                // Same share as ButtonOther, except the helper is given a fixed target app package
                // instead of null.
                StickerHelper.shareImageToApp(SendStampActivity.this, bitmap, fileName, "com.kakao.talk");
                StampBoard.getInstance().recordHistory(sharedCell.row, sharedCell.column);
                Analytics.getInstance().logEvent("button", "send_line");
            }
        });

        final Button scrollLeft = (Button) findViewById(R.id.ButtonScrollLeft);
        final Button scrollRight = (Button) findViewById(R.id.ButtonScrollRight);

        final int count = cells.size();
        // Left shows only when a stamp comes before the current one, and right only when one
        // follows. With a single stamp both stay hidden.
        if (selectedIndex > 0) {
            scrollLeft.setVisibility(View.VISIBLE);
        } else {
            scrollLeft.setVisibility(View.INVISIBLE);
        }
        if (selectedIndex < (count - 1)) {
            scrollRight.setVisibility(View.VISIBLE);
        } else {
            scrollRight.setVisibility(View.INVISIBLE);
        }

        scrollLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No bounds check is needed here, because the left arrow is hidden at position 0.
                selectedIndex--;
                StampBoard.Cell sharedCell = cells.get(selectedIndex);
                int resId = StampBoard.stampResourceIds[sharedCell.row][sharedCell.column];
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
                icon.setImageBitmap(bitmap);

                if (selectedIndex > 0) {
                    scrollLeft.setVisibility(View.VISIBLE);
                } else {
                    scrollLeft.setVisibility(View.INVISIBLE);
                }
                if (selectedIndex < (count - 1)) {
                    scrollRight.setVisibility(View.VISIBLE);
                } else {
                    scrollRight.setVisibility(View.INVISIBLE);
                }
                // The bookmark icon is refreshed to match the newly shown stamp.
                ImageButton favoriteButton = (ImageButton) findViewById(R.id.ButtonBookmark);
                boolean isSelected = StampBoard.getInstance().isSelected(sharedCell.row, sharedCell.column);
                if (isSelected) {
                    favoriteButton.setImageResource(R.drawable.btn_bookmarklist_on);
                } else {
                    favoriteButton.setImageResource(R.drawable.btn_bookmarklist);
                }
            }
        });

        scrollRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Likewise, the right arrow is hidden at the last position, so this stays below
                // count.
                selectedIndex++;
                StampBoard.Cell sharedCell = cells.get(selectedIndex);
                int resId = StampBoard.stampResourceIds[sharedCell.row][sharedCell.column];
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
                icon.setImageBitmap(bitmap);
                if (selectedIndex > 0) {
                    scrollLeft.setVisibility(View.VISIBLE);
                } else {
                    scrollLeft.setVisibility(View.INVISIBLE);
                }
                if (selectedIndex < (count - 1)) {
                    scrollRight.setVisibility(View.VISIBLE);
                } else {
                    scrollRight.setVisibility(View.INVISIBLE);
                }
                ImageButton favoriteButton = (ImageButton) findViewById(R.id.ButtonBookmark);
                boolean isSelected = StampBoard.getInstance().isSelected(sharedCell.row, sharedCell.column);
                if (isSelected) {
                    favoriteButton.setImageResource(R.drawable.btn_bookmarklist_on);
                } else {
                    favoriteButton.setImageResource(R.drawable.btn_bookmarklist);
                }
            }
        });

        // The icon starts from the bookmark state of the first stamp shown.
        final ImageButton favoriteButton = (ImageButton) findViewById(R.id.ButtonBookmark);
        boolean isSelected = StampBoard.getInstance().isSelected(cell.row, cell.column);
        if (isSelected) {
            favoriteButton.setImageResource(R.drawable.btn_bookmarklist_on);
        } else {
            favoriteButton.setImageResource(R.drawable.btn_bookmarklist);
        }
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bookmarking depends on a preference. When it is off, a reward dialog is offered
                // and nothing changes; when it is on, the icon is swapped and the stamp's selected
                // flag is toggled.
                if (AppPreferences.getInstance().isBookmarkEnabled()) {
                    StampBoard.Cell sharedCell = cells.get(selectedIndex);
                    boolean isSelected = StampBoard.getInstance().isSelected(sharedCell.row, sharedCell.column);
                    if (isSelected) {
                        favoriteButton.setImageResource(R.drawable.btn_bookmarklist);
                        StampBoard.getInstance().setSelected(sharedCell.row, sharedCell.column, false);
                    } else {
                        favoriteButton.setImageResource(R.drawable.btn_bookmarklist_on);
                        StampBoard.getInstance().setSelected(sharedCell.row, sharedCell.column, true);
                    }
                } else {
                    StickerHelper.showRewardDialog(SendStampActivity.this, null);
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initContents();
        initAdContainer();
        super.onCreate(savedInstanceState);
        RandomUtil.setStatusBarColor(this, R.color.stamp_statusbar_color);
    }

}
