// Stand-in for androidx.activity.OnBackPressedDispatcher (library not served here): the members this app calls.
package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

/**
 * Hands a back press to the most recently added enabled callback, or to the fallback when none
 * is enabled. From API 33 it also registers with the window's back dispatcher while a callback
 * is enabled, so predictive back reaches it when the app opts in.
 */
public final class OnBackPressedDispatcher {
    private final Runnable fallbackOnBackPressed;
    private final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();
    private OnBackInvokedDispatcher invokedDispatcher;
    private OnBackInvokedCallback invokedCallback;
    private boolean invokedRegistered;

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    void setOnBackInvokedDispatcher(OnBackInvokedDispatcher dispatcher) {
        invokedDispatcher = dispatcher;
        updateEnabledCallbacks();
    }

    public void addCallback(OnBackPressedCallback callback) {
        if (callback.dispatcher != null && callback.dispatcher != this) callback.remove();
        callbacks.remove(callback);
        callbacks.add(callback);
        callback.dispatcher = this;
        updateEnabledCallbacks();
    }

    /** Adds a callback that is removed again when the owning activity is destroyed. */
    public void addCallback(ComponentActivity owner, OnBackPressedCallback callback) {
        if (owner.isDestroyed()) return;
        addCallback(callback);
        owner.removeOnDestroy(callback);
    }

    void removeCallback(OnBackPressedCallback callback) {
        if (callbacks.remove(callback)) {
            callback.dispatcher = null;
            updateEnabledCallbacks();
        }
    }

    public boolean hasEnabledCallbacks() {
        for (OnBackPressedCallback callback : callbacks) if (callback.isEnabled()) return true;
        return false;
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            OnBackPressedCallback callback = callbacks.get(i);
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallbackOnBackPressed != null) fallbackOnBackPressed.run();
    }

    void updateEnabledCallbacks() {
        if (invokedDispatcher == null || Build.VERSION.SDK_INT < 33) return;
        boolean wanted = hasEnabledCallbacks();
        if (wanted == invokedRegistered) return;
        if (invokedCallback == null) invokedCallback = this::onBackPressed;
        if (wanted) {
            invokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, invokedCallback);
        } else {
            invokedDispatcher.unregisterOnBackInvokedCallback(invokedCallback);
        }
        invokedRegistered = wanted;
    }
}
