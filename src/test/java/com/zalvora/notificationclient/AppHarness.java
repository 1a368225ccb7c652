package com.zalvora.notificationclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalvora.notificationclient.Database.Community.CommunityAlertsProcessor;
import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.VNAPS.OMCManager;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSScheduler;
import com.zalvora.vnelib.VNEConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.RouterStandIn;

/**
 * The host's part for the app's tests, as Android plays it: the router stand-in on the app's port,
 * the launcher start, the services the app asks for, the activities it starts, and bounded waits.
 */
public class AppHarness {
    public final RouterStandIn router;
    public final Application app;
    public NotificationSyncService service;
    private static final List<Object> RETIRED = new ArrayList<>();

    @SuppressWarnings("deprecation")
    public AppHarness() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its database helper, feed subscription manager, OMC client and scheduler in
        // statics, bound to the first context they saw; each test's app is a new one, so they start
        // anew. A dropped scheduler's finalizer clears the statics all schedulers share, so earlier
        // ones are finalized now and kept referenced.
        if (VNAPSScheduler.singleton != null) {
            VNAPSScheduler.singleton.stop();
            RETIRED.add(VNAPSScheduler.singleton);
            VNAPSScheduler.singleton = null;
        }
        System.gc();
        System.runFinalization();
        for (Object[] s : new Object[][] {{DatabaseHelper.class, "instance"}, {CommunityAlertsProcessor.class, "feedSubscriptionManager"}, {OMCManager.class, "instance"}}) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE);
        // The device's task list: the app's main screen on top (MainActivity asks before it leaves a screen).
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        router = new RouterStandIn(Integer.parseInt(app.getString(R.string.port)));
        router.start();
    }

    /** From the launcher: the agreement (tapped Agree), the splash, then the main screen. */
    public MainActivity launch() throws Exception {
        ActivityController<ZalvoraLandingActivity> landing =
                Robolectric.buildActivity(ZalvoraLandingActivity.class).setup();
        startServices();
        Intent agreement = shadowOf(landing.get()).getNextStartedActivity();
        assertTrue(agreement.getComponent().getClassName().endsWith("LicenseAgreement"));
        ActivityController<LicenseAgreement> license =
                Robolectric.buildActivity(LicenseAgreement.class, agreement).setup();
        license.get().findViewById(R.id.agreeLicenseButton).performClick();
        assertTrue(license.get().isFinishing());
        shadowOf(landing.get()).receiveResult(agreement, Activity.RESULT_CANCELED, null);
        startServices();
        idleFor(Integer.parseInt(app.getString(R.string.splashScreenDelay)));
        Intent main = shadowOf(landing.get()).getNextStartedActivity();
        assertNotNull(main);
        return startActivity(MainActivity.class, main);
    }

    public <T extends Activity> T startActivity(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what the app asked startService for, as the device would. */
    public void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName c = intent.getComponent();
            if (c.getClassName().equals(NotificationSyncService.class.getName()) && service != null) {
                service.onStartCommand(intent, 0, 1);
            } else if (c.getClassName().equals(NotificationSyncService.class.getName())) {
                service = Robolectric.buildService(NotificationSyncService.class, intent).create().startCommand(0, 1).get();
            } else {
                try {
                    Robolectric.buildService(Class.forName(c.getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper and runs started services until the condition holds, at most 15 s. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
            startServices();
        }
    }

    public void awaitRouter(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!router.awaitLine(line, 50)) {
            assertTrue("router never saw: " + line, System.currentTimeMillis() < end);
            idle();
            startServices();
        }
    }

    /** Ends the service's router connection and the stand-in, so the next test starts clean. */
    public void close() throws Exception {
        try {
            if (service != null && service.getServiceObj() != null) {
                Field f = service.getServiceObj().getClass().getDeclaredField("connection");
                f.setAccessible(true);
                VNEConnection connection = (VNEConnection) f.get(service.getServiceObj());
                if (connection != null) {
                    connection.shutdown();
                }
            }
        } finally {
            router.stop();
            MainActivity.singleton = null;
        }
    }
}
