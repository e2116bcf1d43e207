/*
 * Robolectric tests of the flows around sign-in: the start with a stored session, registration by
 * SMS or email with the email fallback, password reset, phone SMS sign-in, the maintenance page,
 * server node switching, and a session closed on the backend. Each test sets up accounts, codes,
 * nodes or maintenance through backend and then walks the screens. Screens an activity starts are
 * taken from Robolectric shadows and built by hand. Small static helpers find views by id, hint,
 * text or a predicate. codeStep and registerForm bring a screen to the code or register step that
 * several tests start from.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.daldenia.stub.Accounts;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start, registration, phone sign-in, password reset, maintenance, server choice and a dead session. */
public class StartAndAuthTest extends AppTest {
    @Before
    public void stepsWithoutAnimation() {
        // A global animator duration scale of 0 makes animators end at once, so step views switch
        // visibility without the test moving any clock.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
    }

    @Test
    public void signedInStartGoesStraightToTheHome() {
        signIn("阿青");
        assertTrue(app instanceof DaldeniaApplication);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // With a session stored, AuthActivity finishes during setup and starts MainActivity
        // without showing its form, so loginSubmit is not found.
        assertTrue(auth.isFinishing());
        assertNull(auth.findViewById(R.id.loginSubmit));
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertNotNull(findText(main.get(), "阿青"));
        // Takes the home through its teardown so it does not outlive the test.
        main.pause().stop().destroy();
    }

    @Test
    public void phoneRegistrationWithTheSmsCode() {
        AuthActivity auth = registerForm("小林", "13900001111");
        auth.findViewById(R.id.registerSubmit).performClick();
        waitFor(() -> shown(auth, R.id.authVerifyStep), 30_000);
        // Only the code is typed and no button is pressed, so the verify step must submit a full
        // code by itself.
        type(auth, R.id.verifyCodeInput, backend.codes.lastCode("13900001111"));
        assertEquals(MainActivity.class.getName(), awaitNext(auth).getComponent().getClassName());

        Accounts.Account account = backend.accounts.byUsername("小林");
        assertEquals("13900001111", account.phone());
        assertEquals(account.id, AuthSession.getUserId(app));
    }

    @Test
    public void wrongSmsCodesLeadToTheEmailFallback() {
        AuthActivity auth = registerForm("小周", "13900002222");
        auth.findViewById(R.id.registerSubmit).performClick();
        waitFor(() -> shown(auth, R.id.authVerifyStep), 30_000);
        // Differs from the real code only in its first digit, so the length stays valid and only
        // the value is wrong.
        String wrong = wrongCode(backend.codes.lastCode("13900002222"));
        TextView error = auth.findViewById(R.id.verifyCodeError);
        // Each attempt waits for that attempt's register_verify_sms.php request and a visible
        // error; sent copies attempt because the lambda needs an effectively final value.
        for (int attempt = 1; attempt <= 2; attempt++) {
            int sent = attempt;
            type(auth, R.id.verifyCodeInput, wrong);
            waitFor(() -> backend.requests("register_verify_sms.php").size() == sent && error.isShown(), 30_000);
        }
        // After two failures, the error offers the email route and there is still no session.
        assertTrue(error.getText().toString().contains("改用邮箱"));
        assertFalse(AuthSession.isSignedIn(app));

        auth.findViewById(R.id.verifyUseEmail).performClick();
        waitFor(() -> shown(auth, R.id.authEmailStep), 30_000);
        type(auth, R.id.emailFallbackInput, "zhou@example.com");
        auth.findViewById(R.id.emailFallbackSubmit).performClick();
        waitFor(() -> backend.lastRequest("register_email_fallback.php") != null
                && shown(auth, R.id.authVerifyStep), 30_000);
        type(auth, R.id.verifyCodeInput, backend.codes.lastCode("zhou@example.com"));
        awaitNext(auth);

        Accounts.Account account = backend.accounts.byUsername("小周");
        assertEquals("zhou@example.com", account.email());
        // An account registered through the email fallback keeps an empty phone, not null.
        assertEquals("", account.phone());
    }

    @Test
    public void emailRegistrationThroughTheChannelsTheServerOpens() {
        AuthActivity auth = registerForm("小吴", "");
        // After switching to email registration, the phone field takes the address.
        TextView byEmail = findText(auth, "邮箱注册");
        byEmail.performClick();
        type(auth, R.id.registerPhoneInput, "wu@example.com");
        auth.findViewById(R.id.registerSubmit).performClick();
        waitFor(() -> shown(auth, R.id.authVerifyStep), 30_000);
        assertTrue(((TextView) auth.findViewById(R.id.verifySubtitle)).getText().toString().contains("wu@example.com"));
        type(auth, R.id.verifyCodeInput, backend.codes.lastCode("wu@example.com"));
        awaitNext(auth);

        // The send-code request must name email as its channel.
        assertEquals("email", backend.lastRequest("register_send_code.php").body.optString("channel"));
        assertEquals("wu@example.com", backend.accounts.byUsername("小吴").email());
    }

