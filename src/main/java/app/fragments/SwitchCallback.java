/*
 * Holds a pending switch change during a PIN prompt. Entering a PIN closes the dialog and sends
 * the Boolean as "true" or "false" with the PIN via the fragment. Cancelling resets the switch
 * instead.
 */
package app.fragments;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import dialogs.PinVerifyDialog;

import org.json.JSONException;
import org.json.JSONObject;

class SwitchCallback implements PinVerifyDialog.Callback {
    final SettingsFragment fragment;
    final SwitchPreference preference;
    final String settingKey;
    final JSONObject definition;
    final Object value;
    final boolean refresh;
    final Preference targetPreference;

    SwitchCallback(SettingsFragment fragment, SwitchPreference preference, String settingKey, JSONObject definition, Object value, boolean refresh, Preference targetPreference) {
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
            // The listener set the switch before asking for the PIN, so it is reset here to the
            // definition's boolean defaultValue. A JSONException leaves it unchanged.
            fragment.applyJsonOptions(targetPreference, definition);
        } catch (JSONException ignored) {
        }
        alertPinVerify.dismiss();
    }
}
