/*
 * Treats the battery as not low while any charger is plugged in or the level is above 15 percent
 * of the scale.
 */
package constraints;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import executor.TaskExecutor;
import model.WorkSpec;

public class BatteryNotLowCheck extends BatteryCheck {
    private static final int LOW_PERCENT = 15;

    public BatteryNotLowCheck(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresBatteryNotLow;
    }

    @Override
    boolean isMet(Intent batteryChanged) {
        int level = batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer form of level/scale > 15%: with scale 100, level 16 gives 1600 > 1500 (met) and
        // level 15 gives 1500 > 1500 (not met); a missing level (-1) is met only when plugged.
        return batteryChanged.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 || level * 100 > scale * LOW_PERCENT;
    }
}
