/*
 * Tracks specs that need an UNMETERED network; a spec is constrained when disconnected or metered,
 * e.g. connected and metered gives !true || true = true.
 */
package constraints;

import android.content.Context;

import executor.TaskExecutor;
import model.WorkSpec;

public class NetworkUnmeteredCheck extends NetworkCheck {
    public NetworkUnmeteredCheck(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiredNetworkType == WorkSpec.NetworkType.UNMETERED;
    }

    @Override
    boolean isStateConstrained(NetworkState state) {
        return !state.connected || state.metered;
    }
}
