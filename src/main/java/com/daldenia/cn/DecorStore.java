/*
 * Keeps decoration packs on disk for each account. The server is asked for download details, the
 * archive is streamed to a part file while it is hashed, then it is unpacked into a staging
 * directory, which is renamed into a version directory. Last, a small "current" pointer file is
 * rewritten, and every reader resolves packs through that file. A separate tree caches read-only
 * view packs by item id, rechecking them against the server after twelve hours and trimming to
 * sixty. Equip choices for the user and for characters, bubbles and frames alike, share one
 * equipped.json, and every change is announced to listeners on the main thread.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * 装扮资源包的本地仓库：下载、校验、落盘、原子切换版本，以及「哪个装扮
 * 装到谁身上」的持久化。
 *
 * <p>设计要点：</p>
 * <ul>
 *   <li>版本未变且已落盘完好时不再下载资源包。</li>
 *   <li>下载 → sha256 校验 → 写到同目录 staging（zip 安全解压）→ rename
 *       成版本目录 → 原子写 current 指针。任一步失败都删掉半成品。</li>
 *   <li>按资源隔离目录（files/decor/&lt;账号&gt;/packs/&lt;itemId&gt;/&lt;version&gt;/）。</li>
 *   <li>目录跟随账号隔离。</li>
 * </ul>
 */
final class DecorStore {

    /**
     * Only download() checks the 40 MiB stream cap. Theme packs are stored without unpacking, so
     * only this cap applies to them.
     */
    private static final long MAX_DOWNLOAD_BYTES = 40L * 1024 * 1024;
    /**
     * unzip() checks these three limits against bytes actually decompressed, not against sizes
     * declared in the archive. 300 counts every entry read, including skipped ones.
     */
    private static final long MAX_TOTAL_BYTES = 32L * 1024 * 1024;
    private static final long MAX_ENTRY_BYTES = 8L * 1024 * 1024;
    private static final int MAX_ENTRIES = 300;

    /**
     * meta.json is written by this class into each version directory. current holds the name of
     * the ready version directory. equipped.json sits at the account root, beside packs/.
     */
    private static final String FILE_META = "meta.json";
    private static final String FILE_CURRENT = "current";
    private static final String FILE_EQUIPPED = "equipped.json";

    /** 资源包内的清单文件名，以及主题包的落盘名。 */
    static final String FILE_MANIFEST = "manifest.json";
    /**
     * Its presence, instead of manifest.json, is what isComplete() checks for theme packs.
     */
    static final String FILE_THEME_ZIP = "theme.zip";

    /** 旁观包（view）：按物品 id 缓存的只读视觉包；超过复查间隔后向服务端
     *  校对一次版本号，磁盘上最多保留 VIEW_PACKS_MAX 个。 */
    private static final int VIEW_PACKS_MAX = 60;
    /**
     * 12 h = 43,200,000 ms, compared against the modification time of the per-item "checked" file.
     */
    private static final long VIEW_RECHECK_MS = 12L * 60 * 60 * 1000;

    /** 后台静默刷新去重：同一账号的同一物品正在更新时不再重复触发。 */
    private static final Set<String> UPDATING =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** 旁观包拉取失败过的物品：本会话不再重试；本地有旧版仍照常返回。 */
    private static final Set<String> VIEW_FAILED =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keys are account/item/frame. A key is held while one background recheck runs and is removed
     * in its finally block, so a later call can schedule another.
     */
    private static final Set<String> VIEW_RECHECKING =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** 同一账号自动刷新的最小间隔。 */
    static final long AUTO_REFRESH_INTERVAL_MS = 30L * 60 * 1000;
    /**
     * Maps account to the SystemClock.elapsedRealtime() value when autoRefresh last started. That
     * clock counts from boot, so changing the wall clock does not move the 30-minute window
     * (1,800,000 ms).
     */
    private static final ConcurrentHashMap<String, Long> AUTO_CHECKED =
            new ConcurrentHashMap<>();

