/*
 * Counts the charging constraint as met while the battery broadcast reports charging or full. Any
 * other status, including a missing one (read as unknown), keeps the spec constrained.
 */
package constraints;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import executor.TaskExecutor;
import model.WorkSpec;

public class BatteryChargingCheck extends BatteryCheck {
    public BatteryChargingCheck(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresCharging;
    }

    @Override
    boolean isMet(Intent batteryChanged) {
        int status = batteryChanged.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
