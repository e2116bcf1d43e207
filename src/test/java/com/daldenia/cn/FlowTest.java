/*
 * Base for Robolectric screen tests. Before each test it resets process-wide static flags, run
 * times, and listener lists. It records each activity built through open() so they are torn down
 * after the test; launch and start go through open(), but activities built directly with
 * Robolectric are not recorded. It also offers helpers to start the activity another one launched,
 * answer an image picker, write solid-colour PNG files, and find or click views by text, hint, or
 * content description.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Screen steps for the character and moments tests: start what a screen launched, find views, answer pickers. */
abstract class FlowTest extends AppTest {
    /**
     * Controllers built through open(), in the order they were opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Activities left alive would keep drawing into the next test's sandbox. */
    @After
    public void closeActivities() {
        // Tears down in reverse order, newest first; a failure on one controller is swallowed so
        // the rest are still closed.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // Already paused or destroyed by the app.
            }
        }
    }

    /**
     * Process-wide throttles and listener lists outlive a test: activities other tests left alive
     * would still hear the listeners and redraw into this sandbox. A fresh process has none.
     */
    @Before
    public void freshProcessState() throws Exception {
        // The flags are set to false and the last-run times to 0, so no throttle state carries
        // over from an earlier test.
        setStatic(ModelCatalog.class, "refreshing", false);
        setStatic(ModelCatalog.class, "lastAttempt", 0L);
        setStatic(MomentsInboxSync.class, "running", false);
        setStatic(MomentsInboxSync.class, "lastRun", 0L);
        for (Class<?> type : new Class<?>[]{MomentsInboxSync.class, GroupRoomSync.class, DecorStore.class,
                CompactLock.class, ContextIndex.class, MessageSyncStatus.class, NetworkMonitor.class, ReplyPhase.class}) {
            // Each listed class must declare a static collection named LISTENERS; otherwise
            // getDeclaredField throws and setup fails.
            java.lang.reflect.Field field = type.getDeclaredField("LISTENERS");
            field.setAccessible(true);
            ((java.util.Collection<?>) field.get(null)).clear();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The controller is recorded before setup runs, so it is torn down even if setup throws.
        opened.add(controller);
        return controller.setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    <T extends Activity> T start(Activity from, Class<T> type) {
        return launch(from, type).get();
    }

    /** Starts the activity the given one just launched, checking its class. */
    <T extends Activity> ActivityController<T> launch(Activity from, Class<T> type) {
        Intent intent;
        do {
            // Pops started intents until one names this class, skipping intents without a
            // component; the assertion fails once the queue runs out.
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " not started from " + from.getClass().getSimpleName(), intent);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        return open(type, intent);
    }

    /** Answers the image picker the activity just opened with these files. */
    static void pick(Activity activity, File... files) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first file always goes in as the data URI.
        Intent result = new Intent().setData(Uri.fromFile(files[0]));
        if (files.length > 1) {
            // With more than one file, every file also goes into ClipData, with the first file as
            // the first item.
            android.content.ClipData clip = android.content.ClipData.newRawUri("", Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new android.content.ClipData.Item(Uri.fromFile(files[i])));
            result.setClipData(clip);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    File png(String name, int argb) throws Exception {
        // A 64×48 ARGB image filled with a single colour, written to the app's files directory
        // under the given name.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, argb);
        File file = new File(app.getFilesDir(), name + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The TextView whose whole text is this, or fails. */
    static TextView text(View view, String text) {
        // Matches a TextView whose whole text equals the given string.
        TextView found = find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
        assertNotNull("no text " + text, found);
        return found;
    }

    static EditText byHint(View view, String hint) {
        EditText found = find(view, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
        assertNotNull("no field " + hint, found);
        return found;
    }

    static View byDesc(View view, String description) {
        View found = find(view, v -> description.equals(String.valueOf(v.getContentDescription())));
        assertNotNull("no view " + description, found);
        return found;
    }

    /** Clicks the view or the nearest ancestor that handles clicks. */
    static void click(View view) {
        View target = view;
        // Climbs to the nearest ancestor with a click listener and fails if no ancestor has one.
        while (target != null && !target.hasOnClickListeners()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        assertNotNull("nothing clickable", target);
        target.performClick();
        waitFor(() -> true, 0);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, java.util.function.Predicate<View> test) {
        // Pre-order, depth-first: the view itself is tested before its children, and the first
        // match is returned. The cast is unchecked, so asking for the wrong T fails at the
        // caller's assignment.
        if (test.test(view)) return (T) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
