package com.brabetec.phonebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The rules that the routes rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallControllerTest {

    /** Answers every query with the rows that a test gave it, as the phone's providers would. */
    public static final class Rows extends ContentProvider {
        String[] columns;
        Object[][] rows;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static void provide(String authority, String[] columns, Object[]... rows) {
        Rows provider = Robolectric.setupContentProvider(Rows.class, authority);
        provider.columns = columns;
        provider.rows = rows;
    }

    static void battery(int level, int scale, int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** Two SIMs, with subscription ids 1 and 2, each with its call-capable account. */
    static void twoSims() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Zain").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("STC")
                        .setDisplayName("Work").buildSubscriptionInfo());
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        for (String id : new String[]{"1", "2"}) {
            PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), id);
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + id)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            shadowOf(telecom).enablePhoneAccount(handle, true);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final CallController calls = new CallController(app);

    @Test
    public void escKeepsJsonStringsWhole() {
        assertEquals("a\\\"b\\\\c\\n\\r\\t d", CallController.esc("a\"b\\c\n\r\t\u0001d"));
        assertEquals("", CallController.esc(null));
        assertEquals("سلام", CallController.esc("سلام"));
    }

    @Test
    public void simsAlwaysReportBothSlots() {
        assertEquals("[{\"slot\":0,\"subId\":-1,\"label\":\"SIM 1\",\"carrier\":\"SIM 1\",\"display\":\"SIM 1\"},"
                + "{\"slot\":1,\"subId\":-1,\"label\":\"SIM 2\",\"carrier\":\"SIM 2\",\"display\":\"SIM 2\"}]", calls.simsJson());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setCarrierName("Zain").buildSubscriptionInfo());
        assertEquals("[{\"slot\":0,\"subId\":-1,\"label\":\"SIM 1\",\"carrier\":\"SIM 1\",\"display\":\"SIM 1\"},"
                + "{\"slot\":1,\"subId\":7,\"label\":\"SIM 2 · Zain\",\"carrier\":\"Zain\",\"display\":\"Zain\"}]", calls.simsJson());
    }

    @Test
    public void dialFallsBackToTheAccountAtTheSlot() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        twoSims();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos();
        calls.placeCall("*100#", 5);
        PhoneAccountHandle used = shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall()
                .extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE);
        assertEquals("2", used.getId());
    }

    @Test
    public void withoutPermissionsReadingsAreEmptyAndCommandsRefuse() {
        assertEquals("[]", calls.callLogJson(10));
        assertEquals("[]", calls.contactsJson(10));
        assertEquals("[]", calls.smsJson(10));
        assertTrue(calls.placeCall("0551234567", 0).startsWith("error:"));
        assertTrue(calls.answerCall().startsWith("error:"));
        assertTrue(calls.endCall().startsWith("error:"));
    }

    @Test
    public void contactsSkipRepeatsAndBlankNumbers() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        provide("com.android.contacts", new String[]{"display_name", "data1"},
                new Object[]{"Ann", "+1 555 1234"}, new Object[]{"Ann", "+15551234"},
                new Object[]{"Bob", " "}, new Object[]{null, "0551234567"}, new Object[]{"Dan", "0500000000"});
        assertEquals("[{\"name\":\"Ann\",\"number\":\"+1 555 1234\"},{\"name\":\"0551234567\",\"number\":\"0551234567\"}]",
                calls.contactsJson(2));
    }

    @Test
    public void longMessagesAreCut() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        String exact = "x".repeat(300);
        provide("sms", new String[]{"address", "body", "date", "type"},
                new Object[]{"STC", exact + "y", 2L, 1}, new Object[]{"Zain", exact, 1L, 2});
        assertEquals("[{\"address\":\"STC\",\"body\":\"" + exact + "...\",\"date\":2,\"type\":1},"
                + "{\"address\":\"Zain\",\"body\":\"" + exact + "\",\"date\":1,\"type\":2}]", calls.smsJson(5));
    }

    @Test
    public void batteryIsRoundedToAPercentage() {
        assertEquals(-1, calls.batteryPercent());
        battery(1, 3, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals(33, calls.batteryPercent());
        assertTrue(calls.isCharging());
        battery(2, 3, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(67, calls.batteryPercent());
        battery(5, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(-1, calls.batteryPercent());
    }
}
