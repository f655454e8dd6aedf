package workmanager;

import java.util.List;

/**
 * Told which work specs have all their constraints met, and which no longer have. The caller hands
 * in the implementation.
 */
public interface ConstraintsCallback {
    /**
     * Each call may carry several work spec ids at once.
     */
    void onConstraintsMet(List<String> workSpecIds);

    void onConstraintsNotMet(List<String> workSpecIds);
}
