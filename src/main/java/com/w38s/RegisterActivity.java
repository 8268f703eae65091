/*
 * Runs the account sign-up screen. onCreate sets up the permission and settings launchers,
 * registers a TokenReceiver for verification tokens, binds the form fields and fetches the
 * register terms, then setupRegisterForm installs validation on the submit button. A valid submit
 * passes through ensureRegisterReady and registerWithToken into submitRegistration, which posts
 * all seven inputs plus any stored email or WhatsApp token to the register endpoint; on success it
 * opens LoginActivity with the new credentials. preRegister, driven by TokenReceiver, exchanges a
 * verification code for a token, locks the verified field and rebuilds the form. loadingDialog and
 * the two token fields are shared between these paths.
 */
package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import belanja.kuota.id.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;

import java.util.Map;

import androidx.core.content.ContextCompat;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;
import dialogs.AlertDialogBuilder;
import dialogs.MessageHelper;
import dialogs.PrivacyPolicyDialog;
import dialogs.TermsDialog;
import loading.ProgressDialog;
import app.link.PermissionHelper;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import app.util.MessageBar;
import r8.NavigationHelper;

public class RegisterActivity extends BaseActivity {
    final int stateReady = 1;
    final int stateBlocked = 2;
    /**
     * Set to 1 just before the location settings screen is launched; the settings result callback
     * re-checks location only when it is 1.
     */
    int locationRequested = 0;
    /**
     * Read from the app's permissions in onCreate; supplies the location and permission messages
     * and whether the location requirement is mandatory.
     */
    PermissionHelper.SessionState sessionConfig;
    RelativeLayout tosLayout;
    MaterialCheckBox tosCheckBox;
    /**
     * Registered in onCreate and unregistered in onDestroy; those two calls must stay paired.
     */
    BroadcastReceiver tokenReceiver;
    /**
     * Read by TokenReceiver, which acts on an incoming token only while this dialog is showing.
     */
    ProgressDialog tokenDialog;
    /**
     * Shared: submitRegistration creates it once and reuses it, while preRegister replaces it with
     * a new dialog on every call.
     */
    ProgressDialog loadingDialog;
    /**
     * Set by a successful email pre-register; sent under both etoken and email_token, or as empty
     * strings while null.
     */
    String emailToken;
    /**
     * Set by a successful WhatsApp pre-register; sent under both ptoken and phone_token, or as
     * empty strings while null.
     */
    String whatsappToken;
    /**
     * Null until the register-terms response parses as JSON, then an empty string.
     */
    String registerTerms;
    /**
     * When null, every OTP failure falls back to a message bar instead of showOtpError.
     */
    OtpView otpView;
    /**
     * Shows the error text in showOtpError and is hidden again after 1.5 seconds.
     */
    Chip errorChip;
    /**
     * Dismissed after a successful pre-register when it is not null.
     */
    BottomSheetDialog otpSheet;
    /**
     * When non-empty, setupRegisterForm fills the email field with it and disables editing.
     */
    String presetEmail;

    TextInputEditText usernameInput;
    TextInputEditText addressInput;
    TextInputEditText pinInput;
    TextInputEditText phoneInput;
    TextInputEditText emailInput;
    TextInputEditText passwordInput;
    TextInputEditText refInput;

    /**
     * Each layout is found as its edit text's grandparent in onCreate; validation errors and hints
     * are set on these rather than on the inputs.
     */
    TextInputLayout usernameLayout;
    TextInputLayout addressLayout;
    TextInputLayout pinLayout;
    TextInputLayout phoneLayout;
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    TextInputLayout refLayout;

    MaterialButton submitButton;
    ApiClient apiClient;

    /**
     * Opens the system location settings; its result re-runs checkLocationEnabled when
     * locationRequested is 1.
     */
    ActivityResultLauncher<Intent> locationSettingsLauncher;
    /**
     * Requests runtime permissions; only the fine-location entry of the result is acted on.
     */
    ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Submits with an empty token when registerTerms is null or empty; the shown code assigns only
     * those two values, so each call reaches submitRegistration.
     */
    private void ensureRegisterReady() {
        if (registerTerms == null || registerTerms.isEmpty()) {
            registerWithToken("");
        }
    }

