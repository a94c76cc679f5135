package hw.app.bleecg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import device.EcgDevice;

/**
 * A phone as the app finds it: Bluetooth on or off, the permissions granted or not, the stand-in
 * device paired earlier (its address stored) and BluetoothLeService ready to bind.
 */
public class Phone {
    public static final String MAC = "12:34:56:78:9A:BC";

    public static EcgDevice prepare(boolean permitted, boolean bluetoothOn, String storedMac) {
        Application app = RuntimeEnvironment.getApplication();
        // Without these the app asks for BLUETOOTH_CONNECT first.
        if (permitted) {
            shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_SCAN", "android.permission.WRITE_EXTERNAL_STORAGE");
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // The stored address decides whether the app finds the device, since only MAC has one.
        app.getSharedPreferences(app.getString(R.string.share_file_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.share_mac_address), storedMac).commit();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // bindService then hands the activity this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.binder);
        // The device always sits at MAC, whatever address was stored.
        return new EcgDevice(app.getString(R.string.xmf_name), MAC);
    }

    /** Starts the launcher activity up to onResume, with its service bound. */
    public static ActivityController<DeviceControlActivity> launch() {
        ActivityController<DeviceControlActivity> controller = Robolectric.buildActivity(DeviceControlActivity.class).setup();
        // Runs the posted bind and connection steps, so the activity starts linked when the
        // address matches.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }
}
