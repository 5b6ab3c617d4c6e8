/*
 * Keeps the panel's last heartbeat answer and reads the activation state from it. The device is
 * active only while that answer said active and its expiry date has not passed.
 */
package com.telvovia.stbemu;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.telvovia.stbemu.activities.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AppComponentHolder;
import unnamed.AppConfigImpl;
import unnamed.Profile;

public final class ActivationManager {

    private ActivationManager() { }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("activation", Context.MODE_PRIVATE);
    }

    public static boolean checkActivation(Context context) {
        SharedPreferences stored = prefs(context);
        if (!stored.getBoolean("active", false)) return false;
        String expiry = stored.getString("expiry", "");
        // No expiry date means no end; one that cannot be read counts as passed.
        if (TextUtils.isEmpty(expiry)) return true;
        try {
            Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expiry);
            return end != null && System.currentTimeMillis() < end.getTime() + 24L * 60L * 60L * 1000L;
        } catch (ParseException e) {
            return false;
        }
    }

    public static void store(Context context, JSONObject answer) {
        prefs(context).edit()
                .putBoolean("active", answer.optBoolean("active", false))
                .putString("expiry", answer.optString("expiry", ""))
                .putString("mac", answer.optString("mac", ""))
                .putString("device_id", answer.optString("device_id", ""))
                .apply();
    }

    /** The panel's address: the panel.url setting, else the string resource; both name this machine. */
    public static String panelUrl(Context context) {
        return System.getProperty("panel.url", context.getString(stbemu.iptvamerica.com.R.string.panel_url));
    }

    /** The current profile's MAC and panel device id as query parameters. */
    public static String query() {
        Profile profile = ((AppConfigImpl) AppComponentHolder.getAppComponent().getConfigProvider().get()).getProfile();
        String mac = profile == null ? "" : profile.getMacAddress();
        String deviceId = MainActivity.buildPanelDeviceId(mac);
        if (TextUtils.isEmpty(deviceId) && profile != null) deviceId = profile.getDeviceId();
        return "mac=" + Uri.encode(mac) + "&device_id=" + Uri.encode(deviceId);
    }

    public static String getGateUrl(MainActivity activity) {
        return panelUrl(activity) + "activate?" + query();
    }

    public static String getMacOr(Context context, String fallback) {
        String mac = prefs(context).getString("mac", "");
        return TextUtils.isEmpty(mac) ? fallback : mac;
    }

    public static String getDeviceIdOr(Context context, String fallback) {
        String deviceId = prefs(context).getString("device_id", "");
        return TextUtils.isEmpty(deviceId) ? fallback : deviceId;
    }

    public static String getExpiryDate(Context context) {
        String expiry = prefs(context).getString("expiry", "");
        return TextUtils.isEmpty(expiry) ? "None" : expiry;
    }
}
