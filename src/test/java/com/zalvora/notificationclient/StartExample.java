package com.zalvora.notificationclient;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.zalvora.vnelib.SubscribeAckListener;
import com.zalvora.vnelib.SubscribeAckMessage;
import com.zalvora.vnelib.VNEConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app started in its host, run on demand (the normal test run leaves it out). Start the router
 * stand-in first, then:
 *   java -cp target/classes stubs.RouterStandIn 4443
 *   mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 * It does the host's part: the launcher activity, the services the app starts, Agree on the
 * agreement, the splash delay; then it prints the drawer's items and the fragment shown and saves
 * the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        // The device: permissions granted, a phone number and SIM, a network location provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("5550100");
        shadowOf(tm).setNetworkOperator("00101");
        shadowOf(tm).setSimOperator("00101");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // The launcher: the activity the manifest names for MAIN/LAUNCHER.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch: " + launcher.getComponent().getClassName());
        Activity landing = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        runServices();

        // The agreement the landing screen opened: tap Agree, hand its result back.
        Intent agreement = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + agreement.getComponent().getClassName() + " (tapping Agree)");
        LicenseAgreement license = Robolectric.buildActivity(LicenseAgreement.class, agreement).setup().get();
        license.findViewById(R.id.agreeLicenseButton).performClick();
        shadowOf(landing).receiveResult(agreement, Activity.RESULT_CANCELED, null);
        runServices();

        // The splash delay passes and the landing screen opens the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(app.getString(R.string.splashScreenDelay))));
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        for (Intent other; (other = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("also started (not opened here): " + other.getComponent().getClassName());
        }

        // The sync service connects to the router; a location fix gives it its cmas/<sector> group.
        String sector = "cmas/" + LocationHandler.genSectorName(40.7128, -74.0060);
        boolean subscribed = awaitSectorSubscribe(lm, sector, 20000);
        System.out.println(subscribed ? "router: logged in and subscribed its groups, the last " + sector
                : "router: no answer on " + app.getString(R.string.server) + ":" + app.getString(R.string.port)
                        + " within 20 s (is the router stand-in running?)");

        System.out.println("drawer:");
        for (int i = 0; i < main.mlAdapter.getCount(); i++) {
            System.out.println("  " + ((TextView) main.mlAdapter.getView(i, null, main.drawerList)).getText());
        }
        System.out.println("fragment: " + main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName());

        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);

        VNEConnection connection = service().getServiceObj().getConnection();
        if (connection != null) {
            connection.shutdown();
        }
    }

    private NotificationSyncService service() {
        return (NotificationSyncService) services.get(NotificationSyncService.class.getName());
    }

    /** Once the service has its connection, the device gets a fix; waits for the router's ack of the sector. */
    private boolean awaitSectorSubscribe(LocationManager lm, String sector, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (service().getServiceObj().getConnection() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        final Set<String> acked = ConcurrentHashMap.newKeySet();
        if (service().getServiceObj().getConnection() != null) {
            service().getServiceObj().getConnection().addSubscribeAckListener(new SubscribeAckListener() {
                public void handleSubscribeAck(SubscribeAckMessage m) {
                    acked.add(m.group);
                }
            });
        }
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.0060);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        while (!acked.contains(sector) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
        }
        return acked.contains(sector);
    }

    /** Runs what the app asked startService for, as the device would: one instance per service. */
    private void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service running = services.get(name);
            if (running == null) {
                running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, running);
            }
            running.onStartCommand(intent, 0, 1);
        }
    }
}
