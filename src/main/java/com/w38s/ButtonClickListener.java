package com.w38s;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.Button;

import belanja.kuota.id.R;

/**
 * The neutral button of the print settings dialog: connects to the printer chosen in the device
 * list. The dialog stays open, so Print can follow once the connection is made.
 */
class ButtonClickListener implements View.OnClickListener {
	final PrintSettingsDialogListener dialogListener;
	final Button button;

	ButtonClickListener(PrintSettingsDialogListener dialogListener, Button button) {
		this.dialogListener = dialogListener;
		this.button = button;
	}

	@Override
	public void onClick(View view) {
		// items holds the device names, extras the devices, in the same order
		int index = dialogListener.items.indexOf(dialogListener.dropDownView.getText().toString());
		if (index < 0) {
			dialogListener.activity.deviceInputLayout.setError(button.getContext().getString(R.string.print_choose_printer));
			return;
		}
		dialogListener.activity.bluetoothConnector.connect((BluetoothDevice) dialogListener.extras.get(index));
	}
}
