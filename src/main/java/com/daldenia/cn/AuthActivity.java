/*
 * Runs sign-in and a multi-step sign-up inside one activity. Four step views (login, registration
 * form, code verification and email fallback) share one layout, and showStep swaps them with a
 * slide animation. Registration asks the server to send a code, keeps the returned ticket and the
 * entered values, trades the code for a registration token, then completes registration and saves
 * the session before opening the main screen. Every network callback carries the request serial it
 * was started with and is dropped once a step change or a newer request has bumped requestSerial.
 * Keyboard detection from insets and from root height fades the top decoration and scrolls the
 * active submit button into view.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All step views exist at once and only the one for currentStep is visible. Per-flow state
 * (pending inputs, ticket, channel, code settings) lives in fields, so moving back and forth
 * between steps keeps what the server already issued.
 */
public class AuthActivity extends AppCompatActivity {
    /** 为 true 时打开本页后直接进入注册步骤。 */
    static final String EXTRA_OPEN_REGISTER = "open_register";

    // —— 字段长度 ——
    private static final int USERNAME_MIN = 2;
    /**
     * Username bounds are checked against the code-point count, so a character outside the BMP
     * counts once: a name made of two emoji has length 2 and meets the minimum.
     */
    private static final int USERNAME_MAX = 32;
    /**
     * Compared with String.length(), so UTF-16 units count here, unlike the username rule above.
     */
    private static final int PASSWORD_MIN = 8;
    /**
     * Matched against the server's "channel" field and stored in verifyChannel; any reply other
     * than this value sends the flow to the email step.
     */
    private static final String CHANNEL_SMS = "sms";
    private static final String CHANNEL_EMAIL = "email";
    /**
     * Used when the server omits code_length; applyCodeSettings always clamps the final value into
     * 4..MAX_CODE_LENGTH.
     */
    private static final int DEFAULT_CODE_LENGTH = 6;
    /**
     * Also sizes verifyBoxes, which bindVerifyStep fills from exactly eight box ids, so raising
     * this needs matching box views.
     */
    private static final int MAX_CODE_LENGTH = 8;
    /**
     * Fallback resend wait in seconds when the server sends no interval.
     */
    private static final int DEFAULT_RESEND_SECONDS = 60;

    // 步骤切换动画：旧步骤滑出、新步骤滑入。
    private static final long STEP_EXIT_MS = 150L;
    private static final long STEP_ENTER_MS = 250L;
    /**
     * Converted to pixels by dp() and signed by direction in showStep: positive when moving
     * forward, negative when going back.
     */
    private static final float STEP_SHIFT_DP = 24f;
    // 顶部装饰随键盘淡出 / 淡入的时长。
    private static final long DECOR_FADE_OUT_MS = 150L;
    private static final long DECOR_FADE_IN_MS = 250L;
    // 根视图高度低于历史最大高度的该比例时，视为键盘已弹出。
    private static final float KEYBOARD_SHRINK_RATIO = 0.78f;

    /**
     * All delayed work (countdown ticks) goes through this handler so onDestroy can cancel it in
     * one call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks(resendTicker) can cancel exactly the
     * pending tick; a new lambda on each post could not be removed.
     */
    private final Runnable resendTicker = this::tickResendCountdown;

    private View root;
    private View content;
    private View decor;
    private ScrollView scroll;
    private View backButton;
    private View loginStep;
    private View registerStep;
    private View verifyStep;
    private View emailStep;

    private EditText loginAccount;
    private EditText loginPassword;
    private TextView loginAccountError;
    private TextView loginPasswordError;
    private TextView loginFormError;
    private SubmitButton loginSubmit;

    private EditText registerUsername;
    private EditText registerPhone;
    private EditText registerPassword;
    private EditText registerInvite;
    private TextView registerUsernameError;
    private TextView registerPhoneError;
    private TextView registerPasswordError;
    /** 注册选填的「邀请码」输入下方的错误 TextView。 */
    private TextView registerInviteError;
    private CheckBox registerAgreement;
    private TextView registerAgreementError;
    private TextView registerFormError;
    private SubmitButton registerSubmit;

    private TextView verifySubtitle;
    private EditText verifyCodeInput;
    private TextView verifyCodeError;
    private TextView verifyResend;
    private TextView verifyChangeTarget;
    private TextView verifyUseEmail;
    private SubmitButton verifySubmit;

    private TextView emailSubtitle;
    private EditText emailInput;
    private TextView emailInputError;
    private TextView emailFormError;
    private SubmitButton emailSubmit;

    /**
     * Always MAX_CODE_LENGTH slots; renderCodeBoxes hides the slots at or past codeLength.
     */
    private final TextView[] verifyBoxes = new TextView[MAX_CODE_LENGTH];

    /**
     * Drives stepView(), currentButton(), back handling and the checks that drop late
     * channel-status replies.
     */
    private Step currentStep = Step.LOGIN;
    /**
     * True between beginRequest and endRequest; each submit method returns at once while it is
     * set, which blocks double submission.
     */
    private boolean requestRunning;
    /**
     * Incremented by beginRequest, resendCode and every step change; a callback runs only if its
     * captured value still equals this.
     */
    private int requestSerial;
    /**
     * Keyboard seen through window insets; combined by OR with the height-based flag below.
     */
    private boolean imeShownByInsets;
    private boolean imeShownByResize;
    private boolean decorHidden;
    /**
     * Largest root height seen so far, the baseline for the keyboard shrink test.
     */
    private int rootFullHeight;

    /**
     * The pending* fields hold the inputs that the current ticket was issued for; resendCode
     * reuses them rather than rereading the form.
     */
    private String pendingUsername = "";
    private String pendingEmail = "";
    private String pendingPassword = "";
    private String pendingInvite = "";
    private String pendingPhone = "";
    private String pendingPhoneMasked = "";
    /**
     * Ticket from the send-code response; empty means no code request has succeeded yet, and the
     * email step refuses to continue without one.
     */
    private String registrationTicket = "";
    private String verifyChannel = CHANNEL_SMS;
    private boolean emailFallbackForced;
    private int codeLength = DEFAULT_CODE_LENGTH;
    private int resendInterval = DEFAULT_RESEND_SECONDS;
    private int resendSecondsLeft;
    private int validMinutes = 5;
    /**
     * Newline-joined username, phone or email, and password of the last successful code request,
     * used to skip resending for unchanged input.
     */
    private String codeRequestKey = "";
    /**
     * Token from a successful code check; cleared on any code edit, completion failure or
     * clearCode so a changed code is verified again.
     */
    private String registrationToken = "";
    // —— 注册页「手机 / 邮箱」方式开关 ——
    // 默认只允许手机注册；两种方式都允许时在手机号区块上方插入分段控件。
    // phoneHint / phoneInputType / phoneLabels 记录手机号输入的原始样式，切回手机时还原。
    private boolean registerPhoneAllowed = true;
    private boolean registerEmailAllowed = false;
    /**
     * True while the phone input is repurposed as an email input; only setRegisterByEmail changes
     * it.
     */
    private boolean registerByEmail;
    private android.view.View registerMethodSwitch;
    private CharSequence phoneHint;
    private int phoneInputType;
    /**
     * Maps each label whose text was switched to its original text so switching back to phone can
     * restore it.
     */
    private final java.util.Map<TextView, CharSequence> phoneLabels = new java.util.HashMap<>();

