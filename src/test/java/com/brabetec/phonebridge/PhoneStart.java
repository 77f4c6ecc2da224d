/*
 * The start: runs the app under Robolectric, which stands in for the phone, with
 * `mvn test -Dtest=PhoneStart`. It does Android's part and no more: grants the app's permissions as
 * the phone's owner would, gives the phone the Wi-Fi address 127.0.0.1, opens MainActivity, taps
 * its start button, hands each intent that the screen sends to BridgeService, keeps the main looper
 * running and prints the status line and the pairing code whenever they change. It serves until
 * stopped with Ctrl-C. Its name keeps it out of the normal test run; the tests share its helpers.
 */
package com.brabetec.phonebridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    private static ServiceController<BridgeService> service;
    private static int startId;

    /** Sets the phone up as its owner would and opens the app's screen. */
    static MainActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainActivity.REQUIRED_PERMS);
        ShadowSettings.setCanDrawOverlays(true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The visible view on the screen that shows this text, or null. */
    static View find(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the view on the screen that shows this text, then delivers what it sent. */
    static void tap(Activity screen, String text) {
        find(screen, text).performClick();
        deliver();
    }

    /** Hands each intent that the app sent to BridgeService, as Android does. */
    static void deliver() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(BridgeService.class).create();
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) stop();
        }
    }

    /** Destroys the service, as Android does once it has stopped itself. */
    static void stop() {
        if (service != null) service.destroy();
        service = null;
    }

    static BridgeService service() {
        return service.get();
    }

    @Test
    public void serve() throws Exception {
        tap(open(), "تشغيل Phone Bridge");
        String shown = "";
        while (true) {
            // The looper's clock moves with the real one, so the code still expires in 5 minutes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            deliver();
            String now = BridgeService.currentStatus
                    + (BridgeService.paired ? "" : "  كود الربط: " + BridgeService.pairCode);
            if (!now.equals(shown)) System.out.println(shown = now);
            Thread.sleep(200);
        }
    }
}
