/*
 * An image view that spins two full turns over 1.5 seconds when start is called, then tells its
 * listener.
 */
package org.garvivo.android.kuronekoksticker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GachaAnimImageView extends ImageView {
    public interface AnimationListener {
        void onAnimationEnd();
    }

    private static final long DURATION = 1500;
    private AnimationListener listener;

    public GachaAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds one listener; a later call replaces it, and null is allowed.
     */
    public void setOnListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void start() {
        animate().rotationBy(720f).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the spin ends, so one set mid-spin still gets the
                // call.
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
    }
}
