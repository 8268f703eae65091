/*
 * Shows the settings screen by placing a SettingsFragment built from two values: an account object
 * and a JSON array string of settings sections. onCreate takes both from the launching intent and
 * lets saved instance state override them. If either is still missing, loadAccount fetches both in
 * one server call and then shows the fragment. On any failure it shows an error and goes back,
 * which closes the screen. onSaveInstanceState stores both values under the keys onCreate reads,
 * so a recreated activity can skip the network call.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import app.fragments.SettingsFragment;
import app.link.AccountDetails;

import belanja.kuota.id.R;

import loading.ProgressDialog;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import app.util.MessageBar;

public class SettingsActivity extends BaseActivity {

    /**
     * Account passed to the fragment; null until it is read from the intent, from saved state or
     * from the server reply.
     */
    AccountDetails account;
    /**
     * JSON array text naming the settings sections. It holds a default list when the server's
     * settings sub-result is absent or not successful.
     */
    String settings;

    /**
     * Builds a new fragment from the current field values each time it is called. It is reached
     * only once both fields have been set, either in onCreate or in onSuccess.
     */
    private void showFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, SettingsFragment.newInstance(account, settings))
                .commit();
    }

    private void loadAccount() {
        ProgressDialog dialog = new ProgressDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();

        dialog.show();

        // One POST carries two requests: the account_details entry and the settings "get" action.
        // The reply has one object per request, read below under "account_details" and "settings".
        Map<String, String> map = app.buildRequestParams();
        map.put("requests[0]", "account_details");
        map.put("requests[settings][action]", "get");

        new ApiClient(this).post(app.buildApiUrl("get"), map, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();

                try {
                    JSONObject jo = new JSONObject(response);

                    if (jo.getBoolean("success")) {
                        // A missing account_details or results object throws JSONException, which
                        // is handled below by showing the message and going back.
                        account = AccountDetails.fromJson(jo.getJSONObject("account_details").getJSONObject("results"));
                        // Default used unless the settings reply reports success. For example,
                        // with settings absent or its success false, the string stays
                        // ["display","pin","print","security"].
                        settings = new JSONArray().put("display").put("pin").put("print").put("security").toString();

                        if (jo.has("settings") && jo.getJSONObject("settings").getBoolean("success")) {
                            settings = jo.getJSONObject("settings").getJSONArray("results").toString();
                        }

                        showFragment();
                    } else {
                        MessageBar.make(context, jo.getString("message"), Toast.LENGTH_SHORT, MessageBar.ERROR).show();

                        // Going back runs the callback registered in onCreate, which finishes the
                        // activity, so no empty settings screen is left open.
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                } catch (JSONException e) {
                    MessageBar.make(context, e.getMessage(), Toast.LENGTH_SHORT, MessageBar.ERROR).show();

                    getOnBackPressedDispatcher().onBackPressed();
                }
            }

            @Override
            public void onError(String response) {
                dialog.dismiss();

                MessageBar.make(context, response, Toast.LENGTH_SHORT, MessageBar.ERROR).show();

                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // All back paths go through this callback: the system back, the toolbar arrow and the
        // error branches in loadAccount. Each one plays the slide-right animation before
        // finishing.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                SettingsActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                SettingsActivity.this.finish();
            }
        });

        Serializable serializableExtra = getIntent().getSerializableExtra("account");

        if (serializableExtra != null) {
            account = (AccountDetails) serializableExtra;
        }

        settings = getIntent().getStringExtra("settings");

        // Saved state wins over intent extras when it holds a key. After a rotation, for example,
        // the stored settings replace the ones the intent carried.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("account")) {
                account = (AccountDetails) savedInstanceState.getSerializable("account");
            }

            if (savedInstanceState.containsKey("settings")) {
                settings = savedInstanceState.getString("settings");
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        toolbar.setNavigationOnClickListener(view -> {
            getOnBackPressedDispatcher().onBackPressed();
        });

        // If only one value is missing, both are reloaded together. The return keeps showFragment
        // from running before the reply arrives.
        if (account == null || settings == null) {
            loadAccount();

            return;
        }

        showFragment();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so it reassigns the values onCreate already took from the same
        // bundle; the fragment already shown is not rebuilt here.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("account")) {
            account = (AccountDetails) savedInstanceState.getSerializable("account");
        }

        if (savedInstanceState.containsKey("settings")) {
            settings = savedInstanceState.getString("settings");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same keys that onCreate and onRestoreInstanceState check with
        // containsKey.
        outState.putSerializable("account", account);
        outState.putString("settings", settings);

        super.onSaveInstanceState(outState);
    }
}
