// Stand-in for androidx.activity.ComponentActivity (library not served here): the members this app calls.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;

/**
 * An Activity with a back-press dispatcher and result launchers. Launchers get request codes
 * counting down from 0xFFFF in registration order, so a recreated activity that registers them
 * the same way (as field initializers) receives results meant for its predecessor.
 */
public class ComponentActivity extends Activity {
    private static final int FIRST_RESULT_REQUEST_CODE = 0xFFFF;

    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(() -> ComponentActivity.super.onBackPressed());
    private final ArrayList<OnBackPressedCallback> destroyBound = new ArrayList<>();
    private final ArrayList<Launcher<?, ?>> launchers = new ArrayList<>();

    public ComponentActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 33) {
            onBackPressedDispatcher.setOnBackInvokedDispatcher(getOnBackInvokedDispatcher());
        }
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }

    void removeOnDestroy(OnBackPressedCallback callback) {
        destroyBound.add(callback);
    }

    @Override
    protected void onDestroy() {
        for (OnBackPressedCallback callback : destroyBound) callback.remove();
        destroyBound.clear();
        super.onDestroy();
    }

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        // The library throws if a launcher is registered once the activity has started; this stub
        // has no such check and accepts registration at any time.
        Launcher<I, O> launcher = new Launcher<>(
                FIRST_RESULT_REQUEST_CODE - launchers.size(), contract, callback);
        launchers.add(launcher);
        return launcher;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Launcher<?, ?> launcher : launchers) {
            if (launcher.requestCode == requestCode && launcher.registered) {
                launcher.deliver(resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private final class Launcher<I, O> extends ActivityResultLauncher<I> {
        final int requestCode;
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;
        boolean registered = true;

        Launcher(int requestCode, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.requestCode = requestCode;
            this.contract = contract;
            this.callback = callback;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void launch(I input) {
            if (!registered) {
                throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher");
            }
            startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
        }

        @Override
        public void unregister() {
            registered = false;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
