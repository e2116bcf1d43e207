/*
 * Robolectric tests of the password form in AuthActivity against the test backend. A valid account
 * reaches MainActivity with the session stored, an empty or wrong form stays put, and back moves
 * from the register step to the login step.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends AppTest {
    @Test
    public void passwordSignInOpensTheHome() {
        // The backend account is created with username 小明 and password password1; the form signs
        // in by username.
        backend.accounts.create("小明", "password1", "13800138000", null);
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.loginAccountInput)).setText("小明");
        ((EditText) activity.findViewById(R.id.loginPasswordInput)).setText("password1");
        activity.findViewById(R.id.loginSubmit).performClick();

        // Login is asynchronous, so the session is checked only after the form has started its
        // next activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30_000);
        assertTrue(AuthSession.isSignedIn(app));
        assertEquals("小明", AuthSession.getUsername(app));
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsStayOnTheForm() {
        backend.accounts.create("小红", "password1", null, null);
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // With both fields empty, the form shows the empty-account error and sends no login.php
        // request.
        activity.findViewById(R.id.loginSubmit).performClick();
        TextView accountError = activity.findViewById(R.id.loginAccountInputError);
        assertEquals(activity.getString(R.string.auth_ui_error_account_empty), accountError.getText().toString());
        assertTrue(backend.requests("login.php").isEmpty());

        ((EditText) activity.findViewById(R.id.loginAccountInput)).setText("小红");
        ((EditText) activity.findViewById(R.id.loginPasswordInput)).setText("wrong-one");
        activity.findViewById(R.id.loginSubmit).performClick();
        // Waits until the rejection is back and the form-level error has text; the session must
        // still be signed out.
        waitFor(() -> !backend.requests("login.php").isEmpty()
                && ((TextView) activity.findViewById(R.id.loginFormError)).getText().length() > 0, 30_000);
        assertFalse(AuthSession.isSignedIn(app));
    }

    @Test
    public void backOnTheLoginStepKeepsBackForTheLaterSteps() {
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Back on the login step goes to the default handling; the page may stay (task root).
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.findViewById(R.id.loginGoRegister).performClick();
        // The back arrow is visible only on the register step and turns invisible once back
        // returns to login.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authBack).getVisibility());
        // Back on the register step returns to the login step.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.authBack).getVisibility());
    }
}
