/*
 * Decides whether scheduled work may run by combining seven constraint checks covering network,
 * battery and storage. Each check reports back to this tracker through the Listener methods.
 * onAllConstraintsMet passes on only the ids that no check currently blocks, while
 * onAllConstraintsNotMet forwards ids unchanged. Every public method runs under one lock, so
 * reports, replacements and resets never interleave.
 */
package workmanager;

import android.content.Context;

import androidx.work.Logger;

import constraints.BatteryChargingCheck;
import constraints.BatteryNotLowCheck;
import constraints.ConstraintCheck;
import constraints.NetworkConnectedCheck;
import constraints.NetworkMeteredCheck;
import constraints.NetworkNotRoamingCheck;
import constraints.NetworkUnmeteredCheck;
import constraints.StorageNotLowCheck;

import executor.TaskExecutor;

import model.WorkSpec;

import java.util.ArrayList;
import java.util.List;

public class WorkConstraintsTracker implements ConstraintCheck.Listener {
  private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");
  private final ConstraintsCallback callback;
  private final Object lock;
  private final ConstraintCheck<?>[] controllers;

  public WorkConstraintsTracker(Context context, TaskExecutor taskExecutor, ConstraintsCallback callback) {
    Context appContext = context.getApplicationContext();
    this.callback = callback;
    this.controllers = new ConstraintCheck[]{new NetworkConnectedCheck(appContext, taskExecutor), new NetworkMeteredCheck(appContext, taskExecutor), new NetworkNotRoamingCheck(appContext, taskExecutor), new NetworkUnmeteredCheck(appContext, taskExecutor), new BatteryChargingCheck(appContext, taskExecutor), new BatteryNotLowCheck(appContext, taskExecutor), new StorageNotLowCheck(appContext, taskExecutor)};
    this.lock = new Object();
  }

  @Override
  public void onAllConstraintsMet(List<String> workSpecIds) {
    synchronized(lock) {
      // A report from one check covers only that check. Each id is retested against all seven and
      // kept only if none constrains it, e.g. network met but battery low drops the id. The
      // callback receives the list even when it is empty.
      ArrayList<String> metIds = new ArrayList<>();
      for (String workSpecId : workSpecIds) {
        if (this.areConstraintsMet(workSpecId)) {
          Logger.get().debug(TAG, String.format("Constraints met for %s", workSpecId));
          metIds.add(workSpecId);
        }
      }

      if (this.callback != null) {
        this.callback.onConstraintsMet(metIds);
      }

    }
  }

  @Override
  public void onAllConstraintsNotMet(List<String> workSpecIds) {
    synchronized(lock) {
      if (this.callback != null) {
        this.callback.onConstraintsNotMet(workSpecIds);
      }

    }
  }

  public boolean areConstraintsMet(String workSpecId) {
    synchronized(lock) {
      for(ConstraintCheck<?> c : controllers) {
        if (c.isConstrained(workSpecId)) {
          Logger.get().debug(TAG, String.format("Work %s constrained by %s", workSpecId, c.getClass().getSimpleName()));
          return false;
        }
      }

      return true;
    }
  }

  public void replaceWorkSpecs(Iterable<WorkSpec> workSpecs) {
    synchronized(this.lock) {
      // Listeners are detached before replacing and reattached after, so no check reports back
      // while the set of checks is only partly updated.
      for(ConstraintCheck<?> c : controllers) {
        c.setListener(null);
      }

      for(ConstraintCheck<?> c : controllers) {
        c.replace(workSpecs);
      }

      for(ConstraintCheck<?> c : controllers) {
        c.setListener(this);
      }

    }
  }

  public void reset() {
    synchronized(this.lock) {
      for(ConstraintCheck<?> c : controllers) {
        c.reset();
      }

    }
  }
}
