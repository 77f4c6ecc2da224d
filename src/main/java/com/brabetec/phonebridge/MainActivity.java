/*
 * Builds a one-screen setup UI entirely in code and keeps it in step with the static state that
 * BridgeService publishes. Taps on the connection and audio buttons become intents with action
 * strings sent to BridgeService; the other buttons request runtime permissions or open system
 * settings screens. refreshUi reads BridgeService's static fields plus the current permission and
 * overlay grants, then rewrites labels, colors and visibility. It runs on create, on resume, after
 * each service action, after permission results, and whenever the service calls the listener
 * registered in onCreate, which onDestroy clears.
 */
package com.brabetec.phonebridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * شاشة بسيطة تستضيف الإعداد (كود الربط + الصلاحيات + التحكم في تشغيل الخدمة) فقط.
 */
public final class MainActivity extends Activity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult never checks it and
     * refreshes for any result.
     */
    private static final int REQ_PERMS = 200;
    /**
     * Each entry is checked separately by missingPermissions; only the ones not yet granted are
     * requested, and their count drives the permissions card text.
     */
    static final String[] REQUIRED_PERMS = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Views are kept as fields because refreshUi changes their text, color, background or
     * visibility long after onCreate builds them.
     */
    private TextView statusView;
    private TextView codeLabel;
    private TextView codeView;
    private TextView lastCmdView;
    private Button toggleBtn;
    private Button newCodeBtn;
    private Button revokeBtn;
    private TextView audioConsentView;
    private Button audioConsentBtn;
    private TextView permView;
    private Button permBtn;
    private TextView overlayView;
    private Button overlayBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(0xED, 0xF5, 0xF0));
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(36), dp(20), dp(36));
        // Children are ordered right-to-left; the code view below overrides its own text direction
        // so digits keep their order.
        root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        scroll.addView(root);

        addText(root, "PHONE BRIDGE · v2.0", 13, 0xFF16A34A, true);
        addText(root, "ربط الهاتف الآمن", 28, 0xFF0D2818, true);
        addText(root, Build.MANUFACTURER + " " + Build.MODEL + " · Dual SIM", 14, 0xFF466352, false);

        // ===== Connection card =====
        LinearLayout connCard = makeCard(root);
        statusView = addText(connCard, "الربط متوقف", 17, 0xFF16A34A, true);
        codeLabel = addText(connCard, "كود الربط (صالح 5 دقائق — للاستخدام مرة واحدة):", 13, 0xFF466352, false);
        // Starts empty; refreshUi decides whether it is visible and fills in the formatted code
        // only when it is shown.
        codeView = addText(connCard, "", 38, 0xFF0D2818, true);
        codeView.setGravity(Gravity.CENTER);
        // Forced left-to-right inside the RTL layout so a grouped code such as "482 913" is not
        // reordered, and made selectable so it can be copied.
        codeView.setTextDirection(View.TEXT_DIRECTION_LTR);
        codeView.setTextIsSelectable(true);
        lastCmdView = addText(connCard, "", 13, 0xFF466352, false);

        toggleBtn = makeButton(connCard, "تشغيل Phone Bridge", 0xFF22C55E, 0xFFFFFFFF);
        // The flag is read at tap time, so the button sends STOP or START according to the
        // service's current state even if the label has not been refreshed yet.
        toggleBtn.setOnClickListener(v -> {
            if (BridgeService.running) {
                sendServiceAction("com.brabetec.phonebridge.STOP");
            } else {
                sendServiceAction("com.brabetec.phonebridge.START");
            }
        });

        newCodeBtn = makeButton(connCard, "إنشاء كود ربط جديد", 0xFF1E3A2A, 0xFFFFFFFF);
        newCodeBtn.setOnClickListener(v -> sendServiceAction("com.brabetec.phonebridge.NEW_CODE"));

        revokeBtn = makeButton(connCard, "فصل الآيفون وإلغاء الجلسة فورًا", 0xFFDC2626, 0xFFFFFFFF);
        revokeBtn.setOnClickListener(v -> sendServiceAction("com.brabetec.phonebridge.REVOKE"));

        // ===== Audio consent card =====
        LinearLayout audioCard = makeCard(root);
        addText(audioCard, "موافقة سماع المكالمة على الآيفون", 16, 0xFF0D2818, true);
        audioConsentView = addText(audioCard, "", 13, 0xFF466352, false);
        audioConsentBtn = makeButton(audioCard, "تفعيل السماح بسماع الصوت", 0xFF15803D, 0xFFFFFFFF);
        audioConsentBtn.setOnClickListener(v -> sendServiceAction("com.brabetec.phonebridge.TOGGLE_AUDIO"));

        // ===== Permissions card =====
        LinearLayout permCard = makeCard(root);
        addText(permCard, "1. صلاحيات المكالمات والجهات والرسائل والصوت", 16, 0xFF0D2818, true);
        permView = addText(permCard, "", 13, 0xFF466352, false);
        permBtn = makeButton(permCard, "منح الصلاحيات المطلوبة", 0xFF1E3A2A, 0xFFFFFFFF);
        permBtn.setOnClickListener(v -> requestMissingPermissions());

        addText(permCard, "2. صلاحية الاتصال في الخلفية", 16, 0xFF0D2818, true);
        overlayView = addText(permCard, "", 13, 0xFF466352, false);
        overlayBtn = makeButton(permCard, "تفعيل الظهور فوق التطبيقات", 0xFF15803D, 0xFFFFFFFF);
        overlayBtn.setOnClickListener(v -> {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(i);
        });

        // ===== Bluetooth card =====
        LinearLayout btCard = makeCard(root);
        addText(btCard, "البلوتوث للأجهزة القريبة", 16, 0xFF0D2818, true);
        Button btBtn = makeButton(btCard, "فتح إعدادات البلوتوث", 0xFF1E3A2A, 0xFFFFFFFF);
        btBtn.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));

        setContentView(scroll);
        // Registered after setContentView so the views exist on the first call; runOnUiThread
        // keeps view updates on the main thread whichever thread triggers the listener.
        BridgeService.setUiListener(() -> runOnUiThread(this::refreshUi));
        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUi();
    }

    @Override
    protected void onDestroy() {
        // Replaces the static listener with null so later service notifications no longer reach
        // this activity's refreshUi.
        BridgeService.setUiListener(null);
        super.onDestroy();
    }

    private void sendServiceAction(String action) {
        Intent i = new Intent(this, BridgeService.class);
        i.setAction(action);
        // Only START goes through startForegroundService; every other action, including STOP, is
        // delivered with plain startService.
        if ("com.brabetec.phonebridge.START".equals(action)) {
            startForegroundService(i);
        } else {
            startService(i);
        }
        // Intent delivery is asynchronous, so this refresh may still show the old state; the
        // service listener triggers the refresh that reflects the result.
        refreshUi();
    }

    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String p : REQUIRED_PERMS) {
            // An empty result means every required permission is granted, which refreshUi uses to
            // hide the grant button.
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        return missing;
    }

    private void requestMissingPermissions() {
        List<String> missing = missingPermissions();
        // No dialog is shown when nothing is missing, so a stray tap does nothing.
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQ_PERMS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not inspected; refreshUi recomputes the missing list with
        // checkSelfPermission instead.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        refreshUi();
    }

    private void refreshUi() {
        statusView.setText(BridgeService.currentStatus);
        // Three-way choice with connected checked first: connected gets its color even when
        // running is false, then running alone, then the idle color.
        statusView.setTextColor(BridgeService.connected ? 0xFF16A34A
                : BridgeService.running ? 0xFFB45309 : 0xFF466352);

        // The code is shown only while running, not yet paired, and with a non-null, non-empty
        // pairCode; otherwise label and code are both hidden.
        boolean showCode = BridgeService.running && !BridgeService.paired
                && BridgeService.pairCode != null && !BridgeService.pairCode.isEmpty();
        codeLabel.setVisibility(showCode ? View.VISIBLE : View.GONE);
        codeView.setVisibility(showCode ? View.VISIBLE : View.GONE);
        if (showCode) {
            String c = BridgeService.pairCode;
            // A six-character code is split three and three, e.g. "482913" becomes "482 913"; any
            // other length is shown unchanged.
            codeView.setText(c.length() == 6 ? c.substring(0, 3) + " " + c.substring(3) : c);
        }

        // While running, exactly one of new-code and revoke is visible depending on paired; when
        // stopped both are hidden.
        newCodeBtn.setVisibility(BridgeService.running && !BridgeService.paired ? View.VISIBLE : View.GONE);
        revokeBtn.setVisibility(BridgeService.running && BridgeService.paired ? View.VISIBLE : View.GONE);

        // The last-command line is hidden for a null or empty log rather than shown with an empty
        // value.
        if (BridgeService.lastCommandLog != null && !BridgeService.lastCommandLog.isEmpty()) {
            lastCmdView.setVisibility(View.VISIBLE);
            lastCmdView.setText("آخر أمر: " + BridgeService.lastCommandLog);
        } else {
            lastCmdView.setVisibility(View.GONE);
        }

        if (BridgeService.running) {
            toggleBtn.setText("إيقاف Phone Bridge");
            setButtonBg(toggleBtn, 0xFFB91C1C);
        } else {
            toggleBtn.setText("تشغيل Phone Bridge");
            setButtonBg(toggleBtn, 0xFF22C55E);
        }

        // When approved, the text also tells streaming apart from idle, and the button switches to
        // its revoke label and color; the same TOGGLE_AUDIO action handles both directions.
        if (BridgeService.audioApproved) {
            audioConsentView.setText(BridgeService.audioStreaming
                    ? "مفعّل · جاري بث صوت السبيكر للآيفون الآن"
                    : "مفعّل ✓ (يُسمح للآيفون بسماع صوت المكالمة عبر السبيكر عند الطلب)");
            audioConsentView.setTextColor(0xFF16A34A);
            audioConsentBtn.setText("إلغاء السماح بسماع الصوت");
            setButtonBg(audioConsentBtn, 0xFFB91C1C);
        } else {
            audioConsentView.setText("مغلق — اضغط للموافقة على نقل صوت السبيكر للآيفون أثناء المكالمة.");
            audioConsentView.setTextColor(0xFF466352);
            audioConsentBtn.setText("الموافقة على سماع الصوت من الآيفون");
            setButtonBg(audioConsentBtn, 0xFF15803D);
        }

        List<String> missing = missingPermissions();
        if (missing.isEmpty()) {
            permView.setText("جميع الصلاحيات مفعّلة ✓");
            permView.setTextColor(0xFF16A34A);
            permBtn.setVisibility(View.GONE);
        } else {
            // The count comes from the live missing list, so with 2 of the 7 permissions missing
            // the message reports 2.
            permView.setText("مطلوب تفعيل " + missing.size() + " صلاحيات (المكالمات، الشريحتين، الأسماء، الرسائل، الميكروفون).");
            permView.setTextColor(0xFFB45309);
            permBtn.setVisibility(View.VISIBLE);
        }

        // Queried fresh on every refresh, so returning from the overlay settings screen updates
        // this card through onResume.
        boolean canOverlay = Settings.canDrawOverlays(this);
        if (canOverlay) {
            overlayView.setText("مفعّلة ✓");
            overlayView.setTextColor(0xFF16A34A);
            overlayBtn.setVisibility(View.GONE);
        } else {
            overlayView.setText("فعّل الصلاحية دي عشان المكالمة تبدأ حتى والتطبيق في الخلفية.");
            overlayView.setTextColor(0xFFB45309);
            overlayBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts density-independent pixels to pixels and rounds, e.g. dp(20) at density 2.75 gives
     * 55.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Each card is a vertical white rounded panel with a thin border, full width, added to the
     * parent with a top margin so cards stack with a gap.
     */
    private LinearLayout makeCard(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(dp(20));
        bg.setStroke(dp(1), 0xFFD1E7D9);
        card.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        parent.addView(card, lp);
        return card;
    }

    /**
     * Returns the new view so callers can keep it in a field for refreshUi; the size is given in
     * sp through setTextSize.
     */
    private TextView addText(LinearLayout parent, String text, int sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, dp(4), 0, dp(4));
        parent.addView(tv);
        return tv;
    }

    /**
     * Buttons are full width, a fixed 50dp tall, bold, with all-caps turned off so labels keep
     * their case.
     */
    private Button makeButton(LinearLayout parent, String text, int bgColor, int textColor) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(textColor);
        b.setTextSize(15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        setButtonBg(b, bgColor);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        lp.topMargin = dp(10);
        parent.addView(b, lp);
        return b;
    }

    /**
     * A new drawable is built on every call, so refreshUi replaces the background rather than
     * recoloring a shared one; the 14dp radius is reapplied each time.
     */
    private void setButtonBg(Button b, int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(dp(14));
        b.setBackground(gd);
    }
}
