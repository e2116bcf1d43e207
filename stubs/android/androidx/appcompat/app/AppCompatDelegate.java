// Stand-in for androidx.appcompat.app.AppCompatDelegate (library not served here): the members this app calls.
package androidx.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Day/night handling for {@link AppCompatActivity}. A forced mode (YES/NO) is applied as an
 * override of the activity's configuration uiMode when its base context is attached; other modes
 * follow the system. Changing the default or local mode recreates the live activities whose
 * day/night state would change.
 */
public class AppCompatDelegate {
    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;
    public static final int MODE_NIGHT_UNSPECIFIED = -100;

    private static int defaultNightMode = MODE_NIGHT_UNSPECIFIED;
    private static final ArrayList<WeakReference<AppCompatDelegate>> ACTIVE = new ArrayList<>();

    private final AppCompatActivity activity;
    private int localNightMode = MODE_NIGHT_UNSPECIFIED;
    private boolean attached;
    /** The Configuration night bits the activity was given when attached. */
    private int appliedNight;

    AppCompatDelegate(AppCompatActivity activity) {
        this.activity = activity;
    }

    public static void setDefaultNightMode(int mode) {
        if (mode != MODE_NIGHT_NO && mode != MODE_NIGHT_YES && mode != MODE_NIGHT_FOLLOW_SYSTEM
                && mode != MODE_NIGHT_UNSPECIFIED) {
            android.util.Log.d("AppCompatDelegate", "setDefaultNightMode() called with an unknown mode");
            return;
        }
        if (defaultNightMode == mode) return;
        defaultNightMode = mode;
        ArrayList<AppCompatDelegate> live;
        synchronized (ACTIVE) {
            live = activeDelegates();
        }
        for (AppCompatDelegate delegate : live) delegate.applyDayNight();
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }

    public void setLocalNightMode(int mode) {
        if (localNightMode == mode) return;
        localNightMode = mode;
        if (attached) applyDayNight();
    }

    public int getLocalNightMode() {
        return localNightMode;
    }

    private int effectiveMode() {
        return localNightMode != MODE_NIGHT_UNSPECIFIED ? localNightMode : defaultNightMode;
    }

    /** Night bits wanted for the given base context, or UNDEFINED when the system decides. */
    private int forcedNight() {
        int mode = effectiveMode();
        if (mode == MODE_NIGHT_YES) return Configuration.UI_MODE_NIGHT_YES;
        if (mode == MODE_NIGHT_NO) return Configuration.UI_MODE_NIGHT_NO;
        return Configuration.UI_MODE_NIGHT_UNDEFINED;
    }

    /** Called by the activity right after its base context is attached. */
    void onAttachBaseContext(Context base) {
        int night = forcedNight();
        if (night != Configuration.UI_MODE_NIGHT_UNDEFINED) {
            Configuration override = new Configuration();
            override.uiMode = night;
            activity.applyOverrideConfiguration(override);
            appliedNight = night;
        } else {
            appliedNight = base.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        }
        attached = true;
        synchronized (ACTIVE) {
            ACTIVE.add(new WeakReference<>(this));
        }
    }

    void onDestroy() {
        synchronized (ACTIVE) {
            for (Iterator<WeakReference<AppCompatDelegate>> it = ACTIVE.iterator(); it.hasNext(); ) {
                AppCompatDelegate delegate = it.next().get();
                if (delegate == null || delegate == this) it.remove();
            }
        }
    }

    private void applyDayNight() {
        if (!attached || activity.isFinishing() || activity.isDestroyed()) return;
        int night = forcedNight();
        if (night == Configuration.UI_MODE_NIGHT_UNDEFINED) {
            night = activity.getApplicationContext().getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
        }
        if (night != appliedNight) activity.recreate();
    }

    private static ArrayList<AppCompatDelegate> activeDelegates() {
        ArrayList<AppCompatDelegate> live = new ArrayList<>();
        for (Iterator<WeakReference<AppCompatDelegate>> it = ACTIVE.iterator(); it.hasNext(); ) {
            AppCompatDelegate delegate = it.next().get();
            if (delegate == null) it.remove();
            else live.add(delegate);
        }
        return live;
    }
}
