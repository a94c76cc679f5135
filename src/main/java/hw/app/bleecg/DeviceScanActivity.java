/*
 * Scans for Bluetooth LE devices while the screen is in the foreground and keeps two lists in
 * step: devices holds each found device and adapter its display row, added together in the same
 * order, so a tapped row's position is also the device's index. Scanning starts from onResume or,
 * on first run, from the permission result once scanning is allowed, and onPause stops it.
 */
package hw.app.bleecg;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Lists the Bluetooth LE devices found while the screen is shown, each once; a tap returns the
 * picked device's "name" and "mac" to SettingsActivity (request 1).
 */
public class DeviceScanActivity extends ListActivity {
    public final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    public BluetoothLeScanner scanner;
    /**
     * A result for a device that is already listed is dropped by contains, so a device that keeps
     * advertising gets one row; a device without a name is listed under the unknown_device text.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (!devices.contains(device)) {
                devices.add(device);
                String name = device.getName();
                adapter.add((name == null ? getString(R.string.unknown_device) : name) + "\n" + device.getAddress());
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        if (!hasScanPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION"}, 1);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (hasScanPermission()) {
            startScan();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode and grantResults are not read: the permission is checked again instead, so a
        // refusal leaves the list empty.
        if (hasScanPermission()) {
            startScan();
        }
    }

    // From API 31 scanning needs its own permission
    public final boolean hasScanPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED;
    }

    public final void startScan() {
        // scanner stays null while no scan runs, so onResume and the permission result cannot
        // start a second scan; it also stays null when the adapter gives no LE scanner, as when
        // Bluetooth is off, so the next resume tries again.
        if (scanner == null) {
            scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(scanCallback);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    @Override
    public final void onListItemClick(ListView list, View view, int position, long id) {
        BluetoothDevice device = devices.get(position);
        Intent data = new Intent();
        data.putExtra("name", device.getName());
        data.putExtra("mac", device.getAddress());
        setResult(RESULT_OK, data);
        finish();
    }
}
