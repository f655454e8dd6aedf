package constraints;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import executor.TaskExecutor;
import model.WorkSpec;

/**
 * Met while the battery is above 15 percent or plugged in, as the sticky battery broadcast tells.
 */
public class BatteryNotLowCheck extends ConstraintCheck<Boolean> {
    private static final int LOW_PERCENT = 15;

    public BatteryNotLowCheck(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresBatteryNotLow;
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
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 || level * 100 > scale * LOW_PERCENT;
    }
}