    @Override
    protected void attachBaseContext(Context baseContext) {
        // The night mode is set before super.attachBaseContext so the delegate applies it as the
        // context attaches; signed-in users keep the app-wide setting.
        if (!AuthSession.isSignedIn(baseContext)) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.attachBaseContext(baseContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 已知处于维护状态时转入维护页并关闭本页。
        if (MaintenanceGate.enterIfKnown(this)) {
            finish();
            return;
        }
        MaintenanceGate.refreshIfStale(this);
        // A saved session skips the form entirely; the early return leaves every view field null,
        // which onNewIntent guards against.
        if (AuthSession.isSignedIn(this)) {
            enterMainScreen();
            return;
        }
        // Light status and navigation bar appearance matches the forced light mode applied in
        // attachBaseContext.
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        setContentView(R.layout.activity_auth);

        root = findViewById(R.id.authRoot);
        content = findViewById(R.id.authContent);
        decor = findViewById(R.id.authDecor);
        scroll = findViewById(R.id.authScroll);
        backButton = findViewById(R.id.authBack);
        loginStep = findViewById(R.id.authLoginStep);
        registerStep = findViewById(R.id.authRegisterStep);
        // 等装饰视图进树后再动态叠加「换服务器」按钮与「忘记密码」入口。
        getWindow().getDecorView().post(() -> {
            addServerSwitchButton();
            addForgotPasswordLink();
        });
        ServerRouter.refreshIfStale(this);
        verifyStep = findViewById(R.id.authVerifyStep);
        emailStep = findViewById(R.id.authEmailStep);

        // Insets are bound before the steps so the keyboard listeners exist before any step can
        // request focus.
        bindInsets();
        bindLoginStep();
        bindRegisterStep();
        bindVerifyStep();
        bindEmailStep();

        backButton.setOnClickListener(v -> navigateBack());
        // On the login step the callback disables itself and re-dispatches so the default back
        // action runs, then re-enables itself so later steps are still intercepted; other steps go
        // one step back.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (currentStep == Step.LOGIN) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                } else {
                    navigateBack();
                }
            }
        });

        // 带 extra 打开时直接落到注册步骤。
        if (getIntent().getBooleanExtra(EXTRA_OPEN_REGISTER, false)) {
            // Removing the extra keeps a later onCreate on the same intent, such as after a
            // configuration change, from jumping to registration again.
            getIntent().removeExtra(EXTRA_OPEN_REGISTER);
            showStep(Step.REGISTER, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // 复用已有实例时 onCreate 不会重跑，这里同样消费「打开注册页」的 extra。
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the one that created the
        // activity.
        setIntent(intent);
        if (intent.getBooleanExtra(EXTRA_OPEN_REGISTER, false)
                && loginStep != null && currentStep == Step.LOGIN) {
            intent.removeExtra(EXTRA_OPEN_REGISTER);
            showStep(Step.REGISTER, true);
        }
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Two independent keyboard signals are wired here: window insets and the root view's height
     * change, which still works when insets are not delivered for the keyboard.
     */
    private void bindInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding takes the larger of navigation bar and keyboard, e.g. a 48px bar and
            // an 800px keyboard give 800px, so the form sits above whichever is taller.
            content.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, ime.bottom));
            imeShownByInsets = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            updateDecorVisibility();
            if (imeShownByInsets) {
                // 等本轮布局完成后再把主按钮滚进可视区。
                scroll.post(this::revealPrimaryAction);
            }
            // Returning CONSUMED stops children from applying the same insets again on top of this
            // padding.
            return WindowInsetsCompat.CONSUMED;
        });
        // 另以根视图高度变化判断键盘：高度明显低于记录到的最大高度即视为键盘弹出。
        root.addOnLayoutChangeListener((v, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = bottom - top;
            // Zero-height passes occur before first layout and would spoil the baseline.
            if (height <= 0) return;
            rootFullHeight = Math.max(rootFullHeight, height);
            // With a baseline of 2000px the threshold is 1560px; a 1200px root counts as keyboard
            // shown, a 1900px one does not.
            boolean visible = height < rootFullHeight * KEYBOARD_SHRINK_RATIO;
            // Only a change of state posts an update, so repeated layouts at the same height do
            // nothing.
            if (visible == imeShownByResize) return;
            imeShownByResize = visible;
            // 不在 layout 过程中改动其他视图，推迟到本帧布局之后。
            v.post(this::updateDecorVisibility);
        });
        // Forces an initial inset dispatch so padding and flags are set before the first keyboard
        // change.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * 键盘出现时整体淡出顶部装饰，给表单腾空间。
     * 两个信号取"或"——inset 与窗口高度任一报键盘即隐藏。
     */
    private void updateDecorVisibility() {
        // Returning when the state is unchanged keeps repeated signals from restarting the fade.
        boolean hide = imeShownByInsets || imeShownByResize;
        if (hide == decorHidden) return;
        decorHidden = hide;
        float alpha = hide ? 0f : 1f;
        // Cancelling first lets a reversed fade start from the current alpha rather than finishing
        // the old one.
        decor.animate().cancel();
        if (!animationsEnabled()) {
            decor.setAlpha(alpha);
            return;
        }
        decor.animate().alpha(alpha)
                .setDuration(hide ? DECOR_FADE_OUT_MS : DECOR_FADE_IN_MS)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .start();
    }

    /**
     * 键盘遮住当前步骤的提交按钮时，把按钮滚到滚动区可视区底部并留 16dp 间距；
     * 同时不让当前焦点输入框被推出可视区顶部。只向下滚，不回滚。
     */
    private void revealPrimaryAction() {
        // Worked case at density 3: button offset 900, height 48, margin 48 gives 996; with a
        // 700px scroll view scrollY is 296. A focused field at offset 200 caps it at 200-48=152,
        // so the field stays on screen.
        View target = currentButton().container;
        int visibleBottom = scroll.getHeight();
        // A zero size means layout has not finished; scrolling on it would compute a wrong target.
        if (visibleBottom <= 0 || target.getHeight() == 0) return;
        int buttonBottom = offsetInScroll(target) + target.getHeight() + dp(16);
        int scrollY = buttonBottom - visibleBottom;
        View focus = getCurrentFocus();
        if (focus != null && isDescendant(focus, scroll)) {
            scrollY = Math.min(scrollY, offsetInScroll(focus) - dp(16));
        }
        if (scrollY > scroll.getScrollY()) {
            scroll.smoothScrollTo(0, scrollY);
        }
    }

    /**
     * 沿父链累加 getTop() 直到 scroll 本身，得到视图在滚动内容中的纵向偏移
     * （与当前滚动位置无关）。
     */
    private int offsetInScroll(View v) {
        // If v is not inside scroll the loop runs to the top of the hierarchy and returns the sum
        // of all tops up to the root.
        int y = 0;
        View cur = v;
        while (cur != null && cur != scroll) {
            y += cur.getTop();
            cur = parentOf(cur);
        }
        return y;
    }

    /**
     * Includes the view itself, so isDescendant(scroll, scroll) is true.
     */
    private static boolean isDescendant(View child, View ancestor) {
        for (View cur = child; cur != null; cur = parentOf(cur)) {
            if (cur == ancestor) return true;
        }
        return false;
    }

    /**
     * Returns null when the parent is not a View, such as at the top of the window, which ends the
     * loops above.
     */
    private static View parentOf(View v) {
        return v.getParent() instanceof View ? (View) v.getParent() : null;
    }

    private void bindLoginStep() {
        loginAccount = findViewById(R.id.loginAccountInput);
        loginPassword = findViewById(R.id.loginPasswordInput);
        loginAccountError = findViewById(R.id.loginAccountInputError);
        loginPasswordError = findViewById(R.id.loginPasswordInputError);
        loginFormError = findViewById(R.id.loginFormError);
        // Each SubmitButton wraps the container, label and progress views found by these ids.
        loginSubmit = new SubmitButton(R.id.loginSubmit, R.id.loginSubmitText, R.id.loginSubmitProgress);

        bindPasswordToggle(loginPassword, findViewById(R.id.loginPasswordInputToggle));
        // Any edit clears the field and form errors and re-evaluates whether submit is enabled.
        watch(loginAccount, loginAccountError, loginFormError, this::updateLoginButton);
        watch(loginPassword, loginPasswordError, loginFormError, this::updateLoginButton);
        onImeDone(loginPassword, this::submitLogin);
        loginSubmit.container.setOnClickListener(v -> submitLogin());
        findViewById(R.id.loginGoRegister).setOnClickListener(v -> openRegister());
        // Opens the separate phone sign-in screen; this activity stays on the back stack.
        findViewById(R.id.loginPhoneOneTap).setOnClickListener(v ->
                startActivity(new Intent(this, PhoneAuthActivity.class)));
        updateLoginButton();
    }

    private void updateLoginButton() {
        // The account is trimmed but the password is not, so a password of only spaces still
        // enables the button.
        loginSubmit.setEnabled(!text(loginAccount).isEmpty() && loginPassword.length() > 0);
    }

    /**
     * On success the activity finishes, so endRequest is only called on the paths that stay here.
     */
    private void submitLogin() {
        if (requestRunning) return;
        String account = text(loginAccount);
        String password = loginPassword.getText().toString();
        // The non-short-circuit | runs both checks so both field errors show; require moves focus
        // only when the focused view is not already an activated EditText, so focus ends on the
        // first invalid field.
        if (!require(!account.isEmpty(), loginAccount, loginAccountError, R.string.auth_ui_error_account_empty)
                | !require(!password.isEmpty(), loginPassword, loginPasswordError, R.string.auth_ui_error_password_empty)) {
            return;
        }
        hideKeyboard();
        int expectedSerial = beginRequest(loginSubmit);
        AuthApi.login(account, password, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                if (!isCurrent(expectedSerial)) return;
                // A success reply without a session token is shown as the generic network error.
                if (saveSession(body)) {
                    enterMainScreen();
                    return;
                }
                endRequest(loginSubmit);
                showError(loginFormError, getString(R.string.auth_network_error));
            }

            @Override
            public void onFailure(String message) {
                if (!isCurrent(expectedSerial)) return;
                endRequest(loginSubmit);
                showError(loginFormError, message);
            }
        });
    }

    private void bindRegisterStep() {
        registerUsername = findViewById(R.id.registerUsernameInput);
        registerPhone = findViewById(R.id.registerPhoneInput);
        registerPassword = findViewById(R.id.registerPasswordInput);
        registerInvite = findViewById(R.id.registerInviteInput);
        registerUsernameError = findViewById(R.id.registerUsernameInputError);
        registerPhoneError = findViewById(R.id.registerPhoneInputError);
        registerPasswordError = findViewById(R.id.registerPasswordInputError);
        registerInviteError = findViewById(R.id.registerInviteInputError);
        registerAgreement = findViewById(R.id.registerAgreement);
        registerAgreementError = findViewById(R.id.registerAgreementError);
        registerFormError = findViewById(R.id.registerFormError);
        registerSubmit = new SubmitButton(R.id.registerSubmit, R.id.registerSubmitText, R.id.registerSubmitProgress);

        // 隐私政策勾选：协议名加粗，点击打开原生 LegalDocumentActivity。
        String agreementPrefix = getString(R.string.auth_agreement_prefix);
        SpannableString agreement = new SpannableString(
                agreementPrefix + getString(R.string.auth_privacy_agreement));
        agreement.setSpan(new StyleSpan(Typeface.BOLD),
                agreementPrefix.length(), agreement.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreement.setSpan(new ClickableSpan() {
            @Override public void onClick(@NonNull View widget) {
                LegalDocumentActivity.openPrivacy(AuthActivity.this);
            }
            @Override public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(getColor(R.color.authSageDeep));
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        }, agreementPrefix.length(), agreement.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        registerAgreement.setText(agreement);
        // ClickableSpan receives taps only with LinkMovementMethod; the transparent highlight
        // avoids a colored block on tap.
        registerAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        registerAgreement.setHighlightColor(Color.TRANSPARENT);
        // A null tint list lets the check box show its drawable's own colors.
        androidx.core.widget.CompoundButtonCompat.setButtonTintList(registerAgreement, null);
        // Checking the box clears its error; unchecking never shows one until the next submit.
        registerAgreement.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) hideError(registerAgreementError);
        });

        bindPasswordToggle(registerPassword, findViewById(R.id.registerPasswordInputToggle));
        watch(registerUsername, registerUsernameError, registerFormError, this::updateRegisterButton);
        watch(registerPhone, registerPhoneError, registerFormError, this::updateRegisterButton);
        watch(registerPassword, registerPasswordError, registerFormError, this::updateRegisterButton);
        watch(registerInvite, registerInviteError, registerFormError, this::updateRegisterButton);
        // The invite field is the last input, so its IME action submits the form.
        onImeDone(registerInvite, this::submitRegister);
        registerSubmit.container.setOnClickListener(v -> submitRegister());
        findViewById(R.id.registerGoLogin).setOnClickListener(v -> showStep(Step.LOGIN, false));
        updateRegisterButton();
    }

    /**
     * Format rules and the agreement are checked on submit, not here; in email mode registerPhone
     * holds the email, so the same non-empty check covers it.
     */
    private void updateRegisterButton() {
        boolean contactOk = !text(registerUsername).isEmpty()
                && !text(registerPhone).isEmpty()
                && registerPassword.length() > 0;
        registerSubmit.setEnabled(contactOk);
    }

    private void submitRegister() {
        if (requestRunning) return;
        // The email branch has its own validation and endpoint; the code below is the phone path.
        if (registerByEmail) {
            submitRegisterByEmail();
            return;
        }
        String username = text(registerUsername);
        String phone = normalizePhone(text(registerPhone));
        String password = registerPassword.getText().toString();
        int usernameLength = username.codePointCount(0, username.length());
        // The single & evaluates all three checks so every invalid field shows its error at once.
        boolean valid = require(usernameLength >= USERNAME_MIN && usernameLength <= USERNAME_MAX,
                registerUsername, registerUsernameError, R.string.auth_ui_error_username_length)
                & require(phone != null, registerPhone, registerPhoneError, R.string.auth_ui_error_phone_invalid)
                & require(password.length() >= PASSWORD_MIN, registerPassword, registerPasswordError, R.string.auth_ui_error_password_short);
        if (!valid) return;
        if (!registerAgreement.isChecked()) {
            showError(registerAgreementError, getString(R.string.auth_ui_error_agreement));
            return;
        }
        hideKeyboard();
        pendingInvite = text(registerInvite);
        // Newline-joined key of the exact inputs; an identical key with a live ticket means the
        // server already has a request for them.
        String requestKey = username + "\n" + phone + "\n" + password;
        if (requestKey.equals(codeRequestKey) && !registrationTicket.isEmpty()) {
            // 同一组输入已拿到票：已转邮箱但还没填邮箱时回到邮箱步骤，
            // 倒计时未结束时直接回到验证码步骤，不重复发码。
            if (CHANNEL_EMAIL.equals(verifyChannel) && pendingEmail.isEmpty()) {
                showStep(Step.EMAIL, true);
                return;
            }
            // A running countdown means the last code is still fresh, so verification is shown
            // without a new request.
            if (resendSecondsLeft > 0) {
                showStep(Step.VERIFY, true);
                return;
            }
        }
        int expectedSerial = beginRequest(registerSubmit);
        AuthApi.registerSendCode(username, phone, password, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject body) {
                if (!isCurrent(expectedSerial)) return;
                endRequest(registerSubmit);
                JSONObject data = body.optJSONObject("data");
                // A reply without a ticket cannot continue the flow and is treated as a network
                // error.
                String ticket = data == null ? "" : data.optString("ticket", "");
                if (ticket.isEmpty()) {
                    showError(registerFormError, getString(R.string.auth_network_error));
                    return;
                }
                pendingUsername = username;
                pendingPhone = phone;
                pendingPassword = password;
                // Uses the server's masked phone, or masks it locally when the field is absent.
                pendingPhoneMasked = data.optString("phone_masked", maskPhone(phone));
                registrationTicket = ticket;
                codeRequestKey = requestKey;
                // Any channel value other than SMS, including a missing one, sends the user to the
                // email step.
                if (CHANNEL_SMS.equals(data.optString("channel", ""))) {
                    verifyChannel = CHANNEL_SMS;
                    applyCodeSettings(data);
                    clearCode();
                    startResendCountdown();
                    showStep(Step.VERIFY, true);
                } else {
                    // 服务端未走短信通道：转入邮箱验证步骤。
                    openEmailFallback(true);
                }
            }
            @Override public void onFailure(String message) {
                if (!isCurrent(expectedSerial)) return;
                endRequest(registerSubmit);
                // 涉及手机号的错误挂到手机号字段下，其余挂表单级错误。
                if (message != null && message.contains("手机号")) {
                    registerPhone.setActivated(true);
                    showError(registerPhoneError, message);
                } else {
                    showError(registerFormError, message);
                }
            }
        });
    }

    private void bindVerifyStep() {
        verifySubtitle = findViewById(R.id.verifySubtitle);
        verifyCodeInput = findViewById(R.id.verifyCodeInput);
        verifyCodeError = findViewById(R.id.verifyCodeError);
        verifyResend = findViewById(R.id.verifyResend);
        verifyChangeTarget = findViewById(R.id.verifyChangeEmail);
        verifyUseEmail = findViewById(R.id.verifyUseEmail);
        verifySubmit = new SubmitButton(R.id.verifySubmit, R.id.verifySubmitText, R.id.verifySubmitProgress);
        // Box ids are listed in display order, index 0 being the leftmost digit.
        int[] boxIds = {R.id.verifyBox0, R.id.verifyBox1, R.id.verifyBox2, R.id.verifyBox3,
                R.id.verifyBox4, R.id.verifyBox5, R.id.verifyBox6, R.id.verifyBox7};
        for (int i = 0; i < boxIds.length; i++) verifyBoxes[i] = findViewById(boxIds[i]);

        verifyCodeInput.addTextChangedListener(new SimpleWatcher() {
            @Override public void afterTextChanged(Editable editable) {
                // Pasting "12 34-56 7" with codeLength 6 gives "1234567" and then "123456";
                // editable.replace fires this watcher again with the clean text, and the return
                // keeps the remaining steps to that second, clean pass.
                String filtered = editable.toString().replaceAll("[^0-9]", "");
                if (filtered.length() > codeLength) filtered = filtered.substring(0, codeLength);
                if (!filtered.equals(editable.toString())) {
                    editable.replace(0, editable.length(), filtered);
                    return;
                }
                hideError(verifyCodeError);
                // Any edit invalidates a token obtained for the previous code.
                registrationToken = "";
                renderCodeBoxes(false);
                verifySubmit.setEnabled(filtered.length() == codeLength);
                // Auto-submit fires only on the verification step, so clearing or filling the
                // input while another step shows does not send a request.
                if (filtered.length() == codeLength && currentStep == Step.VERIFY) submitVerification();
            }
        });
        // Losing or gaining focus moves the highlighted box, so boxes are redrawn.
        verifyCodeInput.setOnFocusChangeListener((v, hasFocus) -> renderCodeBoxes(false));
        onImeDone(verifyCodeInput, this::submitVerification);
        verifySubmit.container.setOnClickListener(v -> submitVerification());
        verifyResend.setOnClickListener(v -> resendCode());
        // With an email fallback from the phone path this leads back to the email step; otherwise
        // it returns to the registration form.
        verifyChangeTarget.setOnClickListener(v -> showStep(
                CHANNEL_EMAIL.equals(verifyChannel) && !registerByEmail ? Step.EMAIL : Step.REGISTER, false));
        verifyUseEmail.setOnClickListener(v -> openEmailFallback(false));
        verifySubmit.setEnabled(false);
        renderCodeBoxes(false);
    }

    /**
     * With codeLength 6 and code "123" box 3 is highlighted; a full "123456" highlights box 5
     * because activeIndex is capped at codeLength-1. error=true marks all boxes activated and none
     * selected.
     */
    private void renderCodeBoxes(boolean error) {
        String code = verifyCodeInput.getText().toString();
        boolean focused = verifyCodeInput.hasFocus();
        int activeIndex = Math.min(code.length(), codeLength - 1);
        for (int i = 0; i < verifyBoxes.length; i++) {
            TextView box = verifyBoxes[i];
            box.setVisibility(i < codeLength ? View.VISIBLE : View.GONE);
            box.setText(i < code.length() && i < codeLength ? String.valueOf(code.charAt(i)) : "");
            box.setActivated(error);
            box.setSelected(!error && focused && i == activeIndex);
        }
    }

    /**
     * setText("") also fires the watcher, which clears the token and redraws; the explicit calls
     * keep this method correct on its own.
     */
    private void clearCode() {
        registrationToken = "";
        verifyCodeInput.setText("");
        hideError(verifyCodeError);
        renderCodeBoxes(false);
    }

    /**
     * The verify call and completeRegistration share one serial, so a step change during either
     * drops both callbacks.
     */
    private void submitVerification() {
        if (requestRunning) return;
        String code = verifyCodeInput.getText().toString();
        // Only checks length; the watcher already guarantees digits only.
        if (code.length() != codeLength) {
            showError(verifyCodeError, getString(R.string.auth_ui_error_code_length, codeLength));
            renderCodeBoxes(true);
            return;
        }
        hideKeyboard();
        int expectedSerial = beginRequest(verifySubmit);
        // The code input stays disabled until failVerification or showStep re-enables it.
        verifyCodeInput.setEnabled(false);
        // A token survives when an earlier completion callback was dropped by a step change;
        // completion is then retried without checking the code again.
        if (!registrationToken.isEmpty()) {
            completeRegistration(expectedSerial);
            return;
        }
        AuthApi.Callback verifyCallback = new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject body) {
                if (!isCurrent(expectedSerial)) return;
                JSONObject data = body.optJSONObject("data");
                registrationToken = data == null ? "" : data.optString("registration_token", "");
                if (registrationToken.isEmpty()) {
                    failVerification(getString(R.string.auth_network_error), false);
                    return;
                }
                completeRegistration(expectedSerial);
            }

            @Override public void onFailure(String message) {
                if (!isCurrent(expectedSerial)) return;
                // A message suggesting email leaves focus and selection alone so the user can tap
                // the email entry.
                boolean selectCurrent = message == null || !message.contains("改用邮箱");
                failVerification(message, selectCurrent);
                // 提示改用邮箱时，在短信通道下露出「使用邮箱接收验证码」入口。
                if (CHANNEL_SMS.equals(verifyChannel) && message != null && message.contains("改用邮箱")) {
                    verifyUseEmail.setVisibility(View.VISIBLE);
                }
            }
        };
        // The channel picks the endpoint; both report success with a registration_token in data.
        if (CHANNEL_SMS.equals(verifyChannel)) {
            AuthApi.registerVerifySms(registrationTicket, code, verifyCallback);
        } else {
            AuthApi.verifyRegistrationEmailCode(registrationTicket, code, verifyCallback);
        }
    }

    private void completeRegistration(int expectedSerial) {
        // The invite is optional and passed as typed, trimmed by text().
        AuthApi.completeRegistration(registrationToken, pendingInvite, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject body) {
                if (!isCurrent(expectedSerial)) return;
                if (saveSession(body)) {
                    // Stores invite-related data from the reply before the main screen opens.
                    InviteWelcome.remember(AuthActivity.this, body.optJSONObject("data"));
                    enterMainScreen();
                    return;
                }
                // Clearing the token makes the next attempt check the code again rather than retry
                // completion with a possibly used token.
                registrationToken = "";
                failVerification(getString(R.string.auth_network_error), false);
            }

            @Override public void onFailure(String message) {
                if (!isCurrent(expectedSerial)) return;
                registrationToken = "";
                failVerification(message, false);
            }
        });
    }

    /**
     * Restores the enabled state from the current code length, e.g. a full 6-digit code stays
     * submittable after a failure.
     */
    private void failVerification(String message, boolean selectCurrent) {
        endRequest(verifySubmit);
        verifyCodeInput.setEnabled(true);
        verifySubmit.setEnabled(verifyCodeInput.length() == codeLength);
        showError(verifyCodeError, message);
        if (selectCurrent) {
            verifyCodeInput.requestFocus();
            verifyCodeInput.selectAll();
            showKeyboard(verifyCodeInput);
        }
        renderCodeBoxes(selectCurrent);
    }

    /**
     * Bumps the serial without beginRequest, so requestRunning stays false but any other in-flight
     * callback becomes stale; the resend link stays disabled until a reply arrives.
     */
    private void resendCode() {
        if (requestRunning || resendSecondsLeft > 0) return;
        int expectedSerial = ++requestSerial;
        verifyResend.setEnabled(false);
        AuthApi.Callback resendCallback = new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject body) {
                if (!isCurrent(expectedSerial)) return;
                JSONObject data = body.optJSONObject("data");
                // Only the SMS path reads a fresh ticket and channel; the email path keeps the
                // existing ticket.
                if (CHANNEL_SMS.equals(verifyChannel) && data != null) {
                    String ticket = data.optString("ticket", "");
                    if (!ticket.isEmpty()) registrationTicket = ticket;
                    // A resend that the server answers on another channel switches to the email
                    // step instead of restarting the countdown.
                    if (!CHANNEL_SMS.equals(data.optString("channel", ""))) {
                        openEmailFallback(true); // 重发时未走短信通道：转入邮箱步骤
                        return;
                    }
                }
                // With null data the code length and interval fall back to defaults and
                // validMinutes stays as it was.
                applyCodeSettings(data);
                clearCode();
                startResendCountdown();
                UiKit.toast(AuthActivity.this, getString(R.string.auth_ui_code_resent), true);
            }

            @Override public void onFailure(String message) {
                if (!isCurrent(expectedSerial)) return;
                // The countdown is still 0 here, so this re-enables the resend link before showing
                // the error.
                renderResend();
                showError(verifyCodeError, message);
            }
        };
        if (CHANNEL_SMS.equals(verifyChannel)) {
            // SMS resend repeats the original send-code call with the saved inputs; the email
            // path, also used for email registration, re-sends to pendingEmail under the current
            // ticket.
            AuthApi.registerSendCode(pendingUsername, pendingPhone, pendingPassword, resendCallback);
        } else {
            AuthApi.registerEmailFallback(registrationTicket, pendingEmail, resendCallback);
        }
    }

    /**
     * Removing the pending tick first keeps two countdowns from running at once; the first tick
     * comes one second after start.
     */
    private void startResendCountdown() {
        mainHandler.removeCallbacks(resendTicker);
        resendSecondsLeft = resendInterval;
        renderResend();
        mainHandler.postDelayed(resendTicker, 1_000L);
    }

    /**
     * Clamped at 0 so an extra tick cannot go negative; posting stops once the count reaches 0.
     */
    private void tickResendCountdown() {
        resendSecondsLeft = Math.max(0, resendSecondsLeft - 1);
        renderResend();
        if (resendSecondsLeft > 0) mainHandler.postDelayed(resendTicker, 1_000L);
    }

    /**
     * The email entry appears only after the countdown ends and only while the channel is SMS.
     */
    private void renderResend() {
        boolean ready = resendSecondsLeft <= 0;
        verifyResend.setEnabled(ready);
        verifyResend.setText(ready ? getString(R.string.auth_ui_resend)
                : getString(R.string.auth_ui_resend_countdown, resendSecondsLeft));
        verifyResend.setTextColor(getColor(ready ? R.color.authSageDeep : R.color.text_hint));
        verifyUseEmail.setVisibility(ready && CHANNEL_SMS.equals(verifyChannel)
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Clamping examples: code_length 10 becomes 8 and 2 becomes 4; interval 0 becomes 1 and 7200
     * becomes 3600; valid_minutes below 1 becomes 1.
     */
    private void applyCodeSettings(JSONObject data) {
        codeLength = Math.max(4, Math.min(MAX_CODE_LENGTH,
                data == null ? DEFAULT_CODE_LENGTH : data.optInt("code_length", DEFAULT_CODE_LENGTH)));
        resendInterval = Math.max(1, Math.min(3600,
                data == null ? DEFAULT_RESEND_SECONDS : data.optInt("interval", DEFAULT_RESEND_SECONDS)));
        validMinutes = data == null ? validMinutes : Math.max(1, data.optInt("valid_minutes", validMinutes));
        // The length filter caps typed input; the watcher's own truncation still handles longer
        // pasted text.
        verifyCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
        String notice = data == null ? "" : data.optString("notice", "");
        if (!notice.isEmpty()) Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
    }

    private void bindEmailStep() {
        emailSubtitle = findViewById(R.id.emailFallbackSubtitle);
        emailInput = findViewById(R.id.emailFallbackInput);
        emailInputError = findViewById(R.id.emailFallbackInputError);
        emailFormError = findViewById(R.id.emailFallbackFormError);
        emailSubmit = new SubmitButton(R.id.emailFallbackSubmit, R.id.emailFallbackSubmitText, R.id.emailFallbackSubmitProgress);

        // Enabled whenever the trimmed email is non-empty; the format is checked on submit.
        watch(emailInput, emailInputError, emailFormError, () -> emailSubmit.setEnabled(!text(emailInput).isEmpty()));
        onImeDone(emailInput, this::submitEmailFallback);
        emailSubmit.container.setOnClickListener(v -> submitEmailFallback());
        emailSubmit.setEnabled(false);
    }

    /**
     * forced selects the subtitle: true when the server chose email, false when the user asked for
     * it.
     */
    private void openEmailFallback(boolean forced) {
        verifyChannel = CHANNEL_EMAIL;
        emailFallbackForced = forced;
        // Clearing the email makes the next submit always request a code, since the skip check
        // compares against it.
        pendingEmail = "";
        // Stopping the countdown makes the resend link usable after returning to verification.
        mainHandler.removeCallbacks(resendTicker);
        resendSecondsLeft = 0;
        showStep(Step.EMAIL, true);
    }

    private void submitEmailFallback() {
        if (requestRunning) return;
        // Lowercased so the skip check treats the same address in another case as unchanged.
        String email = text(emailInput).toLowerCase(Locale.ROOT);
        if (!require(Patterns.EMAIL_ADDRESS.matcher(email).matches(), emailInput, emailInputError,
                R.string.auth_ui_error_email_invalid)) {
            return;
        }
        // Without a ticket from an earlier code request the fallback endpoint has nothing to
        // attach the email to.
        if (registrationTicket.isEmpty()) {
            showError(emailFormError, getString(R.string.auth_ui_error_ticket_expired));
            return;
        }
        hideKeyboard();
        // The same address with a running countdown means a code was already sent, so no second
        // request is made.
        if (email.equals(pendingEmail) && resendSecondsLeft > 0) {
            showStep(Step.VERIFY, true);
            return;
        }
        int expectedSerial = beginRequest(emailSubmit);
        AuthApi.registerEmailFallback(registrationTicket, email, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject body) {
                if (!isCurrent(expectedSerial)) return;
                endRequest(emailSubmit);
                pendingEmail = email;
                verifyChannel = CHANNEL_EMAIL;
                applyCodeSettings(body.optJSONObject("data"));
                clearCode();
                startResendCountdown();
                showStep(Step.VERIFY, true);
            }

            @Override public void onFailure(String message) {
                if (!isCurrent(expectedSerial)) return;
                endRequest(emailSubmit);
                // 涉及邮箱的错误挂到邮箱字段下，其余挂表单级错误
                if (message != null && message.contains("邮箱")) {
                    emailInput.setActivated(true);
                    showError(emailInputError, message);
                } else {
                    showError(emailFormError, message);
                }
            }
        });
    }

    /**
     * 邮箱注册分支：复用注册页的用户名/密码，手机号输入框此时填邮箱，发码后进入验证码步骤。
     */
    private void submitRegisterByEmail() {
        String username = text(registerUsername);
        // The phone input holds the email in this mode; trimmed and lowercased before checking and
        // sending.
        String email = text(registerPhone).trim().toLowerCase(Locale.ROOT);
        String password = registerPassword.getText().toString();
        int usernameLength = username.codePointCount(0, username.length());
        boolean valid =
                require(usernameLength >= USERNAME_MIN && usernameLength <= USERNAME_MAX,
                        registerUsername, registerUsernameError, R.string.auth_ui_error_username_length)
                & require(Patterns.EMAIL_ADDRESS.matcher(email).matches(),
                        registerPhone, registerPhoneError, R.string.auth_register_error_email)
                & require(password.length() >= PASSWORD_MIN, registerPassword, registerPasswordError,
                        R.string.auth_ui_error_password_short);
        if (!valid) return;
        if (!registerAgreement.isChecked()) {
            showError(registerAgreementError, getString(R.string.auth_ui_error_agreement));
            return;
        }
        hideKeyboard();
        pendingInvite = text(registerInvite);
        // The "email:" marker keeps this key from matching a phone-path key built from the same
        // text.
        String requestKey = username + "\nemail:" + email + "\n" + password;
        // Unlike the phone path, reuse here also needs a running countdown; otherwise a new code
        // is requested.
        if (requestKey.equals(codeRequestKey) && !registrationTicket.isEmpty() && resendSecondsLeft > 0) {
            showStep(Step.VERIFY, true);
            return;
        }
        int expectedSerial = beginRequest(registerSubmit);
        AuthApi.registerSendEmailCode(username, email, password, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject body) {
                if (!isCurrent(expectedSerial)) return;
                endRequest(registerSubmit);
                JSONObject data = body.optJSONObject("data");
                String ticket = data == null ? "" : data.optString("ticket", "");
                if (ticket.isEmpty()) {
                    showError(registerFormError, getString(R.string.auth_network_error));
                    return;
                }
                pendingUsername = username;
                // pendingPhone is cleared so nothing from an earlier phone attempt is mixed into
                // this flow.
                pendingPhone = "";
                pendingPassword = password;
                pendingEmail = email;
                registrationTicket = ticket;
                codeRequestKey = requestKey;
                verifyChannel = CHANNEL_EMAIL;
                applyCodeSettings(data);
                clearCode();
                startResendCountdown();
                showStep(Step.VERIFY, true);
            }

            @Override public void onFailure(String message) {
                if (!isCurrent(expectedSerial)) return;
                endRequest(registerSubmit);
                if (message != null && message.contains("邮箱")) {
                    registerPhone.setActivated(true);
                    showError(registerPhoneError, message);
                } else {
                    showError(registerFormError, message);
                }
            }
        });
    }

    /** 只保留数字并去掉 86 前缀；不是中国大陆手机号格式时返回 null。 */
    private static String normalizePhone(String value) {
        // After stripping non-digits, a 13-digit value starting with 86 loses that prefix; the
        // rest must be 11 digits starting with 1 then 3 to 9. So "+86" plus such a number, with
        // spaces or dashes, passes, while a 12-digit value fails.
        String digits = value.replaceAll("[^0-9]", "");
        if (digits.length() == 13 && digits.startsWith("86")) digits = digits.substring(2);
        return digits.matches("1[3-9][0-9]{9}") ? digits : null;
    }

    /**
     * An 11-digit value keeps its first 3 and last 4 digits with four asterisks between; any other
     * length is returned unchanged.
     */
    private static String maskPhone(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    /**
     * Mirrors the change-target link: verification returns to the email step only for a phone-path
     * email fallback. Login has no previous step and is left as is.
     */
    private void navigateBack() {
        if (currentStep == Step.VERIFY) {
            showStep(CHANNEL_EMAIL.equals(verifyChannel) && !registerByEmail ? Step.EMAIL : Step.REGISTER, false);
        } else if (currentStep == Step.EMAIL) {
            showStep(Step.REGISTER, false);
        } else if (currentStep == Step.REGISTER) {
            showStep(Step.LOGIN, false);
        }
    }

    /**
     * forward sets the slide direction only; which step shows is fixed by next.
     */
    private void showStep(Step next, boolean forward) {
        if (next == currentStep) return;
        // Bumping the serial drops every callback started on the old step, so a late reply cannot
        // act on the new one.
        requestSerial++; // 切步即废弃上一步未返回的回调
        // Runs before currentStep changes so the old step's button stops showing progress.
        endRequest(currentButton());
        // The code input may still be disabled from a verification cut short by this step change.
        verifyCodeInput.setEnabled(true);
        hideKeyboard();
        // Both views are looked up before currentStep is updated.
        View exiting = stepView(currentStep);
        View entering = stepView(next);
        currentStep = next;
        backButton.setVisibility(next == Step.LOGIN ? View.INVISIBLE : View.VISIBLE);
        if (next == Step.VERIFY) {
            boolean sms = CHANNEL_SMS.equals(verifyChannel);
            verifySubtitle.setText(sms
                    ? getString(R.string.auth_ui_verify_subtitle_sms, pendingPhoneMasked, validMinutes)
                    : getString(R.string.auth_ui_verify_subtitle, pendingEmail));
            verifyChangeTarget.setText(sms ? R.string.auth_ui_change_phone : R.string.auth_ui_change_email);
            renderResend();
            renderCodeBoxes(false);
        } else if (next == Step.EMAIL) {
            emailSubtitle.setText(emailFallbackForced
                    ? R.string.auth_ui_email_subtitle_unavailable : R.string.auth_ui_email_subtitle_manual);
            emailSubmit.setEnabled(!text(emailInput).isEmpty());
        } else if (next == Step.REGISTER) {
            // Channel status is fetched on every entry into registration; a reply arriving after
            // the user leaves is ignored.
            loadRegisterChannels();
        }
        exiting.animate().cancel();
        entering.animate().cancel();
        // Without animations the swap is instant and onStepShown runs at once.
        if (!animationsEnabled()) {
            exiting.setVisibility(View.GONE);
            resetStepView(entering);
            entering.setVisibility(View.VISIBLE);
            scroll.scrollTo(0, 0);
            onStepShown(next);
            return;
        }
        // 旧步骤滑出后，仅当仍停在目标步骤时才滑入新步骤。
        float shift = dp(STEP_SHIFT_DP) * (forward ? 1f : -1f);
        exiting.animate().alpha(0f).translationX(-shift)
                .setDuration(STEP_EXIT_MS)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .withEndAction(() -> {
                    exiting.setVisibility(View.GONE);
                    resetStepView(exiting);
                    // A newer showStep during the exit animation changed currentStep, so this
                    // entering view stays hidden and the newer call shows its own.
                    if (currentStep != next) return;
                    scroll.scrollTo(0, 0);
                    entering.setAlpha(0f);
                    entering.setTranslationX(shift);
                    entering.setVisibility(View.VISIBLE);
                    entering.animate().alpha(1f).translationX(0f)
                            .setDuration(STEP_ENTER_MS)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f))
                            .withEndAction(() -> onStepShown(next))
                            .start();
                })
                .start();
    }

    /**
     * Clears alpha and translation left by an animation so a later plain show starts from a
     * neutral state.
     */
    private static void resetStepView(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
    }

    /**
     * Only the email and verification steps auto-focus and open the keyboard; the guard drops
     * calls that arrive after another step change.
     */
    private void onStepShown(Step shown) {
        if (shown != currentStep) return;
        if (shown == Step.EMAIL) {
            emailInput.requestFocus();
            emailInput.setSelection(emailInput.length());
            showKeyboard(emailInput);
        } else if (shown == Step.VERIFY) {
            verifyCodeInput.requestFocus();
            verifyCodeInput.setSelection(verifyCodeInput.length());
            showKeyboard(verifyCodeInput);
        }
    }

    /**
     * Any step not matched falls through to the login view.
     */
    private View stepView(Step step) {
        if (step == Step.REGISTER) return registerStep;
        if (step == Step.VERIFY) return verifyStep;
        if (step == Step.EMAIL) return emailStep;
        return loginStep;
    }

    /**
     * Same mapping as stepView; showStep uses it to reset the outgoing button.
     */
    private SubmitButton currentButton() {
        if (currentStep == Step.REGISTER) return registerSubmit;
        if (currentStep == Step.VERIFY) return verifySubmit;
        if (currentStep == Step.EMAIL) return emailSubmit;
        return loginSubmit;
    }

    /**
     * The returned serial is captured by the request's callback and compared in isCurrent.
     */
    private int beginRequest(SubmitButton activeButton) {
        requestRunning = true;
        activeButton.setLoading(true);
        return ++requestSerial;
    }

    /**
     * Leaves the serial untouched, so calling this does not make in-flight callbacks stale.
     */
    private void endRequest(SubmitButton button) {
        requestRunning = false;
        button.setLoading(false);
    }

    /**
     * Also false once the activity is finishing or destroyed, so no view is touched after
     * teardown.
     */
    private boolean isCurrent(int serial) {
        return serial == requestSerial && !isFinishing() && !isDestroyed();
    }

    /**
     * Returns false unless data.session_token is non-empty; a missing username or user_id is saved
     * as "" or 0.
     */
    private boolean saveSession(JSONObject body) {
        JSONObject data = body.optJSONObject("data");
        if (data == null) return false;
        String sessionToken = data.optString("session_token", "");
        if (sessionToken.isEmpty()) return false;
        AuthSession.save(this, sessionToken, data.optString("username", ""),
                data.optInt("user_id", 0));
        AppPrompts.refresh(true);
        return true;
    }

    /**
     * NEW_TASK with CLEAR_TASK clears the back stack, so back from the main screen does not return
     * here.
     */
    private void enterMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Clearing the activated state removes the error styling that require set on the field.
     */
    private void watch(EditText input, TextView fieldError, TextView formError, Runnable afterChanged) {
        input.addTextChangedListener(new SimpleWatcher() {
            @Override public void afterTextChanged(Editable editable) {
                input.setActivated(false);
                hideError(fieldError);
                hideError(formError);
                afterChanged.run();
            }
        });
    }

    /**
     * Other IME actions return false so the system still handles them, for example moving to the
     * next field.
     */
    private static void onImeDone(EditText input, Runnable action) {
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO) return false;
            action.run();
            return true;
        });
    }

    private void bindPasswordToggle(EditText input, ImageView toggle) {
        toggle.setOnClickListener(v -> {
            // Reads only the variation bits, so other flags on the input type do not affect the
            // test.
            boolean visible = (input.getInputType() & InputType.TYPE_MASK_VARIATION)
                    == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            int selectionEnd = input.getSelectionEnd();
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | (visible ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
            // Setting the typeface after the input type change keeps one font in both modes.
            input.setTypeface(Typeface.DEFAULT);
            // The cursor is restored after setInputType and clamped to the text length.
            input.setSelection(Math.max(0, Math.min(selectionEnd, input.length())));
            toggle.setImageResource(visible ? R.drawable.ic_auth_cat_eyes_closed : R.drawable.ic_auth_cat_eyes_open);
            toggle.setContentDescription(getString(visible ? R.string.auth_ui_show_password : R.string.auth_ui_hide_password));
        });
    }

    /**
     * Marks the field activated, shows the message and moves focus only if the focused view is not
     * already an activated EditText, so focus stays on the first failing field.
     */
    private boolean require(boolean valid, EditText input, TextView error, int messageRes) {
        if (valid) return true;
        input.setActivated(true);
        showError(error, getString(messageRes));
        View focused = getCurrentFocus();
        if (!(focused instanceof EditText) || !focused.isActivated()) input.requestFocus();
        return false;
    }

    /**
     * Always slides forward, matching the login-to-register direction.
     */
    private void openRegister() {
        showStep(Step.REGISTER, true);
    }

    private void showError(TextView view, CharSequence message) {
        // 超时类报错额外弹出服务器切换面板，错误文本照常显示。
        if (message != null && looksLikeTimeout(message.toString())) {
            ServerSwitchSheet.show(this, true);
        }
        // 注册关闭的提示额外以公告弹窗展示。
        if (message != null && message.toString().contains("暂时无法注册")) {
            CatBubble.show(this, getString(R.string.registration_closed_title), message, null, null);
        }
        // 表单级错误尾部追加可点的「咨询」入口；字段级错误保持纯文本。
        if (message != null && message.length() > 0 && (view == loginFormError
                || view == registerFormError || view == emailFormError)) {
            message = withConsult(message);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // A null or empty message falls back to the generic network error.
        view.setText(TextUtils.isEmpty(message) ? getString(R.string.auth_network_error) : message);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Checking first avoids a visibility call, and its relayout, when already hidden.
     */
    private static void hideError(TextView view) {
        if (view.getVisibility() != View.GONE) view.setVisibility(View.GONE);
    }

    /**
     * Trims leading and trailing whitespace; the password fields read getText() directly to keep
     * spaces.
     */
    private static String text(EditText input) {
        return input.getText().toString().trim();
    }

    /**
     * Posted so the request runs after focus moves; the manager can be null, then nothing is
     * shown.
     */
    private void showKeyboard(View view) {
        view.post(() -> {
            InputMethodManager manager = getSystemService(InputMethodManager.class);
            if (manager != null) manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Falls back to the root's window token when nothing has focus; clearing focus also redraws
     * the code boxes through their focus listener.
     */
    private void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager manager = getSystemService(InputMethodManager.class);
        if (manager != null) manager.hideSoftInputFromWindow((focus == null ? root : focus).getWindowToken(), 0);
        if (focus != null) focus.clearFocus();
    }

    /** 系统关闭动画（animator_duration_scale 为 0）时，步骤切换与淡入淡出直接跳变。 */
    private boolean animationsEnabled() {
        // A missing setting reads as 1, so animations count as enabled.
        return android.provider.Settings.Global.getFloat(
                getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    /**
     * Rounds to the nearest pixel, e.g. 16dp at density 2.75 gives 44px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * 提交按钮：统一 container + label + progress 三个视图的可见性与启用状态。
     */
    private final class SubmitButton {
        /**
         * The clickable view; callers attach click listeners to it directly.
         */
        final View container;
        private final View label;
        private final View progress;
        /**
         * Enabled is what the form state wants; loading overrides it while a request runs.
         */
        private boolean enabled = true;
        private boolean loading;

        SubmitButton(int containerId, int labelId, int progressId) {
            this.container = AuthActivity.this.findViewById(containerId);
            this.label = AuthActivity.this.findViewById(labelId);
            this.progress = AuthActivity.this.findViewById(progressId);
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
            apply();
        }

        void setLoading(boolean loading) {
            this.loading = loading;
            apply();
        }

        /**
         * Enabled and loading gives full alpha but blocks taps; disabled and idle gives 0.4 alpha.
         * The label stays INVISIBLE rather than GONE so the button keeps its size under the
         * spinner.
         */
        private void apply() {
            // loading 时禁用按钮（防重复提交）
            container.setEnabled(enabled && !loading);
            container.setAlpha((enabled || loading) ? 1f : 0.4f);
            label.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Order has no meaning; every transition goes through showStep.
     */
    private enum Step { LOGIN, REGISTER, VERIFY, EMAIL }

    /**
     * Lets the watchers in this class override only afterTextChanged.
     */
    private abstract static class SimpleWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
    }

    /** 进入注册步骤时查询服务端开放的注册渠道，只有停在注册步骤时才应用。 */
    private void loadRegisterChannels() {
        // A failed query is ignored, so the last known channel flags stay in effect.
        AuthApi.registerStatus(new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject body) {
                if (isFinishing() || isDestroyed() || currentStep != Step.REGISTER) return;
                JSONObject data = body.optJSONObject("data");
                readRegisterChannels(data == null ? null : data.optJSONArray("channels"));
                applyRegisterChannels();
            }

            @Override public void onFailure(String message) { }
        });
    }

    /** 解析注册渠道列表 {sms,email} 写入注册页的方式开关。 */
    private void readRegisterChannels(JSONArray channels) {
        // A null list leaves the flags unchanged; unknown entries are skipped.
        if (channels == null) return;
        boolean sms = false, email = false;
        for (int i = 0; i < channels.length(); i++) {
            String c = channels.optString(i);
            if (CHANNEL_SMS.equals(c)) sms = true;
            if (CHANNEL_EMAIL.equals(c)) email = true;
        }
        // ["email"] gives email only; ["sms","email"] gives both; [] or only unknown values keep
        // phone on and email off.
        registerPhoneAllowed = sms || !email; // 都没解析到时兜底保留手机
        registerEmailAllowed = email;
    }

    /**
     * The switch is built only when both methods are open and hidden, not removed, when one
     * closes.
     */
    private void applyRegisterChannels() {
        boolean both = registerPhoneAllowed && registerEmailAllowed;
        if (both) ensureRegisterMethodSwitch();
        if (registerMethodSwitch != null) {
            registerMethodSwitch.setVisibility(both ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        // 未开放的方式不保持选中。
        setRegisterByEmail(registerEmailAllowed && (!registerPhoneAllowed || registerByEmail));
    }

    /** 注册步骤根容器下的手机号区块：字段本体，或包着它的那个直接子容器。 */
    private android.view.View phoneBlock() {
        // Returns registerPhone itself if it is a direct child, otherwise the direct child whose
        // ancestor chain contains it, or null if none does.
        if (!(registerStep instanceof ViewGroup)) return null;
        ViewGroup step = (ViewGroup) registerStep;
        for (int i = 0; i < step.getChildCount(); i++) {
            android.view.View direct = step.getChildAt(i);
            if (direct == registerPhone) return direct;
            android.view.ViewParent parent = registerPhone.getParent();
            while (parent != null) {
                if (parent == direct) return direct;
                parent = parent.getParent();
            }
        }
        return null;
    }

    /** 在手机号区块前插入「手机 / 邮箱」分段控件（仅首次）。 */
    private void ensureRegisterMethodSwitch() {
        // The null check makes this run once; if the phone block is not found nothing is inserted
        // and later calls try again.
        if (registerMethodSwitch != null) return;
        android.view.View block = phoneBlock();
        if (block == null) return;
        android.view.ViewGroup step = (android.view.ViewGroup) registerStep;
        // The initial selection follows the current mode, and tapping a segment switches the form
        // through setRegisterByEmail.
        registerMethodSwitch = UiKit.segmentedControl(this, new CharSequence[]{
                getString(R.string.auth_register_by_phone),
                getString(R.string.auth_register_by_email)},
                registerByEmail ? 1 : 0,
                i -> setRegisterByEmail(i == 1));
        android.widget.LinearLayout.LayoutParams keep = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(this, 40));
        keep.bottomMargin = UiKit.dp(this, 12);
        // Inserting at the block's index places the switch directly above it and pushes the block
        // down.
        step.addView(registerMethodSwitch, step.indexOfChild(block), keep);
    }

    /**
     * Looks for label text inside the phone block, skipping the error view, and also at the
     * sibling just before the block.
     */
    private void collectPhoneLabels() {
        android.view.View block = phoneBlock();
        if (block instanceof android.view.ViewGroup && block != registerPhone) {
            collectPhoneLabels((android.view.ViewGroup) block);
        }
        // 手机号区块紧前的兄弟 TextView 视为其标签。
        if (block == null || !(registerStep instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup step = (android.view.ViewGroup) registerStep;
        int index = step.indexOfChild(block);
        android.view.View label = index > 0 ? step.getChildAt(index - 1) : null;
        if (label instanceof TextView && !(label instanceof EditText)) {
            rememberPhoneLabel((TextView) label);
        }
    }

    private void collectPhoneLabels(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof android.view.ViewGroup) {
                collectPhoneLabels((android.view.ViewGroup) child);
            } else if (child instanceof TextView
                    && !(child instanceof EditText) && child != registerPhoneError) {
                rememberPhoneLabel((TextView) child);
            }
        }
    }

    /**
     * Only text mentioning the phone number is stored, with its original text for restoring later.
     */
    private void rememberPhoneLabel(TextView label) {
        CharSequence text = label.getText();
        if (text != null && text.toString().contains("手机号")) phoneLabels.put(label, text);
    }

    private void setRegisterByEmail(boolean email) {
        // The first call captures the phone field's original hint, input type and labels before
        // anything is rewritten.
        if (phoneHint == null) {
            phoneHint = registerPhone.getHint();
            phoneInputType = registerPhone.getInputType();
            collectPhoneLabels();
        }
        // Only a real change clears the field, so re-applying the same mode keeps typed text.
        boolean changed = email != registerByEmail;
        registerByEmail = email;
        registerPhone.setHint(email ? getString(R.string.auth_register_email_hint) : phoneHint);
        registerPhone.setInputType(email
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : phoneInputType);
        for (java.util.Map.Entry<TextView, CharSequence> entry : phoneLabels.entrySet()) {
            // Email mode shows the email label; phone mode restores each label's saved text.
            entry.getKey().setText(email ? getString(R.string.auth_register_email_label) : entry.getValue());
        }
        if (changed) { // 切换方式时清空旧输入与错误
            registerPhone.setText("");
            registerPhone.setActivated(false);
            registerPhoneError.setVisibility(View.GONE);
        }
        // The button state is recomputed because the field may have been cleared.
        updateRegisterButton();
    }

    /** 在表单级错误文案后追加可点击的「咨询」入口，点开群聊。 */
    private CharSequence withConsult(CharSequence message) {
        // Two spaces separate the message from the link; the span covers only the appended text.
        SpannableStringBuilder sb = new SpannableStringBuilder(message);
        sb.append("  ");
        int start = sb.length();
        sb.append(getString(R.string.group_chat_consult));
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                GroupChat.open(AuthActivity.this);
            }
        }, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * 错误文案含超时 / 无法连接等网络失败迹象时返回 true。
     */
    private static boolean looksLikeTimeout(String msg) {
        // Lowercasing lets the English phrases match any case; the Chinese phrases are unaffected.
        String s = msg.toLowerCase(Locale.ROOT);
        return s.contains("超时") || s.contains("timeout") || s.contains("timed out")
                || s.contains("连接失败") || s.contains("无法连接");
    }

    /**
     * 登录页右上角叠加换服务器按钮，点开 ServerSwitchSheet。
     * 动态叠加到 android.R.id.content 上，不改动布局 XML。
     */
    private void addServerSwitchButton() {
        // android.R.id.content must be a FrameLayout for the gravity layout params below;
        // otherwise no button is added.
        if (!(findViewById(android.R.id.content) instanceof FrameLayout)) return;
        FrameLayout decor = findViewById(android.R.id.content);

        ImageView btn = new ImageView(this);
        btn.setImageResource(R.drawable.ic_server_switch_generated);
        btn.setContentDescription(getString(R.string.server_switch_button));
        int pad = UiKit.dp(this, 10);
        btn.setPadding(pad, pad, pad, pad);
        TypedValue ripple = new TypedValue();
        // Uses the theme's borderless ripple when the attribute resolves; otherwise the button has
        // no background.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)) {
            btn.setBackgroundResource(ripple.resourceId);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                UiKit.dp(this, 44), UiKit.dp(this, 44),
                Gravity.TOP | Gravity.END);
        lp.topMargin = UiKit.dp(this, 6);
        lp.setMarginEnd(UiKit.dp(this, 8));
        btn.setOnClickListener(v -> ServerSwitchSheet.show(this, false));
        decor.addView(btn, lp);

        // 布局完成后再读屏幕坐标：内容区顶端伸到状态栏下方时，按钮再下移一个状态栏高度。
        decor.post(() -> {
            int[] decorLoc = new int[2];
            decor.getLocationOnScreen(decorLoc);
            int resId = getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            int sysStatusH = resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
            if (decorLoc[1] >= sysStatusH) return;
            lp.topMargin += sysStatusH;
            btn.setLayoutParams(lp);
        });
    }

    /**
     * 在登录表单错误行之后插入「忘记密码」入口，点开 PasswordResetActivity，
     * 预填当前已输入的账号作为找回目标。
     */
    private void addForgotPasswordLink() {
        // Returns without adding anything if the error line is missing or its parent is not a
        // ViewGroup.
        if (loginFormError == null || !(loginFormError.getParent() instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup form = (android.view.ViewGroup) loginFormError.getParent();

        TextView link = new TextView(this);
        link.setText(R.string.forgot_password);
        link.setTextSize(15f);
        link.setGravity(android.view.Gravity.END);
        link.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.brand_green_deep));
        link.setPadding(UiKit.dp(this, 4), UiKit.dp(this, 10),
                UiKit.dp(this, 4), UiKit.dp(this, 6));
        link.setOnClickListener(v -> {
            // Passes the trimmed account as the "target" extra, or "" if the field is unbound.
            Intent intent = new Intent(this, PasswordResetActivity.class)
                    .putExtra("target",
                            loginAccount == null ? "" : loginAccount.getText().toString().trim());
            startActivity(intent);
        });

        android.view.ViewGroup.MarginLayoutParams lp = new android.view.ViewGroup.MarginLayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inserted right after the form error line, so the link sits between that error and
        // whatever followed it.
        form.addView(link, form.indexOfChild(loginFormError) + 1, lp);
    }
}
