/*
 * Forwards crash information to an AnalyticsBridge. One zza overload registers a listener under
 * "crash"; the other logs an "_ae" event with a fatal flag and a timestamp.
 */
package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crash.FirebaseCrash;

import java.util.concurrent.ExecutorService;

import analytics.AnalyticsBridge;

public final class zzq {
  private final AnalyticsBridge analytics;

  public zzq(AnalyticsBridge analytics) {
    this.analytics = analytics;
  }

  public final void zza(Context context, ExecutorService executor, FirebaseCrash.a_2 handler) {
    analytics.registerListener("crash", new zzr(context, executor, handler));
  }

  public final void zza(boolean isFatal, long timestamp) {
    Bundle parameters = new Bundle();
    // The boolean is stored as an int, e.g. a fatal crash gives fatal=1.
    parameters.putInt("fatal", isFatal ? 1 : 0);
    parameters.putLong("timestamp", timestamp);
    analytics.logEvent("crash", "_ae", parameters);
  }
}
