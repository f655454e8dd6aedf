package constraints;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import executor.TaskExecutor;
import model.WorkSpec;

/**
 * Met while the battery is charging or full, as the sticky battery broadcast tells.
 */
public class BatteryChargingCheck extends ConstraintCheck<Boolean> {
    public BatteryChargingCheck(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresCharging;
    }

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
        if (intent == null) {
            return null;
        }
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
