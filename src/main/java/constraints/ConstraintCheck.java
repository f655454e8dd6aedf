/*
 * Keeps the ids of the specs that carry this constraint, and keeps its receiver registered only
 * while that list is non-empty. replace rebuilds the list and reads the first state from what
 * registerReceiver returns. Later broadcasts go through readState and setState. Each change
 * reaches the listener as one met or not-met call covering all tracked ids.
 */
package constraints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import executor.TaskExecutor;
import model.WorkSpec;

/**
 * Tracks one kind of device state for the work specs that need it, and tells its listener whether
 * their constraint is met each time that state changes. T is the state that the check reads.
 */
public abstract class ConstraintCheck<T> {
    public interface Listener {
        void onAllConstraintsMet(List<String> workSpecIds);

        void onAllConstraintsNotMet(List<String> workSpecIds);
    }

    final Context context;
    private final TaskExecutor taskExecutor;
    private final List<String> matchingWorkSpecIds = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setState(readState(intent));
        }
    };
    /**
     * True while the receiver is registered; guards against registering or unregistering it twice.
     */
    private boolean tracking;
    /**
     * Null until a state is read; reset leaves it as it was.
     */
    private T currentState;
    private Listener listener;

    ConstraintCheck(Context context, TaskExecutor taskExecutor) {
        this.context = context;
        this.taskExecutor = taskExecutor;
    }

    abstract boolean hasConstraint(WorkSpec workSpec);

    abstract boolean isStateConstrained(T state);

    abstract IntentFilter getIntentFilter();

    /**
     * Reads the state; the intent is the broadcast that told of it, or the last sticky one, or null.
     */
    abstract T readState(Intent intent);

    public void setListener(Listener listener) {
        // Passing the same listener again does nothing; a new one hears the current state at once.
        if (this.listener != listener) {
            this.listener = listener;
            updateListener();
        }
    }

    public void replace(Iterable<WorkSpec> workSpecs) {
        matchingWorkSpecIds.clear();
        for (WorkSpec workSpec : workSpecs) {
            if (hasConstraint(workSpec)) {
                matchingWorkSpecIds.add(workSpec.id);
            }
        }
        if (matchingWorkSpecIds.isEmpty()) {
            stopTracking();
        } else if (!tracking) {
            tracking = true;
            // registerReceiver returns the last sticky broadcast or null, and readState turns that
            // into the starting state; if tracking is already on, the state is kept as it was.
            currentState = readState(context.registerReceiver(receiver, getIntentFilter()));
        }
        updateListener();
    }

    /**
     * Stops tracking without telling the listener.
     */
    public void reset() {
        matchingWorkSpecIds.clear();
        stopTracking();
    }

    public boolean isConstrained(String workSpecId) {
        // False until a state has been read, even for a tracked spec.
        return currentState != null && isStateConstrained(currentState) && matchingWorkSpecIds.contains(workSpecId);
    }

    private void stopTracking() {
        if (tracking) {
            tracking = false;
            context.unregisterReceiver(receiver);
        }
    }

    private void setState(T state) {
        // The state is stored at once so isConstrained sees it, while the listener hears of it
        // later on the main-thread executor.
        currentState = state;
        taskExecutor.getMainThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                updateListener();
            }
        });
    }

    private void updateListener() {
        if (matchingWorkSpecIds.isEmpty() || listener == null) {
            return;
        }
        // A null state counts as not met.
        if (currentState == null || isStateConstrained(currentState)) {
            // Listeners get a copy, so a later replace leaves the list they hold unchanged.
            listener.onAllConstraintsNotMet(new ArrayList<>(matchingWorkSpecIds));
        } else {
            listener.onAllConstraintsMet(new ArrayList<>(matchingWorkSpecIds));
        }
    }
}
