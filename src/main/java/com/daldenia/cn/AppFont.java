package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Process-wide holder for the user-installed font. The font lives in one fixed file, and a version
 * counter in preferences tells readers when to reload it.
 */
final class AppFont {
    private static final String PREFS = "app_font";
    private static final String KEY_NAME = "name";
    private static final String KEY_VERSION = "version";
    /**
     * 40 MiB = 41,943,040 bytes. Both local and remote copies stop as soon as this many bytes are
     * exceeded.
     */
    private static final long MAX_BYTES = 40L * 1024 * 1024;
    /**
     * Decor views already given a Keeper. Weak keys let a destroyed window's view be collected
     * without explicit removal. Guard access with the map's own lock.
     */
    private static final Map<View, Boolean> ATTACHED = new WeakHashMap<>();
    private static Typeface typeface;
    /**
     * Starts at -1 so the first typeface() call always loads, even when no version has ever been
     * stored (which reads as 0).
     */
    private static int loadedVersion = -1;
    // The installed font in every style (normal, bold, italic, bold italic), rebuilt whenever the
    // version changes; null when no font is installed.
    private static volatile Typeface[] styles;
    // The system defaults displaced by the custom font, restored when it is removed.
    private static Typeface originalDefault;
    private static Typeface originalDefaultBold;
    private static Typeface originalSansSerif;
    // The stock sDefaults table, saved once before it is first replaced.
    private static Typeface[] originalDefaults;

    private AppFont() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File file(Context c) {
        return new File(new File(c.getApplicationContext().getFilesDir(), "fonts"), "custom.ttf");
    }

    /** The installed font's name, for display; empty when none is installed. */
    static String name(Context c) {
        return prefs(c).getString(KEY_NAME, "");
    }

    /**
     * The installed font, or null when none. Reinstallation reuses the same filename, so the font is
     * reloaded whenever the version key changes.
     */
    static synchronized Typeface typeface(Context c) {
        // Compared with loadedVersion, so a bump from finishInstall or reset forces a reload and a
        // refresh of the framework defaults on the next call.
        final int version = prefs(c).getInt(KEY_VERSION, 0);
        if (version != loadedVersion) {
            loadedVersion = version;
            typeface = null;
            final File f = file(c);
            // Both conditions are required: a font is active only when its name is recorded and
            // the file is present.
            if (!name(c).isEmpty() && f.isFile()) {
                try {
                    typeface = Typeface.createFromFile(f);
                } catch (RuntimeException ignored) {
                    typeface = null; // an unreadable file behaves as if no font were installed
                }
            }
            applyDefaults(typeface);
        }
        return typeface;
    }

    /**
     * A medium-looking face: bold over the installed font, or the stock medium family when no font
     * is installed.
     */
    static Typeface medium(Context c) {
        final Typeface t = typeface(c);
        if (t != null) return Typeface.create(t, Typeface.BOLD);
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    /** Loads the installed font and applies it to the framework defaults. */
    static void initialize(Context c) {
        typeface(c);
    }

    /**
     * Swap Typeface's DEFAULT, DEFAULT_BOLD and SANS_SERIF statics and the sDefaults table to the
     * custom font, or restore the saved stock values when {@code t} is null.
     */
    private static void applyDefaults(Typeface t) {
        try {
            // The stock statics are captured once, before the first swap, so a later restore never
            // saves a custom face as the "original".
            if (originalDefault == null) {
                originalDefault = Typeface.DEFAULT;
                originalDefaultBold = Typeface.DEFAULT_BOLD;
                originalSansSerif = Typeface.SANS_SERIF;
            }
            if (t == null) {
                styles = null;
                setStatic("DEFAULT", originalDefault);
                setStatic("DEFAULT_BOLD", originalDefaultBold);
                setStatic("SANS_SERIF", originalSansSerif);
                if (originalDefaults != null) {
                    // A copy is handed over so the saved table stays intact for any later restore.
                    setStatic("sDefaults", originalDefaults.clone());
                }
                return;
            }
            final Typeface[] ts = new Typeface[4];
            // NORMAL..BOLD_ITALIC are 0..3, so the array is indexed directly by style, e.g.
            // ts[Typeface.BOLD] == ts[1].
            for (int style = Typeface.NORMAL; style <= Typeface.BOLD_ITALIC; style++) {
                ts[style] = style == Typeface.NORMAL ? t : Typeface.create(t, style);
            }
            styles = ts;
            setStatic("DEFAULT", ts[Typeface.NORMAL]);
            setStatic("DEFAULT_BOLD", ts[Typeface.BOLD]);
            setStatic("SANS_SERIF", ts[Typeface.NORMAL]);
            if (originalDefaults == null) {
                final Object current = getStatic("sDefaults");
                // The table is saved, and later replaced, only when it has the expected four-style
                // shape. Otherwise only the three named statics change.
                if (current instanceof Typeface[] && ((Typeface[]) current).length == 4) {
                    originalDefaults = ((Typeface[]) current).clone();
                }
            }
            if (originalDefaults != null) {
                setStatic("sDefaults", ts.clone());
            }
        } catch (Throwable ignored) {
            // An unrecognized framework layout simply leaves the system default in place.
        }
    }

    private static void setStatic(String field, Object v) {
        try {
            final Field f = Typeface.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, v);
        } catch (Throwable ignored) {
        }
    }