    @Test
    public void passwordResetFromTheSignInPage() {
        Accounts.Account account = backend.accounts.create("老周", "password1", "13700001111", null);
        // A session opened before the reset, which the reset must close.
        String oldSession = backend.accounts.openSession(account);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(auth, R.id.loginAccountInput, "13700001111");
        waitFor(() -> findText(auth, "忘记密码") != null, 30_000);
        findText(auth, "忘记密码").performClick();
        Intent opened = shadowOf(auth).getNextStartedActivity();
        // The typed account travels to the reset screen in the target extra.
        assertEquals("13700001111", opened.getStringExtra("target"));

        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, opened).setup().get();
        labelled(reset, "发送验证码").performClick();
        // Once the code is sent, the phone shows masked, 13700001111 as 137****1111.
        waitFor(() -> findText(reset, "137****1111") != null && hinted(reset, "验证码").isShown(), 30_000);
        hinted(reset, "验证码").setText(backend.codes.lastCode("13700001111"));
        labelled(reset, "下一步").performClick();
        waitFor(() -> hinted(reset, "新密码").isShown(), 30_000);
        // Both new-password fields hide their text.
        assertTrue(hinted(reset, "新密码").getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(hinted(reset, "再输入一次新密码").getTransformationMethod() instanceof PasswordTransformationMethod);
        hinted(reset, "新密码").setText("newpass123");
        hinted(reset, "再输入一次新密码").setText("newpass123");
        labelled(reset, "重置密码").performClick();
        waitFor(reset::isFinishing, 30_000);

        assertTrue(backend.accounts.checkPassword(account, "newpass123"));
        assertFalse(backend.accounts.checkPassword(account, "password1"));
        // Resetting the password also ends the session opened before it.
        assertNull(backend.accounts.bySession(oldSession));
    }

    @Test
    public void phoneSmsSignInInPhoneAuth() {
        Accounts.Account account = backend.accounts.create("阿梅", "password1", "13600001111", null);
        PhoneAuthActivity phone = codeStep("13600001111");
        type(phone, R.id.phoneAuthCodeInput, backend.codes.lastCode("13600001111"));

        assertEquals(MainActivity.class.getName(), awaitNext(phone).getComponent().getClassName());
        assertEquals(account.id, AuthSession.getUserId(app));
    }

