package app.stamp;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.garvivo.android.kuronekoksticker.R;

/**
 * Refills the gacha stars, one every five minutes up to five, and plays the gacha sound.
 */
public class StarRefill {
    private static final long REFILL_INTERVAL = 300000L;
    private static final int MAX_STARS = 5;
    private static StarRefill instance = new StarRefill();

    private Handler handler;
    private SoundPool soundPool;
    private int soundId;
    private int streamId;

    /**
     * One instance is kept, so removeCallbacks can find the pending run.
     */
    private final Runnable refillTask = new Runnable() {
        @Override
        public void run() {
            refill();
        }
    };

    public static StarRefill getInstance() {
        return instance;
    }

    /**
     * Makes the handler and the sound only once. Later calls only refill and reschedule.
     */
    public void start(Context context) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            soundPool = new SoundPool.Builder().build();
            soundId = soundPool.load(context, R.raw.gacha_se, 1);
        }
        refill();
    }

    /**
     * The recover time is when the last star came back: every full interval since then brings one
     * star, up to five, and moves the recover time on by that interval.
     */
    private void refill() {
        // Example: recover time 1000 and now 701000 give count 2, so stars rise by 2 up to 5.
        // Recover time becomes 601000, and the next run is in 200000 ms.
        AppPreferences prefs = AppPreferences.getInstance();
        long now = System.currentTimeMillis();
        long count = (now - prefs.getRecoverTimeForStar()) / REFILL_INTERVAL;
        if (count > 0) {
            int stars = prefs.getGameGachaStar();
            if (stars < MAX_STARS) {
                prefs.setGameGachaStar((int) Math.min(MAX_STARS, stars + count));
            }
            // This moves on even when the stars are full, so time spent full earns nothing later.
            prefs.setRecoverTimeForStar(prefs.getRecoverTimeForStar() + count * REFILL_INTERVAL);
        }
        // Dropping the pending run keeps a single refill timer, however often start is called.
        handler.removeCallbacks(refillTask);
        handler.postDelayed(refillTask, prefs.getRecoverTimeForStar() + REFILL_INTERVAL - now);
    }

    public void play() {
        // Only the last stream is kept, so resume, pause and stop act on the latest play alone.
        streamId = soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void resume() {
        soundPool.resume(streamId);
    }

    public void pause(Context context) {
        soundPool.pause(streamId);
    }

    public void restart(Context context) {
        soundPool.stop(streamId);
        play();
    }

    public void stop(Context context) {
        soundPool.stop(streamId);
    }
}
