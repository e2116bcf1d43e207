package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/** Screen tests: the home as a cold start sees it, visible views by text, hint or description, clicks. */
abstract class ScreenTest extends AppTest {
    private final List<Activity> live = new ArrayList<>();
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle state) { live.add(activity); }
        @Override public void onActivityDestroyed(Activity activity) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    };

    @Before
    public void trackActivities() {
        ((Application) app).registerActivityLifecycleCallbacks(tracker);
    }

    /**
     * Closes the dialogs the test left showing (some screens ask a static "is it showing") and takes
     * the windows down, so no screen of this test draws into the next; AppTest then destroys them.
     */
    @After
    public void closeWindows() {
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        for (Activity activity : live) {
            View decor = activity.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow()) activity.getWindowManager().removeViewImmediate(decor);
        }
        ((Application) app).unregisterActivityLifecycleCallbacks(tracker);
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Waits until the latest dialog shows a text starting with the prefix; returns that dialog. */
    static View dialogShows(String prefix) {
        try {
            waitFor(() -> ShadowDialog.getLatestDialog() != null && text(sheet(), prefix) != null, 30_000);
        } catch (AssertionError error) {
            throw new AssertionError("no dialog shows: " + prefix);
        }
        return sheet();
    }

    private static boolean rewardShown() {
        return "获得 10 猫粮".equals(toast()) || ShadowDialog.getLatestDialog() != null && text(sheet(), "获得 10 猫粮") != null;
    }

    /** Lets the home's check-in reward show, then closes what popped up, so it covers no later sheet. */
    static void rewardHad() {
        for (int second = 0; second < 30 && !rewardShown(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(rewardShown());
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) dialog.dismiss();
        }
    }

    /** Confirms the latest action dialog (its primary button). */
    static void confirm() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm) != null, 30_000);
        click(sheet().findViewById(R.id.actionDialogConfirm));
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Clicks the view, or the nearest ancestor that takes clicks (a label inside a row). */
    static void click(View view) {
        assertNotNull(view);
        View target = handler(view);
        assertNotNull("nothing takes the click on " + view, target);
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the first visible text starting with the prefix that something takes clicks for. */
    static void tap(View root, String prefix) {
        Predicate<View> match = v -> v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().startsWith(prefix) && handler(v) != null;
        try {
            waitFor(() -> find(root, match) != null, 30_000);
        } catch (AssertionError error) {
            throw new AssertionError("nothing to tap: " + prefix);
        }
        click(find(root, match));
    }

    private static View handler(View view) {
        for (View up = view; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
            if (up.hasOnClickListeners()) return up;
        }
        return null;
    }

    /** The home screen, focused, once features.php has answered, as a user past the first-run setup sees it. */
    MainActivity home() {
        freshProcess();
        AppInitSetup.markDone(app);
        app.getSharedPreferences("onboarding_guide", 0).edit().putBoolean("offered", true).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        waitFor(() -> FeatureFlags.decorShop(app), 30_000);
        return home;
    }

    /** The process statics a cold start begins with: no screen started, no launch popup had or owed. */
    private static void freshProcess() {
        try {
            ((AtomicInteger) field(DaldeniaApplication.class, "STARTED_ACTIVITIES")).set(0);
            Arrays.fill((boolean[]) field(LaunchPopups.class, "shown"), false);
            ((List<?>) field(LaunchPopups.class, "tickets")).clear();
            ((List<?>) field(LaunchPopups.class, "offers")).clear();
            Field showing = AppInitSetup.class.getDeclaredField("showing");
            showing.setAccessible(true);
            showing.set(null, false);
            StickerStore.invalidateCache();
            Field discountPending = RechargeDiscount.class.getDeclaredField("pending");
            discountPending.setAccessible(true);
            discountPending.set(null, true);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    private static Object field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Waits for the activity to open a link (ACTION_VIEW), passing over other screens it started. */
    static Intent opened(Activity from) {
        waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) shadowOf(from).getNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        }, 30_000);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the screen of the given class the activity asked for, passing over system screens it started. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            boolean system = next != null && next.getComponent() == null;
            if (system) shadowOf(from).getNextStartedActivity();
            return next != null && !system;
        }, 30_000);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A visible TextView (not an input) whose text starts with the prefix. */
    static TextView text(View root, String prefix) {
        return (TextView) find(root, v -> v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().startsWith(prefix));
    }

    /** A visible TextView (not an input) showing exactly this text. */
    static TextView exact(View root, String value) {
        return (TextView) find(root, v -> v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().equals(value));
    }

    static EditText hint(View root, String prefix) {
        return (EditText) find(root, v -> v instanceof EditText && ((EditText) v).getHint() != null
                && ((EditText) v).getHint().toString().startsWith(prefix));
    }

    static View described(View root, String prefix) {
        return find(root, v -> v.getContentDescription() != null
                && v.getContentDescription().toString().startsWith(prefix));
    }

    static View waitDescribed(View root, String prefix) {
        try {
            waitFor(() -> described(root, prefix) != null, 30_000);
        } catch (AssertionError error) {
            throw new AssertionError("nothing described: " + prefix);
        }
        return described(root, prefix);
    }

    /** Waits until a visible TextView starting with the prefix shows, and returns it. */
    static TextView shows(View root, String prefix) {
        try {
            waitFor(() -> text(root, prefix) != null, 30_000);
        } catch (AssertionError error) {
            StringBuilder seen = new StringBuilder();
            find(root, v -> {
                if (v instanceof TextView) seen.append(" | ").append(((TextView) v).getText());
                return false;
            });
            throw new AssertionError("not shown: " + prefix + "; shown:" + seen);
        }
        return text(root, prefix);
    }

    static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