    private static Object getStatic(String field) {
        try {
            final Field f = Typeface.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** The picked file's display name without extension, or a generic fallback. */
    static String displayName(Context c, Uri uri) {
        String n = "";
        try (Cursor cursor = c.getContentResolver().query(
                     uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A provider may return no cursor or no rows; the name then stays empty and falls back
            // below.
            if (cursor != null && cursor.moveToFirst()) n = cursor.getString(0);
        } catch (RuntimeException ignored) {
        } // null → fallback
        if (n == null) n = "";
        final int dot = n.lastIndexOf('.');
        // "Roboto.ttf" becomes "Roboto" and "a.b.ttf" becomes "a.b". A leading dot (dot == 0), as
        // in ".font", is kept.
        if (dot > 0) n = n.substring(0, dot);
        n = n.trim();
        return n.isEmpty() ? UiText.s(R.string.app_font_custom) : n;
    }

    /**
     * Copy the chosen file in (bounded), verify it parses as a font, and activate it. Returns null
     * on success, or a human-readable failure reason.
     */
    static String install(Context c, Uri uri, String name) {
        final File dest = file(c);
        final File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return UiText.s(R.string.app_font_save_failed);
        }
        // The temp file sits in the same directory as the active font, so the final step is a
        // rename within one directory. The name differs from download.tmp so the two paths use
        // separate temp files.
        final File tmp = new File(dir, "custom.tmp");
        long total = 0;
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(tmp)) {
            if (in == null) return UiText.s(R.string.app_font_unreadable);
            final byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                if ((total += n) > MAX_BYTES) {
                    // The stream is closed here ahead of try-with-resources, which closes it
                    // again.
                    out.close();                       // release the handle before deleting
                    tmp.delete();
                    return UiText.s(R.string.app_font_too_large);
                }
                out.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // A provider or I/O failure becomes a failure reason rather than a crash.
            tmp.delete();
            return UiText.s(R.string.app_font_copy_failed);
        }
        return finishInstall(c, tmp, total, name);
    }

    /**
     * Validate a written candidate and replace the active custom font with it. Returns null on
     * success, or a human-readable failure reason.
     */
    private static String finishInstall(Context c, File tmp, long bytes, String name) {
        final File dest = file(c);
        // Anything under 1,024 bytes is rejected as not a font before any parse is attempted.
        if (bytes < 1024 || !looksLikeFont(tmp)) {
            tmp.delete();
            return UiText.s(R.string.app_font_not_font);
        }
        try {
            // A trial parse, so the active font is replaced only by a file the framework can load.
            if (Typeface.createFromFile(tmp) == null) {
                tmp.delete();
                return UiText.s(R.string.app_font_unusable);
            }
        } catch (RuntimeException probe) {
            tmp.delete();
            return UiText.s(R.string.app_font_unusable);
        }
        if (dest.exists() && !dest.delete()) {
            tmp.delete();
            return UiText.s(R.string.app_font_save_failed);
        }
        if (!tmp.renameTo(dest)) {
            tmp.delete();
            return UiText.s(R.string.app_font_save_failed);
        }
        // Bumping the version makes typeface() reload the font.
        final SharedPreferences sp = prefs(c);
        // Read-then-increment. Each successful install moves the version by exactly 1, e.g. 3 to
        // 4.
        sp.edit().putString(KEY_NAME, name)
                .putInt(KEY_VERSION, sp.getInt(KEY_VERSION, 0) + 1)
                .apply();
        return null;
    }

    /** One progress report while a remote font downloads; total is -1 when the size is unknown. */
    interface DownloadProgress {
        void onProgress(long read, long total);
    }

    /**
     * Download {@code urlStr} (https only, size-capped), optionally verify a hex {@code sha256} of
     * the bytes, then validate and activate it like a local install. Blocks the calling thread;
     * reports progress through an optional callback. Returns null on success or a human-readable
     * failure reason.
     */
    static String installFromUrl(Context c, String urlStr, String name, String sha256,
                                 DownloadProgress progress) {
        final URL url;
        try {
            // A null URL becomes "", which fails to parse and is reported like a wrong host.
            url = new URL(urlStr == null ? "" : urlStr.trim());
        } catch (MalformedURLException invalid) {
            return UiText.s(R.string.app_font_remote_host);
        }
        final String host = url.getHost();
        if (!"https".equalsIgnoreCase(url.getProtocol()) || host == null || host.isEmpty()
                || url.getUserInfo() != null) {
            return UiText.s(R.string.app_font_remote_host);
        }
        final File dir = file(c).getParentFile(); // same directory as the installed font
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return UiText.s(R.string.app_font_save_failed);
        final File tmp = new File(dir, "download.tmp");
        HttpURLConnection connection = null;
        MessageDigest digest = null;
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException ignored) {}
        long total = 0;
        try {
            connection = MonitoredConnection.open(url);
            // Redirects are not followed: the response must come from the given https host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w("AppFont", "remote font http " + status);
                return c.getString(R.string.app_font_remote_http);
            }
            final long length = connection.getContentLengthLong(); // -1 when unknown
            // A declared size over the cap fails before any byte is read. The running count below
            // still applies because the header may be absent (-1) or understate the body.
            if (length > MAX_BYTES) return UiText.s(R.string.app_font_too_large);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                final byte[] buf = new byte[64 * 1024];
                long lastReport = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    if ((total += n) > MAX_BYTES) {
                        out.close();                       // release the handle before deleting
                        tmp.delete();
                        return UiText.s(R.string.app_font_too_large);
                    }
                    out.write(buf, 0, n);
                    if (digest != null) {
                        digest.update(buf, 0, n);
                    }
                    // With full 64 KiB reads, reports fire at 131,072, then 262,144 bytes, and so
                    // on (every 98,304 or more). Reaching the declared length also forces a
                    // report.
                    if (progress != null && (total - lastReport >= 96 * 1024 || total == length)) {
                        lastReport = total;
                        progress.onProgress(total, length > 0 ? length : -1);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            tmp.delete();
            return UiText.s(R.string.app_font_remote_network);
        } finally {
            // Runs on every exit from the try, including the non-200 and size-cap returns.
            if (connection != null) connection.disconnect();
        }
        // A mismatching download is removed before it can replace the active font.
        if (sha256 != null && !sha256.trim().isEmpty() && digest != null) {
            // SHA-256 yields 32 bytes, giving 64 lowercase hex characters. The expected value is
            // trimmed and lowercased first, so uppercase input matches.
            final StringBuilder hex = new StringBuilder(64);
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            if (!sha256.trim().toLowerCase(Locale.ROOT).equals(hex.toString())) {
                tmp.delete();
                return UiText.s(R.string.app_font_remote_checksum);
            }
        }
        // A final read == total report marks completion even when the length was unknown.
        if (progress != null) progress.onProgress(total, total);
        return finishInstall(c, tmp, total,
                name != null && !name.trim().isEmpty() ? name.trim() : UiText.s(R.string.app_font_custom));
    }

