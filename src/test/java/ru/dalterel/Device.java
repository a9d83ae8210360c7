package ru.dalterel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.dalterel.service.GMSpiceService;
import ru.dalterel.service.GcmIntentService;
import ru.dalterel.service.MusicPlayerService;

/**
 * The device's part that Robolectric doesn't play by itself, for the tests and the launcher:
 * the station server stand-in, the binders of the app's bound services, a main looper whose clock
 * runs with real time, and GCM pushes.
 */
public final class Device {

    /** The music service that bindService hands out. */
    public static MusicPlayerService music;

    private Device() {
    }

    /** Starts the server unless one answers, and registers the services' binders. */
    public static void setUp() {
        dropPreviousRun();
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

    /**
     * A loader of the previous test's app may still be finishing on a background thread and post
     * its result to this main looper; that app is gone, so its late work is run and dropped.
     */
    private static void dropPreviousRun() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } catch (RuntimeException stale) {
                // Thrown by the previous app's code.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static <T extends Service> T bind(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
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
