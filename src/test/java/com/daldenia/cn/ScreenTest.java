package com.daldenia.cn;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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

    static void click(View view) {
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        waitFor(() -> text(root, prefix) != null, 30_000);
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
