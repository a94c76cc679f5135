package ecg;

import java.util.HashMap;

import hw.app.bleecg.BluetoothLeService;

/**
 * Names of the GATT services and characteristics the ECG screen lists, by lower-case UUID.
 */
public class GattAttributes {
    /**
     * Keys are lower-case UUID strings, the form UUID.toString() gives, so a lookup by such a
     * string matches; another case misses.
     */
    public static final HashMap<String, String> attributes = new HashMap<>();

    static {
        attributes.put(BluetoothLeService.UUID_ECG_SERVICE, "ECG service");
        attributes.put(BluetoothLeService.UUID_ECG_DATA, "ECG data");
        attributes.put(BluetoothLeService.UUID_ECG_COMMAND, "ECG command");
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic access");
        attributes.put("00002a00-0000-1000-8000-00805f9b34fb", "Device name");
        attributes.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
    }
}
