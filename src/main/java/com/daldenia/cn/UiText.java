package com.daldenia.cn;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Access to string resources without a context at hand, and a filter that
 * keeps system-looking text off the screen.
 *
 * <p>{@link #userFacing(String, String)} decides whether a server or system
 * string is fit to show; otherwise the caller's fallback is shown instead.
 */
final class UiText {

    /**
     * volatile so a context set by init on one thread is seen by reads on other threads.
     */
    private static volatile Context app;

    private UiText() {
    }

    /** Called once at application start, before anything shows. */
    static void init(Context context) {
        if (context == null) return;
        Context applicationContext = context.getApplicationContext();
        // A static field keeps the application context rather than a shorter-lived one. It falls
        // back to the given context if that is null.
        app = applicationContext != null ? applicationContext : context;
    }

    private static Context context() {
        Context context = app;
        if (context == null) {
            // Fail loudly when used before init.
            throw new IllegalStateException("UiText 还没有初始化：DaldeniaApplication 应先调用 UiText.init");
        }
        return context;
    }

    /** A literal string resource. */
    static String s(int resId) {
        return context().getString(resId);
    }

    static String f(int resId, Object a) {
        return context().getString(resId, a);
    }

    static String f(int resId, Object a, Object b) {
        return context().getString(resId, a, b);
    }

    static String f(int resId, Object a, Object b, Object c) {
        return context().getString(resId, a, b, c);
    }

    static String f(int resId, Object a, Object b, Object c, Object d) {
        return context().getString(resId, a, b, c, d);
    }

    static String f(int resId, Object a, Object b, Object c, Object d, Object e) {
        return context().getString(resId, a, b, c, d, e);
    }

    static String f(int resId, Object a, Object b, Object c, Object d, Object e, Object f) {
        return context().getString(resId, a, b, c, d, e, f);
    }

    static String f(int resId, Object a, Object b, Object c, Object d, Object e, Object f, Object g) {
        return context().getString(resId, a, b, c, d, e, f, g);
    }

    static String f(int resId, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
        return context().getString(resId, a, b, c, d, e, f, g, h);
    }

    /**
     * A caption coming from the server or a library, made display-safe.
     *
     * <p>Returns the trimmed caption when it is plain enough to read, and
     * {@code fallback} when it is not: when it is longer than 60 characters,
     * contains one of {@link #DEVELOPER_WORDS}, or is mostly ASCII letters.
     */
    static String userFacing(String text, String fallback) {
        if (text == null) return fallback;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return fallback;

        // Locale.ROOT keeps the lowercasing independent of the device locale.
        String lowered = trimmed.toLowerCase(Locale.ROOT);
        boolean bad = trimmed.length() > 60;
        for (String word : DEVELOPER_WORDS) {
            // This is a substring match, so a word also hits inside longer words, e.g. "null" in
            // "nullable".
            bad |= lowered.contains(word);
        }
        // Text that is mostly ASCII letters is treated as system output.
        int letters = 0;
        for (int i = 0; i < trimmed.length(); i++) {
            // Only ASCII letters count; CJK characters never do.
            if (trimmed.charAt(i) < 0x80 && Character.isLetter(trimmed.charAt(i))) letters++;
        }
        // Example: "Timeout" has 7 letters out of 7 (14 > 7), so the fallback is used. "OK 好的" has
        // 2 of 5 (4 > 5 is false), so it is kept.
        bad |= letters * 2 > trimmed.length();
        if (!bad) return trimmed;
        Log.w("UiText", "hidden from UI: " + trimmed);
        return fallback;
    }

    // Tells that a message was written for a log, not for a person.
    private static final String[] DEVELOPER_WORDS = {
            "后台", "构建", "调试", "sdk", "签名", "token", "appkey",
            "密钥", "http", "exception", "数据库", "sql", "error", "null",
            "接口", "堆栈"
    };
}