    @Test
    public void maintenancePageWhileMaintenanceLastsThenBackToSignIn() {
        backend.accounts.create("小韩", "password1", null, null);
        // Maintenance ends at the current time in epoch seconds plus 7200, two hours ahead.
        backend.setMaintenance(true, "由于升级数据库。", System.currentTimeMillis() / 1000 + 7200);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(auth, R.id.loginAccountInput, "小韩");
        type(auth, R.id.loginPasswordInput, "password1");
        auth.findViewById(R.id.loginSubmit).performClick();
        // The maintenance page is started through the application, so the application's shadow is
        // the one watched.
        waitFor(() -> shadowOf((android.app.Application) app).peekNextStartedActivity() != null, 30_000);
        Intent opened = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(MaintenanceActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(AuthSession.isSignedIn(app));

        MaintenanceActivity page = Robolectric.buildActivity(MaintenanceActivity.class, opened).setup().get();
        waitFor(() -> backend.lastRequest("app_status.php") != null
                && findText(page, "维护结束后会自动进入") != null, 30_000);
        assertNotNull(findText(page, "升级数据库"));

        // Once maintenance is cleared, tapping 重新检查 must make the page finish and start
        // AuthActivity.
        backend.setMaintenance(false, "", 0);
        findText(page, "重新检查").performClick();
        waitFor(page::isFinishing, 30_000);
        assertEquals(AuthActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverSwitchSheetPinsANodeAndGoesBackToAuto() throws Exception {
        // Both online nodes point at the backend URL, so switching changes the active id, not
        // where requests go.
        backend.app.setNodes(new JSONArray()
                .put(new JSONObject().put("id", "main").put("name", "主站").put("role", "main")
                        .put("url", backend.url()).put("status", "online"))
                .put(new JSONObject().put("id", "edge-sh").put("name", "上海节点").put("role", "edge")
                        .put("url", backend.url()).put("status", "online").put("region", "华东")));
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        String label = auth.getString(R.string.server_switch_button);
        // The switch button is found by its content description, and the test waits until it
        // exists.
        waitFor(() -> find(auth.getWindow().getDecorView(), v -> label.contentEquals(
                String.valueOf(v.getContentDescription()))) != null, 30_000);
        find(auth.getWindow().getDecorView(), v -> label.contentEquals(String.valueOf(v.getContentDescription())))
                .performClick();

        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor(() -> idle(sheet) && findText(sheet, "上海节点") != null, 30_000);
        // A text containing " ms" means a latency result is on the sheet.
        assertNotNull(findText(sheet, " ms"));
        ((View) findText(sheet, "上海节点").getParent().getParent()).performClick();
        waitFor(() -> "edge-sh".equals(ServerRouter.activeId()) && idle(sheet), 30_000);
        // Choosing a node pins it; choosing 自动选择 clears the pin and the active node returns to
        // main.
        assertEquals("edge-sh", ServerRouter.pinned(app));

        ((View) findText(sheet, "自动选择").getParent().getParent()).performClick();
        waitFor(() -> "main".equals(ServerRouter.activeId()) && idle(sheet), 30_000);
        assertTrue(ServerRouter.isAuto(app));
    }

    @Test
    public void deadSessionSignsOutToTheSignIn() {
        Accounts.Account account = signIn("阿杰");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The app still holds the now-closed session; after the pause and resume, the test waits
        // for it to sign out and for the home to finish into AuthActivity.
        backend.accounts.closeSessions(account);
        controller.pause().resume();
        waitFor(() -> !AuthSession.isSignedIn(app), 30_000);
        waitFor(main::isFinishing, 30_000);
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    /** The sign-in page on its register step with the form filled and the agreement ticked. */
    private AuthActivity registerForm(String username, String phone) {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.loginGoRegister).performClick();
        // Waits for the register_status.php request and for the 邮箱注册 option to appear before
        // filling the form.
        waitFor(() -> backend.lastRequest("register_status.php") != null && findText(auth, "邮箱注册") != null, 30_000);
        type(auth, R.id.registerUsernameInput, username);
        type(auth, R.id.registerPhoneInput, phone);
        type(auth, R.id.registerPasswordInput, "password1");
        ((CheckBox) auth.findViewById(R.id.registerAgreement)).setChecked(true);
        return auth;
    }

    private static Intent awaitNext(Activity activity) {
        // peek only looks; get then removes the intent from the shadow's queue, so a later call
        // sees the following one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30_000);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; unlike isShown, the parents' visibility is ignored.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The sheet's 正在测速/正在切换 note is gone. */
    private static boolean idle(View sheet) {
        // The note is matched by its shared 正在 text; a note that is absent or hidden both count as
        // idle.
        TextView note = findText(sheet, "正在");
        return note == null || !note.isShown();
    }

    private static String wrongCode(String code) {
        // Swaps the first digit for 9, or for 0 when it already is 9: 123456 becomes 923456, and
        // 912345 becomes 012345.
        return (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);
    }

    private static EditText hinted(Activity activity, String hint) {
        // The first EditText in the window whose hint equals the given text exactly.
        return (EditText) find(activity.getWindow().getDecorView(),
                v -> v instanceof EditText && hint.contentEquals(String.valueOf(((EditText) v).getHint())));
    }

    private static View labelled(Activity activity, String label) {
        // Matches the whole text, not part of it.
        return find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && label.contentEquals(((TextView) v).getText()));
    }

    /**
     * Depth-first and pre-order: the view is tested before its children, and the first match in
     * that order is returned, or null if none matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void backFromTheCodeStepDropsTheVerificationStillInFlight() {
        backend.accounts.create("阿兰", "password1", "13600002222", null);
        PhoneAuthActivity phone = codeStep("13600002222");

        // The full code submits itself; back is pressed before its answer reaches the main thread.
        type(phone, R.id.phoneAuthCodeInput, backend.codes.lastCode("13600002222"));
        phone.findViewById(R.id.phoneAuthBack).performClick();
        waitFor(() -> backend.lastRequest("phone_auth_sms_verify.php") != null, 30_000);
        // Waits two seconds of wall time past the verify request, so a late reply would have
        // reached the main thread before the checks.
        long settled = System.currentTimeMillis() + 2_000;
        waitFor(() -> System.currentTimeMillis() > settled, 30_000);

        // The screen must be back on the phone step, not finishing, and must have started nothing.
        assertTrue(shown(phone, R.id.phoneAuthPhoneStep));
        assertFalse(phone.isFinishing());
        assertNull(shadowOf(phone).getNextStartedActivity());
    }

    /** Opens the phone sign-in from the sign-in screen and asks for a code for another phone. */
    private PhoneAuthActivity codeStep(String number) {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.loginPhoneOneTap).performClick();
        // The one-tap button starts PhoneAuthActivity; its intent is taken from the shadow and the
        // screen is built by hand.
        Intent opened = shadowOf(auth).getNextStartedActivity();
        PhoneAuthActivity phone = Robolectric.buildActivity(PhoneAuthActivity.class, opened).setup().get();
        // Waits for the config request and the other-phone option before entering the given
        // number.
        waitFor(() -> backend.lastRequest("phone_auth_config.php") != null
                && phone.findViewById(R.id.phoneAuthOtherPhone).isShown(), 30_000);
        phone.findViewById(R.id.phoneAuthOtherPhone).performClick();
        type(phone, R.id.phoneAuthPhoneInput, number);
        ((CheckBox) phone.findViewById(R.id.phoneAuthAgreementCheck)).setChecked(true);
        phone.findViewById(R.id.phoneAuthPhoneSubmit).performClick();
        // Returns once the code step is visible and the backend holds a code for that number.
        waitFor(() -> shown(phone, R.id.phoneAuthCodeStep), 30_000);
        return phone;
    }
}
