package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

/** View lookups for screen tests: visible views by text, hint or description, and clicking them. */
abstract class ScreenTest extends AppTest {
    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Clicks the view, or the nearest ancestor that takes clicks (a label inside a row). */
    static void click(View view) {
        assertNotNull(view);
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen once features.php has answered, as a signed-in user sees it. */
    MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> FeatureFlags.decorShop(app), 30_000);
        return home;
    }

    /** Waits for the activity to start another and returns that intent. */
    static Intent started(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 30_000);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the screen the activity asked for, checking it is of the given class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = started(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A visible TextView (not an input) whose text starts with the prefix. */
    static TextView text(View root, String prefix) {
        return (TextView) find(root, v -> v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().startsWith(prefix));
    }

    static EditText hint(View root, String prefix) {
        return (EditText) find(root, v -> v instanceof EditText && ((EditText) v).getHint() != null
                && ((EditText) v).getHint().toString().startsWith(prefix));
    }

    static View described(View root, String prefix) {
        return find(root, v -> v.getContentDescription() != null
                && v.getContentDescription().toString().startsWith(prefix));
    }

    /** Waits until a visible TextView starting with the prefix shows, and returns it. */
    static TextView shows(View root, String prefix) {
        try {
            waitFor(() -> text(root, prefix) != null, 30_000);
        } catch (AssertionError error) {
            throw new AssertionError("not shown: " + prefix);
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
