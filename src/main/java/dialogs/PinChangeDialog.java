/*
 * Changes the PIN through a dialog built once in the constructor, so show() can be called again on
 * the same instance. Both fields are limited to the session's PIN length. OK reads both texts and
 * passes them to send(), which posts them with the session's base parameters. Every outcome,
 * including parse and network failures, ends in a MessageHelper dialog, and the PIN dialog has
 * already closed when OK was pressed.
 */
package dialogs;

import android.app.Activity;
import android.text.InputFilter;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.link.AppSession;

import belanja.kuota.id.R;

import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import utils.ApiClient;

/**
 * Asks for the current and the new PIN and sends the change to the server ("change-pin"). The
 * server's answer is shown in a message dialog.
 */
public class PinChangeDialog {
    private final Activity activity;
    private final AlertDialog dialog;

    public PinChangeDialog(Activity activity) {
        this.activity = activity;
        View view = View.inflate(activity, R.layout.pin_change_dialog, null);
        TextInputEditText oldPin = view.findViewById(R.id.old_pin);
        TextInputEditText newPin = view.findViewById(R.id.new_pin);
        // One filter array is shared by both fields; with a PIN length of 6, a seventh character
        // is refused.
        InputFilter[] filters = {new InputFilter.LengthFilter(AppSession.getInstance(activity).getPinLength())};
        oldPin.setFilters(filters);
        newPin.setFilters(filters);
        dialog = new AlertDialogBuilder(activity)
                .setTitle(R.string.change_pin)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> send(String.valueOf(oldPin.getText()), String.valueOf(newPin.getText())))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    private void send(String pin, String newPin) {
        AppSession session = AppSession.getInstance(activity);
        // The base parameters go in first, so "pin" and "new_pin" replace any keys of the same
        // name.
        Map<String, String> params = session.buildRequestParams();
        params.put("pin", pin);
        params.put("new_pin", newPin);
        new ApiClient(activity).post(session.buildApiUrl("change-pin"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // The "success" flag picks the title. A missing "message" or "success" throws,
                    // and the parser's message is then shown as a failure.
                    MessageHelper.showMessage(activity, jo.getString("message"), jo.getBoolean("success"));
                } catch (JSONException e) {
                    MessageHelper.showMessage(activity, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                // Transport failures are always shown as failures.
                MessageHelper.showMessage(activity, message, false);
            }
        });
    }
}
