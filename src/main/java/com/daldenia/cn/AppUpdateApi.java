/*
 * Wraps the version-check request and turns its JSON reply into a Version record. check sends the
 * installed version code, read from the package manager, and hands the raw reply to the caller's
 * callback; the caller then passes that JSON to parse. Missing fields become empty strings or
 * zero, and force defaults to true.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

final class AppUpdateApi {

    private static final int READ_TIMEOUT_MS = 12_000;

    private AppUpdateApi() {
    }

    static final class Version {
        final String name;
        final String content;
        final String apkUrl;
        final String publishedAt;
        /**
         * Not final because parse fills it in after construction; it is zero when the server omits
         * it.
         */
        long code;
        /** 默认按强更处理。 */
        boolean force = true;

        Version(String name, String content, String apkUrl, String publishedAt) {
            this.name = name;
            this.content = content;
            this.apkUrl = apkUrl;
            this.publishedAt = publishedAt;
        }
    }

    /** 浏览器打开的下载页地址。 */
    static String downloadUrl() {
        return AuthApi.pageUrl("download.php");
    }

    static void check(Context context, AuthApi.Callback callback) {
        JSONObject payload = AuthApi.payload("version_code", String.valueOf(installedVersionCode(context)));
        AuthApi.post("app_version.php", payload, callback, READ_TIMEOUT_MS);
    }

    static Version parse(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        JSONObject object = data == null ? null : data.optJSONObject("version");
        // A reply without a data.version object yields null, which a manual check in the
        // controller reports as already up to date.
        if (object == null) {
            return null;
        }
        Version version = new Version(
                object.optString("version_name", ""),
                object.optString("content", ""),
                object.optString("apk_url", ""),
                object.optString("published_at", ""));
        version.code = object.optLong("version_code", 0);
        // 字段缺省时按强更处理。
        version.force = object.optBoolean("force_update", true);
        return version;
    }

    static long installedVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // When package info can't be read this returns 0, and 0 is then the code that check sends.
        return info == null ? 0 : PackageInfoCompat.getLongVersionCode(info);
    }

    /** 取不到版本名时返回空串。 */
    static String installedVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception ignored) {
            return null;
        }
    }
}
