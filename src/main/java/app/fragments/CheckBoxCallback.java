/*
 * Holds one pending checkbox change while a PIN prompt is open and completes it when the prompt
 * closes. Entering a PIN dismisses the dialog and sends the held value as text, e.g. "true", with
 * that PIN through the fragment. Cancelling undoes the change instead.
 */
package app.fragments;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import dialogs.PinVerifyDialog;

import org.json.JSONException;
import org.json.JSONObject;

class CheckBoxCallback implements PinVerifyDialog.Callback {
    final SettingsFragment fragment;
    final CheckBoxPreference preference;
    final String settingKey;
    final JSONObject definition;
    final Object value;
    final boolean refresh;
    final Preference targetPreference;

    CheckBoxCallback(SettingsFragment fragment, CheckBoxPreference preference, String settingKey, JSONObject definition, Object value, boolean refresh, Preference targetPreference) {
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
            // The change listener already set the box before the prompt, so this resets it from
            // the JSON defaultValue. A JSONException leaves the box unchanged.
            fragment.applyJsonOptions(targetPreference, definition);
        } catch (JSONException ignored) {
        }
        alertPinVerify.dismiss();
    }
}
