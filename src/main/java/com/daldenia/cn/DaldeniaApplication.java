/*
 * Runs one-time process startup in onCreate and tracks activity lifecycles to work out whether the
 * app is in the foreground. A started-activity counter rises in onActivityStarted and falls in
 * onActivityStopped. Its 0→1 step fires the foreground hooks and its →0 step fires the background
 * hooks, but a stop caused by a configuration change skips the background hooks. Weak references
 * to created activities let recreateActivities restart them. A separate counter records how many
 * real foreground entries have happened.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class DaldeniaApplication extends Application {
    /**
     * Number of activities between onStart and onStop; any value above zero means the app is
     * visible.
     */
    private static final AtomicInteger STARTED_ACTIVITIES = new AtomicInteger();
    /**
     * Counts only foreground entries that do not follow a configuration-change stop, so a rotation
     * does not add to it.
     */
    private static final AtomicInteger FOREGROUND_ENTRIES = new AtomicInteger();
    /**
     * Weak references keep this list from holding activities alive; onActivityDestroyed prunes it.
     */
    private static final List<WeakReference<Activity>> ACTIVITIES = new ArrayList<>();
    /**
     * Each stop sets this from isChangingConfigurations and each start clears it, so a rotation's
     * stop→start pair is not treated as leaving and re-entering the app.
     */
    private static volatile boolean stoppedForConfigurationChange;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // UiText is initialised here against the base context and again in onCreate with the
        // application itself.
        UiText.init(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirstRunDefaults.resolve(this);
        UiText.init(this);
        RechargeDiscount.init(this);
        ThemeSettings.apply(this);
        ThemeSettings.applyPaletteToApplication(this);
        AppFont.initialize(this);
        PluginSettings.applyDefaults(this);
        AuthApi.initialize(this);
        ServerRouter.startWatchdog(this);
        // Pending context compaction resumes only when a session is signed in.
        if (AuthSession.isSignedIn(this)) ContextCompactor.resumePendingAsync(this);
        InboxPullWorker.ensureScheduled(this);
        ImageTasks.resume(this);
        LegacyThinkingCleanup.runInBackground(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                // The platform calls onActivityPreCreated only on Android 10 (Q) and later, so the
                // palette is applied before the activity's own onCreate there.
                ThemeSettings.applyPalette(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Below Q the pre-created callback never fires, so the palette is applied here
                // instead; on Q and later it was already applied above.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ThemeSettings.applyPalette(activity);
                PageTransitions.apply(activity);
                ACTIVITIES.add(new WeakReference<>(activity));
            }
            @Override
            public void onActivityResumed(Activity activity) {
                PageTransitions.apply(activity);
                InAppMessagePopup.onActivityResumed(activity);
                RechargeDiscount.onActivityResumed(activity);
            }
            @Override public void onActivityPaused(Activity activity) {
                InAppMessagePopup.onActivityPaused(activity);
            }
            @Override
            public void onActivityStarted(Activity activity) {
                AppFont.attach(activity);
                SessionGate.onActivityStarted(activity);
                // getAndIncrement returns the previous count, so 0 means this is the first started
                // activity.
                if (STARTED_ACTIVITIES.getAndIncrement() == 0) {
                    // After a configuration change the new activity starts with the count back at
                    // 0, but the flag is still true. The entry counter and RechargeDiscount's
                    // foreground call are therefore skipped, while the hooks below still run on
                    // every 0→1 step.
                    if (!stoppedForConfigurationChange) {
                        FOREGROUND_ENTRIES.incrementAndGet();
                        RechargeDiscount.onAppForeground();
                    }
                    KeepAliveService.onAppForeground(activity);
                    GroupRoomSync.onAppForeground(activity);
                    CatfoodHeartbeat.onAppForeground(activity);
                    WakeCenter.onAppForeground(activity);
                    CharacterFloats.onAppForeground();
                }
                // Cleared after every start so that only the stop→start pair right after a
                // configuration change is affected.
                stoppedForConfigurationChange = false;
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override
            public void onActivityStopped(Activity activity) {
                // This must be recorded before the count check below, because that check and the
                // next onActivityStarted both read it.
                stoppedForConfigurationChange = activity.isChangingConfigurations();
                // Math.max clamps the count at 0, so an unmatched stop cannot drive it negative
                // and block later foreground detection.
                if (STARTED_ACTIVITIES.updateAndGet(count -> Math.max(0, count - 1)) == 0
                        && !stoppedForConfigurationChange) {
                    KeepAliveService.onAppBackground(activity);
                    RechargeDiscount.onAppBackground();
                    GroupRoomSync.onAppBackground(activity);
                    CatfoodHeartbeat.onAppBackground();
                    WakeCenter.onAppBackground();
                    CharacterFloats.onAppBackground(activity);
                }
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Drops this activity and also any references the garbage collector has already
                // cleared.
                ACTIVITIES.removeIf(reference -> {
                    Activity current = reference.get();
                    return current == null || current == activity;
                });
            }
        });
    }

    /**
     * Public form of the started-count check; inForeground gives the same answer within the
     * package.
     */
    public static boolean isAppInForeground() {
        return STARTED_ACTIVITIES.get() > 0;
    }

    static boolean inForeground() {
        return STARTED_ACTIVITIES.get() > 0;
    }

    static void recreateActivities() {
        // Iterating over a copy keeps list changes made while activities recreate from disturbing
        // this loop.
        for (WeakReference<Activity> reference : new ArrayList<>(ACTIVITIES)) {
            Activity activity = reference.get();
            // Finishing or destroyed activities, and any AuthActivity, are left alone.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()
                    && !(activity instanceof AuthActivity)) {
                activity.recreate();
            }
        }
    }

    public static int foregroundEntryCount() {
        return FOREGROUND_ENTRIES.get();
    }
}
