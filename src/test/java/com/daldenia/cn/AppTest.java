package com.daldenia.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldenia.stub.Accounts;
import com.daldenia.stub.Backend;
import com.daldenia.stub.DeviceKeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;

/** Runs each test against a fresh backend stand-in that the app's base-URL setting points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Context app;
    private final List<Activity> created = new ArrayList<>();
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    };

    @Before
    public void startBackend() throws Exception {
        DeviceKeyStore.install();
        loadNativeRuntime();
        app = RuntimeEnvironment.getApplication();
        ((Application) app).registerActivityLifecycleCallbacks(tracker);
        backend = new Backend().start();
        backend.shop.pinDay(LocalDate.now());
        backend.pointApp(app);
    }

    /**
     * The first native call loads Robolectric's native runtime and caches its class references for
     * the process. Made from one of the app's worker threads (a picture decoded off the main thread)
     * it can abort or freeze the JVM, so the test's main thread makes it first: a database, a
     * picture drawn, decoded and copied into a buffer.
     */
    private static void loadNativeRuntime() {
        SQLiteDatabase.create(null).close();
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(16));
    }

    /** Activities a test leaves open would keep drawing into the next test's reset graphics. */
    @After
    public void stopBackend() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity activity : created) {
            if (activity.isDestroyed()) continue;
            try {
                activity.finish();
                new Instrumentation().callActivityOnDestroy(activity);
            } catch (RuntimeException ignored) {
            }
        }
        ((Application) app).unregisterActivityLifecycleCallbacks(tracker);
        backend.stop();
    }

    /** A signed-in account, as AuthActivity leaves it after a password sign-in. */
    protected Accounts.Account signIn(String username) {
        Accounts.Account account = backend.accounts.create(username, "password1", null, null);
        AuthSession.save(app, backend.accounts.openSession(account), username, account.id);
        return account;
    }

    /** Runs the main looper until the condition holds, letting background work and the backend answer. */
    protected static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first TextView in the window whose text contains the given text, or null. */
    protected static TextView findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    protected static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
