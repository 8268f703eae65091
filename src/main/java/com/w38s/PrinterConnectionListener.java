/*
 * Reacts to Bluetooth printer connection events by updating state shared with the activity: the
 * connecting indicator, whether the print button is enabled, the device field's error, and
 * printerSocket, which the print settings dialog checks. On connect, the device address is saved
 * as print_device. Disable, disconnect and cancel all hand back to checkBluetooth.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.Toast;

import belanja.kuota.id.R;

import java.io.IOException;

import util.BluetoothConnector;
import app.util.MessageBar;

class PrinterConnectionListener implements BluetoothConnector.ConnectionListener {
	final TransactionDetailsActivity activity;
	
	PrinterConnectionListener(TransactionDetailsActivity activity) {this.activity = activity;}
	
	@Override
	public void onReady(BluetoothAdapter bluetoothAdapter) {
		activity.showDeviceList(activity.bluetoothConnector.getBondedDevices());
	}
	
	@Override
	public void onConnected(BluetoothSocket socket) {
		// Views here are changed only inside runOnUiThread; onConnecting, by contrast, changes
		// them directly.
		activity.runOnUiThread(() -> {
			activity.app.getPrefs().edit().putString("print_device", socket.getRemoteDevice().getAddress()).apply();
			// printerSocket is set here and cleared in onConnecting, whenever a new connection
			// attempt starts.
			activity.printerSocket = socket;
			if (activity.connectingView != null) activity.connectingView.setVisibility(View.GONE);
			// printButton may be null if the print settings dialog has not been shown yet.
			if (activity.printButton != null)
				activity.printButton.setEnabled(true);
			if (activity.deviceInputLayout != null) {
				activity.deviceInputLayout.setErrorEnabled(false);
				activity.deviceInputLayout.setEnabled(true);
			}
		});
	}
	
	@Override
	public void onConnecting() {
		activity.printerSocket = null;
		if (activity.connectingView != null)
			activity.connectingView.setVisibility(View.VISIBLE);
		if (activity.printButton != null)
			activity.printButton.setEnabled(false);
		if (activity.deviceInputLayout != null) {
			activity.deviceInputLayout.setErrorEnabled(false);
			activity.deviceInputLayout.setEnabled(false);
		}
	}
	
	@Override
	public void onConnectFailed(BluetoothDevice bluetoothDevice, IOException e) {
		activity.runOnUiThread(() -> {
			if (activity.connectingView != null)
				activity.connectingView.setVisibility(View.GONE);
			if (activity.deviceInputLayout != null) {
				// On failure the field shows the connecting_failed error and is re-enabled so
				// another device can be chosen.
				activity.deviceInputLayout.setError(activity.getString(R.string.connecting_failed));
				activity.deviceInputLayout.setErrorEnabled(true);
				activity.deviceInputLayout.setEnabled(true);
			}
		});
	}
	
	@Override
	public void onDisabled() {
		activity.checkBluetooth();
	}
	
	@Override
	public void onDisconnected() {
		activity.checkBluetooth();
	}
	
	@Override
	public void onCancelled() {
		activity.checkBluetooth();
	}
	
	@Override
	public void onNotSupported() {
		MessageBar.make(activity.context, activity.getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, MessageBar.ERROR).show();
	}
}