    /**
     * Puts the form into registration mode and installs validation. It runs from onCreate and
     * again after each successful pre-register, so each run adds another set of clear-error
     * watchers and replaces the submit click listener.
     */
    private void setupRegisterForm() {
        ((TextView) findViewById(R.id.title)).setText(R.string.registration);
        usernameLayout.setVisibility(View.VISIBLE);
        phoneLayout.setHint(R.string.phone_number);
        phoneLayout.setStartIconDrawable(R.drawable.ic_phone_black_24dp);
        ((TextView) findViewById(R.id.message)).setText(app.getCustomMessageOrDefault("register", getString(R.string.register_help)));
        submitButton.setText(R.string.register);
        phoneLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        // The address field is hidden here; the referral field is hidden and then made visible a
        // few lines below, so it ends up shown.
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);

        // A preset email is filled in and locked so the user cannot change it.
        if (presetEmail != null && !presetEmail.isEmpty()) {
            emailInput.setText(presetEmail);
            emailInput.setEnabled(false);
        }

        refLayout.setVisibility(View.VISIBLE);

        // Any edit clears that field's error, including text set by code such as the username
        // trimmer.
        usernameInput.addTextChangedListener(clearErrorWatcher(usernameLayout));
        emailInput.addTextChangedListener(clearErrorWatcher(emailLayout));
        phoneInput.addTextChangedListener(clearErrorWatcher(phoneLayout));
        passwordInput.addTextChangedListener(clearErrorWatcher(passwordLayout));
        addressInput.addTextChangedListener(clearErrorWatcher(addressLayout));
        pinInput.addTextChangedListener(clearErrorWatcher(pinLayout));
        refInput.addTextChangedListener(clearErrorWatcher(refLayout));

        // All checks run before deciding, so every failing field shows its error together;
        // submission happens only when none failed.
        submitButton.setOnClickListener(v -> {
            boolean hasError = false;

            // Username must be 4 to 32 characters: 'abc' (3) fails, 'abcd' passes, and a
            // 33-character name fails.
            if (usernameInput.getText() == null
                    || usernameInput.getText().length() < 4
                    || usernameInput.getText().length() > 32) {
                usernameLayout.setErrorEnabled(true);
                usernameLayout.setError(getString(R.string.error_username_length));
                hasError = true;
            }

            // Email and phone only need at least four characters here; their format is not
            // checked.
            if (emailInput.getText() == null || emailInput.getText().length() < 4) {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(getString(R.string.error_email));
                hasError = true;
            }

            if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
                phoneLayout.setErrorEnabled(true);
                phoneLayout.setError(getString(R.string.error_phone));
                hasError = true;
            }

            // Password must be 6 to 32 characters, so a 5-character password is rejected.
            if (passwordInput.getText() == null
                    || passwordInput.getText().length() < 6
                    || passwordInput.getText().length() > 32) {
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(R.string.password_length_helper));
                hasError = true;
            }

            // Referral is optional: an empty value passes, and only a value longer than 20
            // characters is an error.
            if (refInput.getText() != null
                    && !refInput.getText().toString().isEmpty()
                    && refInput.getText().length() > 20) {
                refLayout.setErrorEnabled(true);
                refLayout.setError(getString(R.string.error_ref_error));
                hasError = true;
            }

