package com.daldenia.cn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

/**
 * 最近一次定位结果，留给紧急情况使用。首页天气每拿到一次定位就记下来；定位权限被收回后，
 * 下次进入页面时把记下的位置一并删掉，不再保留用户没有授权的位置。
 */
final class EmergencyLocation {
    private static final String PREFS = "emergency_location";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_FIXED_AT = "fixed_at";

    private EmergencyLocation() {
    }

    /** A fresh fix from the home weather lookup. */
    static void onFix(Activity activity, Location location) {
        if (activity == null || location == null || !hasPermission(activity)) {
            return;
        }
        // Doubles are stored as their raw bits, so no precision is lost to a float.
        prefs(activity).edit()
                .putLong(KEY_LATITUDE, Double.doubleToRawLongBits(location.getLatitude()))
                .putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(location.getLongitude()))
                .putFloat(KEY_ACCURACY, location.hasAccuracy() ? location.getAccuracy() : -1f)
                .putLong(KEY_FIXED_AT, location.getTime() > 0 ? location.getTime()
                        : System.currentTimeMillis())
                .apply();
    }

    /** A page that can change permissions came to the front: a revoked grant drops the stored fix. */
    static void onAppEntered(Activity activity) {
        if (activity == null || hasPermission(activity)) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        if (prefs.contains(KEY_FIXED_AT)) {
            prefs.edit().clear().apply();
        }
    }

    private static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
