// Stand-in for androidx.activity.result.ActivityResultLauncher (library not served here): the members this app calls.
package androidx.activity.result;

/** Starts the request a launcher was registered for. */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);

    public abstract void unregister();
}
