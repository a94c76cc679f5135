package hw.app.bleecg;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Holds the GATT connection to the ECG device for DeviceControlActivity, which connects through
 * its fields, and turns the GATT callbacks into the broadcasts that the activity listens for.
 */
public class BluetoothLeService extends Service {
    // The device's real UUIDs are not known here: these are assumed values on the Bluetooth base
    // UUID, fff0 for the ECG service, fff1 for its data (notify) and fff2 for its command (write).
    public static final String UUID_ECG_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_ECG_DATA = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String UUID_ECG_COMMAND = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String UUID_CLIENT_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public String bluetoothDeviceAddress;
    public BluetoothGatt bluetoothGatt;
    public final ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristics = new ArrayList<>();
    public final IBinder binder = new LocalBinder();
    /**
     * These callbacks run off the main thread; they only broadcast, and the receiver does any UI
     * work.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent("hw.app.bleecg.ACTION_GATT_CONNECTED"));
                // Services are looked for only once connected; until discovery succeeds,
                // enableNotification finds no ECG service and does nothing.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Other states, such as connecting or disconnecting, send nothing.
                broadcast(new Intent("hw.app.bleecg.ACTION_GATT_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery is announced.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent("hw.app.bleecg.ACTION_GATT_SERVICES_DISCOVERED"));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent("hw.app.bleecg.ACTION_DATA_AVAILABLE");
            // The notified bytes go out as received, unparsed.
            intent.putExtra("hw.app.bleecg.EXTRA_BYTES", characteristic.getValue());
            broadcast(intent);
        }
    };

    /**
     * Local binding: clients in this process get the service object itself and use its fields
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Only this app's receiver listens, so the broadcasts stay inside the package
    public void broadcast(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    /** Switches notifications of the ECG data characteristic on or off, on the device too. */
    public void enableNotification(boolean enable) {
        // Returns without effect when not connected or when the ECG service was not discovered.
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(UUID.fromString(UUID_ECG_SERVICE));
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic data = service.getCharacteristic(UUID.fromString(UUID_ECG_DATA));
        // The local switch only routes notifications to gattCallback; the device sends them only
        // once the client configuration descriptor is written, so both steps are needed.
        bluetoothGatt.setCharacteristicNotification(data, enable);
        BluetoothGattDescriptor config = data.getDescriptor(UUID.fromString(UUID_CLIENT_CONFIG));
        config.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // This write completes asynchronously, and Android runs one GATT request at a time, so a
        // request started before it finishes may be refused.
        bluetoothGatt.writeDescriptor(config);
    }
}