            // An unchecked terms box gives no text error; the terms row shakes instead, and its
            // animation is cleared after 500 ms.
            if (!tosCheckBox.isChecked()) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake);
                tosLayout.startAnimation(animation);
                new Handler().postDelayed(() -> tosLayout.clearAnimation(), 500L);
                hasError = true;
            }

            if (!hasError) {
                ensureRegisterReady();
            }
        });

        // setFilters replaces any earlier filters, so each run leaves exactly these two: typing
        // 'abc' becomes 'ABC', and input stops at 20 characters.
        refInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});

    }

    /**
     * Checks the GPS provider. With GPS off, a dialog offers the location settings; with GPS on, a
     * loader is shown and registration continues once it is dismissed.
     */
    private void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        // With no location service there is nothing to check, so registration proceeds.
        if (locationManager == null) {
            ensureRegisterReady();
            return;
        }

        if (!locationManager.isProviderEnabled("gps")) {
            String message = sessionConfig.getLocationMessage();
            View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView messageView = (TextView) dialogView.findViewById(R.id.message);
            // The message is rendered as HTML so its links can be tapped through
            // createLinkTouchListener; API 24 and up use the overload that takes flags.
            messageView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
            messageView.setOnTouchListener(createLinkTouchListener(messageView));
            new AlertDialogBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.location_service)
                    .setView(dialogView)
                    .setNegativeButton(R.string.cancel, (dialog, button) -> {
                        // Cancelling leaves the screen when location is mandatory; otherwise
                        // registration goes ahead without it.
                        if (sessionConfig.getRequirement().isMandatory()) {
                            getOnBackPressedDispatcher().onBackPressed();
                            finish();
                        } else {
                            ensureRegisterReady();
                        }
                    }).setPositiveButton(R.string.open_settings, (dialog, button) -> {
                        // Marks the request so the settings result callback re-checks GPS on
                        // return.
                        locationRequested = 1;
                        locationSettingsLauncher.launch(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                    })
                    .show();
        } else {
            ProgressDialog loader = new ProgressDialog.LoadingDialogBuilder(context)
                    .setActivity(this, true)
                    .build();

            loader.setOnDismissListener(dialog -> ensureRegisterReady());

            loader.show();
        }
    }

    /**
     * Sends the registration. The button is disabled to block repeat taps while the request runs,
     * and it is re-enabled on every failure path.
     */
    private void submitRegistration(String token) {
        submitButton.setEnabled(false);
        // The dialog is created once and reused across attempts; it may already be showing, so
        // show is guarded.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // Starts from the app's common request parameters and adds the form fields; a null text is
        // sent as an empty string.
        Map<String, String> params = app.buildRequestParams();
        params.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");
        params.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");
        // The phone is normalized before sending, e.g. '+62 812-3456' is sent as '08123456'.
        params.put("phone", normalizePhone(phoneInput.getText() != null ? phoneInput.getText().toString() : ""));
        params.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        params.put("address", addressInput.getText() != null ? addressInput.getText().toString() : "");
        params.put("pin", pinInput.getText() != null ? pinInput.getText().toString() : "");
        params.put("ref", refInput.getText() != null ? refInput.getText().toString() : "");
        // Each verification token goes out under two keys with the same value.
        params.put("etoken", emailToken == null ? "" : emailToken);
        params.put("email_token", emailToken == null ? "" : emailToken);
        params.put("ptoken", whatsappToken == null ? "" : whatsappToken);
        params.put("phone_token", whatsappToken == null ? "" : whatsappToken);
        params.put("token", token);
        String url = app.buildApiUrl("register");


        apiClient.post(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // Dismissed before parsing, so the dialog closes whatever the response holds.
                loadingDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(result);
                    // On success the stored privacy-policy flag is removed and LoginActivity
                    // receives the submitted username and password as extras; a missing success
                    // key throws and lands in the catch below.
                    if (response.getBoolean("success")) {
                        app.getPrefs().edit().remove("show_privacy_policy").apply();
                        MessageBar.make(context, getString(R.string.registration_successfull), Toast.LENGTH_SHORT, MessageBar.SUCCESS).show();
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("username", params.get("username"));
                        intent.putExtra("password", params.get("password"));
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // The server refused: re-enable the button so the user can correct the form
                    // and retry, and show the server's message.
                    submitButton.setEnabled(true);
                    MessageHelper.showMessage(context, response.getString("message"), false);
                } catch (JSONException e) {
                    // Parse failures show the exception text, or a generic message when it has
                    // none.
                    submitButton.setEnabled(true);
                    MessageHelper.showMessage(context, e.getMessage() != null ? e.getMessage() : getString(R.string.cannot_verify_request), false);
                }
            }

            @Override
            public void onError(String error) {
                // Request errors also re-enable the button and show the error text as given.
                loadingDialog.dismiss();
                submitButton.setEnabled(true);
                MessageHelper.showMessage(context, error, false);
            }
        });
    }

    /**
     * Builds a watcher that clears both the message and the error state of the given layout after
     * any text change.
     */
    private TextWatcher clearErrorWatcher(TextInputLayout layout) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                layout.setError("");
                layout.setErrorEnabled(false);
            }
        };
    }

    /**
     * Passes the token straight through; ensureRegisterReady calls it with an empty string.
     */
    private void registerWithToken(String recaptchaToken) {
        submitRegistration(recaptchaToken);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back always finishes this screen with a fade instead of the default transition.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Read before any dialog below uses it for messages or the mandatory check.
        sessionConfig = app.getPermissions().getSessionState();

        // Both launchers are registered inside onCreate because registerForActivityResult must be
        // called before the activity starts.
        locationSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (locationRequested == 1) {
                        checkLocationEnabled();
                    }
                });

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // Only the fine-location result matters; other permissions in the map are
                    // skipped.
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        if (!entry.getKey().equals("android.permission.ACCESS_FINE_LOCATION")) {
                            continue;
                        }
                        // Granted: go on to check whether GPS is switched on.
                        if (entry.getValue()) {
                            checkLocationEnabled();
                            continue;
                        }
                        // Denied: show the rationale, if any, with a way to open this app's
                        // settings. With no rationale, a mandatory requirement closes the screen
                        // and an optional one lets registration continue.
                        String rationale = sessionConfig.getPermissionMessage();
                        if (!rationale.isEmpty()) {
                            View dialogView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                            TextView messageView = (TextView) dialogView.findViewById(R.id.message);
                            messageView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale));
                            messageView.setOnTouchListener(createLinkTouchListener(messageView));
                            new AlertDialogBuilder(context)
                                    .setCancelable(false)
                                    .setTitle(R.string.permission_request)
                                    .setView(dialogView)
                                    .setNegativeButton(R.string.cancel, (dialog, button) -> {
                                        if (sessionConfig.getRequirement().isMandatory()) {
                                            getOnBackPressedDispatcher().onBackPressed();
                                            finish();
                                        } else {
                                            ensureRegisterReady();
                                        }
                                    })
                                    .setPositiveButton(R.string.open_permissions, (dialog, button) -> {
                                        // Opens this app's system details page in a new task that
                                        // is kept out of history and recents.
                                        Intent intent = new Intent();
                                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                        intent.addCategory("android.intent.category.DEFAULT");
                                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        context.startActivity(intent);
                                        // When the requirement is mandatory, this screen closes
                                        // right after the user is sent to settings.
                                        if (sessionConfig.getRequirement().isMandatory()) {
                                            getOnBackPressedDispatcher().onBackPressed();
                                            finish();
                                        }
                                    })
                                    .show();
                        } else if (sessionConfig.getRequirement().isMandatory()) {
                            getOnBackPressedDispatcher().onBackPressed();
                            finish();
                        } else {
                            ensureRegisterReady();
                        }
                    }
                });

        navigationHelper = new NavigationHelper(this);
        apiClient = new ApiClient(this);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        tokenReceiver = new TokenReceiver(this);
        context.registerReceiver(tokenReceiver, new IntentFilter("com.w38s.TOKEN_RECEIVER"), Context.RECEIVER_NOT_EXPORTED);

        setContentView(R.layout.register_activity_v2);

        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // The screen fades in; back uses the same fade when it closes the screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Accepting the privacy policy or the terms opened from the terms text sends the user to
        // LoginActivity and closes this screen; cancelling does nothing.
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(
                new PrivacyPolicyDialog.PrivacyPolicyListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onAccept() {
                        startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                        finish();
                    }
                }
        );

        TermsDialog termsDialog = new TermsDialog(this, true);
        termsDialog.setListener(new TermsDialog.TosListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onAccept() {

                startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                finish();
            }
        });

        TextView tosContent = (TextView) findViewById(R.id.tosContent);
        tosContent.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(getString(R.string.reg_tos_help), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(getString(R.string.reg_tos_help)));

        tosLayout = (RelativeLayout) findViewById(R.id.tosLayout);
        tosCheckBox = (MaterialCheckBox) findViewById(R.id.tosCheckBox);

        // Maps the touch point to a text offset and looks for a link there. A hit on 'tos' or
        // 'privacy-policy' opens the matching dialog and returns false, while a touch off any link
        // is consumed by returning true.
        tosContent.setOnTouchListener((v, event) -> {
            TextView textView = tosContent;
            CharSequence text = textView.getText();
            int start = app.getOffsetForPoint(textView, event.getX(), event.getY());
            URLSpan[] urlSpans = ((Spanned) text).getSpans(start, start, URLSpan.class);
            if (urlSpans.length > 0) {
                if (urlSpans[0].getURL().equals("tos")) {
                    termsDialog.show();
                } else if (urlSpans[0].getURL().equals("privacy-policy")) {
                    privacyPolicyDialog.show();
                }
                return false;
            } else {
                return true;
            }
        });



        usernameInput = (TextInputEditText) findViewById(R.id.username);
        // Trims surrounding whitespace on every edit, so 'bob ' becomes 'bob' and the cursor is
        // put back at the end.
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches itself first because setText would otherwise call
                // afterTextChanged again and recurse; other watchers on the field still fire.
                usernameInput.removeTextChangedListener(this);
                usernameInput.setText(s.toString().trim());
                if (usernameInput.getText() != null) {
                    usernameInput.setSelection(usernameInput.getText().length());
                }
                usernameInput.addTextChangedListener(this);
            }
        });
        // The edit text sits in a frame inside its TextInputLayout, so the grandparent is the
        // layout; a different nesting in the layout file makes this cast fail.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        addressInput = (TextInputEditText) findViewById(R.id.address);
        addressLayout = (TextInputLayout) addressInput.getParent().getParent();
        pinInput = (TextInputEditText) findViewById(R.id.pin);
        pinLayout = (TextInputLayout) pinInput.getParent().getParent();
        phoneInput = (TextInputEditText) findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        emailInput = (TextInputEditText) findViewById(R.id.email);
        emailLayout = (TextInputLayout) emailInput.getParent().getParent();
        passwordInput = (TextInputEditText) findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        refInput = (TextInputEditText) findViewById(R.id.ref);
        refLayout = (TextInputLayout) refInput.getParent().getParent();
        submitButton = (MaterialButton) findViewById(R.id.button);


        // Two hosts get their own hint text for the name and referral fields.
        if (app.getHost().equals("reseller-one.example")) {
            usernameLayout.setHint("Nama (Tanpa Spasi & Simbol)");
        }

        if (app.getHost().equals("reseller-two.example")) {
            refLayout.setHint("Referral (Opsional)");
        }

        // On API 26 and up, the default focus highlight is turned off for the phone and password
        // fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneInput.setDefaultFocusHighlightEnabled(false);
            passwordInput.setDefaultFocusHighlightEnabled(false);
        }


        // Fetches the register terms. A successful response hides the progress area of the terms
        // dialog, and a JSON body sets registerTerms to an empty string; errors are ignored,
        // leaving registerTerms null.
        apiClient.post(app.buildApiUrl("register-terms"), app.buildRequestParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String res) {
                View parentView = termsDialog.getContentView().findViewById(R.id.progressLayout);
                parentView.setVisibility(View.GONE);
                try {
                    new JSONObject(res);
                    registerTerms = "";
                } catch (JSONException e) {
                    // do nothing
                }
            }

            @Override
            public void onError(String error) {

            }
        });


        String waHelp = (String) app.getConfigValue("login_help_wa", "");


        // The login link opens LoginActivity with a right-side animation and closes this screen.
        findViewById(R.id.btn_login).setOnClickListener(v -> {
            startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
            finish();
        });

        // The form is shown directly, and the regStepWaEmail view is hidden.
        findViewById(R.id.form).setVisibility(View.VISIBLE);
        findViewById(R.id.regStepWaEmail).setVisibility(View.GONE);

        setupRegisterForm();
    }

    /**
     * Exchanges a verification code for a token: a verify value of 'whatsapp' sends id as the
     * phone, and any other value sends it as the email. On success the token is stored for
     * submitRegistration, the OTP sheet closes and the form is rebuilt.
     */
    final void preRegister(String verify, String id, String token, String code) {
        // Replaces the shared loadingDialog with a new one on every call.
        loadingDialog = new ProgressDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = app.buildRequestParams();
        // The auth keys are dropped from the common parameters for this request.
        params.remove("auth_username");
        params.remove("auth_token");
        if (verify.equals("whatsapp")) {
            params.put("phone", id);
        } else {
            params.put("email", id);
        }
        params.put("token", token);
        params.put("code", code);
        String url = app.buildApiUrl("pre-register");
        apiClient.post(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        if (verify.equals("whatsapp")) {
                            // The field takes the value returned by the server rather than what
                            // was typed, and it is made non-editable so the verified value is the
                            // one that gets registered.
                            whatsappToken = json.getJSONObject("results").getString("token");
                            phoneInput.setText(json.getJSONObject("results").getString("phone"));
                            phoneInput.clearFocus();
                            phoneInput.setClickable(false);
                            phoneInput.setFocusable(false);
                            phoneInput.setFocusableInTouchMode(false);
                            phoneInput.setEnabled(false);
                        } else {
                            emailToken = json.getJSONObject("results").getString("token");
                            emailInput.setText(json.getJSONObject("results").getString("email"));
                            emailInput.clearFocus();
                            emailInput.setClickable(false);
                            emailInput.setFocusable(false);
                            emailInput.setFocusableInTouchMode(false);
                            emailInput.setEnabled(false);
                        }
                        if (otpSheet != null) {
                            otpSheet.dismiss();
                        }
                        setupRegisterForm();
                    } else {
                        // A refused check, bad JSON and a request error all show the same
                        // wrong-code message, either on the OTP view when one exists or as a
                        // message bar.
                        if (otpView != null) {
                            showOtpError(getString(R.string.wrong_otp_code));
                        } else {
                            MessageBar.make(context, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                        }
                    }
                } catch (JSONException ignored) {
                    if (otpView != null) {
                        showOtpError(getString(R.string.wrong_otp_code));
                    } else {
                        MessageBar.make(context, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                    }
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                if (otpView != null) {
                    showOtpError(getString(R.string.wrong_otp_code));
                } else {
                    MessageBar.make(context, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                }
            }
        });
    }

    /**
     * Does nothing unless both the error chip and the OTP view exist. The code turns red with an
     * error background, then after 500 ms is cleared, refocused and restored; the chip shows the
     * error with a shake and hides after 1500 ms.
     */
    private void showOtpError(String error) {
        if (errorChip != null && otpView != null) {
            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));
            new Handler().postDelayed(() -> {
                otpView.setText("");
                otpView.requestFocus();
                otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
                otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
            }, 500L);
            errorChip.setText(error);
            errorChip.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake);
            errorChip.startAnimation(animation);
            new Handler().postDelayed(() -> {
                errorChip.clearAnimation();
                errorChip.setVisibility(View.GONE);
            }, 1500L);
        }
    }

    /**
     * Returns the link handler used by HTML message dialogs. 'tos' and 'privacy-policy' open new
     * dialogs whose accept exits the app through ExitActivity when the requirement is mandatory,
     * and any other URL goes to app.handleUrl. Like the terms text, it returns false on a link and
     * consumes other touches.
     */
    private View.OnTouchListener createLinkTouchListener(TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = textView.getText();
                int start = app.getOffsetForPoint(textView, event.getX(), event.getY());
                URLSpan[] urlSpans = ((Spanned) text).getSpans(start, start, URLSpan.class);
                if (urlSpans.length > 0) {
                    if (urlSpans[0].getURL().equals("tos")) {
                        new TermsDialog(RegisterActivity.this, true)
                                .setListener(new TermsDialog.TosListener() {
                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onAccept() {
                                        if (sessionConfig.getRequirement().isMandatory()) {
                                            ExitActivity.exit(context);
                                        }
                                    }
                                }).show();
                    } else if (urlSpans[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(RegisterActivity.this, true)
                                .setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onAccept() {
                                        if (sessionConfig.getRequirement().isMandatory()) {
                                            ExitActivity.exit(context);
                                        }
                                    }
                                }).show();
                    } else {
                        app.handleUrl(urlSpans[0].getURL());
                    }
                    return false;
                }
                return true;
            }
        };
    }

    // Strips non-digits and turns a leading "628" country prefix into the local "08" form.
    public String normalizePhone(String phone) {
        // Empty input comes back unchanged. The character class keeps digits and dots, so '62.81'
        // stays '62.81', while '+62 812-3456' becomes '628123456'.
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            // '628123456' becomes '08123456', and a bare '628' becomes '08'; '0812' has no prefix
            // and is left as it is.
            if (phone.length() >= 3 && phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }
}
