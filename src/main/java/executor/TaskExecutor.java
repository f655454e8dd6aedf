package executor;

import java.util.concurrent.Executor;

/**
 * Where the constraint checks run their callbacks. The caller hands in the implementation.
 */
public interface TaskExecutor {
    /**
     * ConstraintCheck runs every listener update that a broadcast causes on this executor.
     */
    Executor getMainThreadExecutor();
}
