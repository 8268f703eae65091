package util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Finds the phone's Bluetooth adapter and connects to a bonded printer over RFCOMM. Everything is
 * reported through the ConnectionListener.
 */
public class BluetoothConnector {

    /** The serial port profile, which receipt printers speak. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface ConnectionListener {
        void onReady(BluetoothAdapter bluetoothAdapter);

        /** Called on the connecting thread. */
        void onConnected(BluetoothSocket socket);

        /** Called on the caller's thread, before the connecting thread starts. */
        void onConnecting();

        /** Called on the connecting thread. */
        void onConnectFailed(BluetoothDevice bluetoothDevice, IOException e);

        void onDisabled();

        void onDisconnected();

        void onCancelled();

        void onNotSupported();
    }

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ConnectionListener listener;

    public BluetoothConnector(ConnectionListener listener) {
        this.listener = listener;
    }

    /** Reports whether Bluetooth is missing, turned off, or ready to list the bonded devices. */
    public void start() {
        if (adapter == null) {
            listener.onNotSupported();
        } else if (!adapter.isEnabled()) {
            listener.onDisabled();
        } else {
            listener.onReady(adapter);
        }
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }

    /** Connects in a background thread; the socket or the failure is reported from there. */
    public void connect(BluetoothDevice device) {
        listener.onConnecting();
        new Thread(() -> {
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                socket.connect();
                listener.onConnected(socket);
            } catch (IOException e) {
                listener.onConnectFailed(device, e);
            }
        }).start();
    }
}
