package analytics;

import android.os.Bundle;

import java.util.List;

/**
 * The analytics service's conditional user properties, as the experiment updater uses them. The
 * caller hands in the implementation.
 */
public interface AnalyticsClient {
    /**
     * Experiment sets name to the experiment id and value to the variant id.
     */
    class ConditionalUserProperty {
        public String origin;
        public String name;
        public Object value;
    }

    void setConditionalUserProperty(ConditionalUserProperty property);

    /**
     * Lists the properties set under this origin, narrowed by namePrefix.
     */
    List<ConditionalUserProperty> getConditionalUserProperties(String origin, String namePrefix);

    int getMaxUserProperties(String origin);

    void clearConditionalUserProperty(String name, String clearEventName, Bundle clearEventParams);
}
