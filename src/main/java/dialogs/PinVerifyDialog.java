/*
 * Asks for a PIN and reports the result through a callback. The callback must be set before
 * show(), because every button and cancel path calls it without a null check. OK reports the
 * entered text, while Cancel, back and touches outside the dialog all report onCancel.
 */
package dialogs;

import android.app.Activity;
import android.text.InputFilter;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.link.AppSession;

import belanja.kuota.id.R;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Asks for the PIN (at most AppSession.getPinLength() digits) and hands it to the callback. Cancel,
 * by button or back, goes to onCancel. The callback dismisses the dialog.
 */
public class PinVerifyDialog {
    public interface Callback {
        void onPinEntered(PinVerifyDialog dialog, String pin);

        void onCancel(PinVerifyDialog dialog);
    }

    private final AlertDialog dialog;
    private Callback callback;

    public PinVerifyDialog(Activity activity) {
        View view = View.inflate(activity, R.layout.pin_verify_dialog, null);
        TextInputEditText pin = view.findViewById(R.id.pin);
        // Length limit taken from the session: typing past it is refused rather than cut off on
        // submit.
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppSession.getInstance(activity).getPinLength())});
        dialog = new AlertDialogBuilder(activity)
                .setTitle(R.string.pin_verify_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> callback.onPinEntered(this, String.valueOf(pin.getText())))
                .setNegativeButton(R.string.cancel, (d, which) -> callback.onCancel(this))
                .create();
        // Covers back and outside touches; the Cancel button dismisses rather than cancels, so
        // onCancel runs once either way.
        dialog.setOnCancelListener(d -> callback.onCancel(this));
    }

    /**
     * Returns this to allow new PinVerifyDialog(a).setCallback(cb).show().
     */
    public PinVerifyDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
