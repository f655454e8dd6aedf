/*
 * Tracks specs that need storage that is not low, from the storage-low and storage-ok broadcasts.
 */
package constraints;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import executor.TaskExecutor;
import model.WorkSpec;

public class StorageNotLowCheck extends ConstraintCheck<Boolean> {
    public StorageNotLowCheck(Context context, TaskExecutor taskExecutor) {
        super(context, taskExecutor);
    }

    @Override
    boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.requiresStorageNotLow;
    }

    @Override
    boolean isStateConstrained(Boolean state) {
        return !state;
    }

    @Override
    IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        return filter;
    }

    @Override
    Boolean readState(Intent intent) {
        // Only a storage-low intent gives false; a storage-ok intent or a null one from
        // registration gives true, so storage counts as not low until a low broadcast arrives.
        return intent == null || !Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction());
    }
}
