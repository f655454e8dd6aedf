/*
 * Robolectric tests for the library classes. Each test drives a class through small fakes that
 * append what they see to the shared events list, then compares that list with the expected order.
 * The tests cover crash event logging and delivery, experiment replacement against a
 * three-property limit, a version text built from registered libraries, and work constraints that
 * follow the battery's charging state.
 */
package org.garvivo.android.kuronekoksticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import analytics.AnalyticsBridge;
import analytics.AnalyticsClient;
import com.google.android.gms.internal.crash.zzq;
import components.ComponentLookup;
import experiment.ExperimentException;
import experiment.ExperimentUpdater;
import model.WorkSpec;
import version.DependencyStore;
import version.LibraryInfo;
import version.LibraryVersionRegistrar;
import version.VersionProvider;
import workmanager.ConstraintsCallback;
import workmanager.WorkConstraintsTracker;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * JUnit makes a new test instance for each method, so every test starts with an empty list
     * that its fakes and callbacks append to.
     */
    private final List<String> events = new ArrayList<>();

    /** An analytics client that keeps its properties in order, with a limit of three. */
    private class FakeClient implements AnalyticsClient {
        final List<ConditionalUserProperty> properties = new ArrayList<>();

        /**
         * Seeds one property per name in the given order; the first name is the oldest the updater
         * sees.
         */
        FakeClient(String... names) {
            for (String name : names) {
                ConditionalUserProperty property = new ConditionalUserProperty();
                property.name = name;
                properties.add(property);
            }
        }

        @Override
        public void setConditionalUserProperty(ConditionalUserProperty property) {
            properties.add(property);
        }

        @Override
        public List<ConditionalUserProperty> getConditionalUserProperties(String origin, String namePrefix) {
            // A copy, so the updater can clear properties while it walks the list it was given.
            return new ArrayList<>(properties);
        }

        @Override
        public int getMaxUserProperties(String origin) {
            // A limit of three: with a and b kept and c and d added, one of them has to go.
            return 3;
        }

        @Override
        public void clearConditionalUserProperty(String name, String clearEventName, Bundle clearEventParams) {
            // Records each cleared name in the shared events, so tests can check which names were
            // cleared and in what order.
            events.add(name);
            properties.removeIf(p -> p.name.equals(name));
        }

        /**
         * Concatenates the names in list order, e.g. b, c, d gives "bcd".
         */
        String names() {
            StringBuilder names = new StringBuilder();
            for (ConditionalUserProperty property : properties) {
                names.append(property.name);
            }
            return names.toString();
        }
    }

    /**
     * One experiment map with the given id and the fixed variant v; a test builds a bad one by
     * leaving out variantId.
     */
    private static Map<String, String> experiment(String id) {
        Map<String, String> map = new HashMap<>();
        map.put("experimentId", id);
        map.put("variantId", "v");
        return map;
    }

    @Test
    public void crashEventsAreLoggedUnderCrashAndHandedToTheHandlerOnTheExecutor() throws Exception {
        // Holder through which the anonymous bridge hands the registered listener back to the
        // test.
        final List<AnalyticsBridge.EventListener> listener = new ArrayList<>();
        final List<Bundle> logged = new ArrayList<>();
        zzq crash = new zzq(new AnalyticsBridge() {
            @Override
            public void registerListener(String origin, EventListener eventListener) {
                events.add(origin);
                listener.add(eventListener);
            }

            @Override
            public void logEvent(String origin, String name, Bundle params) {
                events.add(origin + " " + name);
                logged.add(params);
            }
        });
        // The expected logged bundle has fatal set to 1 for true and the timestamp 1234 that was
        // passed in.
        crash.zza(true, 1234L);
        assertEquals(1, logged.get(0).getInt("fatal"));
        assertEquals(1234L, logged.get(0).getLong("timestamp"));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The handler notes the event name and whether it ran on an executor thread; threads from
        // the default factory of Executors are named pool-N-thread-M.
        crash.zza(RuntimeEnvironment.getApplication(), executor,
                (name, params) -> events.add(name + "@" + Thread.currentThread().getName().startsWith("pool-")));
        // Fires the registered listener as if an _ae event had come in; the handler is expected to
        // receive it on the executor.
        listener.get(0).onEvent("_ae", new Bundle());
        // shutdown lets the queued task finish, and waiting for termination makes sure the
        // handler's entry is in events before the check.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // Expected order: crash _ae from the first zza call, crash from registering the listener,
        // then _ae@true from the handler.
        assertEquals(Arrays.asList("crash _ae", "crash", "_ae@true"), events);
    }

    @Test
    public void replacingExperimentsClearsStaleOnesAndEvictsTheOldestPastTheLimit() throws Exception {
        // The client starts with a, b and old; old is not in the new list.
        FakeClient client = new FakeClient("a", "b", "old");
        ExperimentUpdater updater = new ExperimentUpdater(null, () -> client, "frc");
        // Trace: old is cleared as stale, leaving a and b; adding c and d would make four against
        // the limit of three, so the oldest, a, is cleared and b, c, d remain.
        updater.replaceExperiments(Arrays.asList(experiment("a"), experiment("b"), experiment("c"), experiment("d")));
        assertEquals(Arrays.asList("old", "a"), events);
        assertEquals("bcd", client.names());
        // Index 2 is d, the last one added, which carries the updater's origin and the map's
        // variant as its value.
        assertEquals("frc", client.properties.get(2).origin);
        assertEquals("v", client.properties.get(2).value);

        // An empty list makes every existing experiment stale, so all of them are cleared.
        updater.replaceExperiments(Collections.<Map<String, String>>emptyList());
        assertTrue(client.properties.isEmpty());
    }

    @Test
    public void experimentUpdaterErrors() {
        FakeClient client = new FakeClient("a");
        // A provider with no client raises ExperimentException, while a null list with a client
        // raises IllegalArgumentException.
        assertThrows(ExperimentException.class, () -> new ExperimentUpdater(null, () -> null, "frc").replaceExperiments(null));
        assertThrows(IllegalArgumentException.class, () -> new ExperimentUpdater(null, () -> client, "frc").replaceExperiments(null));
        Map<String, String> bad = new HashMap<>();
        bad.put("experimentId", "b");
        // A map without variantId fails the whole call even after a valid entry, and the client
        // still holds only a, so nothing was cleared or added.
        assertThrows(ExperimentException.class,
                () -> new ExperimentUpdater(null, () -> client, "frc").replaceExperiments(Arrays.asList(experiment("c"), bad)));
        assertEquals("a", client.names());
    }

    @Test
    public void versionListsEveryLibraryAndTheDependenciesAddedSince() {
        final Set<LibraryInfo> libraries = new LinkedHashSet<>(Arrays.asList(new LibraryInfo("a", "1.0"), new LibraryInfo("b", "2.1")));
        // The lookup checks that the registrar asks for LibraryInfo entries and hands back a and
        // b.
        VersionProvider provider = LibraryVersionRegistrar.getComponents().create(new ComponentLookup() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Set<T> getAll(Class<T> type) {
                assertEquals(LibraryInfo.class, type);
                return (Set<T>) libraries;
            }
        });
        // Each library becomes name/version, and these are joined by single spaces in set order.
        assertEquals("a/1.0 b/2.1", provider.getVersion());
        // The store is a singleton, so a dependency added after the provider was made shows up in
        // its next getVersion.
        DependencyStore.getInstance().addDependency(new LibraryInfo("c", "3.0"));
        assertEquals("a/1.0 b/2.1 c/3.0", provider.getVersion());
    }

    @Test
    public void workIsMetOnceTheBatteryStartsCharging() {
        WorkConstraintsTracker tracker = new WorkConstraintsTracker(RuntimeEnvironment.getApplication(),
                () -> Runnable::run, new ConstraintsCallback() {
                    @Override
                    public void onConstraintsMet(List<String> workSpecIds) {
                        events.add("met " + workSpecIds);
                    }

                    @Override
                    public void onConstraintsNotMet(List<String> workSpecIds) {
                        events.add("not met " + workSpecIds);
                    }
                });
        // The battery is discharging before the work specs arrive, so the charging spec starts
        // unmet.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        WorkSpec charging = new WorkSpec("charging");
        charging.requiresCharging = true;
        // free has no constraint and is met at once; only charging is reported, as not met.
        tracker.replaceWorkSpecs(Arrays.asList(charging, new WorkSpec("free")));
        assertFalse(tracker.areConstraintsMet("charging"));
        assertTrue(tracker.areConstraintsMet("free"));

        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        // The battery broadcast reaches its receiver through the main looper, so idling delivers
        // it before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.areConstraintsMet("charging"));
        assertEquals(Arrays.asList("not met [charging]", "met [charging]"), events);
    }

    /**
     * Sticky, so a receiver registered later still gets the last status; a level of 50 on a scale
     * of 100 is half charge.
     */
    private static void battery(int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
