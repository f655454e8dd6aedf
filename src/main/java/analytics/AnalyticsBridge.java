package analytics;

import android.os.Bundle;

/**
 * The analytics service as the crash reporter sees it: it logs events under an origin and tells a
 * registered listener of the events of its origin. The caller hands in the implementation.
 */
public interface AnalyticsBridge {
    interface EventListener {
        void onEvent(String name, Bundle params);
    }

    /**
     * The listener hears only the events logged under the same origin.
     */
    void registerListener(String origin, EventListener listener);

    void logEvent(String origin, String name, Bundle params);
}
