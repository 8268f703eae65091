/*
 * Builds an account's settings screen from a JSON array. String entries pick built-in categories
 * (PIN and fingerprint, receipt printing, security), and object entries describe server categories
 * whose items become switch, checkbox, text, drop-down, list, multi-select or link rows. Listeners
 * on server-defined rows return false, show the new value and post it with sendSettingRequest,
 * after a PIN prompt via the callback classes when the item asks for one. A failed or cancelled
 * change is reset from the item's JSON through applyJsonOptions. With refreshOnChange, a
 * successful change replaces settingsArray and populateScreen rebuilds the screen.
 * onCreatePreferences must run first to set up the shared fields.
 */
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
import android.widget.Toast;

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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import loading.ProgressDialog;

import app.link.AccountDetails;
import app.link.AppSession;

import dialogs.AlertDialogBuilder;
import dialogs.PinChangeDialog;
import dialogs.PinVerifyDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import app.util.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Source of the otp, login-notify and order-verify values shown in the security category.
     * onCreatePreferences leaves the screen when it is missing.
     */
    AccountDetails account;
    /**
     * Session helper used for stored preferences, request parameters, API URLs, paper sizes, the
     * logo and link handling.
     */
    AppSession settings;
    Activity activity;
    /**
     * Read by populateScreen: string entries name built-in categories, and object entries describe
     * server categories. It is parsed from the "settings" argument and replaced by the server's
     * "results" after a successful change.
     */
    JSONArray settingsArray;
    ApiClient httpClient;
    /**
     * Kept in a field because the image-picker result, registered in onCreatePreferences, updates
     * the row that addPrintSettings builds. After each rebuild it points at the newest row.
     */
    ImagePreference logoPreference;
    /**
     * Opens the system content picker for any image type. Its result scales the chosen image and
     * stores it as the print logo.
     */
    ActivityResultLauncher<String> imageLauncher;
    /**
     * Turns a value into the summary. A ListPreference shows the entry label at the value's index,
     * or "" when findIndexOfValue gives -1; an EditTextPreference shows the raw text. Returning
     * true lets the framework store the value, unlike the server-backed listeners.
     */
    Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> {
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index].toString() : "");
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(stringValue);
        }
        return true;
    };

    /**
     * Adds the security category: a row opening PasswordActivity, an OTP delivery list and two
     * switches. A change to any of the three settings sends all three current values through
     * sendSecurityUpdate, so each listener reads its sibling rows instead of storing anything
     * locally.
     */
    private void addSecurityPreferences(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.security);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference changePassword = new Preference(activity);
        changePassword.setTitle(R.string.password);
        changePassword.setSummary(R.string.change_password);
        changePassword.setIconSpaceReserved(false);
        changePassword.setOnPreferenceClickListener(p -> {
            activity.startActivity(new Intent(activity, PasswordActivity.class));
            return false;
        });
        category.addPreference(changePassword);

        String otpMessage = getString(R.string.otp_to_sms);
        String host = settings.getHost();
        // For this one host the SMS label is reworded to say WhatsApp; its value stays "sms".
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
        otpPreference.setKey("pref_otp");
        otpPreference.setTitle(R.string.otp_label);
        otpPreference.setDialogTitle(R.string.otp_label);
        // A null or empty OTP setting from the account is shown as "none", the disabled option.
        String otpValue = account.getSecurity().getOtp() == null || account.getSecurity().getOtp().isEmpty() ? "none" : account.getSecurity().getOtp();
        otpPreference.setValue(otpValue);

        // entries and entryValues are parallel, so the value's position picks its label: "sms"
        // gives index 1 and the otpMessage label.
        int index = Arrays.asList(entryValues).indexOf(otpPreference.getValue());
        otpPreference.setSummary(entries[index]);
        otpPreference.setIconSpaceReserved(false);
        otpPreference.setEntries(entries);
        otpPreference.setEntryValues(entryValues);
        category.addPreference(otpPreference);

        SwitchPreference loginNotify = new SwitchPreference(activity);
        loginNotify.setKey("pref_login_notify");
        loginNotify.setTitle(R.string.login_notify);
        loginNotify.setIconSpaceReserved(false);
        loginNotify.setSummary(R.string.login_notify_label);
        loginNotify.setDefaultValue(account.getSecurity().isLoginNotify());
        loginNotify.setChecked(loginNotify.isChecked());
        category.addPreference(loginNotify);

        SwitchPreference orderFlow = new SwitchPreference(activity);
        orderFlow.setKey("pref_order_verify");
        orderFlow.setTitle(R.string.order_verify_title);
        orderFlow.setIconSpaceReserved(false);
        orderFlow.setSummary(R.string.order_verify_label);
        orderFlow.setDefaultValue(account.getSecurity().isOrderVerify());
        orderFlow.setChecked(orderFlow.isChecked());
        category.addPreference(orderFlow);

        // Returning false stops the framework from storing the choice, so the value and summary
        // are set here by hand. The key is removed from settings.getPrefs() so no local copy
        // remains under it.
        otpPreference.setOnPreferenceChangeListener((p, newValue) -> {
            otpPreference.setValue(newValue.toString());
            int selectedIndex = Arrays.asList(entryValues).indexOf(newValue.toString());
            otpPreference.setSummary(entries[selectedIndex]);
            settings.getPrefs().edit().remove(otpPreference.getKey()).apply();
            sendSecurityUpdate(otpPreference, otpPreference.getValue(), loginNotify.isChecked(), orderFlow.isChecked());
            return false;
        });

        // Same pattern as the OTP list: update the switch, drop any stored copy, then send the OTP
        // value and both switch states together.
        loginNotify.setOnPreferenceChangeListener((p, newValue) -> {
            loginNotify.setChecked((Boolean) newValue);
            settings.getPrefs().edit().remove(loginNotify.getKey()).apply();
            sendSecurityUpdate(loginNotify, otpPreference.getValue(), loginNotify.isChecked(), orderFlow.isChecked());
            return false;
        });

        orderFlow.setOnPreferenceChangeListener((p, newValue) -> {
            orderFlow.setChecked((Boolean) newValue);
            settings.getPrefs().edit().remove(orderFlow.getKey()).apply();
            sendSecurityUpdate(orderFlow, otpPreference.getValue(), loginNotify.isChecked(), orderFlow.isChecked());
            return false;
        });
    }

    /**
     * Only non-null arguments are put in the bundle. A missing account or settings string makes
     * onCreatePreferences show an error and go back.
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

    /**
     * Adds the PIN and fingerprint category. The two PIN switches do not change on tap: a PIN
     * prompt opens, and its callback calls toggleSwitchSetting, which flips the switch only after
     * the server accepts. The fingerprint switch flips only after a successful biometric prompt.
     */
    private void addPinAndFingerprintSettings(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.pin_and_finger_print);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference changePin = new Preference(activity);
        changePin.setTitle(R.string.change_pin);
        changePin.setIconSpaceReserved(false);
        changePin.setOnPreferenceClickListener(p -> {
            new PinChangeDialog(activity).show();
            return false;
        });
        category.addPreference(changePin);

        // An activity started with the "edit-pin" action opens the change dialog straight away,
        // besides the row's own click handler.
        String action = activity.getIntent().getStringExtra("action");
        if (action != null && action.equals("edit-pin")) {
            new PinChangeDialog(activity).show();
        }

        SwitchPreferenceCompat pinTransaction = new SwitchPreferenceCompat(activity);
        pinTransaction.setKey("pref_use_pin_trx");
        pinTransaction.setTitle(R.string.pin_trx);
        pinTransaction.setIconSpaceReserved(false);
        pinTransaction.setSummary(getString(R.string.pin_trx_summary));
        // Returning false leaves the switch as it was; PinTrxCallback finishes the toggle once a
        // PIN is entered.
        pinTransaction.setOnPreferenceChangeListener((p, newValue) -> {
            new PinVerifyDialog(activity).setCallback(new PinTrxCallback(this, pinTransaction)).show();
            return false;
        });
        category.addPreference(pinTransaction);

        SwitchPreferenceCompat appPin = new SwitchPreferenceCompat(activity);
        appPin.setKey("pref_use_pin_app");
        appPin.setTitle(R.string.pin_app);
        appPin.setIconSpaceReserved(false);
        appPin.setSummary(getString(R.string.pin_app_summary));
        // Same as the transaction switch, with PinAppCallback finishing the toggle.
        appPin.setOnPreferenceChangeListener((p, newValue) -> {
            new PinVerifyDialog(activity).setCallback(new PinAppCallback(this, appPin)).show();
            return false;
        });
        category.addPreference(appPin);

        SwitchPreferenceCompat fingerprint = new SwitchPreferenceCompat(activity);
        fingerprint.setKey("pref_fingerprint");
        fingerprint.setTitle(R.string.finger_print);
        fingerprint.setIconSpaceReserved(false);
        // Disabled until the biometric check below confirms the device can authenticate.
        fingerprint.setEnabled(false);
        fingerprint.setSummary(getString(R.string.finger_print_summary));
        category.addPreference(fingerprint);

        // Any status other than BIOMETRIC_SUCCESS unchecks the switch and stores false under its
        // key, so the option ends up off on a device that cannot use biometrics.
        int biometricStatus = BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        if (biometricStatus == BiometricManager.BIOMETRIC_SUCCESS) {
            fingerprint.setEnabled(true); // Available
        } else {
            fingerprint.setChecked(false); // Not Available
            settings.getPrefs().edit().putBoolean(fingerprint.getKey(), false).apply();
        }

        // The value is not taken from the tap: showFingerprintPrompt flips the switch and the
        // stored flag only on success.
        fingerprint.setOnPreferenceChangeListener((p, newValue) -> {
            showFingerprintPrompt(fingerprint);
            return false;
        });
    }

    /**
     * Adds the receipt printing category: paper size, a logo row with its own action menu, header
     * and footer text, and a form switch. The logo row and its menu share state through the
     * settings.getPrefs() keys "logo" and "print_use_logo", and through the row's image and
     * summary.
     */
    private void addPrintSettings(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.print_receipt);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        ListPreference paperSize = new ListPreference(activity);
        paperSize.setKey("print_size");
        paperSize.setTitle(R.string.paper_size);
        // Falls back to "58mm" when nothing is stored. The selection uses index 0 for "58mm" and
        // index 1 for any other stored value.
        String kertas = settings.getPrefs().getString("print_size", "58mm");
        paperSize.setSummary(kertas);
        paperSize.setEntries(settings.getPaperSizes());
        paperSize.setEntryValues(settings.getPaperSizes());
        paperSize.setDialogTitle(R.string.paper_size);
        paperSize.setValueIndex(kertas.equals("58mm") ? 0 : 1);
        paperSize.setIconSpaceReserved(false);
        category.addPreference(paperSize);

        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle(getString(R.string.logo));
        logoPreference.setIconSpaceReserved(false);

        // With a stored logo the summary follows print_use_logo. Without one it reads not used,
        // whatever the flag says.
        Bitmap logoImage = settings.getLogo(1);
        if (logoImage != null) {
            logoPreference.setImage(logoImage, false);
            if (settings.getPrefs().getBoolean("print_use_logo", false)) {
                logoPreference.setSummary(getString(R.string.used));
            } else {
                logoPreference.setSummary(getString(R.string.not_used));
            }
        } else {
            logoPreference.setImage(null, false);
            logoPreference.setSummary(getString(R.string.not_used));
        }

        // One dialog and menu are built here and reused for every tap on the logo row; each tap
        // only changes which items are visible.
        NavigationView navLogoMenu = (NavigationView) View.inflate(activity, R.layout.preference_logo_menu, null);
        Menu logoMenu = navLogoMenu.getMenu();
        AlertDialogBuilder logoMenuDialog = new AlertDialogBuilder(activity);
        logoMenuDialog.setCancelable(true);
        logoMenuDialog.setView(navLogoMenu);
        androidx.appcompat.app.AlertDialog dialog = logoMenuDialog.create();

        MenuItem set = logoMenu.findItem(R.id.menu1);
        // Closes the menu before launching the picker; the picker result is handled by
        // imageLauncher's callback in onCreatePreferences.
        set.setOnMenuItemClickListener(i -> {
            dialog.dismiss();
            imageLauncher.launch("image/*");
            return true;
        });

        MenuItem remove = logoMenu.findItem(R.id.menu2);
        remove.setOnMenuItemClickListener(i -> {
            // Deletes both the image and the use flag, then updates the row so the next tap hides
            // the delete and use items.
            settings.getPrefs().edit().remove("logo").remove("print_use_logo").apply();
            dialog.dismiss();
            logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.not_used)), true);
            logoPreference.setImage(null, true);
            return true;
        });

        MenuItem use = logoMenu.findItem(R.id.menu3);
        use.setOnMenuItemClickListener(i -> {
            // Only the flag changes; the stored image is kept.
            settings.getPrefs().edit().putBoolean("print_use_logo", true).apply();
            dialog.dismiss();
            logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.used)), true);
            return true;
        });

        MenuItem unUse = logoMenu.findItem(R.id.menu4);
        unUse.setOnMenuItemClickListener(i -> {
            // Removing the flag rather than storing false makes later reads fall back to their
            // false default.
            settings.getPrefs().edit().remove("print_use_logo").apply();
            dialog.dismiss();
            logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.not_used)), true);
            return true;
        });

        logoPreference.setOnPreferenceClickListener(p -> {
            // Without an image, delete, use and don't-use are all hidden. With one, delete is
            // visible and exactly one of use or don't-use shows, chosen by comparing the summary
            // text with the used string: a used summary shows don't-use, and any other summary
            // shows use.
            boolean isExistLogo = logoPreference.getImage() != null;
            logoMenu.findItem(R.id.menu2).setVisible(isExistLogo); // Delete
            logoMenu.findItem(R.id.menu3).setVisible(isExistLogo); // Use
            logoMenu.findItem(R.id.menu4).setVisible(isExistLogo); // Don't Use
            if (logoPreference.getSummary() != null && logoPreference.getSummary().toString().equals(getString(R.string.used))) {
                logoMenu.findItem(R.id.menu3).setVisible(false);
                logoMenu.findItem(R.id.menu4).setVisible(isExistLogo);
            } else {
                logoMenu.findItem(R.id.menu3).setVisible(isExistLogo);
                logoMenu.findItem(R.id.menu4).setVisible(false);
            }
            dialog.show();
            return false;
        });

        category.addPreference(logoPreference);

        EditTextPreference header = new EditTextPreference(activity);
        header.setKey("print_header");
        header.setTitle(R.string.header);
        header.setDialogTitle(R.string.header);
        header.setSummary(settings.getPrefs().getString("print_header", ""));
        header.setIconSpaceReserved(false);
        // bindPreferenceValue immediately replaces the summary set above with the value read from
        // the default shared preferences under "print_header".
        bindPreferenceValue(header);
        category.addPreference(header);

        EditTextPreference footer = new EditTextPreference(activity);
        footer.setKey("print_footer");
        footer.setDialogTitle(getString(R.string.footer));
        footer.setTitle(getString(R.string.footer));
        footer.setSummary(settings.getPrefs().getString("print_footer", ""));
        footer.setIconSpaceReserved(false);
        bindPreferenceValue(footer);
        category.addPreference(footer);

        Preference showForm = new SwitchPreferenceCompat(activity);
        showForm.setKey("print_show_form");
        showForm.setTitle(getString(R.string.show_settings));
        showForm.setSummary(getString(R.string.help_print_message));
        showForm.setIconSpaceReserved(false);
        category.addPreference(showForm);
    }

    /**
     * Sends otp, login_notify and password_verify together, and the two flags use different
     * encodings, 1/0 and yes/no. The preference gets setEnabled(false) before the request and setEnabled(true) on
     * both outcomes.
     */
    private void sendSecurityUpdate(Preference preference, String otpOption, boolean notify, boolean verify) {
        preference.setEnabled(false);
        Map<String, String> requestParams = settings.buildRequestParams();
        // otp is sent as one of the list's entry values: email, sms or none.
        requestParams.put("otp", otpOption);
        requestParams.put("login_notify", notify ? "1" : "0");
        requestParams.put("password_verify", verify ? "yes" : "no");
        httpClient.post(settings.buildApiUrl("update-security"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                preference.setEnabled(true);
                MessageBar.make(getContext(), response, Toast.LENGTH_SHORT, MessageBar.ERROR).show();
            }

            @Override
            public void onSuccess(String results) {
                preference.setEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    // A reply with success true shows nothing. Success false shows the server's
                    // message, and an unparsable reply or a missing field shows the parser's
                    // message.
                    if (!jsonObject.getBoolean("success")) {
                        MessageBar.make(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                    }
                } catch (JSONException e) {
                    MessageBar.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                }
            }
        });
    }

    /**
     * Asks the server to flip a PIN-guarded switch using the entered PIN. It passes a null
     * definition, so on a failed request applyJsonOptions does nothing and the switch keeps its
     * old state. It also supplies its own response handler, so sendSettingRequest's default
     * parsing is skipped.
     */
    final void toggleSwitchSetting(SwitchPreferenceCompat preference, String pin) {
        String key = preference.getKey();
        // The value sent is the state being switched to: a checked switch sends "0", an unchecked
        // one "1".
        String value = preference.isChecked() ? "0" : "1";
        sendSettingRequest(preference, key, null, value, pin, false, results -> {
            try {
                JSONObject jsonObject = new JSONObject(results);
                // The switch changes only when both the outer and the nested settings success
                // flags are true. Other replies change nothing, and parse errors are ignored.
                if (jsonObject.getBoolean("success") && jsonObject.has("settings")) {
                    if (jsonObject.getJSONObject("settings").getBoolean("success")) {
                        // Both steps negate the pre-toggle state. The stored flag is written
                        // first, then setChecked flips the switch: a checked switch stores false
                        // and ends unchecked.
                        settings.getPrefs().edit().putBoolean(preference.getKey(), !preference.isChecked()).apply();
                        preference.setChecked(!preference.isChecked());
                        if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                            MessageBar.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, MessageBar.SUCCESS).show();
                        }
                    } else if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                        MessageBar.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                    }
                }
            } catch (JSONException ignored) {
            }
        });
    }

    /**
     * Sends one setting through the "get" endpoint as requests[settings][...] fields. With
     * refresh, a non-cancelable progress dialog is shown; without it, only the preference, if any,
     * gets setEnabled(false). Both outcomes undo whichever was done and remove the stored "custom_set_"
     * copy of the key.
     */
    final void sendSettingRequest(Preference preference, String key, JSONObject definition, String value, String pin, boolean refresh, ResponseHandler responseHandler) {
        // Built on every call but shown only with refresh, so both callbacks can dismiss the same
        // instance.
        ProgressDialog progress = new ProgressDialog.LoadingDialogBuilder(getContext()).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        if (refresh) {
            progress.show();
        } else {
            if (preference != null) {
                preference.setEnabled(false);
            }
        }

        // The setting travels as nested requests[settings] form fields added to the session's base
        // parameters. pin is "" for items without PIN verification.
        Map<String, String> requestParams = settings.buildRequestParams();
        requestParams.put("requests[settings][action]", "set");
        requestParams.put("requests[settings][key]", key);
        requestParams.put("requests[settings][value]", value);
        requestParams.put("requests[settings][pin]", pin);
        requestParams.put("requests[settings][refresh]", refresh ? "1" : "0");

        httpClient.post(settings.buildApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                settings.getPrefs().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    progress.dismiss();
                } else {
                    if (preference != null) {
                        preference.setEnabled(true);
                    }
                }
                // The value was not stored: the preference is reset from its JSON definition.
                try {
                    applyJsonOptions(preference, definition);
                } catch (JSONException ignored) {
                }
                MessageBar.make(getContext(), response, Toast.LENGTH_SHORT, MessageBar.ERROR).show();
            }

            @Override
            public void onSuccess(String results) {
                // Clears the stored copy under the prefixed key used by the dynamic rows, whatever
                // the reply says.
                settings.getPrefs().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    progress.dismiss();
                } else {
                    if (preference != null) {
                        preference.setEnabled(true);
                    }
                }
                // A supplied handler takes over the reply entirely: none of the parsing, messages
                // or refresh below run.
                if (responseHandler != null) {
                    responseHandler.handle(results);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(results);
                        if (jsonObject.getBoolean("success")) {
                            if (jsonObject.has("settings")) {
                                if (jsonObject.getJSONObject("settings").getBoolean("success")) {
                                    if (jsonObject.getJSONObject("settings").has("results")) {
                                        // The server's "results" replace settingsArray, so the
                                        // populateScreen call below rebuilds from the new
                                        // definition.
                                        settingsArray = jsonObject.getJSONObject("settings").getJSONArray("results");
                                    }
                                    if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                                        MessageBar.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, MessageBar.SUCCESS).show();
                                    }
                                } else {
                                    // The server refused the value, so the row goes back to its
                                    // JSON defaultValue.
                                    if (preference != null) {
                                        applyJsonOptions(preference, definition);
                                    }
                                    if (jsonObject.getJSONObject("settings").has("message") && !jsonObject.getJSONObject("settings").getString("message").isEmpty()) {
                                        MessageBar.make(getContext(), jsonObject.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                                    }
                                }
                            }
                            // Runs after any reply with success true, even when "settings" is
                            // absent. A JSONException from the rebuild lands in the catch below
                            // and is shown as a message.
                            if (refresh) {
                                populateScreen();
                            }
                        } else {
                            // A top-level failure shows the top-level message; the row is not
                            // reset in this branch.
                            MessageBar.make(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                        }
                    } catch (JSONException e) {
                        MessageBar.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
                    }
                }
            }
        });
    }

    /**
     * Builds a checkbox row from a server item. key, title, enable, summary and defaultValue must
     * be present, or a JSONException leaves populateScreen. pinVerification and refreshOnChange
     * are optional and default to false.
     */
    private void addCheckBoxSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        CheckBoxPreference item = new CheckBoxPreference(activity);
        String key = jsonObject.getString("key");
        // The "custom_set_" prefix keeps these keys apart from the built-in ones;
        // sendSettingRequest clears the stored value under the same prefixed key.
        item.setKey("custom_set_" + key);
        item.setTitle(jsonObject.getString("title"));
        item.setEnabled(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) {
            item.setSummary(jsonObject.getString("summary"));
        }
        applyJsonOptions(item, jsonObject);
        item.setIconSpaceReserved(false);
        // Clears any stored value when the row is tapped. Returning false leaves the normal click
        // handling in place.
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.getKey()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            // The box is ticked here because the listener returns false. A failed request or a
            // cancelled PIN later resets it from jsonObject.
            item.setChecked((Boolean) newValue);
            // With pinVerification the request waits for the PIN dialog; otherwise it is sent at
            // once with an empty PIN.
            if (pinVerification) {
                new PinVerifyDialog(activity).setCallback(new CheckBoxCallback(this, item, key, jsonObject, newValue, refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.addPreference(item);
    }

    /**
     * Builds a row with no key that only opens a link: the item's defaultValue is passed to
     * settings.handleUrl on tap.
     */
    private void addUrlSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        Preference item = new Preference(activity);
        item.setTitle(jsonObject.getString("title"));
        item.setEnabled(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) {
            item.setSummary(jsonObject.getString("summary"));
        }
        item.setIconSpaceReserved(false);
        String url = jsonObject.getString("defaultValue");
        item.setOnPreferenceClickListener(p -> {
            settings.handleUrl(url);
            return false;
        });
        category.addPreference(item);
    }

    /**
     * Same flow as the checkbox row, for a SwitchPreference. applyJsonOptions sets both the
     * default and the checked state from the boolean defaultValue.
     */
    private void addSwitchSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        SwitchPreference item = new SwitchPreference(activity);
        String key = jsonObject.getString("key");
        item.setKey("custom_set_" + key);
        item.setTitle(jsonObject.getString("title"));
        item.setEnabled(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) {
            item.setSummary(jsonObject.getString("summary"));
        }
        applyJsonOptions(item, jsonObject);
        item.setIconSpaceReserved(false);
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.getKey()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            // newValue is a Boolean for a switch. It is applied before the request so the row
            // shows the choice while the request is pending.
            item.setChecked((Boolean) newValue);
            if (pinVerification) {
                new PinVerifyDialog(activity).setCallback(new SwitchCallback(this, item, key, jsonObject, newValue, refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.addPreference(item);
    }

    /**
     * Text row: defaultValue is the initial text, and the typed text goes to the server unchanged.
     */
    private void addEditTextSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        EditTextPreference item = new EditTextPreference(activity);
        String key = jsonObject.getString("key");
        item.setKey("custom_set_" + key);
        item.setTitle(jsonObject.getString("title"));
        item.setDialogTitle(jsonObject.getString("title"));
        item.setEnabled(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) {
            item.setSummary(jsonObject.getString("summary"));
        }
        applyJsonOptions(item, jsonObject);
        item.setIconSpaceReserved(false);
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.getKey()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            // Shows the new text right away; a failed request puts the JSON defaultValue back.
            item.setText(newValue.toString());
            if (pinVerification) {
                new PinVerifyDialog(activity).setCallback(new EditTextCallback(this, item, key, jsonObject, newValue, refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.addPreference(item);
    }

    private void addDropDownSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        // Items without choices produce no row at all, so their key never appears on screen.
        if (jsonObject.getJSONArray("items").length() == 0) {
            return;
        }
        DropDownPreference item = new DropDownPreference(activity);
        String key = jsonObject.getString("key");
        item.setKey("custom_set_" + key);
        item.setTitle(jsonObject.getString("title"));
        item.setDialogTitle(item.getTitle());
        if (!jsonObject.getString("summary").isEmpty()) {
            item.setSummary(jsonObject.getString("summary"));
        }
        item.setEnabled(jsonObject.getBoolean("enable"));
        applyJsonOptions(item, jsonObject);
        item.setIconSpaceReserved(false);
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.getKey()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            // newValue is the chosen entry value, not its label.
            item.setValue(newValue.toString());
            if (pinVerification) {
                new PinVerifyDialog(activity).setCallback(new DropDownCallback(this, item, key, jsonObject, newValue, refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.addPreference(item);
    }

    private void addListSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        // Same empty-items rule as the drop-down: nothing is added.
        if (jsonObject.getJSONArray("items").length() == 0) {
            return;
        }
        ListPreference item = new ListPreference(activity);
        String key = jsonObject.getString("key");
        item.setKey("custom_set_" + key);
        item.setTitle(jsonObject.getString("title"));
        item.setDialogTitle(item.getTitle());
        if (!jsonObject.getString("summary").isEmpty()) {
            item.setSummary(jsonObject.getString("summary"));
        }
        item.setEnabled(jsonObject.getBoolean("enable"));
        applyJsonOptions(item, jsonObject);
        item.setIconSpaceReserved(false);
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.getKey()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            item.setValue(newValue.toString());
            if (pinVerification) {
                new PinVerifyDialog(activity).setCallback(new ListCallback(this, item, key, jsonObject, newValue, refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, newValue.toString(), "", refresh, null);
            }
            return false;
        });
        category.addPreference(item);
    }

    /**
     * Unlike the list rows, an empty items array still builds a row, with no entries. Selections
     * travel as one comma-separated string.
     */
    private void addMultiSelectSetting(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        MultiSelectListPreference item = new MultiSelectListPreference(activity);
        String key = jsonObject.getString("key");
        item.setKey("custom_set_" + key);
        item.setTitle(jsonObject.getString("title"));
        item.setDialogTitle(item.getTitle());
        if (!jsonObject.getString("summary").isEmpty()) {
            item.setSummary(jsonObject.getString("summary"));
        }
        item.setEnabled(jsonObject.getBoolean("enable"));
        applyJsonOptions(item, jsonObject);
        item.setIconSpaceReserved(false);
        item.setOnPreferenceClickListener(p -> {
            settings.getPrefs().edit().remove(item.getKey()).apply();
            return false;
        });
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refresh = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        item.setOnPreferenceChangeListener((p, newValue) -> {
            // The framework passes the chosen values as a Set<String>.
            Set<String> selections = (Set<String>) newValue;
            item.setValues(selections);
            // Copies the set into an array so it can be joined. {"a","b"} becomes "a,b" in the
            // set's iteration order, and an empty selection sends "".
            String[] arraySelect = new String[selections.size()];
            int i = 0;
            for (String s : selections) {
                arraySelect[i] = s;
                i++;
            }
            if (pinVerification) {
                // Send the same comma-separated value as the request without PIN
                new PinVerifyDialog(activity).setCallback(new MultiSelectCallback(this, item, key, jsonObject, String.join(",", arraySelect), refresh, p)).show();
            } else {
                sendSettingRequest(item, key, jsonObject, String.join(",", arraySelect), "", refresh, null);
            }
            return false;
        });
        category.addPreference(item);
    }

    /**
     * Resets a row to the state its JSON describes: labels and values come from items, and the
     * selection, check state or text comes from defaultValue. A null definition does nothing,
     * which keeps the PIN switch toggles from being reset. Rows of other types, including
     * SwitchPreferenceCompat, match no branch and are left alone.
     */
    final void applyJsonOptions(Preference preference, JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            // DropDownPreference is a ListPreference subclass, so it must be tested before the
            // ListPreference branch or it would be handled there.
            if (preference instanceof DropDownPreference) {
                DropDownPreference dropPreferenceItem = (DropDownPreference) preference;
                JSONArray items = jsonObject.getJSONArray("items");
                // An empty items array leaves entries and value untouched.
                if (items.length() != 0) {
                    String[] itemLabels = new String[items.length()];
                    String[] itemValues = new String[items.length()];
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        itemLabels[i] = item.getString("label");
                        itemValues[i] = item.getString("value");
                    }
                    dropPreferenceItem.setEntries(itemLabels);
                    dropPreferenceItem.setEntryValues(itemValues);
                    // Selects the entry whose value equals defaultValue.
                    dropPreferenceItem.setValue(jsonObject.getString("defaultValue"));
                }
            } else if (preference instanceof SwitchPreference) {
                SwitchPreference switchPreferenceItem = (SwitchPreference) preference;
                switchPreferenceItem.setDefaultValue(jsonObject.getBoolean("defaultValue"));
                switchPreferenceItem.setChecked(jsonObject.getBoolean("defaultValue"));
            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkboxPreferenceItem = (CheckBoxPreference) preference;
                checkboxPreferenceItem.setDefaultValue(jsonObject.getBoolean("defaultValue"));
                checkboxPreferenceItem.setChecked(jsonObject.getBoolean("defaultValue"));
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
                    listPreferenceItem.setEntries(itemLabels);
                    listPreferenceItem.setEntryValues(itemValues);
                    listPreferenceItem.setValue(jsonObject.getString("defaultValue"));
                }
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectPreferenceItem = (MultiSelectListPreference) preference;
                JSONArray items = jsonObject.getJSONArray("items");
                // defaultValue is a comma-separated set: "a,b" gives {"a","b"}. "" splits to {""},
                // so removing "" leaves an empty selection.
                Set<String> defaultValues = new HashSet<>(Arrays.asList(jsonObject.getString("defaultValue").split(",")));
                defaultValues.remove("");
                String[] itemLabels = new String[items.length()];
                String[] itemValues = new String[items.length()];
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    itemLabels[i] = item.getString("label");
                    itemValues[i] = item.getString("value");
                }
                multiSelectPreferenceItem.setEntries(itemLabels);
                multiSelectPreferenceItem.setEntryValues(itemValues);
                multiSelectPreferenceItem.setValues(defaultValues);
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editPreferenceItem = (EditTextPreference) preference;
                // Text rows have no items; only defaultValue is read.
                editPreferenceItem.setText(jsonObject.getString("defaultValue"));
            }
        }
    }

    /**
     * Shows a biometric prompt and flips the fingerprint switch and its stored flag only on
     * success. Errors and failed attempts leave both unchanged.
     */
    private void showFingerprintPrompt(SwitchPreferenceCompat fingerPrint) {
        // Callbacks run on the main thread, so they can update the switch directly.
        Executor executor = androidx.core.content.ContextCompat.getMainExecutor(activity);
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The stored flag is written from the pre-toggle state before setChecked flips the
                // row, so both end on the same new value.
                settings.getPrefs().edit().putBoolean(fingerPrint.getKey(), !fingerPrint.isChecked()).apply();
                fingerPrint.setChecked(!fingerPrint.isChecked());
            }
        };
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, authenticationCallback);
        // The prompt accepts only strong biometrics and offers a cancel button; {APP_NAME} in the
        // description is replaced with the app name.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.finger_print))
            .setDescription(getString(R.string.finger_print_description).replace("{APP_NAME}", getString(R.string.app_name)))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText(getString(R.string.cancel))
            .build();
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Clears the screen and rebuilds it from settingsArray in order. A string entry adds its
     * built-in category ("pin", "print" or "security"); other strings, like "display", add nothing
     * but are recorded. An object entry adds a category whose items are dispatched by type, and
     * unknown types are skipped. Built-in categories not named are appended afterwards, and an
     * underscore-prefixed name such as "_pin" suppresses that category.
     */
    public void populateScreen() throws JSONException {
        if (settingsArray == null) {
            // Fall back to the built-in categories
            settingsArray = new JSONArray().put("display").put("pin").put("print").put("security");
        }
        PreferenceScreen screen = getPreferenceScreen();
        // Removing everything first lets sendSettingRequest call this again after a refresh
        // without duplicating rows. It also drops the rows loaded from the XML resource.
        screen.removeAll();
        ArrayList<String> categories = new ArrayList<>();
        for (int i = 0; i < settingsArray.length(); i++) {
            if (settingsArray.get(i) instanceof String) {
                categories.add(settingsArray.getString(i));
                switch (settingsArray.getString(i)) {
                    case "pin":
                        addPinAndFingerprintSettings(screen);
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
                // Each category object needs title, enable and items; a missing one throws a
                // JSONException out of this method.
                category.setTitle(categoryObject.getString("title"));
                category.setEnabled(categoryObject.getBoolean("enable"));
                category.setIconSpaceReserved(false);
                screen.addPreference(category);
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
            // E.g. ["print", {category}] gives print, then the server category, then PIN and
            // security appended at the end. Listing "_pin" instead would leave PIN out entirely.
            addPinAndFingerprintSettings(screen);
        }
        if (!categories.contains("print") && !categories.contains("_print")) {
            addPrintSettings(screen);
        }
        if (!categories.contains("security") && !categories.contains("_security")) {
            addSecurityPreferences(screen);
        }
    }

    /**
     * Installs summaryListener and runs it once with the value stored under the key in the default
     * shared preferences ("" when absent), so the summary is correct before any change.
     */
    private void bindPreferenceValue(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.getKey(), ""));
    }

    /**
     * Sets the activity, session and HTTP client first because every builder and request uses
     * them, then reads the arguments. Without an account or a parsable settings array it shows an
     * error and goes back. Otherwise it registers the image picker, loads the XML preferences and
     * builds the screen.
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
            // A settings string that is not a JSON array leaves settingsArray null and ends in the
            // error below.
            if (settingsContent != null) {
                try {
                    settingsArray = new JSONArray(settingsContent);
                } catch (JSONException ignored) {
                    // No settings available
                }
            }
        }
        if (settingsArray == null || account == null) {
            MessageBar.make(activity, "Pengaturan tidak ditemukan", Toast.LENGTH_SHORT, MessageBar.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        // Registered during creation, as the activity result API requires, before any row can
        // launch it.
        imageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // A null uri means the picker returned nothing, and no change is made. An IOException
            // while decoding is likewise ignored.
            if (uri != null) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    // Both copies keep the aspect ratio: a 1000×500 image has ratio 2.0, giving
                    // 252×126 for the row and 320×160 for printing.
                    float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                    Bitmap logoForPreference = Bitmap.createScaledBitmap(bitmap, 252, Math.round(252 / aspectRatio), false); // Scaled to 252px wide
                    Bitmap logoToPrint = Bitmap.createScaledBitmap(bitmap, 320, Math.round(320 / aspectRatio), false); // Scaled to 320px wide
                    // Only the 320px copy is stored, Base64-encoded, and picking an image also
                    // turns print_use_logo on.
                    settings.getPrefs().edit().putBoolean("print_use_logo", true).putString("logo", encodeBitmapToBase64(logoToPrint)).apply();
                    logoPreference.updateSummary(SpannableString.valueOf(getString(R.string.used)), true);
                    logoPreference.setImage(logoForPreference, true);
                } catch (IOException ignored) {
                }
            }
        });
        // Loaded first because populateScreen works on the screen this creates; populateScreen
        // then removes these rows.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        try {
            populateScreen();
        } catch (JSONException e) {
            // A malformed settings entry aborts the whole screen: the parser's message is shown
            // and the activity goes back.
            MessageBar.make(activity, e.getMessage(), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Encodes as PNG, which is lossless, and Base64.DEFAULT breaks the text into lines.
     */
    private String encodeBitmapToBase64(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Lets a caller of sendSettingRequest replace its default reply handling; the handler receives
     * the raw response text.
     */
    interface ResponseHandler {
        void handle(String results);
    }
}
