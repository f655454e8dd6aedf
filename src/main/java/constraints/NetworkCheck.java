/*
 * Base for the network checks. On each connectivity broadcast it reads the active network from
 * ConnectivityManager into one NetworkState, which the subclasses judge.
 */
package constraints;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import executor.TaskExecutor;

abstract class NetworkCheck extends ConstraintCheck<NetworkCheck.NetworkState> {
    static final class NetworkState {
        final boolean connected;
        final boolean metered;
        final boolean roaming;

        NetworkState(boolean connected, boolean metered, boolean roaming) {
            this.connected = connected;
            this.metered = metered;
            this.roaming = roaming;
        }
    }

    NetworkCheck(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    NetworkState readState(Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, connected and roaming are false; metered comes from
        // ConnectivityManager on its own.
        return new NetworkState(info != null && info.isConnected(), manager.isActiveNetworkMetered(),
                info != null && info.isRoaming());
    }
}
