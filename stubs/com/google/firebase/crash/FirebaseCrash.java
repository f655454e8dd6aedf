package com.google.firebase.crash;

import android.os.Bundle;

/**
 * Stand-in for Firebase Crash Reporting, which is not served here: only the handler type that the
 * crash analytics listener hands its events to. The caller supplies the handler.
 */
public class FirebaseCrash {
    public interface a_2 {
        void a(String name, Bundle params);
    }
}
