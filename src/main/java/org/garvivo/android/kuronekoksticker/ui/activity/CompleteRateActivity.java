/*
 * Screen that summarizes stamp collection progress: the completion percentage cut down to one
 * decimal place, the number of filled cells out of a fixed 120, and a grid of every filled cell.
 * Everything is read from the board once in setupViews, including the cell list the adapter uses,
 * so this screen does not refresh while open. Opening it also stores the board's completion
 * percent in preferences. Tapping a stamp opens the send-stamp dialog with the summary text.
 */
package org.garvivo.android.kuronekoksticker.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stamp.AppPreferences;
import app.stamp.StampBoard;
import app.stamp.StickerHelper;

import util.BannerAd;
import util.RandomUtil;

import java.util.List;

import org.garvivo.android.kuronekoksticker.R;

public class CompleteRateActivity extends Activity {
    private List<StampBoard.Cell> stamps;
    /**
     * Formatted count text, shown on screen and also passed to the send-stamp dialog for any
     * tapped stamp.
     */
    private String summaryText;
    /**
     * Columns currently applied; 0 at first while the layout manager starts with 1, so the first
     * nonzero computed count is applied.
     */
    private int spanCount;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;

    private void initAds() {
        BannerAd adBanner = new BannerAd(this);
        adBanner.load();
    }

    private void updateSpanCount(int nextSpanCount) {
        if (spanCount != nextSpanCount) {
            layoutManager.setSpanCount(nextSpanCount);
            spanCount = nextSpanCount;
        }
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int imageWidth = recyclerView.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.stamp_image_size);
                    // Integer division rounds down: a 720 px wide list with 160 px images gives 4
                    // columns.
                    int newSpanCount = recyclerView.getWidth() / imageWidth;
                    updateSpanCount(newSpanCount);
                }
            };


    private void setupViews() {
        setContentView(R.layout.activity_complete_rate);

        findViewById(R.id.ImageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final float COMPLETE_RATE_DISPLAY_RESOLUTION = 10;
        // Scaling by 10, flooring and dividing back keeps one decimal and always rounds down:
        // 37.56 becomes 375.6, then 375, then 37.5, and 99.96 shows as 99.9 rather than 100.0.
        double scaledCompleteRate = StampBoard.getInstance().getCompletionPercentExact() * COMPLETE_RATE_DISPLAY_RESOLUTION;
        // complete_rate_complete_float_activity
        float displayCompleteRate = (float) (Math.floor(scaledCompleteRate) / COMPLETE_RATE_DISPLAY_RESOLUTION);
        // The string resource is formatted with the float first, then parsed as HTML, so markup in
        // the resource is rendered as styled text.
        Spanned textComplete = Html.fromHtml(getString(R.string.complete_rate_complete_float_activity, displayCompleteRate));
        TextView textViewComplete = (TextView) findViewById(R.id.TextCompleteRate);
        textViewComplete.setText(textComplete);

        // The total shown is this fixed 120, not a value read from the board.
        final int STAMP_NUM = 120;
        final int numStamps = StampBoard.getInstance().getFilledCount();
        summaryText = getString(R.string.available_stamp, numStamps, STAMP_NUM);
        ((TextView) findViewById(R.id.TextAvailableStamp)).setText(summaryText);

        // Read only here, so cells filled after the screen opens are not listed until it is
        // created again.
        stamps = StampBoard.getInstance().getFilledCells();

        layoutManager = new GridLayoutManager(this, 1);
        recyclerView = (RecyclerView)this.findViewById(R.id.sticker_list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        final StickerAdapter adapter = new StickerAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupViews();
        initAds();

        AppPreferences appPrefs = AppPreferences.getInstance();
        // Stores getCompletionPercent, not the exact value used for the displayed rate.
        appPrefs.setLastCompleteRate(StampBoard.getInstance().getCompletionPercent());

        super.onCreate(savedInstanceState);
        // ステータスバーの色
        RandomUtil.setStatusBarColor(this, R.color.stamp_statusbar_color);
    }

    private class StickerAdapter extends RecyclerView.Adapter<StickerViewHolder> {
        @Override
        public int getItemCount() {
            return stamps.size();
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            // set the image
            StampBoard.Cell cell = stamps.get(position);
            holder.image.setImageResource(StampBoard.stampResourceIds[cell.row][cell.column]);
            holder.image.setTag(position);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open send stamp dialog
                    int position = (int)v.getTag();
                    // Passes the list index with -2 and the summary text instead of a screen
                    // title.
                    StickerHelper.openSendStamp(CompleteRateActivity.this, -2, position, summaryText);
                }
            });
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // inflate sticker grid item
            LayoutInflater inflater = getLayoutInflater();
            View stickerView = inflater.inflate(R.layout.stamp_image_item, parent, false);
            return new StickerViewHolder(stickerView);
        }
    }

    private class StickerViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        StickerViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image_stamp);
        }
    }
}
