package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import belanja.kuota.id.R;

import com.google.android.material.navigation.NavigationView;
import com.w38s.settings.PasswordActivity;
import com.w38s.utils.ImagePreference;

import e.b_2;
import o.f_2;

import widgets.ProgressDialog;

import app.link.AccountDetails;
import app.link.AppSession;

import dialogs.AlertDialogBuilder;
import dialogs.PinChangeDialog;
import dialogs.PinVerifyDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helpers.ApiClient;
import helpers.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Settings screen built from a JSON array. String entries pick built-in categories, and object
 * entries describe server-defined categories whose items use keys prefixed "custom_set_". Requires
 * both an account and a settings array in its arguments.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    AccountDetails account;
    AppSession settings;
    Activity activity;
    JSONArray settingsArray;
    ApiClient httpClient;
    ImagePreference logoPreference;
    d.c_2 imageLauncher;
    /**
     * Shared summary updater. A list value that is not among the entry values gives an empty
     * summary. Returning true lets the library persist the new value.
     */
    Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> {
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.R0(stringValue);
            preference.A0(index >= 0 ? listPreference.S0()[index].toString() : "");
        } else if (preference instanceof EditTextPreference) {
            preference.A0(stringValue);
        }
        return true;
    };

    /**
     * The OTP choice and both switches are sent together on every change. Each change listener
     * reads the current state of the other two.
     */
    private void addSecurityPreferences(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.security);
        category.r0(false);
        screen.K0(category);

        Preference changePassword = new Preference(activity);
        changePassword.C0(R.string.password);
        changePassword.z0(R.string.change_password);
        changePassword.r0(false);
        changePassword.setOnPreferenceClickListener(p -> {
            activity.startActivity(new Intent(activity, PasswordActivity.class));
            return false;
        });
        category.K0(changePassword);

        String otpMessage = getString(R.string.otp_to_sms);
        String host = settings.getHost();
        // Only for this host does the SMS option's label say WhatsApp instead. The value sent
        // stays "sms".
        if (host.equals("store-alpha.example")) {
            otpMessage = otpMessage.replace("SMS", "WhatsApp");
        }

        String[] entries = {
            getString(R.string.otp_to_email),
            otpMessage,
            getString(R.string.otp_disabled)
        };

        String[] entryValues = {
            "email",
            "sms",
            "none"
        };

        ListPreference otpPreference = new ListPreference(activity);
        otpPreference.t0("pref_otp");
        otpPreference.C0(R.string.otp_label);
        otpPreference.P0(R.string.otp_label);
        // A null or empty OTP from the account is shown as "none".
        String otpValue = account.getSecurity().getOtp() == null || account.getSecurity().getOtp().isEmpty() ? "none" : account.getSecurity().getOtp();
        otpPreference.Z0(otpValue);

        // The account's OTP value must be one of entryValues for this lookup to find a label.
        int index = Arrays.asList(entryValues).indexOf(otpPreference.V0());
        otpPreference.A0(entries[index]);
        otpPreference.r0(false);
        otpPreference.X0(entries);
        otpPreference.Y0(entryValues);
        category.K0(otpPreference);

        SwitchPreference loginNotify = new SwitchPreference(activity);
        loginNotify.t0("pref_login_notify");
        loginNotify.C0(R.string.login_notify);
        loginNotify.r0(false);
        loginNotify.z0(R.string.login_notify_label);
        loginNotify.m0(account.getSecurity().isLoginNotify());
        loginNotify.K0(loginNotify.J0());
        category.K0(loginNotify);

        SwitchPreference orderFlow = new SwitchPreference(activity);
        orderFlow.t0("pref_order_verify");
        orderFlow.C0(R.string.order_verify_title);
        orderFlow.r0(false);
        orderFlow.z0(R.string.order_verify_label);
        orderFlow.m0(account.getSecurity().isOrderVerify());
        orderFlow.K0(orderFlow.J0());
        category.K0(orderFlow);

        // All three listeners return false, so the library never stores the new value itself. The
        // local key is removed and the change is sent to the server instead.
        otpPreference.setOnPreferenceChangeListener((p, newValue) -> {
            otpPreference.Z0(newValue.toString());
            int selectedIndex = Arrays.asList(entryValues).indexOf(newValue.toString());
            otpPreference.A0(entries[selectedIndex]);
            settings.getPrefs().edit().remove(otpPreference.o()).apply();
            sendSecurityUpdate(otpPreference, otpPreference.V0(), loginNotify.J0(), orderFlow.J0());
            return false;
        });

        loginNotify.setOnPreferenceChangeListener((p, newValue) -> {
            loginNotify.K0((Boolean) newValue);
            settings.getPrefs().edit().remove(loginNotify.o()).apply();
            sendSecurityUpdate(loginNotify, otpPreference.V0(), loginNotify.J0(), orderFlow.J0());
            return false;
        });

        orderFlow.setOnPreferenceChangeListener((p, newValue) -> {
            orderFlow.K0((Boolean) newValue);
            settings.getPrefs().edit().remove(orderFlow.o()).apply();
            sendSecurityUpdate(orderFlow, otpPreference.V0(), loginNotify.J0(), orderFlow.J0());
            return false;
        });
    }

    /**
     * Either argument may be null. The fragment then shows an error and goes back from
     * onCreatePreferences.
     */
    public static SettingsFragment newInstance(AccountDetails account, String content) {
        Bundle bundle = new Bundle();
        if (account != null) {
            bundle.putSerializable("account", account);
        }
        if (content != null) {
            bundle.putString("settings", content);
        }
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void addPinSettings(PreferenceScreen screen) {
        addPinAndFingerprintSettings(screen);
    }

    private void addPinAndFingerprintSettings(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.pin_and_finger_print);
        category.r0(false);
        screen.K0(category);

        Preference changePin = new Preference(activity);
        changePin.C0(R.string.change_pin);
        changePin.r0(false);
        changePin.setOnPreferenceClickListener(p -> {
            new PinChangeDialog(activity).show();
            return false;
        });
        category.K0(changePin);

        // Opening the activity with action "edit-pin" shows the change-PIN dialog straight away.
        // This happens each time this category is built.
        String action = activity.getIntent().getStringExtra("action");
        if (action != null && action.equals("edit-pin")) {
            new PinChangeDialog(activity).show();
        }

        SwitchPreferenceCompat pinTransaction = new SwitchPreferenceCompat(activity);
        pinTransaction.t0("pref_use_pin_trx");
        pinTransaction.C0(R.string.pin_trx);
        pinTransaction.r0(false);
        pinTransaction.A0(getString(R.string.pin_trx_summary));
        // Returning false keeps the switch unchanged until a PIN is entered. toggleSwitchSetting
        // flips it only after the server reports success, and cancelling the PIN leaves it as it
        // was.
        pinTransaction.setOnPreferenceChangeListener((p, newValue) -> {
            new PinVerifyDialog(activity).setCallback(new PinTrxCallback(this, pinTransaction)).show();
            return false;
        });
        category.K0(pinTransaction);

        SwitchPreferenceCompat appPin = new SwitchPreferenceCompat(activity);
        appPin.t0("pref_use_pin_app");
        appPin.C0(R.string.pin_app);
        appPin.r0(false);
        appPin.A0(getString(R.string.pin_app_summary));
        appPin.setOnPreferenceChangeListener((p, newValue) -> {
            new PinVerifyDialog(activity).setCallback(new PinAppCallback(this, appPin)).show();
            return false;
        });
        category.K0(appPin);

        SwitchPreferenceCompat fingerprint = new SwitchPreferenceCompat(activity);
        fingerprint.t0("pref_fingerprint");
        fingerprint.C0(R.string.finger_print);
        fingerprint.r0(false);
        fingerprint.n0(false);
        fingerprint.A0(getString(R.string.finger_print_summary));
        category.K0(fingerprint);

        // Only a result of 0 counts as available. Any other value also writes false under the
        // preference key, so a stored true cannot survive on such a device.
        int fingerPrintSupported = o.e_2.g(activity).a(255);
        if (fingerPrintSupported == 0) {
            fingerprint.n0(true); // Available
        } else {
            fingerprint.K0(false); // Not Available
            settings.getPrefs().edit().putBoolean(fingerprint.o(), false).apply();
        }

        // The switch and its stored value change only in the prompt's success callback. Errors and
        // failed attempts leave both as they were.
        fingerprint.setOnPreferenceChangeListener((p, newValue) -> {
            showFingerprintPrompt(fingerprint);
            return false;
        });
    }

    private void addPrintSettings(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.print_receipt);
        category.r0(false);
        screen.K0(category);

        ListPreference paperSize = new ListPreference(activity);
        paperSize.t0("print_size");
        paperSize.C0(R.string.paper_size);
        // Falls back to 58mm when nothing is stored.
        String kertas = settings.getPrefs().getString("print_size", "58mm");
        paperSize.A0(kertas);
        paperSize.X0(settings.getPaperSizes());
        paperSize.Y0(settings.getPaperSizes());
        paperSize.P0(R.string.paper_size);
        // Selects index 0 for 58mm and 1 for anything else, so 58mm must come first in
        // getPaperSizes.
        paperSize.a1(kertas.equals("58mm") ? 0 : 1);
        paperSize.r0(false);
        category.K0(paperSize);

        logoPreference = new ImagePreference(activity);
        logoPreference.D0(getString(R.string.logo));
        logoPreference.r0(false);

        Bitmap logoImage = settings.getLogo(1);
        if (logoImage != null) {
            logoPreference.setImage(logoImage, false);
            if (settings.getPrefs().getBoolean("print_use_logo", false)) {
                logoPreference.A0(getString(R.string.used));
            } else {
                logoPreference.A0(getString(R.string.not_used));
            }
        } else {
            logoPreference.setImage(null, false);
            logoPreference.A0(getString(R.string.not_used));
        }

        // The menu and its dialog are built once per category build and reused. Item visibility is
        // recomputed on every click.
        NavigationView navLogoMenu = (NavigationView) View.inflate(activity, R.layout.preference_logo_menu, null);
        Menu logoMenu = navLogoMenu.getMenu();
        AlertDialogBuilder logoMenuDialog = new AlertDialogBuilder(activity);
        logoMenuDialog.setCancelable(true);
        logoMenuDialog.setView(navLogoMenu);
        androidx.appcompat.app.c_2 dialog = logoMenuDialog.create();

        MenuItem set = logoMenu.findItem(R.id.menu1);
        set.setOnMenuItemClickListener(i -> {
            dialog.dismiss();
            imageLauncher.a("image/*");
            return true;
        });

        MenuItem remove = logoMenu.findItem(R.id.menu2);
        remove.setOnMenuItemClickListener(i -> {
            // Removing the logo also drops its use flag.
            settings.getPrefs().edit().remove("logo").remove("print_use_logo").apply();
            dialog.dismiss();
            logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.not_used)), true);
            logoPreference.setImage(null, true);
            return true;
        });

        MenuItem use = logoMenu.findItem(R.id.menu3);
        use.setOnMenuItemClickListener(i -> {
            settings.getPrefs().edit().putBoolean("print_use_logo", true).apply();
            dialog.dismiss();
            logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.used)), true);
            return true;
        });

        MenuItem unUse = logoMenu.findItem(R.id.menu4);
        unUse.setOnMenuItemClickListener(i -> {
            settings.getPrefs().edit().remove("print_use_logo").apply();
            dialog.dismiss();
            logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.not_used)), true);
            return true;
        });

        // With no image, only the first menu item stays visible. With an image, the current
        // summary text decides the state: when it equals the "used" string, Use is hidden and
        // Don't Use is shown, otherwise the reverse.
        logoPreference.setOnPreferenceClickListener(p -> {
            boolean isExistLogo = logoPreference.getImage() != null;
            logoMenu.findItem(R.id.menu2).setVisible(isExistLogo); // Delete
            logoMenu.findItem(R.id.menu3).setVisible(isExistLogo); // Use
            logoMenu.findItem(R.id.menu4).setVisible(isExistLogo); // Don't Use
            if (logoPreference.z() != null && logoPreference.z().toString().equals(getString(R.string.used))) {
                logoMenu.findItem(R.id.menu3).setVisible(false);
                logoMenu.findItem(R.id.menu4).setVisible(isExistLogo);
            } else {
                logoMenu.findItem(R.id.menu3).setVisible(isExistLogo);
                logoMenu.findItem(R.id.menu4).setVisible(false);
            }
            dialog.show();
            return false;
        });

        category.K0(logoPreference);

        EditTextPreference header = new EditTextPreference(activity);
        header.t0("print_header");
        header.C0(R.string.header);
        header.P0(R.string.header);
        header.A0(settings.getPrefs().getString("print_header", ""));
        header.r0(false);
        // Starts the summary from the value in the default shared preferences, or "" when absent.
        bindPreferenceValue(header);
        category.K0(header);

        EditTextPreference footer = new EditTextPreference(activity);
        footer.t0("print_footer");
        footer.Q0(getString(R.string.footer));
        footer.D0(getString(R.string.footer));
        footer.A0(settings.getPrefs().getString("print_footer", ""));
        footer.r0(false);
        bindPreferenceValue(footer);
        category.K0(footer);

        Preference showForm = new SwitchPreferenceCompat(activity);
        showForm.t0("print_show_form");
        showForm.D0(getString(R.string.show_settings));
        showForm.A0(getString(R.string.help_print_message));
        showForm.r0(false);
        category.K0(showForm);
    }

    /**
     * Sends otp, login_notify and password_verify together, and the two flags use different
     * encodings, 1/0 and yes/no. The preference gets n0(false) before the request and n0(true) on
     * both outcomes.
     */
    private void sendSecurityUpdate(Preference preference, String otpOption, boolean notify, boolean verify) {
        preference.n0(false);
        Map<String, String> requestParams = settings.buildRequestParams();
        requestParams.put("otp", otpOption);
        requestParams.put("login_notify", notify ? "1" : "0");
        requestParams.put("password_verify", verify ? "yes" : "no");
        httpClient.request(settings.buildApiUrl("update-security"), requestParams, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                preference.n0(true);
                MessageBar.make(getContext(), response, 0, MessageBar.ERROR).show();
            }

            @Override
            public void onSuccess(String results) {
                preference.n0(true);
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    // A response without success only shows its message. The preference keeps the
                    // value set in the listener.
                    if (!jsonObject.getBoolean("success")) {
                        MessageBar.make(getContext(), jsonObject.getString("message"), 0, MessageBar.ERROR).show();
                    }
                } catch (JSONException e) {
                    MessageBar.make(getContext(), e.getMessage(), 0, MessageBar.ERROR).show();
                }
            }
        });
    }

    /**
     * Sends the opposite of the current state: "1" when the switch is off, "0" when on. The switch
     * and its stored value flip only when both the top-level and the settings-level success are
     * true.
     */
    final void toggleSwitchSetting(SwitchPreferenceCompat compat, String pin) {
        String key = compat.o();
        String value = compat.J0() ? "0" : "1";
        // Passing a handler skips sendSettingRequest's own response parsing, including the screen
        // rebuild.
        sendSettingRequest(compat, key, null, value, pin, false, results -> {
            try {
                JSONObject jsonObject = new JSONObject(results);
                if (jsonObject.getBoolean("success") && jsonObject.has("settings")) {
                    if (jsonObject.getJSONObject("settings").getBoolean("success")) {
                        settings.getPrefs().edit().putBoolean(compat.o(), !compat.J0()).apply();
                        compat.K0(!compat.J0());
                        if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                            MessageBar.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), 0, MessageBar.SUCCESS).show();
                        }
                    } else if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                        MessageBar.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), 0, MessageBar.ERROR).show();
                    }
                }
            } catch (JSONException ignored) {
            }
        });
    }

    /**
     * Sends one setting through the "get" endpoint as requests[settings][...] fields. With
     * refresh, a non-cancelable progress dialog is shown; without it, only the preference, if any,
     * gets n0(false). Both outcomes undo whichever was done and remove the stored "custom_set_"
     * copy of the key.
     */
    final void sendSettingRequest(Preference preference, String key, JSONObject definition, String value, String pin, boolean refresh, ResponseHandler responseHandler) {
        ProgressDialog progress = new ProgressDialog.Builder(getContext()).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        if (refresh) {
            progress.show();
        } else {
            if (preference != null) {
                preference.n0(false);
            }
        }

        Map<String, String> requestParams = settings.buildRequestParams();
        requestParams.put("requests[settings][action]", "set");
        requestParams.put("requests[settings][key]", key);
        requestParams.put("requests[settings][value]", value);
        requestParams.put("requests[settings][pin]", pin);
        requestParams.put("requests[settings][refresh]", refresh ? "1" : "0");

        httpClient.request(settings.buildApiUrl("get"), requestParams, new ApiClient.Callback() {
            @Override
            public void onError(String response) {
                settings.getPrefs().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    progress.dismiss();
                } else {
                    if (preference != null) {
                        preference.n0(true);
                    }
                }
                MessageBar.make(getContext(), response, 0, MessageBar.ERROR).show();
            }

            @Override
            public void onSuccess(String results) {
                settings.getPrefs().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    progress.dismiss();
                } else {
                    if (preference != null) {
                        preference.n0(true);
                    }
                }
                // A caller-supplied handler replaces all of the parsing below.
                if (responseHandler != null) {
                    responseHandler.handle(results);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(results);
                        if (jsonObject.getBoolean("success")) {
                            if (jsonObject.has("settings")) {
                                if (jsonObject.getJSONObject("settings").getBoolean("success")) {
                                    // New results replace settingsArray only when present. A
                                    // refresh without them rebuilds from the previous array.
                                    if (jsonObject.getJSONObject("settings").has("results")) {
                                        settingsArray = jsonObject.getJSONObject("settings").getJSONArray("results");
                                    }
                                    if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                                        MessageBar.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), 0, MessageBar.SUCCESS).show();
                                    }
                                } else {
                                    // When the server rejects the value, the preference is reset
                                    // from its JSON definition, undoing the value set in the
                                    // change listener.
                                    if (preference != null) {
                                        applyJsonOptions(preference, definition);
                                    }
                                    if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                                        MessageBar.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), 0, MessageBar.ERROR).show();
                                    }
                                }
                            }
                            // The rebuild runs whatever the settings-level outcome, and also when
                            // the response has no settings object. A JSONException from
                            // populateScreen lands in the catch below.
                            if (refresh) {
                                populateScreen();
                            }
                        } else {
                            MessageBar.make(getContext(), jsonObject.getString("message"), 0, MessageBar.ERROR).show();
                        }
                    } catch (JSONException e) {
                        MessageBar.make(getContext(), e.getMessage(), 0, MessageBar.ERROR).show();
                    }
                }
            }
        });
    }

    /**
     * "key", "title", "enable" and "summary" are required, and a missing one throws JSONException
     * out of populateScreen. "pinVerification" and "refreshOnChange" default to false.
     */
    private void addCheckBoxSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        CheckBoxPreference item = new CheckBoxPreference(activity);
        String key = jsonObject.getString("key");
        // The prefix keeps server keys apart from the built-in preference keys.
        item.t0("custom_set_" + key);
        item.D0(jsonObject.getString("title"));
        item.n0(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) {
            item.A0(jsonObject.getString("summary"));
        }
        applyJsonOptions(item, jsonObject);
        item.r0(false);
        // Clicking drops any stored value. Returning false lets the default click handling go on.
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.o()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        // The new value is shown at once, but the listener returns false, so nothing is persisted
        // locally. A cancelled PIN or a server rejection resets the item from its definition.
        item.setOnPreferenceChangeListener((p, newValue) -> {
            item.K0((Boolean) newValue);
            if (pinVerification) {
                new PinVerifyDialog(activity).setCallback(new CheckBoxCallback(this, item, key, jsonObject, newValue, refresh, p)).show();
            } else {
                // Without PIN verification, an empty PIN is sent.
                sendSettingRequest(item, key, jsonObject, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.K0(item);
    }

    private void addUrlSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        Preference item = new Preference(activity);
        item.D0(jsonObject.getString("title"));
        item.n0(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) {
            item.A0(jsonObject.getString("summary"));
        }
        item.r0(false);
        // The URL comes from the definition's defaultValue.
        String url = jsonObject.getString("defaultValue");
        item.setOnPreferenceClickListener(p -> {
            settings.handleUrl(url);
            return false;
        });
        category.K0(item);
    }

    private void addSwitchSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        SwitchPreference item = new SwitchPreference(activity);
        String key = jsonObject.getString("key");
        item.t0("custom_set_" + key);
        item.D0(jsonObject.getString("title"));
        item.n0(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) {
            item.A0(jsonObject.getString("summary"));
        }
        applyJsonOptions(item, jsonObject);
        item.r0(false);
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.o()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            item.K0((Boolean) newValue);
            if (pinVerification) {
                new PinVerifyDialog(activity).setCallback(new SwitchCallback(this, item, key, jsonObject, newValue, refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.K0(item);
    }

    private void addEditTextSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        EditTextPreference item = new EditTextPreference(activity);
        String key = jsonObject.getString("key");
        item.t0("custom_set_" + key);
        item.D0(jsonObject.getString("title"));
        item.Q0(jsonObject.getString("title"));
        item.n0(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) {
            item.A0(jsonObject.getString("summary"));
        }
        applyJsonOptions(item, jsonObject);
        item.r0(false);
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.o()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            item.T0(newValue.toString());
            if (pinVerification) {
                new PinVerifyDialog(activity).setCallback(new EditTextCallback(this, item, key, jsonObject, newValue, refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.K0(item);
    }

    private void addDropDownSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        // An item with no entries is left out entirely.
        if (jsonObject.getJSONArray("items").length() == 0) {
            return;
        }
        DropDownPreference item = new DropDownPreference(activity);
        String key = jsonObject.getString("key");
        item.t0("custom_set_" + key);
        item.D0(jsonObject.getString("title"));
        item.Q0(item.B());
        if (!jsonObject.getString("summary").isEmpty()) {
            item.A0(jsonObject.getString("summary"));
        }
        item.n0(jsonObject.getBoolean("enable"));
        applyJsonOptions(item, jsonObject);
        item.r0(false);
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.o()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            item.Z0(newValue.toString());
            if (pinVerification) {
                new PinVerifyDialog(activity).setCallback(new DropDownCallback(this, item, key, jsonObject, newValue, refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.K0(item);
    }

    private void addListSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        if (jsonObject.getJSONArray("items").length() == 0) {
            return;
        }
        ListPreference item = new ListPreference(activity);
        String key = jsonObject.getString("key");
        item.t0("custom_set_" + key);
        item.D0(jsonObject.getString("title"));
        item.Q0(item.B());
        if (!jsonObject.getString("summary").isEmpty()) {
            item.A0(jsonObject.getString("summary"));
        }
        item.n0(jsonObject.getBoolean("enable"));
        applyJsonOptions(item, jsonObject);
        item.r0(false);
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.o()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            item.Z0(newValue.toString());
            if (pinVerification) {
                new PinVerifyDialog(activity).setCallback(new ListCallback(this, item, key, jsonObject, newValue, refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.K0(item);
    }

    private void addMultiSelectSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        MultiSelectListPreference item = new MultiSelectListPreference(activity);
        String key = jsonObject.getString("key");
        item.t0("custom_set_" + key);
        item.D0(jsonObject.getString("title"));
        item.Q0(item.B());
        if (!jsonObject.getString("summary").isEmpty()) {
            item.A0(jsonObject.getString("summary"));
        }
        item.n0(jsonObject.getBoolean("enable"));
        applyJsonOptions(item, jsonObject);
        item.r0(false);
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.o()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            // Copies the selection into an array in the set's iteration order, which need not
            // match the item order. An empty selection gives an empty array.
            Set<String> selections = (Set<String>) newValue;
            item.W0(selections);
            String[] arraySelect = new String[selections.size()];
            int i = 0;
            for (String s : selections) {
                arraySelect[i] = s;
                i++;
            }
            if (pinVerification) {
                // Send the same comma-separated value as the request without PIN
                new PinVerifyDialog(activity).setCallback(new MultiSelectCallback(this, item, key, jsonObject, ta.f_2.c(arraySelect, ","), refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, ta.f_2.c(arraySelect, ","), "", refresh, null);
            }
            return false;
        });
        category.K0(item);
    }

    /**
     * A null definition is a no-op. DropDownPreference is a subclass of ListPreference, so its
     * branch must stay before the ListPreference branch to be reached. A missing "items" or
     * "defaultValue" throws JSONException.
     */
    final void applyJsonOptions(Preference preference, JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            if (preference instanceof DropDownPreference) {
                DropDownPreference dropPreferenceItem = (DropDownPreference) preference;
                JSONArray items = jsonObject.getJSONArray("items");
                // Empty items leave the entries and the value untouched.
                if (items.length() != 0) {
                    String[] itemLabels = new String[items.length()];
                    String[] itemValues = new String[items.length()];
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        itemLabels[i] = item.getString("label");
                        itemValues[i] = item.getString("value");
                    }
                    dropPreferenceItem.X0(itemLabels);
                    dropPreferenceItem.Y0(itemValues);
                    dropPreferenceItem.Z0(jsonObject.getString("defaultValue"));
                }
            } else if (preference instanceof SwitchPreference) {
                SwitchPreference switchPreferenceItem = (SwitchPreference) preference;
                switchPreferenceItem.m0(jsonObject.getBoolean("defaultValue"));
                switchPreferenceItem.K0(jsonObject.getBoolean("defaultValue"));
            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkboxPreferenceItem = (CheckBoxPreference) preference;
                checkboxPreferenceItem.m0(jsonObject.getBoolean("defaultValue"));
                checkboxPreferenceItem.K0(jsonObject.getBoolean("defaultValue"));
            } else if (preference instanceof ListPreference) {
                ListPreference listPreferenceItem = (ListPreference) preference;
                JSONArray items = jsonObject.getJSONArray("items");
                if (items.length() > 0) {
                    String[] itemLabels = new String[items.length()];
                    String[] itemValues = new String[items.length()];
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        itemLabels[i] = item.getString("label");
                        itemValues[i] = item.getString("value");
                    }
                    listPreferenceItem.X0(itemLabels);
                    listPreferenceItem.Y0(itemValues);
                    listPreferenceItem.Z0(jsonObject.getString("defaultValue"));
                }
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectPreferenceItem = (MultiSelectListPreference) preference;
                JSONArray items = jsonObject.getJSONArray("items");
                // The default is a comma-separated list: "a,b" gives {"a", "b"}. Unlike the list
                // branches, an empty items array still applies here and leaves no entries.
                Set<String> defaultValues = new HashSet<>(Arrays.asList(jsonObject.getString("defaultValue").split(",")));
                String[] itemLabels = new String[items.length()];
                String[] itemValues = new String[items.length()];
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    itemLabels[i] = item.getString("label");
                    itemValues[i] = item.getString("value");
                }
                multiSelectPreferenceItem.U0(itemLabels);
                multiSelectPreferenceItem.V0(itemValues);
                multiSelectPreferenceItem.W0(defaultValues);
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editPreferenceItem = (EditTextPreference) preference;
                editPreferenceItem.T0(jsonObject.getString("defaultValue"));
            }
        }
    }

    /**
     * Authentication success is the only path that flips the switch and its stored value. Errors
     * and failed attempts change nothing.
     */
    private void showFingerprintPrompt(SwitchPreferenceCompat fingerPrint) {
        Executor executor = a0.a_2.h(activity);
        f_2.a_2 authenticationCallback = new f_2.a_2() {
            @Override
            public void a(int errorCode, CharSequence errString) {
                super.a(errorCode, errString);
            }

            @Override
            public void b() {
                super.b();
            }

            @Override
            public void c(f_2.b_2 result) {
                super.c(result);
                settings.getPrefs().edit().putBoolean(fingerPrint.o(), !fingerPrint.J0()).apply();
                fingerPrint.K0(!fingerPrint.J0());
            }
        };
        f_2 biometricPrompt = new f_2(this, executor, authenticationCallback);
        f_2.d_2 promptInfo = new f_2.d_2.a_2()
            .e(getString(R.string.finger_print))
            .c(getString(R.string.finger_print_description).replace("{APP_NAME}", getString(R.string.app_name)))
            .b(15)
            .d(getString(R.string.cancel))
            .a();
        biometricPrompt.b(promptInfo);
    }

    /**
     * Rebuilds the whole screen, and also runs again after a refreshed setting. String entries
     * pick built-in categories, and "display" or unknown names add nothing. Objects add server
     * categories, and item types not listed are skipped.
     */
    public void populateScreen() throws JSONException {
        if (settingsArray == null) {
            // Fall back to the built-in categories
            settingsArray = new JSONArray().put("display").put("pin").put("print").put("security");
        }
        PreferenceScreen screen = getPreferenceScreen();
        screen.S0();
        ArrayList<String> categories = new ArrayList<>();
        for (int i = 0; i < settingsArray.length(); i++) {
            // Every string entry is recorded, even ones with no case. This lets "_pin", "_print"
            // or "_security" suppress the matching built-in category without adding anything.
            if (settingsArray.get(i) instanceof String) {
                categories.add(settingsArray.getString(i));
                switch (settingsArray.getString(i)) {
                    case "pin":
                        addPinSettings(screen);
                        break;
                    case "print":
                        addPrintSettings(screen);
                        break;
                    case "security":
                        addSecurityPreferences(screen);
                        break;
                }
            } else if (settingsArray.get(i) instanceof JSONObject) {
                JSONObject categoryObject = settingsArray.getJSONObject(i);
                PreferenceCategory category = new PreferenceCategory(activity);
                category.D0(categoryObject.getString("title"));
                category.n0(categoryObject.getBoolean("enable"));
                category.r0(false);
                screen.K0(category);
                JSONArray items = categoryObject.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    switch (item.getString("type")) {
                        case "switch":
                            addSwitchSetting(category, item);
                            break;
                        case "editText":
                            addEditTextSetting(category, item);
                            break;
                        case "checkbox":
                            addCheckBoxSetting(category, item);
                            break;
                        case "dropDown":
                            addDropDownSetting(category, item);
                            break;
                        case "list":
                            addListSetting(category, item);
                            break;
                        case "multiSelectList":
                            addMultiSelectSetting(category, item);
                            break;
                        case "url":
                            addUrlSetting(category, item);
                            break;
                    }
                }
            }
        }
        // In case there's no pin, print, or security from the backend
        if (!categories.contains("pin") && !categories.contains("_pin")) {
            addPinSettings(screen);
        }
        if (!categories.contains("print") && !categories.contains("_print")) {
            addPrintSettings(screen);
        }
        if (!categories.contains("security") && !categories.contains("_security")) {
            addSecurityPreferences(screen);
        }
    }

    /**
     * Attaches summaryListener and runs it once, so the summary shows the stored value
     * immediately.
     */
    private void bindPreferenceValue(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.o(), ""));
    }

    /**
     * Order matters here. The result launcher must be registered before the fragment is started,
     * and the XML screen must be loaded before populateScreen reads getPreferenceScreen().
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        activity = requireActivity();
        settings = AppSession.getInstance(getContext());
        httpClient = new ApiClient(activity);
        Bundle arguments = getArguments();
        if (arguments != null) {
            account = (AccountDetails) arguments.getSerializable("account");
            String settingsContent = arguments.getString("settings");
            if (settingsContent != null) {
                try {
                    // Unparseable settings JSON leaves settingsArray null, which ends in the error
                    // below.
                    settingsArray = new JSONArray(settingsContent);
                } catch (JSONException ignored) {
                    // No settings available
                }
            }
        }
        // Without both an account and settings, the fragment shows an error and goes back without
        // building anything.
        if (settingsArray == null || account == null) {
            MessageBar.make(activity, "Pengaturan tidak ditemukan", 0, MessageBar.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().s();
            return;
        }
        imageLauncher = registerForActivityResult(new b_2(), uri -> {
            if (uri != null) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    // Keeps the aspect ratio. A 1000x500 image (ratio 2.0) becomes 252x126 for the
                    // preference and 320x160 for printing.
                    float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                    Bitmap logoForPreference = Bitmap.createScaledBitmap(bitmap, 252, Math.round(252 / aspectRatio), false); // Scaled to 252px wide
                    Bitmap logoToPrint = Bitmap.createScaledBitmap(bitmap, 320, Math.round(320 / aspectRatio), false); // Scaled to 320px wide
                    // Picking a new image turns its use on, and only the 320-wide copy is stored.
                    // An IOException while reading leaves everything unchanged.
                    settings.getPrefs().edit().putBoolean("print_use_logo", true).putString("logo", encodeBitmapToBase64(logoToPrint)).apply();
                    logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.used)), true);
                    logoPreference.setImage(logoForPreference, true);
                } catch (IOException ignored) {
                }
            }
        });
        setPreferencesFromResource(R.xml.preferences, rootKey);
        try {
            populateScreen();
        } catch (JSONException e) {
            MessageBar.make(activity, e.getMessage(), 0, MessageBar.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().s();
        }
    }

    /**
     * PNG is lossless, so the quality value 100 is ignored. Base64.DEFAULT inserts line breaks
     * into the output.
     */
    private String encodeBitmapToBase64(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    interface ResponseHandler {
        void handle(String results);
    }
}
