/*
 * Keeps a pending drop-down choice while a PIN prompt is open and completes it when the prompt
 * closes. An entered PIN dismisses the dialog and sends the chosen entry value with that PIN
 * through the fragment. Cancelling undoes the choice instead.
 */
package app.fragments;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import dialogs.PinVerifyDialog;

import org.json.JSONException;
import org.json.JSONObject;

class DropDownCallback implements PinVerifyDialog.Callback {
    final SettingsFragment fragment;
    final DropDownPreference preference;
    final String settingKey;
    final JSONObject definition;
    final Object value;
    final boolean refresh;
    final Preference targetPreference;

    DropDownCallback(SettingsFragment fragment, DropDownPreference preference, String settingKey, JSONObject definition, Object value, boolean refresh, Preference targetPreference) {
        this.fragment = fragment;
        this.preference = preference;
        this.settingKey = settingKey;
        this.definition = definition;
        this.value = value;
        this.refresh = refresh;
        this.targetPreference = targetPreference;
    }

    @Override
    public void onPinEntered(PinVerifyDialog alertPinVerify, String pinValue) {
        alertPinVerify.dismiss();
        fragment.sendSettingRequest(preference, settingKey, definition, value.toString(), pinValue, refresh, null);
    }

    @Override
    public void onCancel(PinVerifyDialog alertPinVerify) {
        try {
            // The listener already selected the new entry before the prompt, so this restores the
            // entries and the defaultValue selection from the definition. A JSONException leaves
            // the row as it is.
            fragment.applyJsonOptions(targetPreference, definition);
        } catch (JSONException ignored) {
        }
        alertPinVerify.dismiss();
    }
}
