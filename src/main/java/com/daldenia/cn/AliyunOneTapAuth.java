package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

/**
 * One-tap phone login through the Aliyun number authentication SDK, driven entirely through
 * reflection so a missing SDK can never break the build or a call site.
 *
 * <p>Every SDK-specific call in this class is reached through a {@code Class<?>} loaded by name, a
 * {@link Method} looked up by name, or a dynamic {@link Proxy} implementation of the SDK's listener.
 * Failures of these calls are unwrapped by {@link #reportSdkFailure} and reported as
 * {@link #LOCAL_SDK_MISSING} or {@link #LOCAL_SDK_ERROR}.</p>
 */
final class AliyunOneTapAuth {

    /**
     * Results from the SDK listener reach these methods on the main thread. Local failures raised
     * by prepare and requestToken are delivered synchronously on the caller's thread.
     */
    interface Callback {
        /** The environment check succeeded; a login can be requested. */
        void onReady();

        /** One-tap login approved; {@code token} is to be handed to the server. */
        void onToken(String token);

        /** The user left the login page with the back key. */
        void onCancel();

        /** The user asked to use another phone number. */
        void onSwitch();

        /**
         * One-tap is not available. {@code reason} is either the SDK's code or one of the local codes
         * ({@link AliyunOneTapAuth#LOCAL_NO_SECRET}, {@link AliyunOneTapAuth#LOCAL_NOT_READY},
         * {@link AliyunOneTapAuth#LOCAL_SDK_ERROR}, {@link AliyunOneTapAuth#LOCAL_SDK_MISSING},
         * {@link AliyunOneTapAuth#LOCAL_TIMEOUT}); it is not user-facing text. Use {@link #userNotice}
         * to choose a sentence for the user.
         */
        void onUnavailable(String reason, String detail);
    }

    /** Reason codes that are not SDK codes, so callers can branch on them. */
    static final String LOCAL_NO_SECRET = "no_secret";     // secret was empty at prepare() time
    static final String LOCAL_NOT_READY = "not_ready";     // SDK not in READY/LOGIN when a login was requested
    static final String LOCAL_SDK_ERROR = "sdk_error";     // a reflective call threw
    static final String LOCAL_SDK_MISSING = "sdk_missing"; // the auth SDK classes are not present
    static final String LOCAL_TIMEOUT = "timeout";         // checkEnvAvailable never called back

    /** Success code reported when the login page is shown; it carries no token. */
    static final String CODE_PAGE_SHOWN = "600001";
    /**
     * Each code is compared with the result's "code" field, or with "resultCode" when "code" is
     * empty.
     */
    static final String CODE_TOKEN_OK = "600000";
    static final String CODE_USER_SWITCH = "700001";
    static final String CODE_USER_BACK = "700000";

    /**
     * Used only when the helper's SERVICE_TYPE_LOGIN field cannot be read.
     */
    private static final int SERVICE_TYPE_LOGIN_FALLBACK = 2;
    /**
     * Passed to getLoginToken as its second argument, in milliseconds.
     */
    private static final int LOGIN_TIMEOUT_MS = 10_000;
    private static final int ENV_CHECK_TIMEOUT_MS = 8_000;

    private static final String PRIVACY_PLACEHOLDER_URL = "https://api.example/privacy";

    /** One action for every carrier's agreement page, so the manifest needs exactly one activity. */
    static final String PROTOCOL_ACTION = "com.daldenia.cn.action.ONE_TAP_PROTOCOL";

    /** The SDK's own package. */
    private static final String SDK = "com.mobile.auth.gatewayauth.";
    private static final String TAG = "OneTapAuth";

    /**
     * The instance whose listener is installed in the SDK. The listener is process-wide, so
     * {@link #release} only detaches it when this instance still owns it.
     */
    private static WeakReference<AliyunOneTapAuth> owner = new WeakReference<>(null);

