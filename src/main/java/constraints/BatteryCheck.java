/*
 * Base for the battery checks: it listens for the battery-changed broadcast and turns each intent
 * into a Boolean through the subclass's isMet, where true means met.
 */
package constraints;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import executor.TaskExecutor;

abstract class BatteryCheck extends ConstraintCheck<Boolean> {
    BatteryCheck(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    abstract boolean isMet(Intent batteryChanged);

    @Override
    boolean isStateConstrained(Boolean state) {
        return !state;
    }

    @Override
    IntentFilter getIntentFilter() {
        return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }

    @Override
    Boolean readState(Intent intent) {
        // A null intent, when no battery broadcast is known yet, gives a null state, which the
        // base treats as unknown.
        return intent == null ? null : isMet(intent);
    }
}
