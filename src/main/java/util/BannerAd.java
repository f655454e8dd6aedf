/*
 * Fills an ad container with one grey placeholder text view labelled AD, full width and a fixed
 * height. load looks for the container in the activity's own layout, and attach looks for it
 * inside any view given.
 */
package util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.garvivo.android.kuronekoksticker.R;

/**
 * The banner ad. The ad network is not built in: the banner is a plain placeholder that shows the
 * word "AD".
 */
public class BannerAd {
    private final Activity activity;

    public BannerAd(Activity activity) {
        this.activity = activity;
    }

    public void load() {
        attach(activity.findViewById(R.id.ad_container));
    }

    public void attach(View view) {
        // The container must be a ViewGroup with this id inside view; if none is found,
        // findViewById returns null and addView throws.
        ViewGroup container = (ViewGroup) view.findViewById(R.id.ad_container);
        TextView banner = new TextView(activity);
        banner.setText("AD");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(0xFFE0E0E0);
        banner.setTextColor(0xFF616161);
        // 50 density-independent pixels turned into pixels, e.g. 50 × 2.0 density = 100 px, with
        // the cast dropping any fraction.
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        // Clearing first keeps repeated attach calls from stacking banners, so the container ends
        // with one child.
        container.removeAllViews();
        container.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
