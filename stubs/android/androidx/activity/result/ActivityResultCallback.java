// Stand-in for androidx.activity.result.ActivityResultCallback (library not served here): the members this app calls.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
