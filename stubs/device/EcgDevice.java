package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the ECG device, a Bluetooth LE host that no registry serves, built on Robolectric's
 * Bluetooth shadows. It advertises its name to a scan, accepts a GATT connection, offers 4
 * characteristics (generic access: device name and appearance; ECG service: data and command),
 * echoes the last filter byte written to the command characteristic, and while notifications are
 * on streams a synthetic ECG of 75 bpm (1 mV = 1380) as the device's packets: one every 80 ms,
 * a 4-byte header and then 10 samples of lead I and 10 of lead II, big-endian.
 */
public class EcgDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final int ONE_MILLIVOLT = 1380;
    public static final int OFFSET = 400;
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID DATA = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final BluetoothGattService access = new BluetoothGattService(ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattService ecg = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    public final BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public BluetoothGatt gatt;
    public int packets;
    public int sample;
    /** The battery reading it reports every 10 s, in ADC units: above 750 is full. */
    public int batteryAdc = 760;

    public EcgDevice(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        access.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        access.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        ecg.addCharacteristic(data);
        ecg.addCharacteristic(command);
    }

    /** Advertises its name and address: running scans see it now, later ones when they start. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(access);
        shadow.addDiscoverableService(ecg);
        shadow.allowCharacteristicNotification(data);
        // The link comes up a moment after the request, as over the air
        handler.post(gatt::connect);
        handler.postDelayed(this::tick, 80);
    }

    public boolean isStreaming() {
        return gatt != null && shadowOf(gatt).isConnected()
                && Arrays.equals(data.getDescriptor(CLIENT_CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private void tick() {
        if (isStreaming()) {
            notify(nextPacket());
        }
        handler.postDelayed(this::tick, 80);
    }

    /** Sends one packet as a notification of the data characteristic. */
    public void notify(byte[] packet) {
        data.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, packet);
    }

    /** The next packet: type 5 battery every 10 s, type 1 calibration every second, else type 2. */
    public byte[] nextPacket() {
        byte[] b = new byte[44];
        byte filter = command.getValue() == null ? 0 : command.getValue()[0];
        if (packets % 125 == 0) {
            b[0] = 5;
            b[2] = (byte) (batteryAdc >> 8);
            b[3] = (byte) batteryAdc;
        } else if (packets % 12 == 0) {
            b[0] = 1;
            b[1] = filter;
            b[2] = (byte) (ONE_MILLIVOLT >> 8);
            b[3] = (byte) ONE_MILLIVOLT;
        } else {
            b[0] = 2;
            b[2] = filter;
        }
        packets++;
        for (int k = 0; k < 10; k++, sample++) {
            double mv = millivolts(sample % 100 / 125.0 - 0.4);
            put(b, 4 + 2 * k, (int) Math.round(0.6 * mv * ONE_MILLIVOLT) + OFFSET);
            put(b, 24 + 2 * k, (int) Math.round(mv * ONE_MILLIVOLT) + OFFSET);
        }
        return b;
    }

    private static void put(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    /** Lead II of one beat, t seconds from its R peak: P, Q, R, S and T as Gaussian waves. */
    public static double millivolts(double t) {
        return wave(t, -0.16, 0.02, 0.15) + wave(t, -0.03, 0.01, -0.1) + wave(t, 0, 0.01, 1.0)
                + wave(t, 0.03, 0.01, -0.25) + wave(t, 0.3, 0.04, 0.3);
    }

    private static double wave(double t, double centre, double width, double height) {
        double d = (t - centre) / width;
        return height * Math.exp(-d * d / 2);
    }
}