    /**
     * prepare moves to CHECKING. CHECKING becomes READY on success, or IDLE on failure or timeout.
     * requestToken moves READY to LOGIN, and LOGIN returns to READY on a token or any failure.
     */
    private enum Phase { IDLE, CHECKING, READY, LOGIN }

    /**
     * A sentinel distinct from every value objectMethod can answer with, so the proxy can tell
     * "not an Object method" apart from a real result.
     */
    private static final Object NOT_OBJECT_METHOD = new Object();

    private final Activity activity;
    /**
     * Main-looper handler, so envTimeout runs on the same thread as the posted listener results.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Class<?> listenerType;
    private Class<?> helperType;
    private Object helper;
    private Object listener;
    private Callback callback;

    private Phase phase = Phase.IDLE;
    /** The secret {@code setAuthSDKInfo} has already been given. */
    private static String appliedSecret = "";
    /**
     * Never reset, so a released instance suppresses every later callback, including those from
     * prepare or requestToken.
     */
    private boolean released;

    /** Fails the environment check when the SDK never answers it. */
    private final Runnable envTimeout = () -> {
        // A check that already ended left CHECKING, so a timeout arriving late does nothing.
        if (!released && phase == Phase.CHECKING) {
            phase = Phase.IDLE;
            fail(LOCAL_TIMEOUT, "environment check timeout");
        }
    };

    AliyunOneTapAuth(Activity activity) {
        this.activity = activity;
    }

    /** Builds the SDK singleton, installs the listener and starts the environment check. */
    void prepare(String secretInfo, Callback callback) {
        this.callback = callback;
        // Null is treated as empty.
        String secret = secretInfo == null ? "" : secretInfo.trim();
        if (secret.isEmpty()) {
            fail(LOCAL_NO_SECRET, "secret_info empty");
            return;
        }
        try {
            ensureHelper();
            // Pass the secret only when it changes, but re-run the environment check on every call.
            if (!secret.equals(appliedSecret)) {
                helperType.getMethod("setAuthSDKInfo", String.class).invoke(helper, secret);
                // Recorded only after the call returns, so a throwing setAuthSDKInfo is retried on
                // the next prepare.
                appliedSecret = secret;
            }
            phase = Phase.CHECKING;
            // The check's callback may never arrive, so it gets a deadline.
            handler.removeCallbacks(envTimeout);
            handler.postDelayed(envTimeout, ENV_CHECK_TIMEOUT_MS);
            helperType.getMethod("checkEnvAvailable", int.class).invoke(helper, loginServiceType());
        } catch (Throwable t) {
            phase = Phase.IDLE;
            handler.removeCallbacks(envTimeout);
            reportSdkFailure(t);
        }
    }

    private void ensureHelper() throws Exception {
        // Another instance may have taken the listener slot since this one last installed it.
        if (helper != null) {
            // A previous release() may have detached the listener; attach it again.
            installListener();
            return;
        }
        listenerType = Class.forName(SDK + "TokenResultListener");
        helperType = Class.forName(SDK + "PhoneNumberAuthHelper");

        listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                new TokenHandler());

        // The SDK receives the application context, not the activity.
        helper = helperType.getMethod("getInstance", Context.class, listenerType)
                .invoke(null, activity.getApplicationContext(), listener);
        if (helper == null) {
            // This lands in prepare's catch and is reported as LOCAL_SDK_ERROR.
            throw new IllegalStateException("PhoneNumberAuthHelper.getInstance returned null");
        }
        installListener();

