/*
 * Keeps typed text pending while a PIN prompt is open. With a PIN, the dialog closes and the text
 * is sent unchanged, together with the PIN, through the fragment's setting request. Cancelling
 * discards the text.
 */
package app.fragments;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import dialogs.PinVerifyDialog;

import org.json.JSONException;
import org.json.JSONObject;

class EditTextCallback implements PinVerifyDialog.Callback {
    final SettingsFragment fragment;
    final EditTextPreference preference;
    final String settingKey;
    final JSONObject definition;
    final Object value;
    final boolean refresh;
    final Preference targetPreference;

    EditTextCallback(SettingsFragment fragment, EditTextPreference preference, String settingKey, JSONObject definition, Object value, boolean refresh, Preference targetPreference) {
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
            // setText already showed the new text before the prompt, so the JSON defaultValue is
            // put back here. A malformed definition is ignored and the typed text stays.
            fragment.applyJsonOptions(targetPreference, definition);
        } catch (JSONException ignored) {
        }
        alertPinVerify.dismiss();
    }
}
