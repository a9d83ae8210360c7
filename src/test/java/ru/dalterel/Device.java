package ru.dalterel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.dalterel.service.GMSpiceService;
import ru.dalterel.service.GcmIntentService;
import ru.dalterel.service.MusicPlayerService;

/**
 * The device's part that Robolectric doesn't play by itself, for the tests and the launcher:
 * the station server stand-in, the binders of the app's bound services, a main looper whose clock
 * runs with real time, GCM pushes, and closing the app when the test or the launcher is done.
 */
public final class Device {

    /** The music service that bindService hands out. */
    public static MusicPlayerService music;

    /** The activities the test or the launcher started, newest first: the launcher's back stack. */
    static final Deque<ActivityController<?>> sActivities = new ArrayDeque<>();
    private static final Deque<ServiceController<?>> sServices = new ArrayDeque<>();

    private Device() {
    }

    /** Starts the server unless one answers, and registers the services' binders. */
    public static void setUp() {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            socket.getOutputStream();
        } catch (IOException notRunning) {
            StationServer.start();
        }
        bind(GMSpiceService.class);
        music = bind(MusicPlayerService.class);
        // The device's wall clock shows the real time (Robolectric's starts at the epoch), as the
        // server's data is dated relative to today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    private static <T extends Service> T bind(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        sServices.push(controller);
        T service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** Starts an activity of the app for that intent (null: the launcher's) and shows it. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        sActivities.push(controller);
        return controller;
    }

    /**
     * Closes the app, as a device does when the user leaves it and its process ends: its
     * activities and services are destroyed and the requests and loads they left running end.
     * Left running, they ended in the next test: Robolectric hands its content provider to any
     * context, old ones too, and its main looper to their results.
     */
    public static void close() {
        while (!sActivities.isEmpty()) {
            ActivityController<?> activity = sActivities.pop();
            if (activity.get().isResumed()) {
                activity.pause().stop();
            }
            if (!activity.get().isDestroyed()) {
                activity.destroy();
            }
        }
        while (!sServices.isEmpty()) {
            sServices.pop().destroy();
        }
        pumpUntil(() -> !appRunning(), 10000);
    }

    /** Whether a thread other than this one runs the app's code: a request or a load. */
    private static boolean appRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("ru.dalterel.")
                        && !frame.getClassName().startsWith(StationServer.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds. */
    public static boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (now - start > timeoutMs) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static void pump(long ms) {
        pumpUntil(() -> false, ms);
    }

    /** Delivers a GCM message to the app's receiver, then runs the service it started. */
    public static void push(String id, String type, String message) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        intent.putExtra("id", id);
        if (type != null) {
            intent.putExtra("type", type);
        }
        intent.putExtra("message", message);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The app's other services were started before: the one the receiver started is the last.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(GcmIntentService.class.getName()));
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
