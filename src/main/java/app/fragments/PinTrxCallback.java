package app.fragments;

import androidx.preference.SwitchPreferenceCompat;

import dialogs.PinVerifyDialog;

/**
 * PIN step for the pref_use_pin_trx switch. The switch flips only through toggleSwitchSetting
 * after the server agrees. Cancel changes nothing, since the switch was never flipped.
 */
class PinTrxCallback implements PinVerifyDialog.Callback {
    final SettingsFragment fragment;
    final SwitchPreferenceCompat compat;

    PinTrxCallback(SettingsFragment fragment, SwitchPreferenceCompat compat) {
        this.fragment = fragment;
        this.compat = compat;
    }

    @Override
    public void onPinEntered(PinVerifyDialog alertPinVerify, String pinValue) {
        alertPinVerify.dismiss();
        fragment.toggleSwitchSetting(compat, pinValue);
    }

    @Override
    public void onCancel(PinVerifyDialog alertPinVerify) {
        alertPinVerify.dismiss();
    }
}
