package org.garvivo.android.kuronekoksticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import java.util.concurrent.atomic.AtomicReference;

import analytics.AnalyticsBridge;
import analytics.AnalyticsClient;
import com.google.android.gms.internal.crash.zzq;
import com.google.firebase.crash.FirebaseCrash;
import components.ComponentLookup;
import experiment.ExperimentException;
import experiment.ExperimentUpdater;
import executor.TaskExecutor;
import model.WorkSpec;
import version.DependencyStore;
import version.LibraryInfo;
import version.LibraryVersionRegistrar;
import version.VersionProvider;
import workmanager.ConstraintsCallback;
import workmanager.WorkConstraintsTracker;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** An analytics client that keeps its properties in order, with a limit of three. */
    private static class FakeClient implements AnalyticsClient {
        final List<ConditionalUserProperty> properties = new ArrayList<>();
        final List<String> cleared = new ArrayList<>();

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
            return new ArrayList<>(properties);
        }

        @Override
        public int getMaxUserProperties(String origin) {
            return 3;
        }

        @Override
        public void clearConditionalUserProperty(String name, String clearEventName, Bundle clearEventParams) {
            cleared.add(name);
            properties.removeIf(p -> p.name.equals(name));
        }

        List<String> names() {
            List<String> names = new ArrayList<>();
            for (ConditionalUserProperty property : properties) {
                names.add(property.name);
            }
            return names;
        }
    }

    private static Map<String, String> experiment(String id) {
        Map<String, String> map = new HashMap<>();
        map.put("experimentId", id);
        map.put("variantId", "v");
        return map;
    }

    @Test
    public void crashEventsAreLoggedUnderCrashAndHandedToTheHandlerOnTheExecutor() throws Exception {
        final List<Object[]> logged = new ArrayList<>();
        final AtomicReference<AnalyticsBridge.EventListener> listener = new AtomicReference<>();
        AnalyticsBridge bridge = new AnalyticsBridge() {
            @Override
            public void registerListener(String origin, EventListener eventListener) {
                assertEquals("crash", origin);
                listener.set(eventListener);
            }

            @Override
            public void logEvent(String origin, String name, Bundle params) {
                logged.add(new Object[]{origin, name, params});
            }
        };
        zzq crash = new zzq(bridge);
        crash.zza(true, 1234L);
        assertEquals("crash", logged.get(0)[0]);
        assertEquals("_ae", logged.get(0)[1]);
        assertEquals(1, ((Bundle) logged.get(0)[2]).getInt("fatal"));
        assertEquals(1234L, ((Bundle) logged.get(0)[2]).getLong("timestamp"));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
        crash.zza(RuntimeEnvironment.getApplication(), executor, new FirebaseCrash.a_2() {
            @Override
            public void a(String name, Bundle params) {
                handled.add(name + "@" + Thread.currentThread().getName());
            }
        });
        listener.get().onEvent("_ae", new Bundle());
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(1, handled.size());
        assertTrue(handled.get(0).startsWith("_ae@pool-"));
    }

    @Test
    public void replacingExperimentsClearsStaleOnesAndEvictsTheOldestPastTheLimit() throws Exception {
        FakeClient client = new FakeClient("a", "b", "old");
        ExperimentUpdater updater = new ExperimentUpdater(null, () -> client, "frc");
        updater.replaceExperiments(Arrays.asList(experiment("a"), experiment("b"), experiment("c"), experiment("d")));
        assertEquals(Arrays.asList("old", "a"), client.cleared);
        assertEquals(Arrays.asList("b", "c", "d"), client.names());
        assertEquals("frc", client.properties.get(2).origin);
        assertEquals("v", client.properties.get(2).value);

        updater.replaceExperiments(Collections.<Map<String, String>>emptyList());
        assertTrue(client.properties.isEmpty());
    }

    @Test
    public void experimentUpdaterErrors() throws Exception {
        FakeClient client = new FakeClient("a");
        try {
            new ExperimentUpdater(null, () -> null, "frc").replaceExperiments(null);
            fail();
        } catch (ExperimentException expected) {
            // no analytics
        }
        try {
            new ExperimentUpdater(null, () -> client, "frc").replaceExperiments(null);
            fail();
        } catch (IllegalArgumentException expected) {
            // null list
        }
        Map<String, String> bad = new HashMap<>();
        bad.put("experimentId", "b");
        try {
            new ExperimentUpdater(null, () -> client, "frc").replaceExperiments(Arrays.asList(experiment("c"), bad));
            fail();
        } catch (ExperimentException expected) {
            assertEquals(Collections.singletonList("a"), client.names());
        }
    }

    @Test
    public void versionListsEveryLibraryAndTheDependenciesAddedSince() {
        final Set<LibraryInfo> libraries = new LinkedHashSet<>(Arrays.asList(new LibraryInfo("a", "1.0"), new LibraryInfo("b", "2.1")));
        VersionProvider provider = LibraryVersionRegistrar.getComponents().create(new ComponentLookup() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Set<T> getAll(Class<T> type) {
                assertEquals(LibraryInfo.class, type);
                return (Set<T>) libraries;
            }
        });
        assertEquals("a/1.0 b/2.1", provider.getVersion());
        DependencyStore.getInstance().addDependency(new LibraryInfo("c", "3.0"));
        assertEquals("a/1.0 b/2.1 c/3.0", provider.getVersion());
    }

    @Test
    public void workIsMetOnceTheBatteryStartsCharging() {
        final List<String> events = new ArrayList<>();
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
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING));
        WorkSpec charging = new WorkSpec("charging");
        charging.requiresCharging = true;
        tracker.replaceWorkSpecs(Arrays.asList(charging, new WorkSpec("free")));
        assertFalse(tracker.areConstraintsMet("charging"));
        assertTrue(tracker.areConstraintsMet("free"));
        assertEquals(Collections.singletonList("not met [charging]"), events);

        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.areConstraintsMet("charging"));
        assertEquals("met [charging]", events.get(1));
    }

    private static Intent battery(int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }
}
