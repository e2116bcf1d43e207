/*
 * Checks three UI helpers through their public calls: the LaunchPopups slot queue,
 * BitmapSampling's sample size, and whether UiKit.setPrimary keeps a dialog reachable. The popup
 * test resets LaunchPopups' static fields by reflection before its own steps.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launch-popup slot order, the decode sampling the image screens rest on, and dialog bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class UiKitRulesTest {
    @Test
    public void launchPopupsShowHigherSlotsFirstAndOnlyOnce() throws Exception {
        // The slots live for the whole process, which earlier tests in this JVM have used.
        for (String name : new String[]{"shown", "tickets", "offers"}) {
            // Each named field is either a boolean array, cleared to false, or a List, which is
            // emptied. Any other type would fail the cast.
            Field field = LaunchPopups.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof boolean[]) Arrays.fill((boolean[]) value, false);
            else ((List<?>) value).clear();
        }
        List<String> shown = new ArrayList<>();
        // expect(1) reserves slot 1 and returns the token that done must be given later.
        int update = LaunchPopups.expect(1);
        LaunchPopups.offer(3, () -> shown.add("reward"), () -> shown.add("reward skipped"));
        // While slot 1 is still expected, the reward offered at slot 3 does not run, even after
        // the looper idles.
        assertEquals(1, LaunchPopups.request(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), shown);

        // Finishing slot 1 with its token lets the slot-3 offer run on the next idle. The primary
        // callback ("reward") runs, not the skipped one.
        LaunchPopups.done(1, update);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("reward"), shown);
        assertEquals(2, LaunchPopups.request(3));
        assertEquals(0, LaunchPopups.request(0));
    }

    @Test
    public void markedPrimaryButtonKeepsNoDialogAlive() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeakReference<Dialog> dialog = markedDialog(activity);
        // Up to 50 rounds of GC with 20 ms pauses, about one second. The loop stops early once the
        // reference clears.
        for (int i = 0; i < 50 && dialog.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(dialog.get());
    }

    /** A dialog whose primary button, like the confirm button of a charge dialog, closes it. */
    private static WeakReference<Dialog> markedDialog(Activity activity) {
        // Once this method returns, the dialog is reachable only through confirm's listener and
        // whatever setPrimary stores. The weak reference clearing therefore shows that setPrimary
        // holds no strong link.
        Dialog dialog = new Dialog(activity);
        View confirm = new View(activity);
        confirm.setOnClickListener(v -> dialog.dismiss());
        UiKit.setPrimary(dialog, confirm);
        return new WeakReference<>(dialog);
    }

    @Test
    public void samplingIsThePowerOfTwoThatFitsTheEdge() {
        // 4000×3000 against 1280 gives 4: halving once leaves 2000, still over, and a factor of 4
        // leaves 1000, which fits. 800 already fits and gives 1, and a 0×0 size also gives 1.
        assertEquals(4, BitmapSampling.forMaxEdge(4000, 3000, 1280));
        assertEquals(1, BitmapSampling.forMaxEdge(800, 600, 1280));
        assertEquals(1, BitmapSampling.forMaxEdge(0, 0, 1280));
    }
}
