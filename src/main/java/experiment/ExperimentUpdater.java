package experiment;

import analytics.AnalyticsClient;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import provider.Provider;

/**
 * Mirrors a list of experiments into analytics conditional user properties for one origin, keeping
 * the count within the analytics limit.
 */
public class ExperimentUpdater {
    private final Provider<AnalyticsClient> analyticsProvider;
    private final String origin;
    /**
     * Cached limit; null means it has not been fetched yet.
     */
    private Integer maxProperties;

    public ExperimentUpdater(Context context, Provider<AnalyticsClient> analyticsProvider, String origin) {
        this.analyticsProvider = analyticsProvider;
        this.origin = origin;
        this.maxProperties = null;
    }

    /** Sets a user property. */
    private void setConditionalProperty(AnalyticsClient.ConditionalUserProperty conditionalUserProperty) {
        analyticsProvider.get().setConditionalUserProperty(conditionalUserProperty);
    }

    /** Sets a list of Experiments as user properties on FirebaseAnalytics. */
    private void addExperimentsWithLimit(List<Experiment> experiments) {
        // Properties are queued in the order returned, so the head is treated as the oldest and is
        // evicted first.
        Deque<AnalyticsClient.ConditionalUserProperty> existingUserProperties =
                new ArrayDeque<>(getExistingProperties());
        // A limit of zero or less means every pass through the loop below polls an empty deque and
        // fails on the null result.
        int maxUserProperties = getMaxProperties();

        for (Experiment experiment : experiments) {
            // Remove the oldest experiment as the new experiment is being added.
            while (existingUserProperties.size() >= maxUserProperties) {
                AnalyticsClient.ConditionalUserProperty toDelete = existingUserProperties.pollFirst();
                clearProperty(toDelete.name);
            }

            // Add the new experiment.
            AnalyticsClient.ConditionalUserProperty userProperty = experiment.toConditionalUserProperty(origin);
            setConditionalProperty(userProperty);
            // The new property joins the tail so it is evicted after everything already present.
            existingUserProperties.offer(userProperty);
        }
    }

    /**
     * Fails on the first map that Experiment.fromMap rejects; experiments converted before it are
     * discarded.
     */
    private static List<Experiment> toExperimentList(List<Map<String, String>> namesToValues)
            throws ExperimentException {
        List<Experiment> experiments = new ArrayList<>();
        for (Map<String, String> entry : namesToValues) {
            experiments.add(Experiment.fromMap(entry));
        }
        return experiments;
    }

    /** Fetches all user properties for the current origin. */
    private List<AnalyticsClient.ConditionalUserProperty> getExistingProperties() {
        // The empty string is passed as the name filter, unchanged.
        return analyticsProvider.get().getConditionalUserProperties(origin, "");
    }

    /**
     * Keeps experiments whose ID is not already set as a property name, so existing ones are not
     * re-added or reordered.
     */
    private ArrayList<Experiment> filterNewExperiments(List<Experiment> experiments,
                                                       Set<String> existingExperimentNames) {
        ArrayList<Experiment> newExperiments = new ArrayList<>();
        for (Experiment experiment : experiments) {
            if (!existingExperimentNames.contains(experiment.getExperimentId())) {
                newExperiments.add(experiment);
            }
        }
        return newExperiments;
    }

    /**
     * Returns the properties whose name is not in the replacement set, which are the ones to
     * remove.
     */
    private ArrayList<AnalyticsClient.ConditionalUserProperty> filterExistingProperties(
            List<AnalyticsClient.ConditionalUserProperty> properties,
            Set<String> newExperimentNames) {
        ArrayList<AnalyticsClient.ConditionalUserProperty> propertiesToRemove = new ArrayList<>();
        for (AnalyticsClient.ConditionalUserProperty property : properties) {
            if (!newExperimentNames.contains(property.name)) {
                propertiesToRemove.add(property);
            }
        }
        return propertiesToRemove;
    }

    /**
     * Retrieves the maximum number of user properties that can be set by the current app.
     *
     * @return max user properties.
     */
    private int getMaxProperties() {
        // Only the first call queries analytics; later calls reuse the cached value for the life
        // of this object.
        if (maxProperties == null) {
            maxProperties = analyticsProvider.get().getMaxUserProperties(origin);
        }
        return maxProperties;
    }

    /**
     * Clears all user properties by the property name, which equals to the experimentName
     */
    private void clearProperty(String experimentName) {
        // Clears by name only; both other arguments are null.
        analyticsProvider.get().clearConditionalUserProperty(experimentName, null, null);
    }

    private void clearProperties(Collection<AnalyticsClient.ConditionalUserProperty> toClear) {
        for (AnalyticsClient.ConditionalUserProperty userProperty : toClear) {
            clearProperty(userProperty.name);
        }
    }

    /**
     * An empty list clears every property for the origin instead of adding nothing.
     */
    private void replaceExperimentList(List<Experiment> replacementExperiments) throws ExperimentException {
        if (replacementExperiments.isEmpty()) {
            clearExperiments();
            return;
        }

        Set<String> experimentsToReplace = new HashSet<>();
        for (Experiment experiment : replacementExperiments) {
            experimentsToReplace.add(experiment.getExperimentId());
        }

        // Clear existing properties first which are not in the replacementExperiments
        List<AnalyticsClient.ConditionalUserProperty> existingUserProperties = getExistingProperties();
        Set<String> existingExperiments = new HashSet<>();
        for (AnalyticsClient.ConditionalUserProperty existingProperty : existingUserProperties) {
            existingExperiments.add(existingProperty.name);
        }
        ArrayList<AnalyticsClient.ConditionalUserProperty> propertiesToRemove =
                filterExistingProperties(existingUserProperties, experimentsToReplace);
        // The list holds properties absent from the replacement, so this removes stale experiments
        // before new ones are added.
        clearProperties(propertiesToRemove);

        // Add the new replacement experiments.
        ArrayList<Experiment> newExperiments = filterNewExperiments(replacementExperiments, existingExperiments);
        addExperimentsWithLimit(newExperiments);
    }

    private void checkAnalyticsAvailable() throws ExperimentException {
        // The provider returning null is how a missing analytics dependency shows up.
        if (analyticsProvider.get() == null) {
            throw new ExperimentException(
                    "The Analytics SDK is not available."
                            + " Please check that the Analytics SDK is included in your app dependencies.");
        }
    }

    /**
     * Clears all experiments currently corresponding to user properties from the origin supplied to
     * this class. This method will fail if a FirebaseAnalytics dependency is not included.
     *
     * @throws ExperimentException when Firebase Analytics is not available.
     */
    public void clearExperiments() throws ExperimentException {
        checkAnalyticsAvailable();

        clearProperties(getExistingProperties());
    }

    /**
     * Replaces all existing experiments with provided list of experiments. If a provided
     * experiment is a duplicate of existing experiment, the duplicate will be ignored.
     *
     * <p>This method will fail if a FirebaseAnalytics dependency is not included.
     *
     * @param experiments List of experiment names and IDs.
     * @throws IllegalArgumentException When replacementExperiments is null.
     * @throws ExperimentException When Firebase Analytics is not available.
     */
    public void replaceExperiments(List<Map<String, String>> experiments)
            throws ExperimentException {
        checkAnalyticsAvailable();
        // Checked after analytics availability, so with no analytics a null list raises
        // ExperimentException, not IllegalArgumentException.
        if (experiments == null) {
            throw new IllegalArgumentException(
                    "The replacementExperiments list is null.");
        }
        replaceExperimentList(toExperimentList(experiments));
    }

}
