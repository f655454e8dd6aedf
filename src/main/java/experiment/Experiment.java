/*
 * Holds one experiment assignment read from a string map and turns it into an analytics
 * conditional user property.
 */
package experiment;

import java.util.Map;

import analytics.AnalyticsClient;

public class Experiment {
    private static final String EXPERIMENT_ID_KEY = "experimentId";
    private static final String VARIANT_ID_KEY = "variantId";

    private final String experimentId;
    private final String variantId;

    private Experiment(String experimentId, String variantId) {
        this.experimentId = experimentId;
        this.variantId = variantId;
    }

    public static Experiment fromMap(Map<String, String> map) throws ExperimentException {
        String experimentId = map.get(EXPERIMENT_ID_KEY);
        String variantId = map.get(VARIANT_ID_KEY);
        // Both keys must be present: a map lacking either throws with the whole map in the
        // message, e.g. a map with only experimentId=e1 fails for the missing variantId.
        if (experimentId == null || variantId == null) {
            throw new ExperimentException("The experiment map lacks " + EXPERIMENT_ID_KEY + " or " + VARIANT_ID_KEY + ": " + map);
        }
        return new Experiment(experimentId, variantId);
    }

    public String getExperimentId() {
        return experimentId;
    }

    /**
     * The experiment id becomes the property name and the variant id its value, under the origin
     * the caller passes.
     */
    public AnalyticsClient.ConditionalUserProperty toConditionalUserProperty(String origin) {
        AnalyticsClient.ConditionalUserProperty property = new AnalyticsClient.ConditionalUserProperty();
        property.origin = origin;
        property.name = experimentId;
        property.value = variantId;
        return property;
    }
}
