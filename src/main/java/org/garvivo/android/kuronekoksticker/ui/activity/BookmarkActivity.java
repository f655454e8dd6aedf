/*
 * Screen listing the board's selected stamp cells in a grid whose column count follows the list's
 * width. The cell list is re-read on every onResume and shared with the adapter, which binds each
 * cell's image by row and column. Tapping an image opens the send-stamp dialog for that list
 * index. While bookmarks are not enabled in preferences, the reward dialog is shown on creation,
 * and an explanation text replaces the grid when nothing is selected.
 */
package org.garvivo.android.kuronekoksticker.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.stamp.AppPreferences;
import app.stamp.StampBoard;
import app.stamp.StickerHelper;

import util.BannerAd;
import util.RandomUtil;

import java.util.List;

import org.garvivo.android.kuronekoksticker.R;

public class BookmarkActivity extends Activity {
    private List<StampBoard.Cell> stamps;
    /**
     * Columns currently applied; it starts at 0 while the layout manager starts at 1, so the first
     * nonzero width calculation is always applied.
     */
    private int spanCount;
    private GridLayoutManager layoutManager;
    private StickerAdapter adapter;
    private RecyclerView recyclerView;

    private void initAds() {
        BannerAd adBanner = new BannerAd(this);
        adBanner.load();
    }

    /**
     * Global layout callbacks fire repeatedly, so the layout manager is only touched when the
     * computed count differs from the one already applied.
     */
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
                    // Integer division rounds down: a 1080 px wide list with 200 px stamp images
                    // gets 5 columns and leaves 80 px unused.
                    int newSpanCount = recyclerView.getWidth() / imageWidth;
                    updateSpanCount(newSpanCount);
                }
            };


    private void setupViews() {
        setContentView(R.layout.activity_bookmark);

        findViewById(R.id.ImageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One column until the first layout pass, when the listener knows the list width and sets
        // the real count.
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView = (RecyclerView)this.findViewById(R.id.sticker_list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        adapter = new StickerAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupViews();
        initAds();
        AppPreferences appPrefs = AppPreferences.getInstance();
        // The null callback means nothing in this screen reacts to the reward being earned.
        if (!appPrefs.isBookmarkEnabled()) {
            StickerHelper.showRewardDialog(this, null);
        }


        super.onCreate(savedInstanceState);
        // ステータスバーの色
        RandomUtil.setStatusBarColor(this, R.color.stamp_statusbar_color);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on each resume so selections changed while another screen was in front are
        // shown; the adapter reads this same list.
        stamps = StampBoard.getInstance().parseSelectedCells();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // The explanation text is visible only while the list is empty.
        if (stamps.isEmpty()) {
            // ブックマークについて
            findViewById(R.id.TextBookmarkExplanation).setVisibility(View.VISIBLE);
        } else {
            // ブックマークについてを消す
            findViewById(R.id.TextBookmarkExplanation).setVisibility(View.GONE);
        }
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
            // The tag holds the bound list index, which the click handler reads back at click
            // time.
            holder.image.setTag(position);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open send stamp dialog
                    int position = (int)v.getTag();
                    // Passes the list index, not the cell's row and column, together with -3 and
                    // this screen's title as the dialog text.
                    StickerHelper.openSendStamp(BookmarkActivity.this, -3, position, getString(R.string.bookmark_activity_title));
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
