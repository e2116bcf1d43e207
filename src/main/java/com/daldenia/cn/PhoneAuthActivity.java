/*
 * Runs a phone sign-in screen that first tries carrier one-tap and falls back to an SMS code,
 * stepping through views for one-tap, phone entry, code entry, account details and completion.
 * Detection fetches the one-tap config, prepares the SDK, launches the carrier page once it
 * reports ready, and exchanges the returned token. The SMS route sends a code from the phone step
 * and verifies it on the code step. Both routes end in consumeVerified, which either saves a
 * session and opens the main screen or reports the number as unregistered. Navigation goes through
 * showStep, and requestSerial and detectionSerial let late callbacks notice that they were
 * superseded. Flow state is written to the instance bundle and read back in restoreState; the
 * views restore their own text afterwards.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.CompoundButtonCompat;

import org.json.JSONObject;

/**
 * Phone sign-in flow, organized as one focused screen per step:
 *
 * <ol>
 *   <li>ONE_TAP: carrier one-tap detection and launch</li>
 *   <li>PHONE: phone entry, manual SMS fallback</li>
 *   <li>CODE: SMS code verification</li>
 *   <li>ACCOUNT: username and password for a new account</li>
 *   <li>DONE: completion summary</li>
 * </ol>
 *
 * <p>Each step is its own view; navigation between steps uses a short
 * directional slide, or an instant switch when animations are disabled.</p>
 */
public final class PhoneAuthActivity extends AppCompatActivity {

    /**
     * Sizes the box array, the length filter and the auto-submit check. The boxIds array in
     * bindCodeStep lists six ids and is indexed up to this value, so raising it needs matching box
     * views.
     */
    private static final int CODE_LENGTH = 6;
    /**
     * Username bounds are counted in code points in submitAccount, so one emoji counts as one
     * character.
     */
    private static final int USERNAME_MIN = 2;
    private static final int USERNAME_MAX = 32;
    /**
     * Compared with String.length, so it counts UTF-16 units.
     */
    private static final int PASSWORD_MIN = 8;
    /** SMS re-send waits for this long, on the device's elapsed clock. */
    private static final int RESEND_SECONDS = 60;

    /**
     * Bundle keys shared by onSaveInstanceState and restoreState; each key must be spelled the
     * same in both places.
     */
    private static final String STATE_STEP = "step";
    private static final String STATE_REGISTER = "register";
    private static final String STATE_ONE_TAP_AVAILABLE = "oneTapAvailable";
    private static final String STATE_DETECTING = "detecting";
    private static final String STATE_CARRIER_TERMS = "carrierTerms";
    private static final String STATE_VERIFIED_PHONE = "verifiedPhone";
    private static final String STATE_SMS_PHONE = "smsPhone";
    private static final String STATE_RESEND_AT = "resendAt";
    private static final String STATE_CODE_RESENT = "codeResent";
    private static final String STATE_INVITE_EXPANDED = "inviteExpanded";
    private static final String STATE_SMS_TICKET = "smsTicket";
    private static final String STATE_REGISTRATION_TICKET = "registrationTicket";
    private static final String STATE_ONE_TAP_NOTICE = "oneTapNotice";
    private static final String STATE_ONE_TAP_STATE = "oneTapState";

    /**
     * The exit runs first and the entry starts in its end action, so an animated switch takes
     * about 400 ms in all.
     */
    private static final long STEP_ENTER_MS = 250;
    private static final long STEP_EXIT_MS = 150;
    /** How far a step slides while entering or leaving. */
    private static final float STEP_SHIFT_DP = 24f;

    /**
     * Saved by name() and parsed back with valueOf, so renaming a constant sends old saved state
     * back to ONE_TAP.
     */
    private enum Step { ONE_TAP, PHONE, CODE, ACCOUNT, DONE }

    /** Label plus busy-state binding for one submit button. */
    private final class SubmitButton {
        /**
         * The clickable view; click listeners are attached to it directly in the bind methods.
         */
        final View container;
        private final TextView label;
        private final View progress;
        /**
         * The enabled and loading flags are kept separately, and apply combines them each time
         * either one changes.
         */
        private boolean enabled = true;
        private boolean loading;

        /**
         * Looks up views with the activity's findViewById, so it may only be built after
         * setContentView.
         */
        SubmitButton(int containerId, int labelId, int progressId) {
            container = findViewById(containerId);
            label = findViewById(labelId);
            progress = findViewById(progressId);
        }

        void setLabel(int stringResource) {
            label.setText(stringResource);
        }

        void setEnabled(boolean value) {
            enabled = value;
            apply();
        }

        void setLoading(boolean value) {
            loading = value;
            apply();
        }

