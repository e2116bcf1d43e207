// Stand-in for androidx.activity.OnBackPressedCallback (library not served here): the members this app calls.
package androidx.activity;

/** A back handler added to an {@link OnBackPressedDispatcher}; only enabled callbacks run. */
public abstract class OnBackPressedCallback {
    private boolean enabled;
    OnBackPressedDispatcher dispatcher;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (dispatcher != null) dispatcher.updateEnabledCallbacks();
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** Detaches this callback from the dispatcher it was added to. */
    public final void remove() {
        if (dispatcher != null) dispatcher.removeCallback(this);
    }

    public abstract void handleOnBackPressed();
}
