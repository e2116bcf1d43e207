// Stand-in for androidx.appcompat.app.AppCompatActivity (library not served here): the members this app calls.
package androidx.appcompat.app;

import android.content.Context;

import androidx.activity.ComponentActivity;

/** A {@link ComponentActivity} whose day/night mode is applied by its {@link AppCompatDelegate}. */
public class AppCompatActivity extends ComponentActivity {
    private AppCompatDelegate delegate;

    public AppCompatActivity() {
    }

    public AppCompatDelegate getDelegate() {
        if (delegate == null) delegate = new AppCompatDelegate(this);
        return delegate;
    }

    /** Finishes after the exit shared-element transition, as FragmentActivity does. */
    public void supportFinishAfterTransition() {
        finishAfterTransition();
    }

    public void supportPostponeEnterTransition() {
        postponeEnterTransition();
    }

    public void supportStartPostponedEnterTransition() {
        startPostponedEnterTransition();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        getDelegate().onAttachBaseContext(newBase);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
