/*
 * Reads device status (battery, charging, Bluetooth, speaker), lists SIMs, call log, contacts and
 * SMS as hand-built JSON array text, and places, answers or ends calls, returning status strings
 * that begin with "ok:" or "error:". The methods are independent of one another and share only the
 * application context and the permission check. Every JSON builder checks its permission first and
 * returns "[]" without it, and runs each text value through esc before embedding it. placeCall
 * relies on findHandleForSlot to turn a SIM slot index into a telecom phone account.
 */
package com.brabetec.phonebridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * يدير مكالمات الهاتف + قائمة SIM + المكالمات + جهات الاتصال + الرسائل + الرد/الإنهاء.
 */
final class CallController {

    /**
     * Holds the application context, so keeping this object alive never keeps an Activity alive.
     */
    private final Context ctx;

    CallController(Context ctx) {
        // Taking the application context here lets callers pass any Context, including an
        // Activity.
        this.ctx = ctx.getApplicationContext();
    }

    boolean hasPermission(String perm) {
        return ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Makes a string safe to place between JSON double quotes, and turns null into an empty
     * string; for example a"b followed by a newline becomes a\"b\n.
     */
    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '"': b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    // Other control characters below 0x20 are replaced by a space, not escaped;
                    // characters from 0x20 up, including non-ASCII, pass through unchanged.
                    if (c < 0x20) b.append(' ');
                    else b.append(c);
            }
        }
        return b.toString();
    }

    int batteryPercent() {
        // Registering a null receiver for this sticky broadcast does not register anything; it
        // only returns the last battery Intent, or null if none was sent.
        Intent batteryStatus = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) return -1;
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Returns -1 when the level is missing, and also for a zero or negative scale so the
        // division below cannot fail.
        if (level < 0 || scale <= 0) return -1;
        // Scales the level to a percentage, e.g. level 45 with scale 50 gives 90, and level 1 with
        // scale 3 gives 33.33, rounded to 33.
        return Math.round(level * 100f / scale);
    }

    boolean isCharging() {
        Intent batteryStatus = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) return false;
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a device left on the charger at 100% still reports
        // true.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    boolean isBluetoothEnabled() {
        try {
            // Any exception, for example a missing Bluetooth permission on newer Android versions,
            // is reported as false, not thrown.
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            return ba != null && ba.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    boolean isSpeakerOn() {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.isSpeakerphoneOn();
    }

    /**
     * Returns true once the call is made; it does not confirm that the speakerphone state actually
     * changed.
     */
    boolean setSpeaker(boolean on) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            am.setSpeakerphoneOn(on);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // SIM list
    // -------------------------------------------------------------------------

    String simsJson() {
        // Builds a JSON array with one object per active subscription, sorted by slot. The array
        // always holds at least the slot 0 and slot 1 entries, so an empty or unreadable list
        // yields two placeholders.
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        List<SubscriptionInfo> subs = new ArrayList<>();
        try {
            // Without READ_PHONE_STATE, or if the lookup throws, subs stays empty and only
            // placeholders are produced.
            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                SubscriptionManager sm = (SubscriptionManager)
                        ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> list = sm != null ? sm.getActiveSubscriptionInfoList() : null;
                if (list != null) {
                    subs.addAll(list);
                    subs.sort((a, b) -> Integer.compare(a.getSimSlotIndex(), b.getSimSlotIndex()));
                }
            }
        } catch (Exception ignored) {}

        List<String> entries = new ArrayList<>();
        boolean has0 = false, has1 = false;
        for (SubscriptionInfo info : subs) {
            int slot = info.getSimSlotIndex();
            if (slot == 0) has0 = true;
            if (slot == 1) has1 = true;
            int subId = info.getSubscriptionId();
            // The carrier defaults to "SIM n" with n one-based; a non-empty carrier name replaces
            // it, and a non-empty display name then overrides the display field only.
            String carrier = "SIM " + (slot + 1);
            if (info.getCarrierName() != null && info.getCarrierName().length() > 0)
                carrier = info.getCarrierName().toString();
            String display = carrier;
            if (info.getDisplayName() != null && info.getDisplayName().length() > 0)
                display = info.getDisplayName().toString();
            // Example: slot 0 with carrier X gives label "SIM 1 · X", and carrier and display are
            // both X if there is no display name.
            entries.add("{\"slot\":" + slot + ",\"subId\":" + subId
                + ",\"label\":\"SIM " + (slot + 1) + " · " + esc(carrier) + "\""
                + ",\"carrier\":\"" + esc(carrier) + "\""
                + ",\"display\":\"" + esc(display) + "\"}");
        }

        // Always report both slots, using placeholders for missing ones
        if (!has0) {
            // A placeholder for slot 0 is inserted at the front, and subId -1 marks it as having
            // no subscription; with only slot 1 present, the result is [placeholder 0, real 1].
            entries.add(0, "{\"slot\":0,\"subId\":-1,\"label\":\"SIM 1\",\"carrier\":\"SIM 1\",\"display\":\"SIM 1\"}");
        }
        if (!has1) {
            // A missing slot 1 placeholder is appended at the end.
            entries.add("{\"slot\":1,\"subId\":-1,\"label\":\"SIM 2\",\"carrier\":\"SIM 2\",\"display\":\"SIM 2\"}");
        }

        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(entries.get(i));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Picks the call-capable phone account for a SIM slot. It matches an account id against the
     * subscription id, or an id containing the ICC id, and falls back by position otherwise.
     * Returns null only when there are no accounts.
     */
    private PhoneAccountHandle findHandleForSlot(TelecomManager tm, int simSlot) {
        List<PhoneAccountHandle> accounts = tm.getCallCapablePhoneAccounts();
        if (accounts == null || accounts.isEmpty()) return null;
        try {
            SubscriptionManager sm = (SubscriptionManager)
                    ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subs = sm != null ? sm.getActiveSubscriptionInfoList() : null;
            if (subs != null) {
                for (SubscriptionInfo info : subs) {
                    if (info.getSimSlotIndex() == simSlot) {
                        String subIdStr = String.valueOf(info.getSubscriptionId());
                        String iccId = info.getIccId();
                        for (PhoneAccountHandle h : accounts) {
                            String id = h.getId();
                            if (id == null) continue;
                            // Both the subscription-id test and the ICC id test are made on each
                            // account in turn, so the first account that passes either one wins.
                            if (id.equals(subIdStr)) return h;
                            if (iccId != null && !iccId.isEmpty() && id.contains(iccId)) return h;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // No match: fall back to the account at the slot index, clamped to the list
        int idx = Math.max(0, Math.min(simSlot, accounts.size() - 1));
        // The fallback is also used when the subscription lookup throws. Clamping keeps the index
        // in range: slot 1 with one account gives index 0, and slot -1 gives index 0.
        return accounts.get(idx);
    }

    // -------------------------------------------------------------------------
    // Dialer
    // -------------------------------------------------------------------------

    String placeCall(String number, int simSlot) {
        // Accepts 3 to 20 characters from digits, +, * and #. For example 0791234567 is accepted,
        // while 12 and 123-456 are rejected before any permission check.
        if (number == null || !number.matches("[+*#0-9]{3,20}")) {
            return "error: رقم غير صالح";
        }
        if (!hasPermission(Manifest.permission.CALL_PHONE)) {
            return "error: صلاحية الاتصال غير مفعّلة على الـ Realme";
        }
        // Uri.fromParts encodes the number, so characters such as # are kept as part of the number
        // rather than read as a URI fragment.
        Uri uri = Uri.fromParts("tel", number, null);

        // Stays empty when TelecomManager is unavailable, so the final error then shows nothing
        // before the slash.
        String firstErr = "";
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                Bundle params = new Bundle();
                // Without READ_PHONE_STATE no account is attached, and the system chooses the SIM
                // or asks the user.
                if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                    PhoneAccountHandle h = findHandleForSlot(tm, simSlot);
                    if (h != null) params.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, h);
                }
                tm.placeCall(uri, params);
                // The message reports the requested slot even when findHandleForSlot fell back to
                // another account.
                return "ok: جاري الاتصال بـ " + number + " (SIM " + (simSlot + 1) + ")";
            }
        } catch (Exception e) {
            firstErr = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
        // Reached when TelecomManager is null or placeCall threw. It tries a direct ACTION_CALL
        // Intent as a second route.
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Two extra keys carry the slot for dialers that read them; dialers that ignore them
            // use their default SIM.
            intent.putExtra("com.android.phone.extra.slot", simSlot);
            intent.putExtra("simSlot", simSlot);
            ctx.startActivity(intent);
            return "ok: جاري الاتصال بـ " + number + " (SIM " + (simSlot + 1) + ")";
        } catch (Exception e2) {
            String second = e2.getMessage() != null ? e2.getMessage() : e2.getClass().getSimpleName();
            // Reports both failure reasons, first the TelecomManager one and then the Intent one.
            return "error: تعذر الاتصال (" + firstErr + " / " + second + ")";
        }
    }

    // -------------------------------------------------------------------------
    // Answer / End (TelecomManager)
    // -------------------------------------------------------------------------

    String answerCall() {
        // Answers the ringing call through TelecomManager. If nothing is ringing,
        // acceptRingingCall does nothing and the method still reports ok.
        if (!hasPermission(Manifest.permission.ANSWER_PHONE_CALLS)) {
            return "error: صلاحية الرد غير مفعّلة";
        }
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                tm.acceptRingingCall();
                return "ok: تم الرد على المكالمة";
            }
            return "error: تعذر الرد";
        } catch (Exception e) {
            return "error: تعذر الرد (" + e.getMessage() + ")";
        }
    }

    String endCall() {
        if (!hasPermission(Manifest.permission.ANSWER_PHONE_CALLS)) {
            return "error: صلاحية الإنهاء غير مفعّلة";
        }
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            // TelecomManager.endCall exists only from API 28 (P); on older versions this returns
            // an error without trying.
            if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                boolean ended = tm.endCall();
                // endCall returns false when there is no call to end, which is reported as an
                // error.
                return ended ? "ok: تم إنهاء المكالمة" : "error: لا توجد مكالمة لإنهائها";
            }
            return "error: تعذر الإنهاء";
        } catch (Exception e) {
            return "error: تعذر الإنهاء (" + e.getMessage() + ")";
        }
    }

    // -------------------------------------------------------------------------
    // Call log
    // -------------------------------------------------------------------------

    String callLogJson(int limit) {
        // Returns up to limit call-log entries, newest first, as JSON; a limit of zero or less
        // yields "[]".
        if (!hasPermission(Manifest.permission.READ_CALL_LOG)) return "[]";
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        String[] cols = new String[]{
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
        };
        try (Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI, cols,
                null, null, CallLog.Calls.DATE + " DESC")) {
            int count = 0;
            // The column indices below follow the order of cols.
            while (c != null && c.moveToNext() && count < limit) {
                if (count > 0) sb.append(',');
                String num = c.getString(0);
                String name = c.getString(1);
                int type = c.getInt(2);
                long date = c.getLong(3);
                long dur = c.getLong(4);
                // Any call type other than incoming, outgoing or missed, such as rejected or
                // blocked, is reported as "other".
                String typeStr = type == CallLog.Calls.INCOMING_TYPE ? "in"
                        : type == CallLog.Calls.OUTGOING_TYPE ? "out"
                        : type == CallLog.Calls.MISSED_TYPE ? "missed" : "other";
                sb.append("{\"number\":\"").append(esc(num)).append('"')
                  .append(",\"name\":\"").append(esc(name)).append('"')
                  .append(",\"type\":\"").append(typeStr).append('"')
                  .append(",\"date\":").append(date)
                  .append(",\"duration\":").append(dur)
                  .append('}');
                count++;
            }
        } catch (Exception ignored) {}
        sb.append(']');
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Contacts
    // -------------------------------------------------------------------------

    String contactsJson(int limit) {
        // Lists phone numbers with their contact names, sorted by name, skipping blank numbers and
        // repeated name/number pairs. Only entries that are written count toward limit.
        if (!hasPermission(Manifest.permission.READ_CONTACTS)) return "[]";
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        String[] cols = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        };
        HashSet<String> seen = new HashSet<>();
        try (Cursor c = ctx.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cols, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            int count = 0;
            while (c != null && c.moveToNext() && count < limit) {
                String name = c.getString(0);
                String num = c.getString(1);
                if (num == null || num.trim().isEmpty()) continue;
                // Skip duplicate name/number pairs, ignoring whitespace in the number
                String key = (name != null ? name : "") + "|" + num.replaceAll("\\s+", "");
                // Example: "Ann" with "+1 555 1234" and "Ann" with "+15551234" share the key
                // Ann|+15551234, so only the first is kept.
                if (!seen.add(key)) continue;
                // The comma is written only after filtering, so skipped rows never leave a stray
                // separator.
                if (count > 0) sb.append(',');
                // A contact without a name is shown under its number.
                sb.append("{\"name\":\"").append(esc(name != null ? name : num)).append('"')
                  .append(",\"number\":\"").append(esc(num.trim())).append('"')
                  .append('}');
                count++;
            }
        } catch (Exception ignored) {}
        sb.append(']');
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // SMS
    // -------------------------------------------------------------------------

    String smsJson(int limit) {
        // Returns up to limit messages from the SMS provider, newest first. The type is passed on
        // as the provider's raw integer.
        if (!hasPermission(Manifest.permission.READ_SMS)) return "[]";
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        String[] cols = new String[]{"address", "body", "date", "type"};
        // The SMS provider has no public constants in this code, so its URI and column names are
        // given as literal strings.
        try (Cursor c = ctx.getContentResolver().query(Uri.parse("content://sms"), cols, null, null,
                "date DESC")) {
            int count = 0;
            while (c != null && c.moveToNext() && count < limit) {
                if (count > 0) sb.append(',');
                String addr = c.getString(0);
                String body = c.getString(1);
                long date = c.getLong(2);
                int type = c.getInt(3);
                // Bodies longer than 300 characters are cut to their first 300 characters plus
                // "...", which keeps the JSON small.
                if (body != null && body.length() > 300) body = body.substring(0, 300) + "...";
                sb.append("{\"address\":\"").append(esc(addr)).append('"')
                  .append(",\"body\":\"").append(esc(body)).append('"')
                  .append(",\"date\":").append(date)
                  .append(",\"type\":").append(type)
                  .append('}');
                count++;
            }
        } catch (Exception ignored) {}
        sb.append(']');
        return sb.toString();
    }
}