        private void apply() {
            // Clickable only when enabled and not loading, so a loading button cannot be tapped a
            // second time.
            container.setEnabled(enabled && !loading);
            // A loading button stays fully opaque even when disabled, so the spinner is never
            // dimmed. Only an idle disabled button fades to 0.4.
            container.setAlpha(enabled || loading ? 1f : 0.4f);
            // INVISIBLE rather than GONE keeps the label's space, so the button does not shrink
            // while the spinner shows.
            label.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Posts to the main looper; onDestroy removes everything queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in renderResend can find and drop the
     * previous tick before posting the next one.
     */
    private final Runnable resendTicker = this::renderResend;

    /**
     * Assigned only in showStep and restoreState. renderAgreement and ensureAgreed read it, so it
     * must be set before configureStep runs.
     */
    private Step currentStep = Step.ONE_TAP;
    private boolean registerMode = false;
    private boolean oneTapAvailable = true;
    private boolean detecting;
    /**
     * Shown masked on the account and done steps. An empty value passes through maskPhone
     * unchanged.
     */
    private String verifiedPhone = "";
    /**
     * The normalized 11-digit number, stored only after the server accepts a send. The code step
     * subtitle shows it masked.
     */
    private String smsPhone = "";
    /** Monotonic, so the countdown survives a rotation; wall-clock time may jump. */
    private long resendAtElapsed;
    /**
     * Set by resendCode, cleared after each accepted send and by restart, and carried across
     * recreation.
     */
    private boolean codeResent;
    /**
     * Taken from the send response's data and passed with the typed code to the verify call.
     */
    private String smsTicket = "";
    private String registrationTicket = "";
    /** Secret from the server config, handed to the one-tap SDK. */
    private String authSecretInfo = "";
    /**
     * User-facing text from the last one-tap failure or unregistered result. It is cleared at
     * every detection start and reused as the phone step subtitle while non-empty.
     */
    private String oneTapNotice = "";
    private OneTapState oneTapState = OneTapState.LOADING;

    /**
     * Created in onCreate and released in onDestroy.
     */
    private AliyunOneTapAuth oneTapAuth;
    private View root;
    private View content;
    private ScrollView scroll;
    private View backButton;
    private TextView switchMode;
    private View oneTapStep;
    private View phoneStep;
    private View codeStep;
    private View accountStep;
    private View doneStep;

    private TextView numberText;
    private View numberProgress;
    private TextView sloganText;
    private TextView otherPhoneLink;
    private View linkDivider;
    private View passwordLoginLink;
    private TextView phoneSubtitle;
    private EditText phoneInput;
    private TextView phoneError;
    private TextView codeSubtitle;
    private EditText codeInput;
    private TextView codeError;
    /**
     * Display only; codeInput holds the real text and renderCodeBoxes copies it out.
     */
    private final TextView[] codeBoxes = new TextView[CODE_LENGTH];
    private TextView codeResend;
    private TextView accountSubtitle;
    private EditText usernameInput;
    private TextView usernameError;
    private EditText passwordInput;
    private TextView passwordError;
    private EditText inviteInput;
    private View inviteOpen;
    private TextView doneTitle;
    private TextView doneDetail;

    private SubmitButton oneTapSubmit;
    private SubmitButton phoneSubmit;
    private SubmitButton codeSubmit;
    private SubmitButton accountSubmit;

    private View agreementBar;
    private CheckBox agreementCheck;
    private TextView agreementText;
    /** Set while a spanned link intercepts a tap, so the row's own toggle skips it. */
    private boolean linkTapped;

    /** True while a submit request is in flight. */
    private boolean requestRunning;
    /**
     * Incremented by beginRequest and by every step change. isCurrent compares a callback's
     * captured value against it.
     */
    private int requestSerial;
    /**
     * Incremented only by startDetection. Config and SDK detection callbacks compare their
     * captured value against it exactly.
     */
    private int detectionSerial;
    /** Whether the box was checked while the one-tap step was current. */
    private boolean agreedCarrierTerms;
    /**
     * True while onRestoreInstanceState writes saved text back into the views,
     * so the text-change handlers do not auto-submit a restored code.
     */
    private boolean restoringViews;

    /**
     * Fixes light mode on the delegate before the base context attaches, which matches the dark
     * bar icons set in onCreate.
     */
    @Override protected void attachBaseContext(Context base) {
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.attachBaseContext(base);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests dark status and navigation bar icons, which suit the forced light theme.
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);

        // Every findViewById below, including those in the SubmitButton constructors inside the
        // bind methods, depends on this layout being set first.
        setContentView(R.layout.activity_phone_auth_preview);
        oneTapAuth = new AliyunOneTapAuth(this);
        root = findViewById(R.id.phoneAuthRoot);
        content = findViewById(R.id.phoneAuthContent);
        scroll = findViewById(R.id.phoneAuthScroll);
        backButton = findViewById(R.id.phoneAuthBack);
        switchMode = findViewById(R.id.phoneAuthSwitchMode);
        oneTapStep = findViewById(R.id.phoneAuthOneTapStep);
        phoneStep = findViewById(R.id.phoneAuthPhoneStep);
        codeStep = findViewById(R.id.phoneAuthCodeStep);
        accountStep = findViewById(R.id.phoneAuthAccountStep);
        doneStep = findViewById(R.id.phoneAuthDoneStep);

        // All bind methods must run before startDetection or restoreState, because configureStep
        // touches views on every step.
        bindInsets();
        bindAgreement();
        bindOneTapStep();
        bindPhoneStep();
        bindCodeStep();
        bindAccountStep();
        bindDoneStep();

        backButton.setOnClickListener(view -> navigateBack());
        // Flips registerMode and reconfigures the current step, so subtitles and button labels
        // follow the mode.
        switchMode.setOnClickListener(view -> {
            registerMode = !registerMode;
            configureStep(currentStep);
        });
        // Always enabled, so system back goes through navigateBack instead of the default finish.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                navigateBack();
            }
        });

        // A fresh start begins detection. On recreation the platform calls onRestoreInstanceState
        // after onCreate, so the fields' text comes back only after restoreState has run.
        if (savedInstanceState == null) {
            startDetection();
        } else {
            restoreState(savedInstanceState);
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString(STATE_STEP, currentStep.name());
        out.putBoolean(STATE_REGISTER, registerMode);
        out.putBoolean(STATE_ONE_TAP_AVAILABLE, oneTapAvailable);
        out.putBoolean(STATE_DETECTING, detecting);
        out.putBoolean(STATE_CARRIER_TERMS, agreedCarrierTerms);
        out.putString(STATE_VERIFIED_PHONE, verifiedPhone);
        out.putString(STATE_SMS_PHONE, smsPhone);
        out.putLong(STATE_RESEND_AT, resendAtElapsed);
        out.putBoolean(STATE_CODE_RESENT, codeResent);
        // Invite expansion is not kept in a field; it is read from the input's visibility.
        out.putBoolean(STATE_INVITE_EXPANDED, inviteInput.getVisibility() == View.VISIBLE);
        out.putString(STATE_SMS_TICKET, smsTicket);
        out.putString(STATE_REGISTRATION_TICKET, registrationTicket);
        out.putString(STATE_ONE_TAP_NOTICE, oneTapNotice);
        out.putString(STATE_ONE_TAP_STATE, oneTapState.name());
    }

    /** Re-applies the saved step and flow state after recreation. */
    private void restoreState(Bundle saved) {
        // The mode is not restored; the screen always comes back in login mode.
        registerMode = false;
        // Defaults match the field initializers, so a missing key leaves the same state a fresh
        // start would have.
        oneTapAvailable = saved.getBoolean(STATE_ONE_TAP_AVAILABLE, true);
        agreedCarrierTerms = saved.getBoolean(STATE_CARRIER_TERMS, false);
        verifiedPhone = saved.getString(STATE_VERIFIED_PHONE, "");
        smsPhone = saved.getString(STATE_SMS_PHONE, "");
        // Monotonic, so it survives a rotation; only wall-clock time may jump.
        resendAtElapsed = saved.getLong(STATE_RESEND_AT, 0L);
        codeResent = saved.getBoolean(STATE_CODE_RESENT, false);
        smsTicket = saved.getString(STATE_SMS_TICKET, "");
        registrationTicket = saved.getString(STATE_REGISTRATION_TICKET, "");
        oneTapNotice = saved.getString(STATE_ONE_TAP_NOTICE, "");
        // An unknown saved name falls back to LOADING, which restarts detection below if the
        // restored step is ONE_TAP.
        try {
            oneTapState = OneTapState.valueOf(saved.getString(
                    STATE_ONE_TAP_STATE, OneTapState.LOADING.name()));
        } catch (IllegalArgumentException ignored) {
            oneTapState = OneTapState.LOADING;
        }
        setInviteExpanded(saved.getBoolean(STATE_INVITE_EXPANDED, false));

        Step restoredStep;
        try {
            restoredStep = Step.valueOf(saved.getString(STATE_STEP, Step.ONE_TAP.name()));
        } catch (IllegalArgumentException invalid) {
            restoredStep = Step.ONE_TAP;
        }
        // Set visibility directly instead of reusing showStep's animation.
        for (Step step : Step.values()) {
            stepView(step).setVisibility(step == restoredStep ? View.VISIBLE : View.GONE);
        }
        // Set before configureStep, because renderAgreement reads currentStep rather than its
        // argument.
        currentStep = restoredStep;
        configureStep(restoredStep);
        // LOADING means detection was cut off by the recreation, so it starts again. Since
        // currentStep is already ONE_TAP, the showStep inside startDetection only reconfigures the
        // step.
        if (restoredStep == Step.ONE_TAP) {
            if (oneTapState == OneTapState.LOADING) {
                startDetection();
            } else {
                renderOneTap();
            }
        }
    }

    /**
     * The flag brackets the super call, where the views write their saved text back and fire the
     * text watchers.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restoringViews = true;
        super.onRestoreInstanceState(savedInstanceState);
        restoringViews = false;
        // Recomputes button enablement and the boxes from the restored text.
        phoneSubmit.setEnabled(!text(phoneInput).isEmpty());
        codeSubmit.setEnabled(codeInput.length() == CODE_LENGTH);
        updateAccountButton();
        renderCodeBoxes(false);
        // The done detail reads usernameInput, which holds its restored text only at this point.
        if (currentStep == Step.DONE) {
            renderDone();
        }
    }

    @Override protected void onDestroy() {
        // Drops the pending resend tick and anything else posted, so no callback touches views
        // after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        if (oneTapAuth != null) {
            oneTapAuth.release();
        }
        super.onDestroy();
    }

    private void bindInsets() {
        // Pads the content by the system bars. At the bottom it uses the larger of the navigation
        // bar and the keyboard, so the keyboard takes the bar's place instead of adding to it.
        // Example: bar 48 and keyboard 300 give a bottom padding of 300.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            content.setPadding(
                    bars.left,
                    bars.top,
                    bars.right,
                    Math.max(bars.bottom, ime.bottom));
            if (windowInsets.isVisible(WindowInsetsCompat.Type.ime())) {
                // Posted so the scroll view has laid out with its new padding before
                // revealPrimaryAction measures it.
                scroll.post(this::revealPrimaryAction);
            }
            // Consuming keeps child views from applying the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for a first inset pass, so the padding is right before any keyboard appears.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Scrolls just far enough to put the active button above the keyboard,
     * without pushing the focused field off the top. Never scrolls up.
     */
    private void revealPrimaryAction() {
        // Null on the done step, which has no submit button.
        SubmitButton active = currentButton();
        if (active == null) {
            return;
        }
        View button = active.container;
        int viewport = scroll.getHeight();
        // Heights are zero before the first layout, when no position can be worked out.
        if (viewport <= 0 || button.getHeight() == 0) {
            return;
        }
        int buttonTop = offsetInScroll(button);
        // The scroll offset that puts the button's bottom plus a 16 dp margin at the bottom of the
        // viewport. Example: button top 900, height 120, 16 dp = 48 px, viewport 800 gives 900 +
        // 120 + 48 - 800 = 268.
        int bottommost = buttonTop + button.getHeight() + dp(16) - viewport;
        View focused = getCurrentFocus();
        if (focused != null && isDescendant(focused, scroll)) {
            // Keep the focused field itself on screen.
            bottommost = Math.min(bottommost, offsetInScroll(focused) - dp(16));
        }
        if (bottommost > scroll.getScrollY()) {
            scroll.smoothScrollTo(0, bottommost);
        }
    }

    /** Y of a descendant relative to the scroll view's content. */
    private int offsetInScroll(View child) {
        // getTop is relative to the direct parent, so summing it up the chain until the scroll
        // view gives the offset inside the scroll content. For a view outside the scroll view the
        // walk runs to the root, which is why the focused view is checked with isDescendant first.
        int y = 0;
        for (View current = child; current != null && current != scroll; current = parentOf(current)) {
            y += current.getTop();
        }
        return y;
    }

    private static boolean isDescendant(View child, View ancestor) {
        // Counts the view itself as its own descendant.
        for (View current = child; current != null; current = parentOf(current)) {
            if (current == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * The top of the hierarchy has a parent that is not a View, so this returns null there and
     * ends both walks.
     */
    private static View parentOf(View view) {
        android.view.ViewParent parent = view.getParent();
        return parent instanceof View ? (View) parent : null;
    }

    /**
     * The consent row under the step: a checkbox with the terms as inline,
     * tappable links. Submitting requires it to be checked; when it is not, a
     * consent dialog is shown instead of silently refusing the tap.
     */
    private void bindAgreement() {
        agreementBar = findViewById(R.id.phoneAuthAgreementBar);
        agreementCheck = findViewById(R.id.phoneAuthAgreementCheck);
        agreementText = findViewById(R.id.phoneAuthAgreementText);
        // Clearing the tint lets the checkbox drawable show its own colors.
        CompoundButtonCompat.setButtonTintList(agreementCheck, null);
        agreementCheck.setOnCheckedChangeListener((view, checked) ->
                agreedCarrierTerms = checked && (currentStep == Step.ONE_TAP || agreedCarrierTerms));
        // Routes taps on the text to its ClickableSpans.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        // A zero highlight color removes the tinted flash on a tapped link.
        agreementText.setHighlightColor(0);
        // The row toggles the box like a native agreement control; the links
        // stay tappable because their own spans consume their taps first.
        agreementText.setOnClickListener(view -> {
            // The flag covers one click only and is cleared here, so after a link tap the next
            // plain tap on the row toggles again.
            if (linkTapped) {
                linkTapped = false;
                return;
            }
            agreementCheck.toggle();
        });
    }

    private void renderAgreement() {
        // Rebuilt on every configureStep of the phone step, since the wording depends on
        // currentStep.
        SpannableStringBuilder copy = new SpannableStringBuilder(getString(R.string.phone_auth_agreement_prefix));
        appendLink(copy, getString(R.string.auth_privacy_agreement), () -> LegalDocumentActivity.openPrivacy(this));
        if (currentStep == Step.ONE_TAP) {
            // The line break puts the carrier terms link on its own line.
            copy.append(getString(R.string.phone_auth_agreement_and)).append('\n');
            appendLink(copy, getString(R.string.phone_auth_carrier_terms_sample),
                    () -> UiKit.toast(this, getString(R.string.phone_auth_carrier_terms_note), true));
        }
        agreementText.setText(copy);
    }

    private void appendLink(SpannableStringBuilder text, String label, Runnable action) {
        // The span covers exactly the appended label. Example: a 7-character prefix and a
        // 4-character label give a span from 7 to 11.
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                // Marks the tap before the row's click listener runs, so that listener skips its
                // toggle.
                linkTapped = true;
                action.run();
            }

            // Drawn in the accent color, bold and without an underline.
            @Override public void updateDrawState(TextPaint paint) {
                paint.setColor(getColor(R.color.authSageDeep));
                paint.setUnderlineText(false);
                paint.setFakeBoldText(true);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Submission gate. When the box is unchecked, a dialog explains what the
     * agreement covers, and only the explicit confirmation checks the box and
     * proceeds.
     */
    private boolean ensureAgreed(Runnable proceed) {
        if (agreementCheck.isChecked()) {
            // True lets the caller go on at once. False means the caller stops now and the retry
            // arrives through proceed after confirmation.
            return true;
        }
        // The prompt names exactly what the checkbox covers: agreement-only on
        // the SMS steps, agreement plus carrier terms on one-tap.
        String legal = getString(R.string.auth_privacy_agreement);
        if (currentStep == Step.ONE_TAP) {
            legal += getString(R.string.phone_auth_agreement_and)
                    + getString(R.string.phone_auth_carrier_terms_sample);
        }
        UiKit.confirmAction(this, getString(R.string.phone_auth_consent_title),
                getString(R.string.phone_auth_consent_message, legal),
                getString(R.string.phone_auth_consent_confirm), false, () -> {
                    // Checking the box first makes the gate pass when proceed calls back into the
                    // submit method.
                    agreementCheck.setChecked(true);
                    proceed.run();
                });
        return false;
    }

    // One-tap step: shows detection progress, then the failure or unregistered
    // state with a retry or register action, and always offers the SMS route.

    private void bindOneTapStep() {
        numberText = findViewById(R.id.phoneAuthNumber);
        numberProgress = findViewById(R.id.phoneAuthNumberProgress);
        sloganText = findViewById(R.id.phoneAuthSlogan);
        oneTapSubmit = new SubmitButton(R.id.phoneAuthOneTapSubmit, R.id.phoneAuthOneTapSubmitText,
                R.id.phoneAuthOneTapSubmitProgress);
        otherPhoneLink = findViewById(R.id.phoneAuthOtherPhone);
        linkDivider = findViewById(R.id.phoneAuthLinkDivider);
        passwordLoginLink = findViewById(R.id.phoneAuthPasswordLogin);

        oneTapSubmit.container.setOnClickListener(view -> submitOneTap());
        // A forward slide to manual phone entry.
        otherPhoneLink.setOnClickListener(view -> showStep(Step.PHONE, true));
        // Existing account holders leave this flow for the password login screen.
        passwordLoginLink.setOnClickListener(view -> openPasswordLogin());
    }

    /** Hands off to the shared login screen. */
    private void openPasswordLogin() {
        // CLEAR_TOP with SINGLE_TOP reuses an AuthActivity already in the task and removes
        // whatever sits above it. finish then drops this screen.
        startActivity(new Intent(this, AuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /** Opens the shared login screen directly in its registration mode. */
    private void openRegister() {
        startActivity(new Intent(this, AuthActivity.class)
                .putExtra("open_register", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Fetches the one-tap config and prepares the SDK. A newer detection
     * supersedes older ones through the detection serial.
     */
    private void startDetection() {
        // The serial is captured for both the config callback and the SDK callback. Any later
        // startDetection makes these results stale.
        int expected = ++detectionSerial;
        detecting = true;
        oneTapState = OneTapState.LOADING;
        oneTapNotice = "";
        // If the one-tap step is already shown this only reconfigures it. Otherwise it slides
        // back, which also bumps requestSerial and ends any running request.
        showStep(Step.ONE_TAP, false);

        AuthApi.phoneAuthConfig(new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject json) {
                // Also drops results that arrive while the activity is finishing or destroyed.
                if (expected != detectionSerial || isFinishing() || isDestroyed()) {
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                // optString yields an empty string for a missing key, so an absent value ends up
                // empty.
                authSecretInfo = data == null ? "" : data.optString("secret_info");
                // trim makes a whitespace-only value count as empty.
                if (data == null
                        || !data.optBoolean("enabled")
                        || authSecretInfo.trim().isEmpty()) {
                    // Disabled or misconfigured on the server, treated the
                    // same as failing to initialize.
                    oneTapFailed("no_secret", "one-tap disabled on server or secret_info empty");
                    return;
                }
                // The detection callback carries the same serial, so SDK reports from a superseded
                // detection are ignored.
                oneTapAuth.prepare(authSecretInfo, detectionCallback(expected));
            }

            @Override public void onFailure(String message) {
                if (expected != detectionSerial || isFinishing() || isDestroyed()) {
                    return;
                }
                oneTapFailed("config", "config request failed: " + message);
            }
        });
    }

    /** Launches the authorization page once detection reports ready. */
    private void launchOneTap() {
        // A ready report that arrives after the user moved to the SMS route, or while another
        // request runs, does not open the carrier page.
        if (requestRunning || currentStep != Step.ONE_TAP) {
            return;
        }
        // The returned serial ties the carrier page's callbacks to this launch.
        int serial = beginRequest(oneTapSubmit);
        oneTapAuth.requestToken(oneTapCallback(serial));
    }

    /**
     * Logs the real cause and shows the user-facing notice for it; the SMS route
     * stays available.
     */
    private void oneTapFailed(String error, String message) {
        // The raw cause goes to the log only; the user sees the notice that userNotice returns for
        // the error code.
        Log.w("PhoneAuth", "one-tap failed [" + error + "] " + message);
        detecting = false;
        oneTapState = OneTapState.FAILED;
        oneTapNotice = AliyunOneTapAuth.userNotice(error);
        // Off the one-tap step, reconfiguring the current step lets the phone subtitle pick up the
        // new notice.
        if (currentStep == Step.ONE_TAP) {
            renderOneTap();
        } else {
            configureStep(currentStep);
        }
    }

    private void notRegistered() {
        // On the one-tap step the result changes the step's state and its button into a register
        // action. On any other step a dialog offers registration instead.
        detecting = false;
        if (currentStep == Step.ONE_TAP) {
            oneTapState = OneTapState.NOT_REGISTERED;
            oneTapNotice = getString(R.string.onetap_unregistered_message);
            renderOneTap();
            return;
        }
        UiKit.confirmAction(this,
                getString(R.string.phone_auth_unregistered_title),
                getString(R.string.onetap_unregistered_message),
                getString(R.string.onetap_go_register),
                false,
                this::openRegister);
    }

    private void renderOneTap() {
        // Picks one of three displays. Example: FAILED shows the failed text, the stored notice
        // and a retry button.
        boolean detectingState = oneTapState == OneTapState.LOADING;
        numberProgress.setVisibility(detectingState ? View.VISIBLE : View.GONE);
        if (detectingState) {
            numberText.setText("");
            sloganText.setText(R.string.phone_auth_detecting);
        } else if (oneTapState == OneTapState.NOT_REGISTERED) {
            numberText.setText(R.string.onetap_state_unregistered);
            sloganText.setText(oneTapNotice);
        } else {
            numberText.setText(R.string.onetap_state_failed);
            sloganText.setText(oneTapNotice);
        }
        // The button keeps its slot while detecting so the layout does not jump.
        oneTapSubmit.container.setVisibility(detectingState ? View.INVISIBLE : View.VISIBLE);
        oneTapSubmit.setLabel(oneTapState == OneTapState.NOT_REGISTERED
                ? R.string.onetap_go_register : R.string.onetap_retry);
        oneTapSubmit.setEnabled(!detectingState);
        otherPhoneLink.setText(R.string.phone_auth_other_phone_login);
        linkDivider.setVisibility(View.VISIBLE);
        passwordLoginLink.setVisibility(View.VISIBLE);
    }

    private void submitOneTap() {
        // In LOADING nothing happens here. FAILED restarts detection, and a later ready report
        // launches the carrier page without another tap.
        if (requestRunning) {
            return;
        }
        if (oneTapState == OneTapState.NOT_REGISTERED) {
            // One-tap showed that this number has no account, so only the
            // registration branch is meaningful.
            openRegister();
            return;
        }
        if (oneTapState == OneTapState.FAILED) {
            startDetection();
        }
    }

    private AliyunOneTapAuth.Callback oneTapCallback(int serial) {
        // Every callback checks its serial first, so results from a launch the user moved away
        // from are dropped.
        return new AliyunOneTapAuth.Callback() {
            @Override public void onToken(String token) {
                if (!isCurrent(serial)) {
                    // A stale handoff must not keep the carrier page visible.
                    oneTapAuth.closePage();
                    return;
                }
                AuthApi.phoneAuthExchange(token, false, new AuthApi.Callback() {
                    @Override public void onSuccess(JSONObject result) {
                        // The carrier page is closed before the serial check, so it closes even
                        // when the result is stale.
                        oneTapAuth.closePage();
                        if (!isCurrent(serial)) {
                            return;
                        }
                        endRequest(oneTapSubmit);
                        consumeVerified(result);
                    }

                    @Override public void onFailure(String message) {
                        oneTapAuth.closePage();
                        if (!isCurrent(serial)) {
                            return;
                        }
                        endRequest(oneTapSubmit);
                        // A failure message containing this marker text is treated as a number
                        // without an account rather than as a one-tap failure.
                        if (message != null && message.contains("还没有注册")) {
                            notRegistered();
                            return;
                        }
                        oneTapFailed("exchange", message);
                    }
                });
            }

            @Override public void onCancel() {
                if (!isCurrent(serial)) {
                    return;
                }
                // Dismissing the carrier page leaves the screen.
                endRequest(oneTapSubmit);
                finish();
            }

            @Override public void onSwitch() {
                if (!isCurrent(serial)) {
                    return;
                }
                // The user chose another number on the carrier page. showStep moves to phone entry
                // and bumps the serial.
                endRequest(oneTapSubmit);
                showStep(Step.PHONE, true);
            }

            @Override public void onReady() {
                // Readiness is reported to the detection callback only.
            }

            @Override public void onUnavailable(String error, String message) {
                if (!isCurrent(serial)) {
                    return;
                }
                endRequest(oneTapSubmit);
                oneTapFailed(error, message);
            }
        };
    }

    /** Detection callback: only reports whether the one-tap page can be launched. */
    private AliyunOneTapAuth.Callback detectionCallback(int expected) {
        return new AliyunOneTapAuth.Callback() {
            // Readiness launches the carrier page straight away, so the user does not have to tap
            // anything.
            @Override public void onReady() {
                if (expected != detectionSerial) {
                    return;
                }
                detecting = false;
                oneTapAvailable = true;
                launchOneTap();
            }

            // Unavailability is reported as a failure, which leaves the SMS route as the way
            // forward.
            @Override public void onUnavailable(String error, String message) {
                if (expected != detectionSerial) {
                    return;
                }
                oneTapFailed(error, message);
            }

            @Override public void onToken(String token) {
                // Unused during detection.
            }

            @Override public void onCancel() {
                // Unused during detection.
            }

            @Override public void onSwitch() {
                // Unused during detection.
            }
        };
    }

    /** Enters the app when a session came back, otherwise reports the number as unregistered. */
    private void consumeVerified(JSONObject json) {
        // Shared by the one-tap exchange and SMS verification. A response without data shows a
        // toast and stays on the current step.
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            UiKit.toast(this, getString(R.string.phone_auth_result_invalid), false);
            return;
        }
        // optString gives an empty string for a missing key, so a response without a session token
        // counts as unregistered.
        String sessionToken = data.optString("session_token");
        if (!sessionToken.isEmpty()) {
            saveSessionAndEnter(data);
        } else {
            notRegistered();
        }
    }

    private void saveSessionAndEnter(JSONObject data) {
        // optInt gives 0 when the id is missing.
        AuthSession.save(this, data.optString("session_token"), data.optString("username"), data.optInt("user_id"));
        // NEW_TASK with CLEAR_TOP clears anything above an existing MainActivity, and finish
        // removes this screen.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    // Phone entry: submitting sends the manual SMS code.

    private void bindPhoneStep() {
        phoneSubtitle = findViewById(R.id.phoneAuthPhoneSubtitle);
        phoneInput = findViewById(R.id.phoneAuthPhoneInput);
        phoneError = findViewById(R.id.phoneAuthPhoneInputError);
        phoneSubmit = new SubmitButton(R.id.phoneAuthPhoneSubmit, R.id.phoneAuthPhoneSubmitText,
                R.id.phoneAuthPhoneSubmitProgress);

        // The button enables as soon as any non-blank text exists; the number's format is checked
        // only on submit.
        watch(phoneInput, phoneError, () -> phoneSubmit.setEnabled(!text(phoneInput).isEmpty()));
        onImeDone(phoneInput, this::submitPhone);
        phoneSubmit.container.setOnClickListener(view -> submitPhone());
        // Starts disabled because the field starts empty.
        phoneSubmit.setEnabled(false);
    }

    private void submitPhone() {
        if (requestRunning) {
            return;
        }
        // Format is checked before consent, so the consent dialog only appears for a valid number.
        String phone = normalizePhone(text(phoneInput));
        if (phone == null) {
            // Passing false always flags the field and shows the message.
            require(false, phoneInput, phoneError, R.string.auth_ui_error_phone_invalid);
            return;
        }
        if (!ensureAgreed(this::submitPhone)) {
            return;
        }
        hideKeyboard();
        beginRequest(phoneSubmit);
        AuthApi.phoneAuthSmsSend(phone, registerMode, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject json) {
                endRequest(phoneSubmit);
                JSONObject data = json.optJSONObject("data");
                if (data == null) {
                    showError(phoneError, UiText.s(R.string.phone_auth_no_ticket));
                    return;
                }
                // Stored only on success, so a failed send leaves the number shown on the code
                // step unchanged.
                smsPhone = phone;
                smsTicket = data.optString("ticket");
                codeResent = false;
                // Clears the old code and starts a fresh 60 s countdown before the slide, so the
                // code step opens empty.
                clearCode();
                startResendCountdown();
                showStep(Step.CODE, true);
            }

            @Override public void onFailure(String message) {
                endRequest(phoneSubmit);
                showError(phoneError, message);
                // The error is shown, then notRegistered opens its registration dialog because the
                // current step is not ONE_TAP.
                if (message != null && message.contains("还没有注册")) {
                    notRegistered();
                }
            }
        });
    }

    // Verification: six drawn boxes over one real input field, which keeps
    // caret, paste and IME behavior. Filling the sixth digit submits at once.

    private void bindCodeStep() {
        codeSubtitle = findViewById(R.id.phoneAuthCodeSubtitle);
        codeInput = findViewById(R.id.phoneAuthCodeInput);
        codeError = findViewById(R.id.phoneAuthCodeError);
        codeResend = findViewById(R.id.phoneAuthCodeResend);
        codeSubmit = new SubmitButton(R.id.phoneAuthCodeSubmit, R.id.phoneAuthCodeSubmitText,
                R.id.phoneAuthCodeSubmitProgress);
        // Listed in display order; character i of the field's text goes to box i.
        int[] boxIds = {
                R.id.phoneAuthCodeBox0, R.id.phoneAuthCodeBox1, R.id.phoneAuthCodeBox2,
                R.id.phoneAuthCodeBox3, R.id.phoneAuthCodeBox4, R.id.phoneAuthCodeBox5};
        for (int i = 0; i < CODE_LENGTH; i++) {
            codeBoxes[i] = findViewById(boxIds[i]);
        }

        // Digits are filtered first and the length cap applies to what remains. Example: pasting
        // "12-34 56 78" becomes "12345678", which the length filter cuts to "123456".
        codeInput.setFilters(new InputFilter[]{DIGITS_ONLY, new InputFilter.LengthFilter(CODE_LENGTH)});
        codeInput.addTextChangedListener(new SimpleWatcher() {
            @Override public void afterTextChanged(Editable text) {
                hideError(codeError);
                renderCodeBoxes(false);
                // Six digits enable the button, and on the code step they also submit.
                boolean complete = text.length() == CODE_LENGTH;
                codeSubmit.setEnabled(complete);
                // A full code submits itself, but never as part of a rotation replay.
                if (complete && currentStep == Step.CODE && !restoringViews) {
                    submitCode();
                }
            }
        });
        // The active-slot highlight follows focus, so it shows only while the field is focused.
        codeInput.setOnFocusChangeListener((view, hasFocus) -> renderCodeBoxes(false));
        onImeDone(codeInput, this::submitCode);
        codeSubmit.container.setOnClickListener(view -> submitCode());
        codeResend.setOnClickListener(view -> resendCode());
        codeSubmit.setEnabled(false);
        renderCodeBoxes(false);
    }

    /** Distributes the field's text across the boxes and marks the active slot. */
    private void renderCodeBoxes(boolean shake) {
        String digits = codeInput.getText().toString();
        boolean focused = codeInput.hasFocus();
        // Example: "123" with focus selects box 3. Six digits give min(6, 5) = 5, the last box.
        int activeIndex = Math.min(digits.length(), CODE_LENGTH - 1);
        // The field caps the input at the box count, so every typed digit has a
        // box. Once the row is full the active slot settles on the last box.
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView box = codeBoxes[i];
            box.setText(i < digits.length() ? String.valueOf(digits.charAt(i)) : "");
            // shake marks every box activated for the error look and clears the selection
            // highlight.
            box.setActivated(shake);
            box.setSelected(!shake && focused && i == activeIndex);
        }
    }

    private void clearCode() {
        // setText fires the watcher, and then the error and boxes are reset directly as well.
        codeInput.setText("");
        hideError(codeError);
        renderCodeBoxes(false);
    }

    private void submitCode() {
        if (requestRunning) {
            return;
        }
        String code = codeInput.getText().toString();
        // An IME Done can submit a partial code, so the length is checked again here; the boxes
        // show the error state.
        if (code.length() != CODE_LENGTH) {
            showError(codeError, getString(R.string.auth_ui_error_code_length, CODE_LENGTH));
            renderCodeBoxes(true);
            return;
        }
        hideKeyboard();
        int serial = beginRequest(codeSubmit);
        // Disabled so the digits cannot change while they are being verified. Both callbacks
        // re-enable it, and so does showStep.
        codeInput.setEnabled(false);
        AuthApi.phoneAuthSmsVerify(smsTicket, code, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject json) {
                if (!isCurrent(serial)) {
                    return;
                }
                endRequest(codeSubmit);
                codeInput.setEnabled(true);
                consumeVerified(json);
            }

            @Override public void onFailure(String message) {
                if (!isCurrent(serial)) {
                    return;
                }
                endRequest(codeSubmit);
                codeInput.setEnabled(true);
                failCode(message);
            }
        });
    }

    private void failCode(String message) {
        // Re-enables by length, since the field still holds the rejected code.
        codeSubmit.setEnabled(codeInput.length() == CODE_LENGTH);
        showError(codeError, message);
        codeInput.requestFocus();
        // Selecting everything lets the next typed digits replace the rejected code.
        codeInput.selectAll();
        showKeyboard(codeInput);
        renderCodeBoxes(true);
    }

    /** Returns to the phone step to fetch a fresh code for the same number. */
    private void resendCode() {
        // Blocked while the countdown runs or a request is in flight.
        if (requestRunning || resendSecondsLeft() > 0) {
            return;
        }
        codeResent = true;
        // Goes back to phone entry and resubmits the number still in phoneInput. An accepted send
        // returns to the code step with a new countdown.
        showStep(Step.PHONE, false);
        submitPhone();
    }

    private void startResendCountdown() {
        resendAtElapsed = SystemClock.elapsedRealtime() + RESEND_SECONDS * 1000L;
        renderResend();
    }

    /** Rounded up so the shown number only hits 0 once resending is allowed. */
    private int resendSecondsLeft() {
        // Example: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms gives 1.
        long leftMs = resendAtElapsed - SystemClock.elapsedRealtime();
        if (leftMs <= 0) {
            return 0;
        }
        return (int) ((leftMs + 999) / 1000);
    }

    private void renderResend() {
        // Dropping the pending tick first keeps exactly one tick queued however often this runs.
        mainHandler.removeCallbacks(resendTicker);
        int left = resendSecondsLeft();
        boolean available = left <= 0;
        codeResend.setEnabled(available);
        codeResend.setText(available
                ? getString(R.string.auth_ui_resend)
                : getString(R.string.auth_ui_resend_countdown, left));
        codeResend.setTextColor(getColor(available ? R.color.authSageDeep : R.color.text_hint));
        // Ticking continues only while the code step is shown. configureStep calls this again on
        // return, which resumes the countdown from the stored deadline.
        if (!available && currentStep == Step.CODE) {
            mainHandler.postDelayed(resendTicker, 1000);
        }
    }

    // Account details for a new registration. The invite code stays collapsed
    // behind a link until asked for.

    private void bindAccountStep() {
        accountSubtitle = findViewById(R.id.phoneAuthAccountSubtitle);
        usernameInput = findViewById(R.id.phoneAuthUsernameInput);
        usernameError = findViewById(R.id.phoneAuthUsernameInputError);
        passwordInput = findViewById(R.id.phoneAuthPasswordInput);
        passwordError = findViewById(R.id.phoneAuthPasswordInputError);
        inviteOpen = findViewById(R.id.phoneAuthInviteOpen);
        inviteInput = findViewById(R.id.phoneAuthInviteInput);
        accountSubmit = new SubmitButton(R.id.phoneAuthAccountSubmit, R.id.phoneAuthAccountSubmitText,
                R.id.phoneAuthAccountSubmitProgress);
        ImageView passwordToggle = findViewById(R.id.phoneAuthPasswordToggle);

        // The toggle only changes the field's input type; the watchers below handle edits.
        bindPasswordToggle(passwordInput, passwordToggle);
        watch(usernameInput, usernameError, this::updateAccountButton);
        watch(passwordInput, passwordError, this::updateAccountButton);
        // Done on either the password or the invite field submits the account.
        onImeDone(passwordInput, this::submitAccount);
        onImeDone(inviteInput, this::submitAccount);

        inviteOpen.setOnClickListener(view -> {
            // Expanding reveals the field, focuses it and raises the keyboard in one tap.
            setInviteExpanded(true);
            inviteInput.requestFocus();
            showKeyboard(inviteInput);
        });
        accountSubmit.container.setOnClickListener(view -> submitAccount());
        updateAccountButton();
    }

    private void setInviteExpanded(boolean expanded) {
        // The link and the field are never visible together, and onSaveInstanceState reads the
        // field's visibility.
        inviteOpen.setVisibility(expanded ? View.GONE : View.VISIBLE);
        inviteInput.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Enabled once both username and password are filled in; length rules are
     * checked on submit, and anything else is answered by the server.
     */
    private void updateAccountButton() {
        // The username is trimmed but the password is not, so a password of spaces still enables
        // the button.
        accountSubmit.setEnabled(!text(usernameInput).isEmpty() && passwordInput.length() > 0);
    }

    private void submitAccount() {
        if (requestRunning) {
            return;
        }
        String username = text(usernameInput);
        String password = passwordInput.getText().toString();
        // Code points, so a surrogate pair counts once. Example: "a" plus one emoji is 3 chars but
        // 2 code points, which meets the minimum of 2.
        int usernameLength = username.codePointCount(0, username.length());
        boolean usernameOk = require(usernameLength >= USERNAME_MIN && usernameLength <= USERNAME_MAX,
                usernameInput, usernameError, R.string.auth_ui_error_username_length);
        // Length is the only password rule checked on the client.
        boolean passwordOk = require(password.length() >= PASSWORD_MIN,
                passwordInput, passwordError, R.string.auth_ui_error_password_short);
        // A non-short-circuit & runs both checks first, so both fields show their errors at the
        // same time.
        if (!(usernameOk & passwordOk)) {
            return;
        }
        hideKeyboard();
        beginRequest(accountSubmit);
        // The invite text is trimmed and stays empty when the field was never expanded.
        AuthApi.phoneAuthRegister(registrationTicket, username, password, text(inviteInput), new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject json) {
                endRequest(accountSubmit);
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    InviteWelcome.remember(PhoneAuthActivity.this, data);
                    saveSessionAndEnter(data);
                }
            }

            @Override public void onFailure(String message) {
                endRequest(accountSubmit);
                // Every server failure is shown under the username field, which is also flagged.
                usernameInput.setActivated(true);
                showError(usernameError, message);
            }
        });
    }

    // Completion.

    private void bindDoneStep() {
        doneTitle = findViewById(R.id.phoneAuthDoneTitle);
        doneDetail = findViewById(R.id.phoneAuthDoneDetail);
        findViewById(R.id.phoneAuthDoneRestart).setOnClickListener(view -> restart());
    }

    private void renderDone() {
        // maskPhone leaves anything that is not 11 characters long, including an empty value,
        // unchanged.
        String number = maskPhone(verifiedPhone);
        // registerMode picks both the title and the detail wording.
        doneTitle.setText(registerMode ? R.string.phone_auth_done_register : R.string.phone_auth_done_login);
        doneDetail.setText(registerMode
                ? getString(R.string.phone_auth_done_register_detail, text(usernameInput), number)
                : getString(R.string.phone_auth_done_login_detail, number));
    }

    private void restart() {
        // Each setText fires its watcher, which clears flags and errors and updates the buttons.
        // The explicit resets below cover the rest.
        phoneInput.setText("");
        usernameInput.setText("");
        passwordInput.setText("");
        inviteInput.setText("");
        setInviteExpanded(false);
        clearCode();
        for (EditText input : new EditText[]{phoneInput, usernameInput, passwordInput}) {
            input.setActivated(false);
        }
        for (TextView error : new TextView[]{phoneError, usernameError, passwordError}) {
            hideError(error);
        }
        // Unchecking also clears agreedCarrierTerms through the checkbox listener.
        agreementCheck.setChecked(false);
        verifiedPhone = "";
        smsPhone = "";
        // Zero puts the deadline in the past, so resendSecondsLeft reads 0 at once.
        resendAtElapsed = 0;
        codeResent = false;
        // Detection shows the one-tap step again and fetches a fresh config.
        startDetection();
    }

    // Navigation.

    /**
     * Back returns from the code step to phone entry, asks before leaving the
     * account step, and otherwise closes the screen.
     */
    private void navigateBack() {
        switch (currentStep) {
            case CODE:
                // A backward slide to phone entry, which keeps the typed number.
                showStep(Step.PHONE, false);
                break;
            case ACCOUNT:
                // Confirming restarts the flow from one-tap instead of closing the screen.
                UiKit.confirmAction(this, getString(R.string.phone_auth_leave_title),
                        getString(R.string.phone_auth_leave_message),
                        getString(R.string.phone_auth_leave_confirm),
                        false,
                        this::restart);
                break;
            case PHONE:
            case ONE_TAP:
            default:
                finish();
                break;
        }
    }

    /** Switches steps with a directional slide, or instantly when animations are off. */
    private void showStep(Step next, boolean forward) {
        // Showing the current step again keeps any running request and its spinner.
        if (next == currentStep) {
            // Re-entry is not a change of screen: refresh the copy only.
            configureStep(next);
            return;
        }
        // Any step change invalidates the outstanding request, so its late
        // result cannot write into a step the user left.
        requestSerial++;
        // currentStep still names the outgoing step here, so its button stops loading. endRequest
        // accepts the null that the done step gives.
        endRequest(currentButton());
        // The code field is disabled while its request runs; that state must not
        // travel with navigation.
        codeInput.setEnabled(true);
        hideKeyboard();
        View outgoing = stepView(currentStep);
        View incoming = stepView(next);
        // Updated before the animation, so configureStep, end actions and onStepShown all see the
        // new step.
        currentStep = next;
        configureStep(next);
        // Stops any slide still running on either view before the new one starts.
        outgoing.animate().cancel();
        incoming.animate().cancel();
        if (!animationsEnabled()) {
            outgoing.setVisibility(View.GONE);
            // Clears any alpha or shift a cancelled slide left on the view.
            resetStepView(incoming);
            incoming.setVisibility(View.VISIBLE);
            scroll.scrollTo(0, 0);
            onStepShown(next);
            return;
        }
        // New content enters from the side it conceptually comes from.
        float shift = dp(STEP_SHIFT_DP) * (forward ? 1 : -1);
        // The outgoing view fades and moves against the incoming one. Example: forward at density
        // 2 gives a 48 px shift; the outgoing view moves to -48 and the incoming one enters from
        // +48 to 0.
        outgoing.animate()
                .alpha(0f)
                .translationX(-shift)
                .setDuration(STEP_EXIT_MS)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    outgoing.setVisibility(View.GONE);
                    resetStepView(outgoing);
                    // The user may have navigated again while this exit ran.
                    if (currentStep != next) {
                        return;
                    }
                    // Scrolled to the top only once the outgoing view is gone, so the jump is not
                    // visible.
                    scroll.scrollTo(0, 0);
                    incoming.setAlpha(0f);
                    incoming.setTranslationX(shift);
                    incoming.setVisibility(View.VISIBLE);
                    incoming.animate()
                            .alpha(1f)
                            .translationX(0f)
                            .setDuration(STEP_ENTER_MS)
                            .setInterpolator(new DecelerateInterpolator(1.6f))
                            .withEndAction(() -> onStepShown(next))
                            .start();
                })
                .start();
    }

    /** Restores the transform a half-finished slide may have left behind. */
    private static void resetStepView(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
    }

    /** Focuses the shown step's first field and raises the keyboard. */
    private void onStepShown(Step shown) {
        // Drops a shown report for a step the user has already left.
        if (shown != currentStep) {
            return;
        }
        EditText field = shown == Step.PHONE ? phoneInput
                : shown == Step.CODE ? codeInput
                : shown == Step.ACCOUNT ? usernameInput : null;
        if (field != null) {
            field.requestFocus();
            // Puts the caret after any existing text.
            field.setSelection(field.length());
            showKeyboard(field);
        }
    }

    private void configureStep(Step step) {
        boolean registration = registerMode;
        // PHONE is the only step that shows the consent row.
        boolean lowIntent = step == Step.PHONE;
        // INVISIBLE keeps the header's spacing on the done step.
        backButton.setVisibility(step == Step.DONE ? View.INVISIBLE : View.VISIBLE);
        switchMode.setVisibility(View.GONE);
        // The consent row is shown only on the phone-entry step.
        agreementBar.setVisibility(lowIntent ? View.VISIBLE : View.GONE);
        if (lowIntent) {
            renderAgreement();
        }
        switch (step) {
            case ONE_TAP:
                renderOneTap();
                break;
            case PHONE:
                // A one-tap failure notice doubles as this step's subtitle.
                phoneSubtitle.setText(!oneTapNotice.isEmpty()
                        ? oneTapNotice
                        : getString(registerMode
                                ? R.string.phone_auth_phone_subtitle_register : R.string.phone_auth_phone_subtitle_login));
                break;
            case CODE:
                // The subtitle masks the number the code was sent to.
                codeSubtitle.setText(getString(R.string.phone_auth_code_subtitle, maskPhone(smsPhone)));
                // The label tells whether verification leads on to account details or logs in.
                codeSubmit.setLabel(registration ? R.string.phone_auth_code_next : R.string.auth_ui_login_button);
                // Entering the code step restarts the ticker if the countdown is still running.
                renderResend();
                renderCodeBoxes(false);
                break;
            case ACCOUNT:
                accountSubtitle.setText(getString(R.string.phone_auth_account_subtitle, maskPhone(verifiedPhone)));
                break;
            case DONE:
            default:
                renderDone();
                break;
        }
    }

    private View stepView(Step step) {
        // Falls back to the one-tap view for ONE_TAP and any other value.
        switch (step) {
            case PHONE: return phoneStep;
            case CODE: return codeStep;
            case ACCOUNT: return accountStep;
            case DONE: return doneStep;
            case ONE_TAP:
            default: return oneTapStep;
        }
    }

    private SubmitButton currentButton() {
        // Null for DONE; endRequest and revealPrimaryAction both handle that.
        switch (currentStep) {
            case ONE_TAP: return oneTapSubmit;
            case PHONE: return phoneSubmit;
            case CODE: return codeSubmit;
            case ACCOUNT: return accountSubmit;
            default: return null;
        }
    }

    // Request lifecycle. A late result from a superseded request is ignored by
    // checking its serial.

    private int beginRequest(SubmitButton button) {
        requestRunning = true;
        button.setLoading(true);
        // Pre-increment, so the returned value equals requestSerial right after this call.
        return ++requestSerial;
    }

    private void endRequest(SubmitButton button) {
        // Clears the flag even when the button is null.
        requestRunning = false;
        if (button != null) {
            button.setLoading(false);
        }
    }

    private boolean isCurrent(int serial) {
        // A finishing or destroyed activity makes every serial stale.
        return serial == requestSerial && !isFinishing() && !isDestroyed();
    }

    // Input wiring.

    private void watch(EditText input, TextView error, Runnable afterEdit) {
        input.addTextChangedListener(new SimpleWatcher() {
            @Override public void afterTextChanged(Editable text) {
                // Any edit clears the field's error flag and its message.
                input.setActivated(false);
                hideError(error);
                afterEdit.run();
            }
        });
    }

    private static void onImeDone(EditText input, Runnable action) {
        input.setOnEditorActionListener((view, actionId, event) -> {
            // DONE and GO both submit. Returning true consumes the action so the keyboard's
            // default handling does not also run.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                action.run();
                return true;
            }
            return false;
        });
    }

    /**
     * Toggles the password between hidden and visible, keeping the caret where
     * it was; the glyph shows what tapping it will do.
     */
    private void bindPasswordToggle(EditText input, ImageView toggle) {
        toggle.setOnClickListener(view -> {
            // Reads only the variation bits, so other class flags do not affect the check.
            boolean visible = (input.getInputType() & InputType.TYPE_MASK_VARIATION)
                    == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            int caret = input.getSelectionEnd();
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | (visible ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
            // Changing the input type can swap the field to a different typeface, so the default
            // is set again to keep the font the same in both modes.
            input.setTypeface(Typeface.DEFAULT);
            // Clamped because getSelectionEnd is -1 without a selection. Example: -1 becomes 0.
            input.setSelection(Math.max(0, Math.min(caret, input.length())));
            // A field that was visible is now hidden, so it shows the closed-eyes glyph and a
            // "show" description.
            toggle.setImageResource(visible ? R.drawable.ic_auth_cat_eyes_closed : R.drawable.ic_auth_cat_eyes_open);
            toggle.setContentDescription(getString(visible
                    ? R.string.auth_ui_show_password : R.string.auth_ui_hide_password));
        });
    }

    /**
     * Returns ok as given. On failure it flags the field and shows the message.
     */
    private boolean require(boolean ok, EditText input, TextView error, int message) {
        if (ok) {
            return true;
        }
        input.setActivated(true);
        showError(error, getString(message));
        View focus = getCurrentFocus();
        // Focus moves only when no flagged EditText already holds it. In submitAccount the
        // username is checked first, so when both fields fail, focus stays on the username.
        if (!(focus instanceof EditText) || !focus.isActivated()) {
            input.requestFocus();
        }
        return false;
    }

    private static void showError(TextView view, CharSequence message) {
        view.setText(message);
        view.setVisibility(View.VISIBLE);
    }

    private static void hideError(TextView view) {
        // Skips the call when the view is already gone.
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    private static String text(EditText input) {
        // Trimmed, so blank input reads as empty.
        return input.getText().toString().trim();
    }

    /** Accepts a plain CN mobile, with or without the 86 prefix; anything else is rejected. */
    private static String normalizePhone(String raw) {
        // Strips everything but digits. Example: "+86 135-0000-0000" becomes "8613500000000", 13
        // digits starting with 86, which drops to "13500000000".
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        // Eleven digits, a leading 1, then a digit from 3 to 9. Anything else returns null, which
        // the caller reports as invalid.
        return digits.matches("1[3-9][0-9]{9}") ? digits : null;
    }

    /** Keeps the first three and last four digits of an 11-digit number. */
    private static String maskPhone(String phone) {
        // Example: "13500001234" becomes "135****1234".
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    private void showKeyboard(View target) {
        // Posted so the request is made after the focus change it follows has been processed.
        target.post(() -> {
            InputMethodManager manager = getSystemService(InputMethodManager.class);
            if (manager != null) {
                manager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void hideKeyboard() {
        // Falls back to the root's window token when nothing is focused. Clearing focus also drops
        // the code box highlight through its focus listener.
        View focused = getCurrentFocus();
        InputMethodManager manager = getSystemService(InputMethodManager.class);
        if (manager != null) {
            manager.hideSoftInputFromWindow(
                    (focused != null ? focused : root).getWindowToken(), 0);
        }
        if (focused != null) {
            focused.clearFocus();
        }
    }

    private boolean animationsEnabled() {
        // Defaults to 1 when the setting is missing. A scale of 0 means the user turned animations
        // off.
        return Settings.Global.getFloat(
                getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    }

    private int dp(float value) {
        // Example: density 2.75 × 16 = 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Drops every non-digit character from typed or pasted input. */
    private static final InputFilter DIGITS_ONLY = (source, start, end, dest, dstart, dend) -> {
        // Returning null accepts the source unchanged, which is the case when every character is a
        // digit. The builder is created at the first non-digit, copying the digits before it.
        // Example: "12a3" copies "12" at "a" and appends "3", giving "123".
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c >= '0' && c <= '9') {
                if (kept != null) {
                    kept.append(c);
                }
            } else if (kept == null) {
                kept = new StringBuilder(end - start).append(source, start, i);
            }
        }
        return kept == null ? null : kept.toString();
    };

    /** TextWatcher with no-op defaults, so a watcher overrides only what it means. */
    private abstract static class SimpleWatcher implements TextWatcher {
        /**
         * afterTextChanged is left abstract, so every subclass has to supply it.
         */
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /** What the one-tap step is showing: detection in progress, a failure, or an unregistered number. */
    private enum OneTapState { LOADING, FAILED, NOT_REGISTERED }
}
