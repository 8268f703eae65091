/*
 * Signs the user in. The fields may come prefilled from the intent, and the button posts username
 * and password, with the session's base parameters, to the "login" endpoint. A true "success"
 * saves the username and token in AppSession and restarts the app on HomeActivity in a new task.
 * Any other answer, a parse failure or a network error shows a message and enables the button
 * again. The register link replaces this screen with RegisterActivity.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import belanja.kuota.id.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import dialogs.MessageHelper;
import loading.ProgressDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

/**
 * The login screen. Started with the extras "username" and "password" after a registration and
 * with "animation" = "right" when the user comes back from the registration screen. It posts the
 * credentials to the "login" endpoint and keeps the username and the answered token.
 */
public class LoginActivity extends BaseActivity {
    TextInputEditText usernameInput;
    TextInputEditText passwordInput;
    MaterialButton submitButton;
    ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the value "right" changes the entry transition; any other value, or no extra, keeps
        // the default.
        if ("right".equals(getIntent().getStringExtra("animation"))) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        setContentView(R.layout.login_activity);
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        submitButton = findViewById(R.id.button);
        // A missing extra passes null, which leaves the field empty.
        usernameInput.setText(getIntent().getStringExtra("username"));
        passwordInput.setText(getIntent().getStringExtra("password"));
        submitButton.setOnClickListener(v -> login());
        findViewById(R.id.btn_register).setOnClickListener(v -> {
            startActivity(new Intent(context, RegisterActivity.class));
            // Finishing here means that going back from registration does not return to this
            // instance.
            finish();
        });
    }

    private void login() {
        hideKeyboard();
        // The button stays disabled until an answer arrives, so a second tap cannot send a
        // duplicate request; every failing path enables it again.
        submitButton.setEnabled(false);
        // The dialog is built once and reused on later attempts.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        loadingDialog.show();
        // The username is captured now because the callback saves this exact value, and the field
        // could change while the request runs.
        String username = usernameInput.getText() != null ? usernameInput.getText().toString() : "";
        Map<String, String> params = app.buildRequestParams();
        params.put("username", username);
        params.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        new ApiClient(this).post(app.buildApiUrl("login"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                loadingDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(result);
                    if (response.getBoolean("success")) {
                        app.saveUsername(username);
                        app.saveToken(response.getString("token"));
                        startActivity(new Intent(context, HomeActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                        return;
                    }
                    submitButton.setEnabled(true);
                    MessageHelper.showMessage(context, response.getString("message"), false);
                } catch (JSONException e) {
                    submitButton.setEnabled(true);
                    // Falls back to a fixed string when the exception has no message.
                    MessageHelper.showMessage(context, e.getMessage() != null ? e.getMessage() : getString(R.string.cannot_verify_request), false);
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                submitButton.setEnabled(true);
                MessageHelper.showMessage(context, error, false);
            }
        });
    }
}
