/*
 * Tracks specs that need a NOT_ROAMING network; a spec is constrained when disconnected or
 * roaming, e.g. connected while roaming gives !true || true = true.
 */
package constraints;

import android.content.Context;

import executor.TaskExecutor;
import model.WorkSpec;

public class NetworkNotRoamingCheck extends NetworkCheck {
    public NetworkNotRoamingCheck(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiredNetworkType == WorkSpec.NetworkType.NOT_ROAMING;
    }

    @Override
    boolean isStateConstrained(NetworkState state) {
        return !state.connected || state.roaming;
    }
}
