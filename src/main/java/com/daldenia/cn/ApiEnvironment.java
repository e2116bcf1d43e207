package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 接口环境：主站基地址保存在偏好 api_environment 里，未设置时用正式站。
 * 指向其他地址（测试服、本机服务）即为调试环境：不走备用线路，账号目录另加前缀。
 */
final class ApiEnvironment {
    private static final String PREFS = "api_environment";
    private static final String KEY_BASE_URL = "base_url";
    static final String RELEASE_BASE_URL = "https://api.example/api/";
    static final String RELEASE = "release";
    static final String DEBUG = "debug";

    private static volatile Context appContext;

    private ApiEnvironment() {
    }

    static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /** 主站基地址，总以 "/" 结尾。每次从偏好读取，改了设置的下一个请求即用新地址。 */
    static String baseUrl() {
        Context context = appContext;
        String saved = context == null ? "" : prefs(context).getString(KEY_BASE_URL, "");
        String url = saved == null ? "" : saved.trim();
        if (url.isEmpty()) return RELEASE_BASE_URL;
        return url.endsWith("/") ? url : url + "/";
    }

    /** 环境标识，用作按环境分开的偏好名与缓存键的后缀。 */
    static String current() {
        return RELEASE_BASE_URL.equals(baseUrl()) ? RELEASE : DEBUG;
    }

    static boolean isDebug() {
        return DEBUG.equals(current());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
