package com.valtavel.khaled.aljelel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the device under Robolectric: it does what Android's activity manager and media
 * framework do for the app, and no more. Started and bound services run as real instances on the
 * main thread (created on first use, destroyed when stopped and unbound), MediaPlayer learns a
 * source's length from the audio itself (HostMedia), AsyncTasks run on a background thread, and
 * the external storage is mounted. idle() runs the main looper and waits for the background work
 * that the app started, as time passes on a device.
 */
public final class Host {
    /**
     * A running service.
     */
    private static final class Record {
        final ComponentName component;
        final Service service;
        final Set<ServiceConnection> connections = new HashSet<>();
        final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<>();
        boolean started;
        int lastStartId;

        Record(ComponentName component, Service service) {
            this.component = component;
            this.service = service;
        }
    }

    /** Touched on the main thread only. */
    private static final Map<ComponentName, Record> SERVICES = new LinkedHashMap<>();
    private static final Map<ServiceConnection, Record> BINDINGS = new HashMap<>();
    /** Start ids are handed out when a start is asked for, as the activity manager does. */
    private static final Map<ComponentName, AtomicInteger> START_IDS = new HashMap<>();
    private static final AtomicInteger RUNNING_TASKS = new AtomicInteger();
    /** The threads of destroyed IntentServices, which end with the task they are running. */
    private static final List<Thread> ENDING_THREADS = new ArrayList<>();
    private static ExecutorService taskThread;

    /**
     * Set the device up for the app: call it first in each Robolectric run.
     */
    public static void install() {
        SERVICES.clear();
        BINDINGS.clear();
        ENDING_THREADS.clear();
        // Robolectric keeps a library's static state from run to run; a new process has none.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        synchronized (START_IDS) {
            START_IDS.clear();
        }
        HostMedia.install();
        // AsyncTask runs its tasks one at a time on a background thread, as on a device; the
        // host counts them to know when the app is done.
        if (taskThread != null) {
            taskThread.shutdownNow();
        }
        taskThread = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            RUNNING_TASKS.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    command.run();
                } finally {
                    RUNNING_TASKS.decrementAndGet();
                }
            });
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * End the app's process: its running services are destroyed.
     */
    public static void shutdown() {
        for (Record record : new ArrayList<>(SERVICES.values())) {
            destroy(record);
        }
        BINDINGS.clear();
    }

    static ComponentName start(Intent intent) {
        final ComponentName component = resolve(intent);
        if (component == null) {
            return null;
        }
        final Intent request = new Intent(intent);
        final int startId;
        synchronized (START_IDS) {
            startId = START_IDS.computeIfAbsent(component, key -> new AtomicInteger()).incrementAndGet();
        }
        onMain(() -> {
            Record record = obtain(component);
            record.started = true;
            record.lastStartId = startId;
            record.service.onStartCommand(request, 0, startId);
            reap(record);
        });
        return component;
    }

    static boolean bind(Intent intent, ServiceConnection connection, int flags) {
        final ComponentName component = resolve(intent);
        if (component == null) {
            return false;
        }
        final Intent request = new Intent(intent);
        onMain(() -> {
            Record record = SERVICES.get(component);
            if (record == null && (flags & Context.BIND_AUTO_CREATE) == 0) {
                return;
            }
            record = obtain(component);
            Intent.FilterComparison key = new Intent.FilterComparison(request);
            IBinder binder = record.binders.get(key);
            if (binder == null) {
                binder = record.service.onBind(request);
                record.binders.put(key, binder);
            }
            record.connections.add(connection);
            BINDINGS.put(connection, record);
            connection.onServiceConnected(component, binder);
        });
        return true;
    }

    static void unbind(ServiceConnection connection) {
        onMain(() -> {
            Record record = BINDINGS.remove(connection);
            if (record != null) {
                record.connections.remove(connection);
                if (record.connections.isEmpty()) {
                    for (Intent.FilterComparison key : record.binders.keySet()) {
                        record.service.onUnbind(key.getIntent());
                    }
                    record.binders.clear();
                }
                reap(record);
            }
        });
    }

    /**
     * @return The bytes of one of the app's assets, to serve as the internet would
     */
    public static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * @return The running instance of the service class, or null
     */
    public static <T extends Service> T service(Class<T> serviceClass) {
        for (Record record : SERVICES.values()) {
            if (serviceClass.isInstance(record.service)) {
                return serviceClass.cast(record.service);
            }
        }
        return null;
    }

    /**
     * Run the main looper and wait for the app's background work (service threads, AsyncTasks)
     * until nothing is left to do now.
     */
    public static void idle() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            reapAll();
            waitForBackground();
            if (shadowOf(Looper.getMainLooper()).isIdle() && RUNNING_TASKS.get() == 0) {
                return;
            }
        }
        throw new IllegalStateException("The app does not settle");
    }

    /**
     * Let time pass on the device, settling the app at each step.
     */
    public static void advance(long millis) {
        long step = 100;
        for (long passed = 0; passed < millis; passed += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - passed)));
            idle();
        }
    }

    private static void waitForBackground() {
        for (Thread thread : new ArrayList<>(ENDING_THREADS)) {
            try {
                thread.join(TimeUnit.SECONDS.toMillis(60));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ENDING_THREADS.remove(thread);
        }
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (RUNNING_TASKS.get() > 0 && System.nanoTime() < deadline) {
            Thread.yield();
        }
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info != null ? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name) : null;
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Record obtain(ComponentName component) {
        Record record = SERVICES.get(component);
        if (record == null) {
            Service service = (Service) Shadow.newInstanceOf(component.getClassName());
            ServiceController.of(service, new Intent().setComponent(component));
            record = new Record(component, service);
            SERVICES.put(component, record);
            service.onCreate();
        }
        return record;
    }

    private static void reapAll() {
        for (Record record : new ArrayList<>(SERVICES.values())) {
            reap(record);
        }
    }

    /**
     * Destroy a service that nothing binds and that is not started, or that stopped itself
     * after its last start.
     */
    private static void reap(Record record) {
        if (!record.connections.isEmpty() || SERVICES.get(record.component) != record) {
            return;
        }
        ShadowService shadow = shadowOf(record.service);
        int stopId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
        boolean stopped = shadow.isStoppedBySelf() && (stopId == 0 || stopId >= record.lastStartId);
        if (!record.started || stopped) {
            destroy(record);
        }
    }

    private static void destroy(Record record) {
        SERVICES.remove(record.component);
        record.service.onDestroy();
        if (record.service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(record.service, "mServiceLooper");
            ENDING_THREADS.add(looper.getThread());
        }
    }

    static void addMediaInfo(String key, ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), info);
    }
}
