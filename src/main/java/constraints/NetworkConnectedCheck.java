/*
 * Tracks specs that need a CONNECTED network; a spec is constrained only while the active network
 * is not connected, whatever its metered or roaming state.
 */
package constraints;

import android.content.Context;

import executor.TaskExecutor;
import model.WorkSpec;

public class NetworkConnectedCheck extends NetworkCheck {
    public NetworkConnectedCheck(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiredNetworkType == WorkSpec.NetworkType.CONNECTED;
    }

    @Override
    boolean isStateConstrained(NetworkState state) {
        return !state.connected;
    }
}
