/*
 * Holds a multi-select change while a PIN prompt is open. The value it carries is already the
 * comma-joined selection, e.g. "a,b", so toString passes it to the fragment unchanged along with
 * the entered PIN. Cancelling undoes the selection.
 */
package app.fragments;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import dialogs.PinVerifyDialog;

import org.json.JSONException;
import org.json.JSONObject;

class MultiSelectCallback implements PinVerifyDialog.Callback {
    final SettingsFragment fragment;
    final MultiSelectListPreference preference;
    final String settingKey;
    final JSONObject definition;
    final Object value;
    final boolean refresh;
    final Preference targetPreference;

    MultiSelectCallback(SettingsFragment fragment, MultiSelectListPreference preference, String settingKey, JSONObject definition, Object value, boolean refresh, Preference targetPreference) {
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
            // The selection was applied before the prompt, so this restores the entries and the
            // defaultValue set from the definition. A JSONException is ignored so the dialog is
            // dismissed anyway.
            fragment.applyJsonOptions(targetPreference, definition);
        } catch (JSONException ignored) {
        }
        alertPinVerify.dismiss();
    }
}
