package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 登录失效的统一出口：服务器对当前会话答 401 或 session_expired 时记下，
 * 在前台页面上清掉会话、提示并回到登录页；这类失败不再回调给发起的页面。
 */
final class SessionGate {
    static final String ERROR_CODE = "session_expired";
    private static final String LOGOUT_ENDPOINT = "logout.php";
    private static final String DEFAULT_NOTICE = "登录状态已失效，请重新登录";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 已判定失效、等待强制退出的会话令牌；空串表示没有。 */
    private static volatile String deadToken = "";
    private static volatile String notice = DEFAULT_NOTICE;
    private static volatile WeakReference<Activity> lastStarted = new WeakReference<>(null);

    private SessionGate() {
    }

    /** 每个解出的响应都经过这里；只对携带当前会话令牌的请求生效，旧会话的迟到响应不影响新登录。 */
    static void observe(Context context, String path, JSONObject request, int status,
                        JSONObject response) {
        if (context == null || LOGOUT_ENDPOINT.equals(path) || !isDead(request, status, response)) {
            return;
        }
        String token = token(request);
        if (!token.equals(AuthSession.getSessionToken(context))) return;
        String message = response == null ? "" : response.optString("message", "").trim();
        notice = message.isEmpty() ? DEFAULT_NOTICE : message;
        deadToken = token;
        Context app = context.getApplicationContext();
        // 应用在前台时立刻处理，否则等下一个页面启动。
        MAIN.post(() -> {
            Activity activity = lastStarted.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()
                    && activity.getApplicationContext() == app
                    && DaldeniaApplication.isAppInForeground()) {
                signOut(activity);
            }
        });
    }

    /** 会话失效的失败由这里接管，返回 true 时调用方不再回调。 */
    static boolean swallow(Context context, JSONObject request, int status, JSONObject response) {
        if (context == null || !isDead(request, status, response)) return false;
        String token = token(request);
        // 已记下待退出，或会话已被换掉（退出或重新登录）时，发起的页面不再需要这条结果。
        return token.equals(deadToken) || !token.equals(AuthSession.getSessionToken(context));
    }

    static void onActivityStarted(Activity activity) {
        lastStarted = new WeakReference<>(activity);
        if (!deadToken.isEmpty()) signOut(activity);
    }

    private static void signOut(Activity activity) {
        String token = deadToken;
        if (token.isEmpty()) return;
        deadToken = "";
        // 期间用户已退出或换了账号时只撤销标记。
        if (!token.equals(AuthSession.getSessionToken(activity))) return;
        AuthSession.clear(activity);
        UiKit.toastAny(activity.getApplicationContext(), notice, false);
        activity.startActivity(new Intent(activity, AuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    private static boolean isDead(JSONObject request, int status, JSONObject response) {
        if (token(request).isEmpty()) return false;
        return status == 401
                || (response != null && ERROR_CODE.equals(response.optString("error_code", "")));
    }

    private static String token(JSONObject request) {
        return request == null ? "" : request.optString("session_token", "");
    }
}
