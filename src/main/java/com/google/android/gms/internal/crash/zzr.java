package com.google.android.gms.internal.crash;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crash.FirebaseCrash;

import java.util.concurrent.ExecutorService;

import analytics.AnalyticsBridge;

/**
 * Hands each crash event that the analytics bridge tells of to the crash handler, on the given
 * executor.
 */
final class zzr implements AnalyticsBridge.EventListener {
  private final ExecutorService executor;
  private final FirebaseCrash.a_2 handler;

  zzr(Context context, ExecutorService executor, FirebaseCrash.a_2 handler) {
    this.executor = executor;
    this.handler = handler;
  }

  @Override
  public final void onEvent(final String name, final Bundle params) {
    // The handler runs on the executor, so onEvent returns without waiting for it.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        handler.a(name, params);
      }
    });
  }
}