    /** Remove the installed font (back to the system default). */
    static void reset(Context c) {
        final File f = file(c);
        // Bumping the version below makes the next typeface() call find no name, restore the stock
        // defaults and clear styles.
        if (f.exists()) f.delete();
        final SharedPreferences sp = prefs(c);
        sp.edit().remove(KEY_NAME)
                .putInt(KEY_VERSION, sp.getInt(KEY_VERSION, 0) + 1)
                .apply();
    }

    /** Recognise a TrueType/OpenType/collection file by its 4-byte tag. */
    private static boolean looksLikeFont(File f) {
        final byte[] tag = new byte[4];
        try (InputStream in = new FileInputStream(f)) {
            // Only the first four bytes are inspected. A file shorter than that is rejected.
            if (in.read(tag) != 4) return false;
        } catch (IOException e) {
            return false;
        }
        final boolean assets = tag[0] == 0 && tag[1] == 1 && tag[2] == 0 && tag[3] == 0;
        final String magic = new String(tag, StandardCharsets.ISO_8859_1);
        return assets || "true".equals(magic) || "OTTO".equals(magic) || "ttcf".equals(magic);
    }

    /**
     * Keep the installed font on an activity's decor view; repeat calls for the same view are
     * ignored. Dialogs use {@link #attachLater}.
     */
    static void attach(Activity page) {
        if (typeface(page) == null) return;                // fast path: no custom font installed
        final Window window = page.getWindow();
        if (window == null) return;
        // peekDecorView does not create the decor. An activity without one yet is skipped.
        final View root = window.peekDecorView();
        if (root != null) attachView(root);
    }

