/*
 * Once a PIN is entered, dismisses the prompt and has the fragment ask the server to flip the
 * switch with it. Cancelling only closes the prompt: the switch was never changed, so nothing is
 * undone.
 */
package app.fragments;

import androidx.preference.SwitchPreferenceCompat;

import dialogs.PinVerifyDialog;

class PinAppCallback implements PinVerifyDialog.Callback {
    final SettingsFragment fragment;
    final SwitchPreferenceCompat preference;

    PinAppCallback(SettingsFragment fragment, SwitchPreferenceCompat preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public void onPinEntered(PinVerifyDialog alertPinVerify, String pinValue) {
        alertPinVerify.dismiss();
        fragment.toggleSwitchSetting(preference, pinValue);
    }

    @Override
    public void onCancel(PinVerifyDialog alertPinVerify) {
        alertPinVerify.dismiss();
    }
}
