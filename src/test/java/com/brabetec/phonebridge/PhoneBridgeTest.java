package com.brabetec.phonebridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each job as the iPhone and the phone's owner do it: the screen, the service and HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity screen;

    @Before
    public void start() throws Exception {
        screen = PhoneStart.open();
        PhoneStart.tap(screen, "تشغيل Phone Bridge");
    }

    @After
    public void stop() {
        PhoneStart.stop();
        BridgeService.audioApproved = false;
    }

    private static int port;

    /** The port that the screen last showed; once paired it shows the connection instead. */
    private static int port() {
        Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)$").matcher(BridgeService.currentStatus);
        if (m.find()) port = Integer.parseInt(m.group(1));
        return port;
    }

    /** Sends one request and answers "status body". */
    private static String http(String method, String path, String body, String token) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port())) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            String head = method + " " + path + " HTTP/1.1\r\nHost: x\r\nContent-Length: " + bytes.length + "\r\n"
                    + (token != null ? "Authorization: Bearer " + token + "\r\n" : "") + "\r\n";
            s.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().write(bytes);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1; ) all.write(c);
            String reply = all.toString(StandardCharsets.UTF_8);
            return reply.substring(9, 12) + " " + reply.substring(reply.indexOf("\r\n\r\n") + 4);
        }
    }

    private static String post(String path, String body, String token) throws IOException {
        return http("POST", path, body, token);
    }

    private static String pair() throws IOException {
        String reply = post("/api/pair", BridgeService.pairCode, null);
        Matcher m = Pattern.compile("^200 \\{\"token\":\"([0-9a-f]{64})\"\\}$").matcher(reply);
        assertTrue(reply, m.find());
        idle();
        return m.group(1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(String text) {
        return PhoneStart.find(screen, text);
    }

    @Test
    public void startServesAndStopCloses() throws Exception {
        assertTrue(BridgeService.running);
        assertTrue(BridgeService.pairCode.matches("\\d{8}"));
        assertNotNull(view(BridgeService.pairCode));
        assertNotNull(view("افتح على الآيفون: http://127.0.0.1:"));
        int port = port();
        assertTrue(shadowOf(PhoneStart.service()).getLastForegroundNotification() != null);
        PhoneStart.tap(screen, "إيقاف Phone Bridge");
        assertFalse(BridgeService.running);
        assertEquals("الربط متوقف", BridgeService.currentStatus);
        assertNotNull(view("تشغيل Phone Bridge"));
        try (Socket s = new Socket("127.0.0.1", port)) {
            throw new AssertionError("still serving");
        } catch (ConnectException closed) {
            // the server is closed
        }
    }

    @Test
    public void servesThePageAndItsManifest() throws Exception {
        String page = http("GET", "/", "", null);
        assertTrue(page.startsWith("200 ") && page.contains("/api/pair") && page.contains("/manifest.json"));
        assertTrue(http("GET", "/manifest.json", "", null).contains("\"start_url\": \"/\""));
        assertTrue(http("GET", "/api/status", "", null).startsWith("405 "));
    }

    @Test
    public void pairsWithTheShownCode() throws Exception {
        String code = BridgeService.pairCode, wrong = (code.startsWith("1") ? "2" : "1") + code.substring(1);
        assertEquals("403 {\"error\":\"pairing_failed\"}", post("/api/pair", wrong, null));
        pair();
        assertTrue(BridgeService.paired && BridgeService.connected);
        assertNotNull(view("فصل الآيفون وإلغاء الجلسة فورًا"));
        assertNull(view(BridgeService.pairCode));
    }

    @Test
    public void tenFailuresLockPairing() throws Exception {
        for (int i = 0; i < 10; i++) post("/api/pair", "x", null);
        assertTrue(post("/api/pair", BridgeService.pairCode, null).startsWith("403 "));
    }

    @Test
    public void routesNeedTheToken() throws Exception {
        assertEquals("401 {\"error\":\"unauthorized\"}", post("/api/status", "", null));
        pair();
        assertTrue(post("/api/status", "", "0".repeat(64)).startsWith("401 "));
    }

    @Test
    public void statusCarriesEveryReading() throws Exception {
        CallControllerTest.battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        app.getSystemService(AudioManager.class).setSpeakerphoneOn(true);
        CallControllerTest.twoSims();
        CallControllerTest.provide("com.android.contacts", new String[]{"display_name", "data1"}, new Object[]{"أحمد", "0551234567"});
        CallControllerTest.provide("sms", new String[]{"address", "body", "date", "type"}, new Object[]{"STC", "رصيدك 5", 9L, 1});
        String status = post("/api/status", "", pair());
        assertTrue(status, status.startsWith("200 {\"battery\":90,\"charging\":true,\"bluetooth\":false,\"speaker\":true,\"audioApproved\":false,\"sims\":[{\"slot\":0,\"subId\":1,\"label\":\"SIM 1 · STC\""));
        assertTrue(status, status.endsWith("\"contacts\":[{\"name\":\"أحمد\",\"number\":\"0551234567\"}],\"sms\":[{\"address\":\"STC\",\"body\":\"رصيدك 5\",\"date\":9,\"type\":1}]}"));
    }

    @Test
    public void callLogListsRecentCalls() throws Exception {
        CallControllerTest.provide("call_log", new String[]{"number", "name", "type", "date", "duration"},
                new Object[]{"0551234567", "أحمد", 3, 20L, 0L}, new Object[]{"0500000000", null, 2, 10L, 65L});
        assertEquals("200 {\"calls\":[{\"number\":\"0551234567\",\"name\":\"أحمد\",\"type\":\"missed\",\"date\":20,\"duration\":0},"
                + "{\"number\":\"0500000000\",\"name\":\"\",\"type\":\"out\",\"date\":10,\"duration\":65}]}", post("/api/calllog", "", pair()));
    }

    @Test
    public void dialsWithTheChosenSim() throws Exception {
        CallControllerTest.twoSims();
        String token = pair();
        assertEquals("200 {\"result\":\"calling\"}", post("/api/dial", "0551234567|1", token));
        OutgoingCallRecord call = shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall();
        assertEquals(Uri.fromParts("tel", "0551234567", null), call.address);
        assertEquals("2", ((PhoneAccountHandle) call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)).getId());
        assertEquals("400 {\"result\":\"error: رقم غير صالح\"}", post("/api/dial", "12|0", token));
        idle();
        assertNotNull(view("آخر أمر: error: رقم غير صالح"));
    }

    @Test
    public void answersTheRingingCall() throws Exception {
        assertEquals("200 {\"ok\":true}", post("/api/answer", "", pair()));
        assertEquals("ok: تم الرد على المكالمة", BridgeService.lastCommandLog);
    }

    @Test
    public void endReportsWhenThereIsNoCall() throws Exception {
        // Robolectric's TelecomManager has no call to end.
        assertEquals("200 {\"ok\":false}", post("/api/end", "", pair()));
        assertEquals("error: لا توجد مكالمة لإنهائها", BridgeService.lastCommandLog);
    }

    @Test
    public void switchesTheSpeaker() throws Exception {
        String token = pair();
        assertEquals("200 {\"ok\":true,\"speaker\":true}", post("/api/speaker", "1", token));
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        post("/api/speaker", "0", token);
        assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
    }

    @Test
    public void disconnectEndsTheSessionWithANewCode() throws Exception {
        String code = BridgeService.pairCode, token = pair();
        assertEquals("200 {\"ok\":true}", post("/api/disconnect", "", token));
        idle();
        assertFalse(BridgeService.paired);
        assertNotEquals(code, BridgeService.pairCode);
        assertTrue(post("/api/status", "", token).startsWith("401 "));
        pair();
    }

    @Test
    public void revokeCutsTheIphoneOffAtOnce() throws Exception {
        String code = BridgeService.pairCode, token = pair();
        PhoneStart.tap(screen, "فصل الآيفون وإلغاء الجلسة فورًا");
        assertTrue(post("/api/status", "", token).startsWith("401 "));
        assertFalse(BridgeService.paired || BridgeService.connected);
        assertNotEquals(code, BridgeService.pairCode);
        assertNotNull(view(BridgeService.pairCode));
    }

    @Test
    public void newCodeReplacesTheOldOne() throws Exception {
        String code = BridgeService.pairCode;
        PhoneStart.tap(screen, "إنشاء كود ربط جديد");
        assertNotEquals(code, BridgeService.pairCode);
        assertTrue(post("/api/pair", code, null).startsWith("403 "));
        pair();
    }

    @Test
    public void codeExpiresAfterFiveMinutes() {
        String code = BridgeService.pairCode;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertEquals(code, BridgeService.pairCode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(code, BridgeService.pairCode);
    }

    @Test
    public void audioConsentIsTheOwnersChoice() throws Exception {
        PhoneStart.tap(screen, "الموافقة على سماع الصوت من الآيفون");
        assertTrue(BridgeService.audioApproved);
        assertTrue(post("/api/status", "", pair()).contains("\"audioApproved\":true"));
        PhoneStart.tap(screen, "إلغاء السماح بسماع الصوت");
        assertFalse(BridgeService.audioApproved);
    }

    @Test
    public void permissionsCardAsksForWhatIsMissing() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECORD_AUDIO);
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(view("مطلوب تفعيل 2 صلاحيات"));
        PhoneStart.tap(screen, "منح الصلاحيات المطلوبة");
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECORD_AUDIO},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(200, new String[0], new int[0]);
        assertNotNull(view("جميع الصلاحيات مفعّلة ✓"));
        assertNull(view("منح الصلاحيات المطلوبة"));
    }
}
