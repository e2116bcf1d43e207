/*
 * Walks a new user from the sign-in screen through registration and SMS verification into the home
 * screen, saving a PNG of each screen along the way. The test fills the registration form, types
 * the code the backend issued for the phone number, and waits for the sign-in activity to start
 * MainActivity. It then builds MainActivity from that same intent. Each shot lays the window out
 * at a fixed pixel size, so images from different runs can be compared.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the backend stand-in, the launcher sign-in screen, registration with an SMS code as a
 * person does it, then the home screen's three pages. Each screen is saved to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-420dpi")
public class StartApp extends AppTest {
    /**
     * The same number goes into the form and into backend.codes.lastCode, so the code typed later
     * is the one issued for this registration.
     */
    private static final String PHONE = "13912345678";

    @Test
    public void start() throws Exception {
        // With the animator duration scale at zero, animated changes end at once. The visibility
        // waits and the drawn screens then never catch a view mid-animation.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        shot(auth, "sign-in");

        auth.findViewById(R.id.loginGoRegister).performClick();
        // Filling starts only after the register page has sent its register_status.php request.
        waitFor(() -> backend.lastRequest("register_status.php") != null, 30_000);
        ((EditText) auth.findViewById(R.id.registerUsernameInput)).setText("小雨");
        ((EditText) auth.findViewById(R.id.registerPhoneInput)).setText(PHONE);
        ((EditText) auth.findViewById(R.id.registerPasswordInput)).setText("password1");
        ((CheckBox) auth.findViewById(R.id.registerAgreement)).setChecked(true);
        shot(auth, "register");
        auth.findViewById(R.id.registerSubmit).performClick();
        // The verify step appears only after the submit round trip, so the shot waits for it.
        waitFor(() -> auth.findViewById(R.id.authVerifyStep).getVisibility() == View.VISIBLE, 30_000);
        shot(auth, "verify-code");

        ((EditText) auth.findViewById(R.id.verifyCodeInput)).setText(backend.codes.lastCode(PHONE));
        // No submit click follows the code entry, so this wait depends on the verify input acting
        // on its own text.
        waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null, 30_000);
        // getNextStartedActivity consumes the intent peeked above. That intent is then used to
        // build MainActivity, so the main screen gets the same extras.
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AuthSession.isSignedIn(app));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The chats shot waits until MainActivity has requested features.php.
        waitFor(() -> backend.lastRequest("features.php") != null, 30_000);
        shot(main, "chats");
        // Each navigation click goes straight into shot, which runs waitFor before drawing.
        main.findViewById(R.id.navigationHome).performClick();
        shot(main, "moments");
        main.findViewById(R.id.navigationSettings).performClick();
        shot(main, "settings");
    }

    /** Draws the window at 1080×2340 and saves it as target/screens/{name}.png. */
    private static void shot(Activity activity, String name) throws Exception {
        // The condition is already true and the timeout is zero, so this only gives waitFor's own
        // processing one pass before the view is measured.
        waitFor(() -> true, 0);
        View view = activity.getWindow().getDecorView();
        // Exact specs of 1080×2340 match the configured qualifier: 411dp × 2.625 (420dpi) ≈ 1079
        // and 891dp × 2.625 ≈ 2339. The drawing is therefore the device's pixel size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2340);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use and its result is ignored. A folder that
        // cannot be made shows up as an exception from FileOutputStream.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] " + activity.getClass().getSimpleName() + " → " + file);
    }
}