        // SDK logging is enabled for debuggable builds only.
        enableDebugLog();
    }

    /** Installs our listener in the SDK and records this instance as its owner. */
    private void installListener() throws Exception {
        helperType.getMethod("setAuthListener", listenerType).invoke(helper, listener);
        // Records ownership, so release by another instance leaves this listener installed.
        owner = new WeakReference<>(this);
    }

    private void enableDebugLog() {
        try {
            if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Object reporter = helperType.getMethod("getReporter").invoke(helper);
                Class.forName(SDK + "PnsReporter").getMethod("setLoggerEnable", boolean.class)
                        .invoke(reporter, true);
            }
        } catch (Throwable ignore) {
        }
    }

    private int loginServiceType() {
        try {
            return helperType.getField("SERVICE_TYPE_LOGIN").getInt(null);
        } catch (Throwable t) {
            return SERVICE_TYPE_LOGIN_FALLBACK;
        }
    }

    /** Starts a one-tap login. Valid only from {@link Phase#READY} or {@link Phase#LOGIN}. */
    void requestToken(Callback callback) {
        this.callback = callback;
        // A null helper means prepare never got as far as building it.
        if (helper == null || (phase != Phase.READY && phase != Phase.LOGIN)) {
            fail(LOCAL_NOT_READY, "helper not ready");
            return;
        }
        try {
            // LOGIN is also accepted as a start state, so a repeated request restarts the login.
            phase = Phase.LOGIN;
            // Reinstalled because another instance may own the listener since prepare.
            installListener();
            configureUi();
            pageOptions();
            // getLoginToken(context, timeoutMs), found by name and parameter count.
            Method getLoginToken = null;
            for (Method method : helperType.getMethods()) {
                // Takes the first two-parameter overload. If its parameter types do not fit
                // (Activity, Integer), invoke throws, and the failure is reported as
                // LOCAL_SDK_ERROR.
                if ("getLoginToken".equals(method.getName()) && method.getParameterTypes().length == 2) {
                    getLoginToken = method;
                    break;
                }
            }
            if (getLoginToken == null) {
                throw new NoSuchMethodException("getLoginToken");
            }
            getLoginToken.invoke(helper, activity, LOGIN_TIMEOUT_MS);
        } catch (Throwable t) {
            // Back to READY so another request is allowed after the failure.
            phase = Phase.READY;
            reportSdkFailure(t);
        }
    }

    /** Styles the SDK-drawn login page with the app's colors, texts and layout offsets. */
    private void configureUi() {
        try {
            Class<?> builderType = Class.forName(SDK + "AuthUIConfig$Builder");
            Object b = builderType.getConstructor().newInstance();
            int page = ContextCompat.getColor(activity, R.color.authPage);
            int ink = ContextCompat.getColor(activity, R.color.text_primary);
            int muted = ContextCompat.getColor(activity, R.color.text_secondary);
            int deep = ContextCompat.getColor(activity, R.color.authSageDeep);

            // Android 8.0 gets BEHIND instead of a fixed portrait orientation.
            int orientation =
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                            ? ActivityInfo.SCREEN_ORIENTATION_BEHIND
                            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            set(b, "setStatusBarColor", page);
            set(b, "setLightColor", true);
            set(b, "setNavColor", page);
            set(b, "setNavText", "");
            set(b, "setNavTextColor", ink);
            set(b, "setLogoImgPath", "phone_auth_logo");

            set(b, "setLogoWidth", 72);
            set(b, "setLogoHeight", 72);
            set(b, "setLogoOffsetY", 118);

            set(b, "setNumberColor", ink);
            // The Dp setter is tried first; the plain one is used only if the Dp setter is absent
            // or rejects an Integer.
            setAny(b, 26, "setNumberSizeDp", "setNumberSize");
            set(b, "setNumFieldOffsetY", 246);
            set(b, "setSloganTextColor", muted);
            setAny(b, 13, "setSloganTextSizeDp", "setSloganTextSize");
            set(b, "setSloganOffsetY", 292);

            set(b, "setLogBtnText", UiText.s(R.string.one_tap_one_tap_login));
            set(b, "setLogBtnTextColor", Color.WHITE);
            set(b, "setLogBtnBackgroundPath", "bg_auth_button");
            set(b, "setLogBtnWidth", 312);
            set(b, "setLogBtnHeight", 54);
            set(b, "setLogBtnOffsetY", 346);

            set(b, "setSwitchAccText", UiText.s(R.string.one_tap_other_phone));
            set(b, "setSwitchAccTextColor", deep);
            set(b, "setSwitchOffsetY", 414);

            set(b, "setPrivacyBefore", UiText.s(R.string.one_tap_agree_prefix));
            set(b, "setAppPrivacyOne",
                    activity.getString(R.string.auth_privacy_agreement),
                    PRIVACY_PLACEHOLDER_URL);
            set(b, "setAppPrivacyColor", muted, deep);
            set(b, "setPrivacyOperatorIndex", 1);
            set(b, "setVendorPrivacyPrefix", "《");
            set(b, "setVendorPrivacySuffix", "》");
            set(b, "setProtocolAction", PROTOCOL_ACTION);
            set(b, "setPackageName", activity.getPackageName());
            set(b, "setPrivacyState", false);
            set(b, "setCheckboxHidden", false);
            set(b, "setScreenOrientation", orientation);

            Object ui = builderType.getMethod("create").invoke(b);

            // When no one-argument setAuthUIConfig exists, the built config is dropped without a
            // log line.
            for (Method m : helperType.getMethods()) {
                if ("setAuthUIConfig".equals(m.getName()) && m.getParameterTypes().length == 1) {
                    m.invoke(helper, ui);
                    return;
                }
            }
        } catch (Throwable t) {
            // Cosmetic: the SDK still works with its default page.
            android.util.Log.w(TAG, "AuthUIConfig skipped, the SDK default page is used: " + t);
        }
    }

    /** Applies optional boolean page settings; a setter the SDK lacks is skipped. */
    private void pageOptions() {
        String[][] booleanOptions = {
                {"setAuthPageUseDayLight", "false"},
                {"expandAuthPageCheckedScope", "true"},
        };
        for (String[] option : booleanOptions) {
            try {
                // Each option has its own try, so a missing setter does not skip the options after
                // it.
                helperType.getMethod(option[0], boolean.class).invoke(helper,
                        Boolean.parseBoolean(option[1]));
            } catch (Throwable ignore) {
            }
        }
    }

    /** Invokes the first {@code AuthUIConfig.Builder} setter with this name that accepts the values. */
    private static void set(Object builder, String method, Object... values) {
        try {
            // When no overload matches the name, count and types, nothing is invoked and nothing
            // is logged.
            for (Method m : builder.getClass().getMethods()) {
                if (!method.equals(m.getName())) continue;
                Class<?>[] params = m.getParameterTypes();
                if (params.length != values.length || !accepts(params, values)) continue;
                m.invoke(builder, values);
                return;
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "AuthUIConfig." + method + " skipped: " + t);
        }
    }

    /** Calls the first of the named one-argument setters that exists and accepts the value. */
    private static void setAny(Object builder, Object value, String... methodNames) {
        for (String name : methodNames) {
            for (Method m : builder.getClass().getMethods()) {
                if (name.equals(m.getName())
                        && m.getParameterTypes().length == 1
                        && accepts(m.getParameterTypes(), new Object[]{value})) {
                    set(builder, name, value);
                    return;
                }
            }
        }
    }

    /**
     * Primitive parameters need the exact boxed type. An Integer such as 72 matches an int
     * parameter but not a float or long one. Null is rejected for primitives but accepted for
     * reference types.
     */
    private static boolean accepts(Class<?>[] params, Object[] values) {
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            Object v = values[i];
            if (p.isPrimitive()) {
                if (v == null) return false;
                if (p == int.class && !(v instanceof Integer)) return false;
                else if (p == boolean.class && !(v instanceof Boolean)) return false;
                else if (p == float.class && !(v instanceof Float)) return false;
                else if (p == long.class && !(v instanceof Long)) return false;
                else if (p == double.class && !(v instanceof Double)) return false;
            } else if (v != null && !p.isInstance(v)) {
                return false;
            }
        }
        return true;
    }

    /** Answers the {@link Object} methods of the proxy; returns {@link #NOT_OBJECT_METHOD} otherwise. */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() != Object.class) return NOT_OBJECT_METHOD;
        switch (method.getName()) {
            case "equals":
                // Identity equality with a matching identityHashCode keeps the proxy consistent in
                // hash-based collections.
                return args != null && args.length == 1 && proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "AliyunOneTapAuth.Listener";
        }
    }

    private void post(Runnable work) {
        // released is checked both when posting and when running, so work queued before release
        // never runs after it.
        if (released) return;
        activity.runOnUiThread(() -> {
            if (released) return;
            work.run();
        });
    }

    /**
     * Routes {@code onTokenSuccess}. A result with a token completes a login; a result without one,
     * other than {@link #CODE_PAGE_SHOWN}, completes the environment check.
     */
    private void handleSuccess(String callbackJson) {
        // The callback is read once, so a release during handling cannot null it midway.
        Callback cb = callback;
        if (cb == null) return;
        JSONObject result = parse(callbackJson);
        String code = codeOf(result);
        String token = result == null ? "" : result.optString("token");
        android.util.Log.i(TAG, "onTokenSuccess code=" + code + " phase=" + phase);
        // A token that arrives outside LOGIN is dropped.
        if (!token.isEmpty()) {
            if (phase == Phase.LOGIN) {
                phase = Phase.READY;
                cb.onToken(token);
            }
        } else if (!CODE_PAGE_SHOWN.equals(code) && phase == Phase.CHECKING) {
            handler.removeCallbacks(envTimeout);
            phase = Phase.READY;
            cb.onReady();
        }
    }

    /** Routes {@code onTokenFailed}. One place owns the phase → outcome mapping. */
    private void handleFailure(String callbackJson) {
        Callback cb = callback;
        if (cb == null) return;
        JSONObject result = parse(callbackJson);
        String code = codeOf(result);
        String msg = result == null ? "" : result.optString("msg");
        android.util.Log.w(TAG, "onTokenFailed code=" + code + " msg=" + msg + " phase=" + phase);
        // Failures in IDLE or READY produce no callback.
        if (phase == Phase.LOGIN) {
            // Close the login page so it does not stay open behind the outcome.
            phase = Phase.READY;
            closePage();
            if (CODE_USER_BACK.equals(code)) {
                cb.onCancel();
            } else if (CODE_USER_SWITCH.equals(code)) {
                cb.onSwitch();
            } else {
                cb.onUnavailable(code, describe(code, msg));
            }
        } else if (phase == Phase.CHECKING) {
            handler.removeCallbacks(envTimeout);
            phase = Phase.IDLE;
            cb.onUnavailable(code, describe(code, msg));
        }
    }

    /** Reports the current operation as unavailable, unless released or without a callback. */
    private void fail(String reason, String detail) {
        // Runs on the caller's thread; unlike post it does not switch to the main thread.
        Callback cb = callback;
        if (cb != null && !released) cb.onUnavailable(reason, detail);
    }

    /**
     * A reflective SDK call failed. The cause usually arrives wrapped in an
     * {@link InvocationTargetException}, so it is unwrapped to the root before classifying.
     */
    private void reportSdkFailure(Throwable t) {
        Throwable root = t;
        // Peels any depth of wrapping, so a ClassNotFoundException inside an
        // InvocationTargetException still counts as SDK_MISSING.
        while (root instanceof InvocationTargetException && root.getCause() != null) {
            root = root.getCause();
        }
        android.util.Log.w(TAG, "SDK call failed", root);
        if (root instanceof ClassNotFoundException || root instanceof NoClassDefFoundError) {
            fail(LOCAL_SDK_MISSING, "auth SDK classes missing (app/libs AAR)");
        } else {
            // For example: "SDK call failed: IllegalStateException
            // PhoneNumberAuthHelper.getInstance returned null".
            String msg = root.getMessage();
            String detail = "SDK call failed: " + root.getClass().getSimpleName()
                    + (msg == null || msg.isEmpty() ? "" : (" " + msg));
            fail(LOCAL_SDK_ERROR, detail);
        }
    }

    /** Display name of the current carrier. Empty when unknown. */
    String carrierName() {
        if (helper == null) return "";
        try {
            Object name = helperType.getMethod("getCurrentCarrierName").invoke(helper);
            if ("CMCC".equals(name)) return UiText.s(R.string.one_tap_carrier_cmcc);
            // Any other carrier name, or a failing call, falls through to the empty string.
            if ("CUCC".equals(name)) return UiText.s(R.string.one_tap_carrier_cucc);
            if ("CTCC".equals(name)) return UiText.s(R.string.one_tap_carrier_ctcc);
        } catch (Throwable ignore) {
        }
        return "";
    }

    /** Dismisses the SDK's login page. */
    void closePage() {
        if (helper == null) return;
        try {
            helperType.getMethod("quitLoginPage").invoke(helper);
        } catch (Throwable ignore) {
        }
    }

    /** Drops the callback and, if this instance owns it, the SDK listener. Safe to call twice. */
    void release() {
        // Set first, so work already posted and any fail() during teardown are suppressed.
        released = true;
        callback = null;
        handler.removeCallbacks(envTimeout);
        // Detach only if the SDK is still pointed at this instance.
        if (helper != null && owner.get() == this) {
            closePage();
            try {
                // The cast passes one null argument; a bare null would be taken as a null varargs
                // array.
                helperType.getMethod("setAuthListener", listenerType).invoke(helper, (Object) null);
            } catch (Throwable ignore) {
            }
            owner = new WeakReference<>(null);
        }
    }

    static String describe(String code, String msg) {
        // For example, describe(null, "x") gives "[] x".
        return "[" + (code == null ? "" : code) + "] " + (msg == null ? "" : msg);
    }

    /** The user-facing sentence for a failure reason. */
    static String userNotice(String code) {
        // A null code gets the default sentence.
        switch (code == null ? "" : code) {
            case "600007": return UiText.s(R.string.one_tap_user_no_sim);
            case "600008": return UiText.s(R.string.one_tap_user_mobile_data);
            case "600012":
            case "600015":
            case "config":
            case "timeout": return UiText.s(R.string.one_tap_user_network);
            default: return UiText.s(R.string.one_tap_user_unavailable);
        }
    }

    private static JSONObject parse(String json) {
        try {
            // Null or malformed JSON yields null, which callers treat as an empty code, token and
            // msg.
            return new JSONObject(json);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String codeOf(JSONObject object) {
        if (object == null) return "";
        String code = object.optString("code");
        // "code" wins when present; "resultCode" is the fallback.
        return code.isEmpty() ? object.optString("resultCode") : code;
    }

    /**
     * Proxy implementation of the SDK's {@code TokenResultListener}. Dispatches on the method name and
     * forwards the JSON result to the main thread.
     */
    private final class TokenHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Object core = objectMethod(proxy, method, args);
            if (core != NOT_OBJECT_METHOD) return core;
            // A call whose first argument is not a String is ignored and returns null.
            if (args == null || args.length == 0 || !(args[0] instanceof String)) return null;
            String json = (String) args[0];
            if ("onTokenSuccess".equals(method.getName())) {
                // Moves the result from whatever thread the SDK calls on to the UI thread, where
                // phase is read and changed.
                post(() -> handleSuccess(json));
            } else if ("onTokenFailed".equals(method.getName())) {
                post(() -> handleFailure(json));
            }
            return null;
        }
    }
}