    /**
     * Copy-on-write lets notifyChanged iterate on the main thread while listeners are added or
     * removed from any thread.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two daemon threads named daldenia-decor, so pack work does not keep the process alive. A
     * fixed pool queues extra tasks, and every background entry point here shares it.
     */
    private static final ExecutorService IO =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "daldenia-decor");
                t.setDaemon(true);
                return t;
            });

    /**
     * One monitor object per key. Owned packs use "account/itemId" and view packs use
     * "view/account/itemId", so the two trees never block each other. Entries are never removed
     * from this map.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();
    /**
     * Serializes the read-modify-write of equipped.json across equip, equipFrame, forgetMissing
     * and forgetMissingFrames, so concurrent edits do not overwrite each other.
     */
    private static final Object EQUIP_LOCK = new Object();

    /**
     * The message is text meant for the user. ensurePackAsync passes it straight to onFailed,
     * while any other exception type falls back to a generic message.
     */
    static final class PackException extends IOException {
        PackException(String message) {
            super(message);
        }
    }

    /**
     * ensurePackAsync calls exactly one of these two methods on the main thread, or neither when
     * the activity is already finishing or destroyed.
     */
    interface PackCallback {
        /** 主线程回调，返回可直接使用的资源包目录。 */
        void onReady(File packRoot);

        void onFailed(String message);
    }

    interface Listener {
        void onDecorChanged();
    }

    private DecorStore() {
    }

    static File root(Context context) {
        // Every path below hangs off this directory, so switching account gives a different,
        // independent set of packs and equip state.
        return new File(context.getFilesDir(), "decor/" + AppStorage.voiceCallAccount(context));
    }

    private static File packsDir(Context context) {
        return new File(root(context), "packs");
    }

    private static File itemDir(Context context, long itemId) {
        return new File(packsDir(context), String.valueOf(itemId));
    }

    /** 版本号是目录名，清洗掉路径字符：任何花样都成不了穿越段。 */
    static String safeVersion(String version) {
        // Worked examples: "1.2/../x" becomes "1.2_.._x", a single segment with no separator.
        // ".hidden" becomes "v.hidden". null or "" becomes "v". Results longer than 40 characters
        // are cut to 40.
        String raw = version == null ? "" : version.trim();
        String sanitized = raw.replaceAll("[^A-Za-z0-9._-]", "_");
        if (sanitized.isEmpty() || sanitized.startsWith(".")) {
            sanitized = "v" + sanitized;
        }
        return sanitized.length() > 40 ? sanitized.substring(0, 40) : sanitized;
    }

    /** 已就绪的版本号；没有可用版本返回空串。 */
    static String currentVersion(Context context, long itemId) {
        File marker = new File(itemDir(context, itemId), FILE_CURRENT);
        try {
            // At most 64 bytes are read. A missing or larger marker throws and yields "". The
            // trimmed content must also name an existing directory under the item directory.
            String version = new String(readAll(marker, 64), StandardCharsets.UTF_8).trim();
            if (new File(itemDir(context, itemId), version).isDirectory()) {
                return version;
            }
        } catch (IOException ignored) {
        }
        return "";
    }

    /** 已就绪版本的目录，没有可用版本返回 null。 */
    static File localPack(Context context, long itemId) {
        String version = currentVersion(context, itemId);
        if (version.isEmpty()) {
            return null;
        }
        // Reached only when currentVersion has confirmed this directory exists.
        return new File(itemDir(context, itemId), version);
    }

    /** 本地已就绪的资源包（仅 current 指向的版本），可按类型过滤。 */
    static List<LocalPack> localPacks(Context context, String kindFilter) {
        // Only numeric item directories with a ready current version are listed. A missing or
        // unreadable meta.json reads as an empty object, so its kind is "" and it passes only a
        // null filter. The version field is the raw server string from meta, not the sanitized
        // directory name.
        List<LocalPack> all = new ArrayList<>();
        File[] itemDirs = packsDir(context).listFiles();
        if (itemDirs == null) {
            return all;
        }
        for (File itemDir : itemDirs) {
            long itemId;
            try {
                itemId = Long.parseLong(itemDir.getName());
            } catch (NumberFormatException ignored) {
                continue;
            }
            File packDir = localPack(context, itemId);
            if (packDir == null) {
                continue;
            }
            JSONObject meta = readJson(new File(packDir, FILE_META));
            if (kindFilter != null && !kindFilter.equals(meta.optString("kind"))) {
                continue;
            }
            all.add(new LocalPack(itemId, meta.optString("name"),
                    meta.optString("kind"), meta.optString("version")));
        }
        return all;
    }

    /**
     * Plain value holder built from meta.json. Fields may be empty strings but never null, since
     * optString returns "" for missing keys.
     */
    static final class LocalPack {
        final long itemId;
        final String name;
        final String kind;
        final String version;

        LocalPack(long itemId, String name, String kind, String version) {
            this.itemId = itemId;
            this.name = name;
            this.kind = kind;
            this.version = version;
        }
    }

    /** 阻塞式：保证本地有该资源包的可用版本并返回其目录。务必在后台线程调用。 */
    static File ensurePack(Context context, long itemId) throws IOException {
        // Step order: require a session, take the per-item lock, fetch download info, skip work if
        // the same version is already complete, then download, verify, stage, rename and switch
        // the pointer. Finally, sibling versions are pruned.
        Context appContext = context.getApplicationContext();
        String sessionToken = AuthSession.getSessionToken(appContext);
        if (sessionToken.isEmpty()) {
            throw new PackException("请先登录");
        }
        // 同一资源的下载/替换串行化，避免两个并发切换互相删目录。
        Object lock = LOCKS.computeIfAbsent(
                AppStorage.voiceCallAccount(appContext) + "/" + itemId, key -> new Object());
        // The lock is held across the network download, so a second caller for the same item waits
        // and then usually finds the version complete.
        synchronized (lock) {
            JSONObject download;
            try {
                download = DecorApi.downloadBlocking(sessionToken, itemId);
            } catch (AuthApi.ApiException error) {
                // 拿不到下载链时，本地有旧版就先用旧版；4xx 错误照常报错。
                File stale = localPack(appContext, itemId);
                // statusCode <= 0 and 5xx are treated as temporary. For example, a 503 with an
                // older pack on disk returns that pack, while a 404 throws even when a local copy
                // exists.
                if (stale != null && (error.statusCode <= 0 || error.statusCode >= 500)) {
                    return stale;
                }
                throw new PackException(error.getMessage() != null
                        ? error.getMessage() : "下载失败，请稍后再试");
            }
            // Sanitized the same way as when it was written, so it can be compared with the
            // directory name returned by currentVersion.
            String version = safeVersion(download.optString("version"));
            String kind = download.optString("kind");
            File dir = itemDir(appContext, itemId);
            File finalDir = new File(dir, version);
            String currentVersion = currentVersion(appContext, itemId);

            // 版本未变且已落盘完好：不再下载。
            if (version.equals(currentVersion) && isComplete(finalDir, kind)) {
                return finalDir;
            }

            String url = download.optString("url");
            // Only http and https links are accepted. An empty url also lands here.
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                throw new PackException("下载服务暂时不可用，请稍后再试");
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new PackException("存储空间不足，无法保存装扮");
            }

            // Fixed name per item, which is workable because the item lock admits one writer at a
            // time. download() deletes it on its own failures, and the finally block below deletes
            // it otherwise.
            File zip = new File(dir, "download.part");
            download(url, zip, download.optLong("size", -1), download.optString("sha256"));

            // Staging is a sibling of the version directory, so the later rename stays within one
            // directory.
            File staging = new File(dir, "staging-" + System.currentTimeMillis());
            try {
                if (!staging.mkdirs()) {
                    throw new PackException("存储空间不足，无法保存装扮");
                }
                if ("theme".equals(kind)) {
                    // 主题包保持 zip 原样保存。
                    if (!zip.renameTo(new File(staging, FILE_THEME_ZIP))) {
                        throw new PackException("保存主题失败");
                    }
                } else {
                    // unzip keeps only whitelisted entries, so a pack whose manifest was filtered
                    // out or missing fails the next check.
                    unzip(zip, staging);
                    if (!new File(staging, FILE_MANIFEST).isFile()) {
                        throw new PackException("资源包缺少 manifest.json");
                    }
                }
                JSONObject meta = new JSONObject();
                meta.put("item_id", itemId);
                meta.put("kind", kind);
                meta.put("name", download.optString("name"));
                // The raw server version is stored here, while the directory uses the sanitized
                // form.
                meta.put("version", download.optString("version"));
                meta.put("saved_at", System.currentTimeMillis());
                writeAtomically(new File(staging, FILE_META),
                        meta.toString().getBytes(StandardCharsets.UTF_8));

                // renameTo onto an existing non-empty directory does not replace it, so the old
                // copy is removed first. When the version equals the current one (an incomplete
                // copy), readers find no local pack until the rename completes.
                deleteRecursively(finalDir);
                if (!staging.renameTo(finalDir)) {
                    throw new PackException("保存装扮失败");
                }
                // 切换指针是原子的：崩溃要么读到旧版，要么读到完整新版。
                writeAtomically(new File(dir, FILE_CURRENT),
                        version.getBytes(StandardCharsets.UTF_8));
            } catch (PackException error) {
                // PackException already carries user text. JSON errors and writeAtomically
                // failures become the generic save message instead.
                throw error;
            } catch (Exception error) {
                throw new PackException("保存装扮失败");
            } finally {
                // After a successful rename staging no longer exists and this returns at once. On
                // failure it removes the half-built tree.
                deleteRecursively(staging);
                zip.delete();
            }
            // 清掉当前版本以外的目录。
            File[] versions = dir.listFiles();
            if (versions != null) {
                for (File old : versions) {
                    if (old.isDirectory() && !old.getName().equals(version)) {
                        deleteRecursively(old);
                    }
                }
            }
            // Themes do not notify listeners. Only bubble and frame kinds trigger a refresh.
            if ("bubble".equals(kind) || "frame".equals(kind)) {
                notifyChanged();
            }
            return finalDir;
        }
    }

    // ------------------------------------------------------------------
    // 旁观包：只读视觉缓存（files/decor_view/，不入 equipped）
    // ------------------------------------------------------------------

    private static File viewRoot(Context context) {
        // A separate tree that forgetItem never deletes. Its packs are never equipped.
        return new File(context.getFilesDir(), "decor_view/"
                + AppStorage.voiceCallAccount(context));
    }

    /** 已就绪的旁观包目录，没有可用版本返回 null。 */
    static File viewPack(Context context, long itemId) {
        // Unlike currentVersion, this requires a non-empty version and a manifest.json inside the
        // version directory.
        File dir = new File(viewRoot(context), String.valueOf(itemId));
        try {
            String version = new String(readAll(new File(dir, FILE_CURRENT), 64),
                    StandardCharsets.UTF_8).trim();
            File packDir = new File(dir, version);
            if (!version.isEmpty() && new File(packDir, FILE_MANIFEST).isFile()) {
                return packDir;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /** 本地没有就阻塞拉取；本地有就直接返回，需要复查时在后台校对版本号，
     * 不阻塞这次显示。必须在后台线程调用。 */
    static File ensureViewPack(Context context, long itemId, long frameId) throws IOException {
        Context appContext = context.getApplicationContext();
        File cached = viewPack(appContext, itemId);
        // failKey has no account part, so VIEW_FAILED entries apply to whichever account is signed
        // in during this process.
        String failKey = itemId + "/" + frameId;
        if (cached != null) {
            // Touching the item directory's modification time marks it as recently used, which
            // trimViewPacks sorts by.
            cached.getParentFile().setLastModified(System.currentTimeMillis()); // 使用即续期
            if (viewNeedsRecheck(cached) && !VIEW_FAILED.contains(failKey)) {
                // The cached pack is returned at once. The version check runs later on the pool
                // and notifies listeners if the version changes.
                recheckViewPackLater(appContext, itemId, frameId);
            }
            return cached;
        }
        if (VIEW_FAILED.contains(failKey)) {
            // No cached pack and an earlier failure this session: callers get null without a
            // network call.
            return null;
        }
        return refreshViewPack(appContext, itemId, frameId);
    }

    private static void recheckViewPackLater(Context context, long itemId, long frameId) {
        // Includes the account, unlike failKey, so the same item is rechecked separately per
        // account.
        String key = AppStorage.voiceCallAccount(context) + "/" + itemId + "/" + frameId;
        if (!VIEW_RECHECKING.add(key)) {
            return;
        }
        runInBackground(() -> {
            try {
                // Captured before the refresh, so a change of version directory name (or a first
                // copy appearing) can be detected and announced.
                File before = viewPack(context, itemId);
                File current = refreshViewPack(context, itemId, frameId);
                if (current != null && (before == null
                        || !current.getName().equals(before.getName()))) {
                    notifyChanged();
                }
            } catch (Exception ignored) {
                // 旧视觉包仍可用，刷新失败不影响本轮渲染。
            } finally {
                VIEW_RECHECKING.remove(key);
            }
        });
    }

    /** 向服务端校验当前或最新旁观包；版本变化时下载替换，失败时返回本地已有的包。 */
    private static File refreshViewPack(Context context, long itemId, long frameId)
            throws IOException {
        // May be null. Every early return below hands back whatever copy exists, so a failed
        // refresh never removes a usable pack.
        File cached = viewPack(context, itemId);
        String failKey = itemId + "/" + frameId;
        String sessionToken = AuthSession.getSessionToken(context);
        if (sessionToken.isEmpty()) {
            return cached;
        }
        Object lock = LOCKS.computeIfAbsent("view/"
                + AppStorage.voiceCallAccount(context) + "/" + itemId, key -> new Object());
        synchronized (lock) {
            // Re-read under the lock: another thread may have refreshed while this one waited, in
            // which case the fresh copy is returned without a request.
            cached = viewPack(context, itemId);
            if (cached != null && !viewNeedsRecheck(cached)) {
                return cached;
            }
            JSONObject preview;
            try {
                // A positive frameId selects the frame view request. Otherwise the item's preview
                // pack is asked for.
                preview = frameId > 0
                        ? DecorApi.frameViewBlocking(sessionToken, itemId, frameId)
                        : DecorApi.previewPackBlocking(sessionToken, itemId);
            } catch (AuthApi.ApiException error) {
                // 4xx 记为失败，本会话不再重试；其它错误下次再试。
                if (error.statusCode >= 400 && error.statusCode < 500) {
                    VIEW_FAILED.add(failKey);
                }
                return cached;
            }
            String kind = preview.optString("kind");
            if (!"frame".equals(kind) && !"bubble".equals(kind)) {
                VIEW_FAILED.add(failKey); // 旁观对非视觉物品无意义
                return cached;
            }
            String version = safeVersion(preview.optString("version"));
            File dir = new File(viewRoot(context), String.valueOf(itemId));
            // Same version on the server: only the checked stamp is renewed, which postpones the
            // next request by 12 h.
            if (cached != null && cached.getName().equals(version)) {
                markViewChecked(dir);
                return cached;
            }
            String url = preview.optString("url");
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                // A bad url or a failed mkdirs returns quietly without marking failure, so the
                // next call tries again.
                return cached;
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return cached;
            }
            File zip = new File(dir, "download.part");
            File staging = new File(dir, "staging-" + System.currentTimeMillis());
            File finalDir = new File(dir, version);
            try {
                // Inside the try, so size, hash or network failures from download() land in the
                // catch and mark the item failed for the session. View packs are always unpacked;
                // there is no theme branch.
                download(url, zip, preview.optLong("size", -1), preview.optString("sha256"));
                if (!staging.mkdirs()) {
                    return cached;
                }
                unzip(zip, staging);
                if (!new File(staging, FILE_MANIFEST).isFile()) {
                    return cached;
                }
                JSONObject meta = new JSONObject();
                meta.put("item_id", itemId);
                meta.put("kind", kind);
                meta.put("name", preview.optString("name"));
                meta.put("version", preview.optString("version"));
                // Tags the metadata so these copies can be told apart from owned packs.
                meta.put("view_only", true);
                writeAtomically(new File(staging, FILE_META),
                        meta.toString().getBytes(StandardCharsets.UTF_8));
                deleteRecursively(finalDir);
                if (!staging.renameTo(finalDir)) {
                    return cached;
                }
                writeAtomically(new File(dir, FILE_CURRENT),
                        version.getBytes(StandardCharsets.UTF_8));
                // Stamped only after the pointer switch, so an interrupted download is retried on
                // the next call.
                markViewChecked(dir);
            } catch (Exception error) {
                // 下载或落盘失败：本会话不再重试。
                VIEW_FAILED.add(failKey);
                return cached;
            } finally {
                deleteRecursively(staging);
                zip.delete();
            }
            // Prunes other version directories as ensurePack does. The checked file is kept
            // because it is not a directory.
            File[] versions = dir.listFiles();
            if (versions != null) {
                for (File old : versions) {
                    if (old.isDirectory() && !old.getName().equals(version)) {
                        deleteRecursively(old);
                    }
                }
            }
            // Trimming runs only after a new download, the only path here that adds an item
            // directory.
            trimViewPacks(context);
            return finalDir;
        }
    }

    private static boolean viewNeedsRecheck(File packDir) {
        // The stamp lives in the item directory, shared by all versions. Example: stamped 13 h ago
        // gives 46,800,000 ms > 43,200,000, so a recheck is due. A missing stamp also counts as
        // due.
        File checked = new File(packDir.getParentFile(), "checked");
        return !checked.isFile()
                || System.currentTimeMillis() - checked.lastModified() > VIEW_RECHECK_MS;
    }

    private static void markViewChecked(File viewDir) {
        try {
            // Errors are ignored. The worst outcome is that the next call rechecks again.
            writeAtomically(new File(viewDir, "checked"),
                    String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    private static void trimViewPacks(Context context) {
        File[] dirs = viewRoot(context).listFiles(File::isDirectory);
        if (dirs == null || dirs.length <= VIEW_PACKS_MAX) {
            return;
        }
        // Oldest modification time first. For example, with 63 item directories the first 3 in
        // sorted order are deleted, leaving 60.
        Arrays.sort(dirs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < dirs.length - VIEW_PACKS_MAX; i++) {
            deleteRecursively(dirs[i]);
        }
    }

    /** 异步拉取：本地已有最新版时也照常把目录回给调用方。 */
    static void ensurePackAsync(Activity activity, long itemId, PackCallback callback) {
        // Work uses the application context. The activity is used only on the main thread, to drop
        // the callback once it is finishing or destroyed.
        Context appContext = activity.getApplicationContext();
        IO.execute(() -> {
            File result = null;
            String message = "下载失败，请稍后再试";
            try {
                result = ensurePack(appContext, itemId);
                // Cleared only on success, so a null message reaching onFailed is not possible.
                message = null;
            } catch (PackException error) {
                message = error.getMessage();
            } catch (Exception error) {
                // 保持默认文案
            }
            File packDir = result;
            String finalMessage = message;
            MAIN.post(() -> {
                // Neither callback runs in this case, so callers must not rely on always being
                // called back.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (packDir != null) {
                    callback.onReady(packDir);
                } else {
                    callback.onFailed(finalMessage);
                }
            });
        });
    }

    /** 后台静默刷新：本地已有的资源包版本与服务端不一致时，在后台更新到新版。 */
    static void refreshOutdated(Context context, List<DecorItem> items) {
        // Only items already present locally are updated. Items with no local pack, with an empty
        // server version, or whose sanitized server version matches the current directory are
        // skipped.
        Context appContext = context.getApplicationContext();
        for (DecorItem item : items) {
            String local = currentVersion(appContext, item.id);
            if (local.isEmpty() || local.equals(safeVersion(item.version)) || item.version.isEmpty()) {
                continue;
            }
            String key = AppStorage.voiceCallAccount(appContext) + "/" + item.id;
            // add() returns false while a refresh for this account/item is queued or running, so
            // repeated calls do not stack tasks.
            if (!UPDATING.add(key)) {
                continue;
            }
            IO.execute(() -> {
                try {
                    // ensurePack asks for download details again and repeats the version check
                    // itself, so a race with another update only costs a request.
                    ensurePack(appContext, item.id);
                } catch (Exception ignored) {
                    // 后台静默失败，本地旧版仍可用。
                } finally {
                    UPDATING.remove(key);
                }
            });
        }
    }

    /** 自动刷新已拥有的气泡和头像框。功能关闭或未登录时不发请求；
     * 每个账号在 AUTO_REFRESH_INTERVAL_MS 内只查一次。 */
    static void autoRefresh(Context context) {
        // Returns early when the context is null, when the feature flag is off, or when there is
        // no session. None of these uses the interval.
        if (context == null || !FeatureFlags.decorShop(context.getApplicationContext())) {
            return;
        }
        Context appContext = context.getApplicationContext();
        String sessionToken = AuthSession.getSessionToken(appContext);
        if (sessionToken.isEmpty()) {
            return;
        }
        String account = AppStorage.voiceCallAccount(appContext);
        long now = SystemClock.elapsedRealtime();
        Long lastChecked = AUTO_CHECKED.get(account);
        if (lastChecked != null && now - lastChecked < AUTO_REFRESH_INTERVAL_MS) {
            return;
        }
        // Recorded before the work starts, so overlapping calls inside 30 min return at once.
        // Example: a call 10 min (600,000 ms) after the last one is skipped.
        AUTO_CHECKED.put(account, now);
        IO.execute(() -> {
            try {
                for (String kind : new String[]{"bubble", "frame"}) {
                    // Both kinds are fetched one after another on one pool thread. Any exception
                    // ends the loop for both kinds.
                    List<DecorItem> mine = DecorApi.mineAllBlocking(sessionToken, kind, 200);
                    refreshOutdated(appContext, mine);
                    // 已穿戴但本地没有资源包的物品：仍在拥有列表里就安排拉取。
                    long equipped = "bubble".equals(kind)
                            ? equippedForUser(appContext) : frameForUser(appContext);
                    // Skipped when nothing is equipped for the user or a local pack already exists
                    // for it.
                    if (equipped <= 0 || !currentVersion(appContext, equipped).isEmpty()) {
                        continue;
                    }
                    for (DecorItem item : mine) {
                        if (item.id == equipped) {
                            // The item is handed over only when it is still in the owned list, for
                            // both the bubble and the frame kind.
                            DecorBubblePack.fetchLater(appContext, equipped);
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Removing the timestamp lets the next call retry at once instead of waiting out
                // the interval.
                AUTO_CHECKED.remove(account); // 失败不占用间隔，下次再查
            }
        });
    }

    private static boolean isComplete(File packDir, String kind) {
        if (!packDir.isDirectory()) {
            return false;
        }
        // Themes are stored as the raw zip, so completeness is checked by a different marker file
        // than for other kinds.
        String marker = "theme".equals(kind) ? FILE_THEME_ZIP : FILE_MANIFEST;
        return new File(packDir, marker).isFile();
    }

    // ------------------------------------------------------------------
    // 下载 + 校验
    // ------------------------------------------------------------------

    private static void download(String url, File target, long expectedSize, String expectedSha256)
            throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = MonitoredConnection.open(new URL(url));
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // 403 and 410 are reported as an expired link, so the user can retry and get a fresh
            // link. Any other non-200 status shows its code.
            if (code == 410 || code == 403) {
                // 下载链接已失效，需要重新获取。
                throw new PackException("下载链接已失效，请重试");
            }
            if (code != 200) {
                throw new PackException("下载失败（HTTP " + code + "）");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                // The file is written and hashed in one pass. The cap aborts as soon as the
                // running total passes 40 MiB, whatever size the server announced.
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_DOWNLOAD_BYTES) {
                        throw new PackException("资源包太大");
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // A non-positive expected size (the -1 default) skips this check.
            if (expectedSize > 0 && total != expectedSize) {
                throw new PackException("下载不完整，请重试");
            }
            String expectedHash = expectedSha256 == null
                    ? "" : expectedSha256.trim().toLowerCase(Locale.ROOT);
            // An empty expected hash skips verification. The expected value is trimmed and
            // lower-cased to match hex()'s output.
            if (!expectedHash.isEmpty() && !expectedHash.equals(hex(digest.digest()))) {
                throw new PackException("文件校验失败，请重试");
            }
        } catch (PackException error) {
            // The partial file is removed on any verification or network failure. For the
            // missing-algorithm case nothing has been written yet.
            target.delete();
            throw error;
        } catch (IOException error) {
            target.delete();
            throw new PackException("网络连接失败，请稍后再试");
        } catch (NoSuchAlgorithmException error) {
            throw new PackException("下载失败");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Formatting a byte with %02x gives its unsigned value, so -1 becomes "ff". A 32-byte
            // SHA-256 digest becomes 64 characters.
            builder.append(String.format(Locale.ROOT, "%02x", b));
        }
        return builder.toString();
    }

    /** 受控解压：拒绝任何穿越目录的条目名与白名单外的文件类型。 */
    static void unzip(File zip, File destDir) throws IOException {
        // The trailing separator stops a sibling such as staging-12x from passing the prefix test
        // meant for staging-12.
        String destPath = destDir.getCanonicalPath() + File.separator;
        long totalWritten = 0;
        int entries = 0;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
                new FileInputStream(zip)))) {
            ZipEntry entry;
            byte[] buffer = new byte[16 * 1024];
            while ((entry = zin.getNextEntry()) != null) {
                entries++;
                if (entries > MAX_ENTRIES) {
                    throw new PackException("资源包内容异常");
                }
                String name = entry.getName();
                // Directory entries are skipped. Parent directories are created on demand for the
                // files that are kept.
                if (entry.isDirectory() || !allowedEntry(name)) {
                    zin.closeEntry();
                    continue;
                }
                File outFile = new File(destDir, name);
                // Any entry whose canonical path leaves destDir is skipped silently rather than
                // failing the whole pack.
                if (!outFile.getCanonicalPath().startsWith(destPath)) {
                    zin.closeEntry();
                    continue;
                }
                File parent = outFile.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new PackException("保存装扮失败");
                }
                long entrySize = 0;
                try (OutputStream out = new FileOutputStream(outFile)) {
                    int read;
                    while ((read = zin.read(buffer)) != -1) {
                        entrySize += read;
                        totalWritten += read;
                        // Checked per chunk of real decompressed data, so an entry that lies about
                        // its size still stops at 8 MiB, or at 32 MiB across the whole archive.
                        if (entrySize > MAX_ENTRY_BYTES || totalWritten > MAX_TOTAL_BYTES) {
                            throw new PackException("资源包太大");
                        }
                        out.write(buffer, 0, read);
                    }
                }
                zin.closeEntry();
            }
        }
    }

    static boolean allowedEntry(String name) {
        // Rejects names containing "..", backslashes or colons, leading slashes, and names over
        // 200 characters. Note that "a..png" is rejected too.
        if (name == null || name.isEmpty() || name.length() > 200 || name.contains("..")
                || name.startsWith("/") || name.contains("\\") || name.contains(":")) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // manifest.json and theme.json match only at the top level, because equals is used, in any
        // letter case. Images may sit at any depth; for example "img/a.PNG" passes and
        // "sub/manifest.json" does not.
        return lower.equals(FILE_MANIFEST) || lower.equals("theme.json")
                || lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    // ------------------------------------------------------------------
    // 装扮配置（哪个气泡皮肤装到谁身上）
    // ------------------------------------------------------------------

    /**
     * 设置一个目标（用户或某个角色）当前穿戴的气泡皮肤。
     * itemId <= 0 表示卸下。name 记下供显示名使用。
     */
    static void equip(Context context, String targetKey, long itemId, String name) {
        // A null targetKey means the user. The user slot stores 0 on unequip, while a character
        // key is removed. The names map only grows, and unequipping leaves names in place.
        synchronized (EQUIP_LOCK) {
            JSONObject equipped = readEquipped(context);
            try {
                if (targetKey == null) {
                    equipped.put("user", Math.max(0L, itemId));
                } else {
                    JSONObject characters = equipped.optJSONObject("characters");
                    if (characters == null) {
                        characters = new JSONObject();
                    }
                    if (itemId > 0) {
                        characters.put(targetKey, itemId);
                    } else {
                        characters.remove(targetKey);
                    }
                    equipped.put("characters", characters);
                }
                if (itemId > 0 && name != null && !name.isEmpty()) {
                    JSONObject nameMap = equipped.optJSONObject("names");
                    if (nameMap == null) {
                        nameMap = new JSONObject();
                    }
                    nameMap.put(String.valueOf(itemId), name);
                    equipped.put("names", nameMap);
                }
                equipped.put("updated_at", System.currentTimeMillis());
                File file = new File(root(context), FILE_EQUIPPED);
                File parent = file.getParentFile();
                // The account root may not exist yet when nothing has been downloaded.
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                writeAtomically(file, equipped.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // 写盘失败时忽略。
            }
        }
        // Posted outside the lock and even when the write failed, so listeners always re-read the
        // current state.
        notifyChanged();
    }

    /** 某个目标当前穿戴的气泡皮肤 itemId，未装返回 0。 */
    static long equippedFor(Context context, String targetKey) {
        if (targetKey == null || targetKey.isEmpty()) {
            return 0;
        }
        JSONObject equipped = readEquipped(context);
        JSONObject characters = equipped.optJSONObject("characters");
        if (characters == null) {
            return 0;
        }
        // Negative stored values read as 0, as does a missing key or a non-numeric value.
        return Math.max(0L, characters.optLong(targetKey, 0));
    }

    static long equippedForUser(Context context) {
        return Math.max(0L, readEquipped(context).optLong("user", 0));
    }

    /** 已穿戴装扮的显示名：优先穿戴时记下的名字，回退到本地版本元数据。 */
    static String nameOf(Context context, long itemId) {
        // A name saved at equip time wins. Otherwise meta.json of the owned pack is used; view
        // packs are not consulted.
        if (itemId <= 0) {
            return "";
        }
        JSONObject local = readEquipped(context).optJSONObject("names");
        String name = local == null ? "" : local.optString(String.valueOf(itemId), "");
        if (!name.isEmpty()) {
            return name;
        }
        File packDir = localPack(context, itemId);
        return packDir == null ? "" : readJson(new File(packDir, FILE_META)).optString("name");
    }

    /**
     * 一个装扮物品下线：把所有穿戴它的目标（气泡和头像框）都卸下，并删本地素材。
     */
    static void forgetItem(Context context, long itemId) {
        if (itemId <= 0) {
            return;
        }
        // Each equip/equipFrame call takes EQUIP_LOCK on its own and posts its own notification,
        // so listeners may fire several times.
        if (equippedForUser(context) == itemId) {
            equip(context, null, 0, null);
        }
        if (frameForUser(context) == itemId) {
            equipFrame(context, null, 0, null);
        }
        for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(context)) {
            if (equippedFor(context, summary.id) == itemId) {
                equip(context, summary.id, 0, null);
            }
            if (frameFor(context, summary.id) == itemId) {
                equipFrame(context, summary.id, 0, null);
            }
        }
        Object lock = LOCKS.computeIfAbsent(
                AppStorage.voiceCallAccount(context.getApplicationContext()) + "/" + itemId,
                key -> new Object());
        // Same lock key as ensurePack, so the delete waits for a download of this item that is in
        // progress.
        synchronized (lock) {
            deleteRecursively(itemDir(context, itemId));
        }
        notifyChanged();
    }

    /**
     * 物品库存清理：传入库存中仍存在的 id 全集，把引用了不存在 id 的气泡穿戴
     * 一律卸下（含用户自己）。
     */
    static void forgetMissing(Context context, Set<Long> existingIds) {
        // Bubble counterpart of forgetMissingFrames. The user slot is reset to 0, and character
        // entries not in existingIds are removed.
        boolean changed = false;
        synchronized (EQUIP_LOCK) {
            JSONObject equipped = readEquipped(context);
            try {
                boolean dirty = false;
                long user = equipped.optLong("user", 0);
                if (user > 0 && !existingIds.contains(user)) {
                    equipped.put("user", 0L);
                    dirty = true;
                }
                JSONObject characters = equipped.optJSONObject("characters");
                if (characters != null) {
                    Set<String> stale = new HashSet<>();
                    Iterator<String> keys = characters.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A non-numeric value reads as 0 and is dropped unless existingIds
                        // contains 0.
                        if (!existingIds.contains(characters.optLong(key, 0))) {
                            stale.add(key);
                        }
                    }
                    // Keys are collected first and removed afterwards, so the key iterator is not
                    // used while the object changes.
                    for (String key : stale) {
                        characters.remove(key);
                    }
                    if (!stale.isEmpty()) {
                        dirty = true;
                    }
                }
                // Written only when something changed. A dirty state can only come from an
                // existing file, so its directory already exists.
                if (dirty) {
                    writeAtomically(new File(root(context), FILE_EQUIPPED),
                            equipped.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Left false if the write throws, so listeners are told only about changes that
                // reached disk.
                changed = dirty;
            } catch (Exception ignored) {
                // 尽力而为：写盘失败时不通知变更。
            }
        }
        if (changed) {
            notifyChanged();
        }
    }

    // ------------------------------------------------------------------
    // 头像装扮（头像框，独立于气泡皮肤）
    // ------------------------------------------------------------------

    /** 设置头像框；itemId <= 0 卸下。name 记下供显示名使用。 */
    static void equipFrame(Context context, String targetKey, long itemId, String name) {
        // Frame counterpart of equip, using frame_user and frame_characters but the same names
        // map, so one item id has one display name across both.
        synchronized (EQUIP_LOCK) {
            JSONObject equipped = readEquipped(context);
            try {
                if (targetKey == null) {
                    equipped.put("frame_user", Math.max(0L, itemId));
                } else {
                    JSONObject frames = equipped.optJSONObject("frame_characters");
                    if (frames == null) {
                        frames = new JSONObject();
                    }
                    if (itemId > 0) {
                        frames.put(targetKey, itemId);
                    } else {
                        frames.remove(targetKey);
                    }
                    equipped.put("frame_characters", frames);
                }
                if (itemId > 0 && name != null && !name.isEmpty()) {
                    JSONObject nameMap = equipped.optJSONObject("names");
                    if (nameMap == null) {
                        nameMap = new JSONObject();
                    }
                    nameMap.put(String.valueOf(itemId), name);
                    equipped.put("names", nameMap);
                }
                equipped.put("updated_at", System.currentTimeMillis());
                File file = new File(root(context), FILE_EQUIPPED);
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                writeAtomically(file, equipped.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        notifyChanged();
    }

    static long frameFor(Context context, String characterKey) {
        if (characterKey == null || characterKey.isEmpty()) {
            return 0;
        }
        JSONObject frames = readEquipped(context).optJSONObject("frame_characters");
        // Same 0 fallbacks as equippedFor: empty key, no map, missing key or a negative value.
        return frames == null ? 0 : Math.max(0L, frames.optLong(characterKey, 0));
    }

    static long frameForUser(Context context) {
        return Math.max(0L, readEquipped(context).optLong("frame_user", 0));
    }

    /** 库存清理：引用了不存在 id 的头像框穿戴一并卸下。 */
    static void forgetMissingFrames(Context context, Set<Long> existingIds) {
        // Frame counterpart of forgetMissing, with the same collect-then-remove and
        // notify-only-after-write rules.
        boolean changed = false;
        synchronized (EQUIP_LOCK) {
            JSONObject equipped = readEquipped(context);
            try {
                boolean dirty = false;
                long user = equipped.optLong("frame_user", 0);
                if (user > 0 && !existingIds.contains(user)) {
                    equipped.put("frame_user", 0L);
                    dirty = true;
                }
                JSONObject frames = equipped.optJSONObject("frame_characters");
                if (frames != null) {
                    Set<String> stale = new HashSet<>();
                    Iterator<String> keys = frames.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!existingIds.contains(frames.optLong(key, 0))) {
                            stale.add(key);
                        }
                    }
                    for (String key : stale) {
                        frames.remove(key);
                    }
                    if (!stale.isEmpty()) {
                        dirty = true;
                    }
                }
                if (dirty) {
                    writeAtomically(new File(root(context), FILE_EQUIPPED),
                            equipped.toString().getBytes(StandardCharsets.UTF_8));
                }
                changed = dirty;
            } catch (Exception ignored) {
            }
        }
        if (changed) {
            notifyChanged();
        }
    }

    private static JSONObject readEquipped(Context context) {
        // A missing or corrupt file reads as an empty object, so every getter returns 0 and every
        // editor starts fresh.
        return readJson(new File(root(context), FILE_EQUIPPED));
    }

    // ------------------------------------------------------------------
    // 监听与主线程派发
    // ------------------------------------------------------------------

    static void addListener(Listener listener) {
        if (listener != null) {
            // addIfAbsent keeps a listener from being called twice for one change.
            LISTENERS.addIfAbsent(listener);
        }
    }

    static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    static void notifyChanged() {
        // Always posted, even from the main thread, so listeners run after the caller's current
        // work. Each call produces one pass over the listeners.
        MAIN.post(() -> {
            for (Listener listener : LISTENERS) {
                listener.onDecorChanged();
            }
        });
    }

    // ------------------------------------------------------------------
    // IO 工具
    // ------------------------------------------------------------------

    static void runInBackground(Runnable task) {
        IO.execute(task);
    }

    static JSONObject readJson(File file) {
        try {
            // Capped at 512 KiB. Any read or parse failure returns an empty object, which is why
            // callers rely on opt* defaults.
            return new JSONObject(new String(readAll(file, 512 * 1024), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    static byte[] readAll(File file, int maxBytes) throws IOException {
        // Throws for missing files, directories and files over maxBytes. For example, a current
        // marker over 64 bytes is treated as absent.
        if (!file.isFile() || file.length() > maxBytes) {
            throw new IOException("unreadable");
        }
        try (InputStream in = new FileInputStream(file)) {
            int size = (int) file.length();
            byte[] data = new byte[size];
            int offset = 0;
            // read may return fewer bytes than asked, so it loops. If the file shrinks meanwhile,
            // the shorter data is returned as a trimmed copy.
            while (offset < size) {
                int read = in.read(data, offset, size - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return offset == size ? data : Arrays.copyOf(data, offset);
        }
    }

    private static void writeAtomically(File file, byte[] data) throws IOException {
        // The temp file sits beside the target so the rename stays in one directory. A stale .tmp
        // from an earlier run is overwritten.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        if (!tmp.renameTo(file)) {
            // Second attempt for the case where renameTo does not replace an existing file.
            // Between the delete and the retry the target is briefly absent, and readers see the
            // empty defaults.
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("rename failed");
            }
        }
    }

    static void deleteRecursively(File file) {
        // null and missing paths are ignored. Failed deletions are not reported, so removal is
        // best effort.
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for unreadable directories. The directory delete is then still
        // tried, and fails if it is not empty.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