    /**
     * For dialogs: attaches on the next main-looper turn, once the dialog's decor view exists.
     */
    static void attachLater(Dialog dialog) {
        if (typeface(dialog.getContext()) == null) return; // no font installed: zero cost
        // Posting defers the lookup until after the current main-thread work, by which time a
        // just-shown dialog has its decor.
        new Handler(Looper.getMainLooper()).post(() -> {
            final Window w = dialog.getWindow();
            final View root = w == null ? null : w.peekDecorView();
            if (root != null) attachView(root);
        });
    }

    private static void attachView(View root) {
        synchronized (ATTACHED) {
            if (ATTACHED.containsKey(root)) return;       // one observer per decor view
            ATTACHED.put(root, Boolean.TRUE);
        }
        final Keeper keeper = new Keeper(root);
        keeper.sweepAll();                                 // cover views already present
        final ViewTreeObserver vto = root.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(keeper);
        // Pre-draw: content changed during the frame is covered before it is drawn.
        vto.addOnPreDrawListener(keeper);
    }

    private static final class Keeper
            implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnPreDrawListener {
        private final View root;
        /**
         * Main-thread only. It stops a listener callback that arrives during a running sweep from
         * starting a second walk.
         */
        private boolean sweeping;                          // re-entrancy guard
        private Keeper(View root) { this.root = root; }

        @Override public void onGlobalLayout() {
            sweepAll();
        }

        @Override public boolean onPreDraw() {
            sweepAll();
            // Returning false would cancel the current frame.
            return true;                                   // always proceed
        }

        /**
         * Move every visible TextView that is not already on the custom font onto it, keeping
         * its style.
         */
        void sweepAll() {
            // Read once, so a concurrent reset cannot mix arrays mid-walk. Null means no font is
            // installed and views are left untouched.
            final Typeface[] families = styles;
            if (families == null || sweeping) return;      // cleared, or already in our own sweep
            sweeping = true;
            try {
                sweep(root, families);
            } finally {
                sweeping = false;
            }
        }

        private void sweep(View view, Typeface[] families) {
            // Hidden subtrees are skipped. They are picked up by a later layout or pre-draw pass
            // once visible.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView) {
                final TextView tv = (TextView) view;
                final Typeface current = tv.getTypeface();
                // Views already on one of the custom styles are left alone.
                if (current != families[Typeface.NORMAL]
                        && current != families[Typeface.BOLD]
                        && current != families[Typeface.ITALIC]
                        && current != families[Typeface.BOLD_ITALIC]) {
                    // Passing the style lets the framework derive bold/italic from the custom
                    // face, preserving the view's previous emphasis.
                    tv.setTypeface(families[Typeface.NORMAL], styleOf(current));
                }
            }
            if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) sweep(group.getChildAt(i), families);
            }
        }
    }

    /**
     * The style of a typeface, counting a weight of 600 or more as bold on Android 9 and later.
     */
    private static int styleOf(Typeface tf) {
        if (tf == null) return Typeface.NORMAL;
        int style = tf.getStyle();
        // getWeight exists from API 28. For example, weight 700 with style NORMAL yields BOLD.
        if (Build.VERSION.SDK_INT >= 28 && tf.getWeight() >= 600) style |= Typeface.BOLD;
        return style;
    }
}
