package hw.app.bleecg;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import hw.app.gview.GraphView;
import hw.app.gview.GridLabels;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ecg.GattAttributes;
import ecg.GraphGestureListener;

import series.SamplePoint;
import series.TickSeries;
import series.WaveSeries;

/**
 * Lifecycle: onCreate loads settings and builds the graph, onResume registers the receiver and
 * reconnects, onPause unregisters it, and onDestroy unbinds the service and cancels the timer.
 */
public class DeviceControlActivity extends Activity {
    /**
     * Static reference to the most recently created instance, set in onCreate and used for Toasts
     * and the window context when saving photos and handling returned images.
     */
    public static DeviceControlActivity mythis;
    /**
     * Counts refresh messages across all instances; only the first three force an extra redraw of
     * the graph view.
     */
    public static int invalidateCount;
    public WaveSeries<SamplePoint> peakAVFSeries;
    public String prefFileName;
    public String prefWaveLength;
    public String prefMacKey;
    public String prefFilterBase;
    public String prefFilterMuscle;
    public String prefFilterAc;
    public String prefHeartBeatBpmKey;
    public String prefHeartBeatMsKey;
    public String prefHeartBeatSKey;
    public String prefUserNameKey;
    public String prefUserAgeKey;
    public int m_iUserGender;
    public String prefUserGenderKey;
    public int m_iUserAge;
    public String pref1mVKey;
    public int m_iWaveLength;
    public String prefMaxBatteryKey;
    /**
     * Set to 1800 in loadPreferences; bufferSeconds * 125 = 225000 is the byte limit on each
     * record buffer, which holds two bytes per sample, so 112500 samples per lead.
     */
    public int bufferSeconds;
    public String prefPhotoAutoKey;
    /**
     * Twice screenSamples: one raw slot per payload byte, and each sample takes two bytes.
     */
    public int rawBufferLength;
    public String prefInterfereKey;
    /**
     * Equal to screenSamples, so filterInput, filteredOutput and waveWindow use the same slot for
     * the same sample number modulo the window.
     */
    public int filterBufferLength;
    public String prefUsageTipsKey;
    /**
     * Window length passed to the native median filter; filtering starts only once more than this
     * many samples have been unpacked.
     */
    public int medianWindow;
    /**
     * Samples across one sweep: m_iWaveLength * 125, so 750 for the default length of 6.
     */
    public int screenSamples;
    /**
     * Number of slots in the beatHistory ring, m_iWaveLength * 5.
     */
    public int historyLength;
    /**
     * Payload bytes stored per lead since the first data packet; reduced modulo rawBufferLength to
     * pick the raw slot.
     */
    public int rawWriteCount;
    public byte[] rawBuffer1;
    public byte[] rawBuffer2;
    /**
     * Byte position in the record buffers, advanced by 2 per sample. It is always even, and half
     * of it is the sample count written to the .hea file.
     */
    public int savedSampleCount;
    public byte[] recordBuffer1;
    public GraphView mRealtimeGraphView;
    public byte[] recordBuffer2;
    public TextView statusBar;
    /**
     * Absolute number of samples moved into the sweep windows; its remainder modulo screenSamples
     * is the x position of the sweep.
     */
    public int displayIndex;
    public MaterialButton photoToggleBtn;
    public short[] waveWindow1;
    /**
     * Filter command byte built in loadPreferences, compared with the mask byte in type 1 and 2
     * packets and written to the device when they differ.
     */
    public byte bandMask;
    public short[] waveWindow2;
    /**
     * 1 full, 2 normal, 3 low, 4 very low, set from type 5 packets; it stays 0 until one arrives,
     * which shows no battery text.
     */
    public int batteryLevel;
    /**
     * Fixed at 8 in loadPreferences; it only shifts the lead baselines, grid height and viewport
     * by whole multiples of adcSpan.
     */
    public int resampleFactor;
    /**
     * Number of samples unpacked into filterInput1/2 since the buffers were allocated.
     */
    public int filteredCount;
    public int oneMilliVoltAdc;
    public short[] filterInput1;
    public short[] filterInput2;
    /**
     * Three times oneMilliVoltAdc: the 3 mV vertical spacing between lead baselines.
     */
    public int adcSpan;
    /**
     * Samples available in filteredOutput1/2; updateWaveform advances displayIndex only while at
     * least 10 of them lie ahead of it.
     */
    public int totalSampleCount;
    public String btDeviceMac;
    public short[] filteredOutput1;
    public String m_strUserName;
    public short[] filteredOutput2;
    public String connectionState;
    /**
     * Beats detected so far. It only grows, and slot beatCount % historyLength of beatHistory
     * holds the newest beat.
     */
    public int beatCount;
    public BluetoothLeService bleService;
    /**
     * Ring of beat records of 9 ints each, as filled by the native filter; field 4 is the absolute
     * sample position of the beat.
     */
    public int[][] beatHistory;
    /**
     * The lead series hold the current sweep, drawn from x = 0 up to the display position.
     */
    public WaveSeries<SamplePoint> leadISeries;
    public WaveSeries<SamplePoint> leadIISeries;
    public WaveSeries<SamplePoint> leadIIISeries;
    public WaveSeries<SamplePoint> leadAVRSeries;
    public WaveSeries<SamplePoint> leadAVLSeries;
    public WaveSeries<SamplePoint> leadAVFSeries;
    /**
     * The peak series hold the rest of the previous sweep, drawn to the right of the current one
     * after a 10-sample gap.
     */
    public WaveSeries<SamplePoint> peakISeries;
    public WaveSeries<SamplePoint> peakIISeries;
    public WaveSeries<SamplePoint> peakIIISeries;
    public WaveSeries<SamplePoint> peakAVRSeries;
    public WaveSeries<SamplePoint> peakAVLSeries;
    /**
     * True between the GATT connected and disconnected broadcasts; it gates the automatic
     * reconnect, the notification setup and the command write.
     */
    public boolean bleLinked;
    /**
     * Cleared when settings are opened so the refresh timer stops reconnecting, and set again in
     * onResume.
     */
    public boolean linkRequested;
    public TickSeries<SamplePoint> gridMajorSeries;
    public TickSeries<SamplePoint> gridMidSeries;
    public TickSeries<SamplePoint> gridMinorSeries;
    public boolean m_bFilterBase;
    public boolean m_bFilterMuscle;
    public boolean m_bFilterAC;
    public boolean m_bHeartBeatBpm;
    public boolean m_bHeartBeatMs;
    public boolean m_bHeartBeatS;
    public boolean autoPhoto;
    public boolean interfereCheck;
    /**
     * False until the first data packet clears the raw buffers and restarts the display at index
     * 0; loadPreferences clears it and a restored SavedState sets it.
     */
    public boolean hasBleData;
    /**
     * Whether the vertical tick series have been built for the current screenSamples.
     */
    public boolean gridReady;
    /**
     * Sum of b[3] over type 3 packets since the last sweep start; shown in the status line and
     * handed to the graph as nvNumber.
     */
    public int dataDropCount;
    public final BroadcastReceiver gattReceiver;
    public Timer timer;
    /**
     * Photo mode: while true, each sweep that passes the interference check is saved as an image.
     */
    public boolean mTakingPhoto;
    public int photoCount;
    /**
     * Reason the last sweep was skipped, appended to the status line in photo mode.
     */
    public String tipsInfo;
    public final View.OnClickListener clickListener;
    public final ServiceConnection serviceConnection;
    public final MessageHandler messageHandler;
    public final TimerTask refreshTask;
    public final TimerTask dataTask;
    public final TimerTask secondTask;
    public final TimerTask spareTask;
    /**
     * Message codes posted by the four timer tasks; MessageHandler compares message.what with
     * them.
     */
    public final int refreshWhat;
    public final int waveWhat;
    public final int statusWhat;
    public final int spareWhat;
    /**
     * Cleared while a Bluetooth permission request from the refresh handler is pending, so that
     * handler skips its connection work.
     */
    public boolean permissionCheckEnabled;

    /**
     * Starts or resumes a GATT connection to btDeviceMac through the bound service, asking for
     * Bluetooth permission first when it is missing. It needs bleService to be set; result only
     * feeds the log line.
     */
    public final void connectDevice() {
        boolean hasPermission = hasBluetoothPermission();
        boolean result = true;
        if (!hasPermission) {
            requestBluetoothPermission();
            Toast.makeText(mythis, "requestBluetoothPermission", Toast.LENGTH_LONG).show();
        } else {
            // This is the address loadPreferences falls back to when none is stored, so no
            // connection is tried until one is saved.
            if (this.btDeviceMac.equals("00:00:00:00:00:00")) {
                return;
            }
            BluetoothLeService service = this.bleService;
            String address = this.btDeviceMac;
            BluetoothAdapter adapter = service.bluetoothAdapter;
            if (adapter != null && address != null) {
                // A disabled adapter only triggers the system enable request; the refresh timer
                // calls connectDevice again later.
                if (!adapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Started from the service's context, which needs the FLAG_ACTIVITY_NEW_TASK
                    // set above.
                    service.startActivity(intent, null);
                    result = false;
                } else {
                    String previousAddress = service.bluetoothDeviceAddress;
                    BluetoothGatt gatt;
                    // The same address with an existing BluetoothGatt is reconnected in place
                    // instead of opening another client.
                    if (previousAddress != null && address.equals(previousAddress) && (gatt = service.bluetoothGatt) != null) {
                        // Reuse the existing GATT connection
                        if (!gatt.connect()) {
                            result = false;
                        }
                    } else {
                        BluetoothDevice remoteDevice = service.bluetoothAdapter.getRemoteDevice(address);
                        if (remoteDevice != null) {
                            // autoConnect false makes a direct connection attempt; the service's
                            // gattCallback receives the connection events.
                            service.bluetoothGatt = remoteDevice.connectGatt(service, false, service.gattCallback);
                            Log.d("BluetoothLeService", "Trying to create a new connection.");
                            service.bluetoothDeviceAddress = address;
                        } else {
                            Log.w("BluetoothLeService", "Device not found.  Unable to connect.");
                            result = false;
                        }
                    }
                }
            } else {
                Log.w("BluetoothLeService", "BluetoothAdapter not initialized or unspecified address.");
                result = false;
            }
            logDebug("onServiceConnected 0, Connect " + this.btDeviceMac + " result=" + result);
        }
    }

    /**
     * Reads the settings and allocates every buffer sized by the wave length, zeroing the
     * counters. It must run before setupGraph, which reads screenSamples, adcSpan and the flags.
     * Called again after settings change or a new 1 mV calibration, it discards all recorded
     * samples and beats.
     */
    public final void loadPreferences() {
        this.prefFileName = getResources().getString(R.string.share_file_name);
        this.prefWaveLength = getResources().getString(R.string.share_wave_length);
        this.prefMacKey = getResources().getString(R.string.share_mac_address);
        this.prefUserNameKey = getResources().getString(R.string.share_user_name);
        this.prefFilterBase = getResources().getString(R.string.share_filter_base);
        this.prefFilterMuscle = getResources().getString(R.string.share_filter_muscle);
        this.prefFilterAc = getResources().getString(R.string.share_filter_ac);
        this.prefHeartBeatBpmKey = getResources().getString(R.string.share_heart_beat_bpm);
        this.prefHeartBeatMsKey = getResources().getString(R.string.share_heart_beat_ms);
        this.prefHeartBeatSKey = getResources().getString(R.string.share_heart_beat_s);
        this.prefPhotoAutoKey = getResources().getString(R.string.share_photo_auto);
        this.prefInterfereKey = getResources().getString(R.string.share_photo_interfere_check);
        this.prefUserAgeKey = getResources().getString(R.string.share_user_age);
        this.prefUserGenderKey = getResources().getString(R.string.share_user_gender);
        this.pref1mVKey = getResources().getString(R.string.share_1mv_value);
        this.prefMaxBatteryKey = getResources().getString(R.string.share_max_battery);
        this.prefUsageTipsKey = getResources().getString(R.string.share_usage_tips);

        // Keys and file name are resource strings; the defaults here apply when a key is absent.
        SharedPreferences prefs = getSharedPreferences(this.prefFileName, Context.MODE_PRIVATE);
        this.btDeviceMac = prefs.getString(this.prefMacKey, "00:00:00:00:00:00");
        this.m_strUserName = prefs.getString(this.prefUserNameKey, "");
        // Sweep length in seconds; every buffer below scales with it at 125 samples per second.
        this.m_iWaveLength = prefs.getInt(this.prefWaveLength, 6);

        this.m_bFilterBase = prefs.getBoolean(this.prefFilterBase, true);
        this.m_bFilterMuscle = prefs.getBoolean(this.prefFilterMuscle, false);
        this.m_bFilterAC = prefs.getBoolean(this.prefFilterAc, false);

        this.m_bHeartBeatBpm = prefs.getBoolean(this.prefHeartBeatBpmKey, false);
        this.m_bHeartBeatMs = prefs.getBoolean(this.prefHeartBeatMsKey, false);
        this.m_bHeartBeatS = prefs.getBoolean(this.prefHeartBeatSKey, false);

        this.autoPhoto = prefs.getBoolean(this.prefPhotoAutoKey, false);
        this.interfereCheck = prefs.getBoolean(this.prefInterfereKey, false);
        prefs.getBoolean(this.prefUsageTipsKey, true);

        this.m_bHeartBeatS = prefs.getBoolean(this.prefHeartBeatSKey, false);

        this.m_iUserGender = prefs.getInt(this.prefUserGenderKey, 2);
        this.m_iUserAge = prefs.getInt(this.prefUserAgeKey, 0);

        prefs.getInt(this.prefMaxBatteryKey, 0);
        // Device ADC counts per millivolt; 1380 until a type 1 packet reports a value more than 1%
        // away.
        this.oneMilliVoltAdc = prefs.getInt(this.pref1mVKey, 1380);

        logDebug("m_i1mVValues: " + this.oneMilliVoltAdc);

        this.resampleFactor = 8;
        // Example: 1380 gives adcSpan 4140, the 3 mV spacing between lead baselines.
        this.adcSpan = this.oneMilliVoltAdc * 3;

        // Filter command byte: bit 0 base line, bit 1 muscle, bit 2 AC
        byte mask;
        // Bit 7 is always set. Example: base and AC on, muscle off gives 0x81 | 4 = 0x85.
        if (this.m_bFilterBase) {
            mask = (byte) 0x81;
        } else {
            mask = (byte) 0x80;
        }
        if (this.m_bFilterMuscle) {
            mask |= 2;
        }
        this.bandMask = this.m_bFilterAC ? (byte) (mask | 4) : mask;

        this.bufferSeconds = 1800;
        int waveLength = this.m_iWaveLength;
        // Example: the default 6 gives 750 samples per sweep, 1500 raw bytes per lead and a
        // 30-entry beat ring.
        int windowLength = waveLength * 125;
        int rawLength = windowLength * 2;
        this.rawBufferLength = rawLength;
        this.screenSamples = windowLength;
        this.filterBufferLength = windowLength;
        this.medianWindow = 100;
        int history = this.historyLength = waveLength * 5;
        this.rawBuffer1 = new byte[rawLength];
        this.rawBuffer2 = new byte[rawLength];
        // 225000 bytes per lead, equal to bufferSeconds * 125, which the recording loop checks
        // against.
        this.recordBuffer1 = new byte[225000];
        this.recordBuffer2 = new byte[225000];
        this.savedSampleCount = 0;
        this.rawWriteCount = 0;
        this.hasBleData = false;
        this.displayIndex = 0;
        this.waveWindow1 = new short[windowLength];
        this.waveWindow2 = new short[windowLength];
        this.filteredCount = 0;
        this.filterInput1 = new short[windowLength];
        this.filterInput2 = new short[windowLength];
        this.totalSampleCount = 0;
        this.filteredOutput1 = new short[windowLength];
        this.filteredOutput2 = new short[windowLength];
        this.beatCount = 0;
        // Each record has 9 ints; the ring slot is beatCount % historyLength.
        this.beatHistory = new int[history][9];
        this.gridReady = false;

        // Arrays handed over by onRetainNonConfigurationInstance replace the fresh raw and window
        // buffers so the sweep picture continues; the filter buffers and counters stay new.
        SavedState savedState = (SavedState) getLastNonConfigurationInstance();
        if (savedState != null) {
            this.rawBuffer1 = savedState.rawLead1;
            this.rawBuffer2 = savedState.rawLead2;
            this.waveWindow1 = savedState.waveLead1;
            this.waveWindow2 = savedState.waveLead2;
            this.displayIndex = savedState.displayIndex;
            this.rawWriteCount = savedState.rawWriteCount;
            this.hasBleData = true;
        }
    }

    /**
     * Rebuilds the graph from the current settings: horizontal grid lines, three vertical tick
     * series, six current-sweep and six previous-sweep lead series with fixed baselines, then the
     * viewport and the photo button state. It must follow loadPreferences and needs photoToggleBtn
     * already set by onCreate.
     */
    public final void setupGraph() {
        this.mRealtimeGraphView = findViewById(R.id.graphA);
        this.mRealtimeGraphView.set1mVValues(this.oneMilliVoltAdc);
        this.mRealtimeGraphView.getLegendRenderer().visible = false;
        this.mRealtimeGraphView.getLegendRenderer().styles.align = 1;
        this.mRealtimeGraphView.getGridLabelRenderer().styles.horizontalLabelsVisible = false;
        GridLabels gridLabels = this.mRealtimeGraphView.getGridLabelRenderer();
        gridLabels.labelHeight = 0;
        gridLabels.labelHeightFixed = true;
        this.mRealtimeGraphView.getGridLabelRenderer().styles.horizontalLabelsAngle = 0;
        this.mRealtimeGraphView.getGridLabelRenderer().styles.verticalLabelsAlign = 1;
        this.mRealtimeGraphView.getGridLabelRenderer().textSize = 8;
        this.mRealtimeGraphView.getGridLabelRenderer().styles.highlightZeroLines = false;
        this.mRealtimeGraphView.getGridLabelRenderer().styles.gridVisible = false;
        GridLabels gridColorLabels = this.mRealtimeGraphView.getGridLabelRenderer();
        gridColorLabels.styles.gridColor = Color.argb(0, 0, 0, 0);
        gridColorLabels.reloadStyles();
        this.mRealtimeGraphView.getViewport().gestureListener = new GraphGestureListener(this);

        // Horizontal grid lines every 0.1 mV, stronger every 0.5 mV and 2.5 mV
        int gridHeight = (this.resampleFactor * 2 + 6) * this.adcSpan;
        // Example: with 1380, gridHeight is 22 * 4140 = 91080 and step is 138, giving 660 lines,
        // each spanning x from 0 to screenSamples.
        int step = this.oneMilliVoltAdc / 10;
        for (int line = 0; line < gridHeight / step; line++) {
            WaveSeries<SamplePoint> gridLineSeries = new WaveSeries<>();
            if (line % 25 == 0) {
                gridLineSeries.color = Color.argb(196, 255, 0, 0);
                gridLineSeries.style.thickness = 2;
            } else {
                gridLineSeries.color = line % 5 == 0 ? Color.argb(128, 255, 0, 0) : Color.argb(64, 255, 0, 0);
                gridLineSeries.style.thickness = 1;
            }
            double y = line * step;
            gridLineSeries.resetData(new SamplePoint[]{new SamplePoint(0.0, y), new SamplePoint(this.rawBufferLength / 2.0, y)});
            this.mRealtimeGraphView.addSeries(gridLineSeries);
        }
        (this.gridMinorSeries = new TickSeries<>()).color = Color.argb(64, 255, 0, 0);
        this.mRealtimeGraphView.addSeries(this.gridMinorSeries);
        (this.gridMidSeries = new TickSeries<>()).color = Color.argb(128, 255, 0, 0);
        this.mRealtimeGraphView.addSeries(this.gridMidSeries);
        (this.gridMajorSeries = new TickSeries<>()).color = Color.argb(196, 255, 0, 0);
        this.mRealtimeGraphView.addSeries(this.gridMajorSeries);

        this.leadISeries = new WaveSeries<>();
        this.leadISeries.title = "I";
        this.leadISeries.color = Color.BLACK;
        this.leadISeries.style.thickness = 2;
        this.leadISeries.isLeadI = true;
        this.leadISeries.showBpm = this.m_bHeartBeatBpm;
        this.leadISeries.showMs = this.m_bHeartBeatMs;
        this.leadISeries.showSeconds = this.m_bHeartBeatS;
        this.mRealtimeGraphView.addSeries(this.leadISeries);
        this.leadIISeries = new WaveSeries<>();
        this.leadIISeries.title = "II";
        this.leadIISeries.color = Color.BLACK;
        this.leadIISeries.style.thickness = 2;
        this.leadIISeries.isLeadII = true;
        this.mRealtimeGraphView.addSeries(this.leadIISeries);
        this.leadIIISeries = new WaveSeries<>();
        this.leadIIISeries.title = "III";
        this.leadIIISeries.color = Color.BLACK;
        this.leadIIISeries.style.thickness = 2;
        this.mRealtimeGraphView.addSeries(this.leadIIISeries);
        this.leadAVRSeries = new WaveSeries<>();
        this.leadAVRSeries.title = "AVR";
        this.leadAVRSeries.color = Color.BLACK;
        this.leadAVRSeries.style.thickness = 2;
        this.mRealtimeGraphView.addSeries(this.leadAVRSeries);
        this.leadAVLSeries = new WaveSeries<>();
        this.leadAVLSeries.title = "AVL";
        this.leadAVLSeries.color = Color.BLACK;
        this.leadAVLSeries.style.thickness = 2;
        this.mRealtimeGraphView.addSeries(this.leadAVLSeries);
        this.leadAVFSeries = new WaveSeries<>();
        this.leadAVFSeries.title = "AVF";
        this.leadAVFSeries.color = Color.BLACK;
        this.leadAVFSeries.style.thickness = 2;
        this.mRealtimeGraphView.addSeries(this.leadAVFSeries);
        this.peakISeries = new WaveSeries<>();
        this.peakISeries.color = Color.BLACK;
        this.peakISeries.style.thickness = 2;
        this.peakISeries.drawPeak = true;
        this.peakISeries.isLeadI = true;
        this.peakISeries.showBpm = this.m_bHeartBeatBpm;
        this.peakISeries.showMs = this.m_bHeartBeatMs;
        this.peakISeries.showSeconds = this.m_bHeartBeatS;
        this.peakISeries.windowSize = this.screenSamples;
        this.mRealtimeGraphView.addSeries(this.peakISeries);
        this.peakIISeries = new WaveSeries<>();
        this.peakIISeries.color = Color.BLACK;
        this.peakIISeries.style.thickness = 2;
        this.peakIISeries.drawPeak = true;
        this.peakIISeries.isLeadII = true;
        this.peakIISeries.windowSize = this.screenSamples;
        this.mRealtimeGraphView.addSeries(this.peakIISeries);
        this.peakIIISeries = new WaveSeries<>();
        this.peakIIISeries.color = Color.BLACK;
        this.peakIIISeries.style.thickness = 2;
        this.peakIIISeries.drawPeak = true;
        this.peakIIISeries.windowSize = this.screenSamples;
        this.mRealtimeGraphView.addSeries(this.peakIIISeries);
        this.peakAVRSeries = new WaveSeries<>();
        this.peakAVRSeries.color = Color.BLACK;
        this.peakAVRSeries.style.thickness = 2;
        this.peakAVRSeries.drawPeak = true;
        this.peakAVRSeries.windowSize = this.screenSamples;
        this.mRealtimeGraphView.addSeries(this.peakAVRSeries);
        this.peakAVLSeries = new WaveSeries<>();
        this.peakAVLSeries.color = Color.BLACK;
        this.peakAVLSeries.style.thickness = 2;
        this.peakAVLSeries.drawPeak = true;
        this.peakAVLSeries.windowSize = this.screenSamples;
        this.mRealtimeGraphView.addSeries(this.peakAVLSeries);
        this.peakAVFSeries = new WaveSeries<>();
        this.peakAVFSeries.color = Color.BLACK;
        this.peakAVFSeries.style.thickness = 2;
        this.peakAVFSeries.drawPeak = true;
        this.peakAVFSeries.windowSize = this.screenSamples;
        this.mRealtimeGraphView.addSeries(this.peakAVFSeries);

        // Vertical offset of each lead, from top (I) to bottom (AVF)
        int span = this.adcSpan;
        int factor = this.resampleFactor;
        int baseI = this.leadISeries.baseline = (factor + 6) * span;
        int baseII = this.leadIISeries.baseline = (factor + 5) * span;
        int baseIII = this.leadIIISeries.baseline = (factor + 4) * span;
        int baseAVR = this.leadAVRSeries.baseline = (factor + 3) * span;
        int baseAVL = this.leadAVLSeries.baseline = (factor + 2) * span;
        int baseAVF = this.leadAVFSeries.baseline = (factor + 1) * span;
        this.peakISeries.baseline = baseI;
        this.peakIISeries.baseline = baseII;
        this.peakIIISeries.baseline = baseIII;
        this.peakAVRSeries.baseline = baseAVR;
        this.peakAVLSeries.baseline = baseAVL;
        this.peakAVFSeries.baseline = baseAVF;
        this.mRealtimeGraphView.invalidate();
        GraphView graph = this.mRealtimeGraphView;
        graph.filterAc = this.m_bFilterAC;
        graph.filterBase = this.m_bFilterBase;
        graph.filterMuscle = this.m_bFilterMuscle;
        graph.userName = this.m_strUserName;
        graph.userGender = this.m_iUserGender;
        graph.userAge = this.m_iUserAge;

        graph.getViewport().drawBorder = false;
        this.mRealtimeGraphView.getViewport().scalable = true;
        this.mRealtimeGraphView.getViewport().scrollable = true;
        this.mRealtimeGraphView.getViewport().xAxisBoundsManual = true;
        this.mRealtimeGraphView.getViewport().xAxisBoundsStatus = 3;
        this.mRealtimeGraphView.getViewport().scrollable = true;
        this.mRealtimeGraphView.getViewport().scrollableY = true;
        this.mRealtimeGraphView.getViewport().xAxisBoundsManual = true;
        this.mRealtimeGraphView.getViewport().xAxisBoundsStatus = 3;
        this.mRealtimeGraphView.getViewport().currentViewport.left = 0.0;
        this.mRealtimeGraphView.getViewport().currentViewport.right = this.m_iWaveLength * 125;
        this.mRealtimeGraphView.getViewport().yAxisBoundsManual = true;
        this.mRealtimeGraphView.getViewport().yAxisBoundsStatus = 3;
        // This first y range, 10 to 14.8 spans, is replaced below by the range from
        // computeMarkerRect, centred on the midpoint the viewport reports.
        this.mRealtimeGraphView.getViewport().currentViewport.bottom = (this.resampleFactor + 2) * this.adcSpan;
        this.mRealtimeGraphView.getViewport().currentViewport.top = (this.resampleFactor + 6.8) * this.adcSpan;
        this.mRealtimeGraphView.invalidate();
        // The rect's height sets the y range so that, over the view's width and height, 125
        // samples and 2.5 mV take the same length, which makes the major grid cells square.
        Rect rect = computeMarkerRect(0.0, this.m_iWaveLength * 125);
        this.mRealtimeGraphView.getViewport().currentViewport.bottom = rect.bottom;
        this.mRealtimeGraphView.getViewport().currentViewport.top = rect.top;
        this.mRealtimeGraphView.invalidate();
        // Coming back from settings keeps an active photo mode running; otherwise the autoPhoto
        // setting decides the button state.
        if (!this.mTakingPhoto) {
            if (this.autoPhoto) {
                // Without storage permission photo mode is not started here; the request uses code
                // 1, which onRequestPermissionsResult does not act on.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                } else {
                    this.photoToggleBtn.setBackgroundColor(Color.RED);
                    this.mTakingPhoto = true;
                }
            } else {
                this.photoToggleBtn.setBackgroundColor(Color.rgb(0, 221, 255));
                this.mTakingPhoto = false;
                this.photoCount = 0;
                this.tipsInfo = " ";
            }
        }
        updateStatusText();
    }

    /**
     * Advances the sweep by 10 samples when appendData is true and enough filtered data exist,
     * runs the once-per-sweep work at each sweep start, and rebuilds all twelve lead series and
     * their beat marks from waveWindow1/2 and beatHistory. The handler calls it every 80 ms, and
     * onResume calls it once without advancing.
     */
    public final void updateWaveform(boolean appendData) {
        int index = this.displayIndex;
        // With no 10 new samples, the view is only redrawn. Before the grid exists the method
        // falls through so the ticks get built.
        if (index + 10 > this.totalSampleCount && this.gridReady) {
            this.mRealtimeGraphView.invalidate();
            return;
        }
        boolean shouldSave = true;
        if (index > 0) {
            int windowLength = this.screenSamples;
            // At the start of every sweep: interference check, photo and beat statistics
            if (index % windowLength < 10) {
                // Steps of 10 put one call per sweep in the first 10 samples, so this block
                // normally runs once per sweep while data keep coming.
                if (this.interfereCheck) {
                    // The copy holds lead II in the same order as waveWindow2.
                    short[] emgValues = new short[windowLength];
                    // Samples beyond plus or minus 2 adcSpan (6 mV) count as out of range; the
                    // fourth such sample skips the sweep.
                    int maxEmgValue = this.adcSpan * 2;
                    this.tipsInfo = " ";
                    for (int k = 0; k < this.screenSamples; k++) {
                        emgValues[this.screenSamples - 1 - k] = this.waveWindow2[this.screenSamples - k - 1];
                    }
                    int outOfRange = 0;
                    int crossings = 0;
                    for (int k = 0; k < this.screenSamples; k++) {
                        short value = emgValues[k];
                        if (value > maxEmgValue || value < -maxEmgValue) {
                            if (outOfRange++ > 2) {
                                this.tipsInfo = getResources().getString(R.string.label_skip)
                                        + getResources().getString(R.string.label_too_much_extra_data);
                                shouldSave = false;
                                break;
                            }
                        }
                        if (k <= 1) {
                            continue;
                        }
                        short previous = emgValues[k - 1];
                        // A crossing is a sign change from the previous sample to beyond 0.5 mV on
                        // the other side; every other sample continues.
                        if ((previous <= 0 || value >= -this.oneMilliVoltAdc / 2) && (previous >= 0 || value <= this.oneMilliVoltAdc / 2)) {
                            continue;
                        }
                        int nextCrossings = crossings + 1;
                        // With 750 samples the skip comes at the 52nd crossing: the count has
                        // passed 50 and 52 / 750 is about 0.069, above 0.067.
                        if (crossings <= 50 || !((double) nextCrossings / this.screenSamples > 0.067)) {
                            crossings = nextCrossings;
                            continue;
                        }
                        this.tipsInfo = getResources().getString(R.string.label_skip)
                                + getResources().getString(R.string.label_tremble);
                        shouldSave = false;
                        break;
                    }
                }
                // A skipped sweep neither saves an image nor counts; tipsInfo gives the reason in
                // the status line.
                if (shouldSave && this.mTakingPhoto) {
                    View view = findViewById(R.id.graphA);
                    // Named from the local date and time to the second.
                    String fileName = "xmf_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    Context context = mythis.getWindow().getContext();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // A white rectangle is painted first, so any area the view leaves undrawn
                    // comes out white in the saved image.
                    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(0.0f, 0.0f, view.getRight(), view.getBottom(), paint);
                    view.draw(canvas);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    // insertImage returns null when the image could not be stored: that is shown and
                    // the sweep is not counted. The JPEG bytes compressed above are not used by
                    // this call.
                    String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, null);
                    if (url == null) {
                        Toast.makeText(context, R.string.photo_not_saved, Toast.LENGTH_SHORT).show();
                    } else {
                        Cursor query = context.getContentResolver().query(Uri.parse(url), null, null, null, null);
                        if (query != null && query.moveToFirst()) {
                            query.getString(query.getColumnIndexOrThrow("_data"));
                        }
                        if (query != null) {
                            query.close();
                        }
                        // Shown in the status line as the number of saved images.
                        this.photoCount++;
                    }
                }
                updateStatusText();
                int beatIndex = this.beatCount;
                // Beat statistics need more than 5 beats in history. The loop walks back to the
                // first beat whose position lies before the sweep that just ended. It stops at the
                // first beat found, since ring slot 0 before it holds no beat yet.
                if (beatIndex > 5) {
                    int sweepStart = this.displayIndex - this.screenSamples;
                    for (; beatIndex > 1 && this.beatHistory[beatIndex % this.historyLength][4] >= sweepStart; beatIndex--) {
                    }
                    // The newest beat is excluded: k runs from 1, so beats beatCount - 1 back to
                    // beatIndex + 1 are averaged, each with the beat before it.
                    int beats = this.beatCount - beatIndex - 1;
                    if (beats > 2) {
                        int ntbtSum = 0;
                        int ntbtMaxSum = 0;
                        int ttbpSum = 0;
                        int ttbpMaxSum = 0;
                        int intervalSum = 0;
                        int lead2Sum = 0;
                        int lead1Sum = 0;
                        for (int k = 1; k < beats + 1; k++) {
                            int[] beat = this.beatHistory[(this.beatCount - k) % this.historyLength];
                            int[] previousBeat = this.beatHistory[(this.beatCount - k - 1) % this.historyLength];
                            // Differences between beat fields are in samples; the fields come from
                            // the native filter.
                            ntbtSum += Math.abs(beat[2] - beat[0]);
                            ntbtMaxSum += Math.abs(beat[5] - beat[3]);
                            ttbpSum += Math.abs(beat[3] - beat[0]);
                            ttbpMaxSum += Math.abs(beat[8] - beat[3]);
                            intervalSum += Math.abs(beat[4] - previousBeat[4]);
                            for (int n = beat[3]; n < beat[5]; n++) {
                                short lead1 = this.waveWindow1[n % this.screenSamples];
                                short lead2 = this.waveWindow2[n % this.screenSamples];
                                lead1Sum += lead1;
                                lead2Sum += (lead2 * 2 - lead1) / 2;
                            }
                        }
                        GraphView graph = this.mRealtimeGraphView;
                        // Multiplying by 8 turns samples into milliseconds at 125 samples per
                        // second. Example: a summed interval of 300 samples over 3 beats gives 800
                        // ms.
                        graph.ntbtAvgGradient = ntbtSum * 8 / beats;
                        graph.ntbtAvgMaxGradient = ntbtMaxSum * 8 / beats;
                        graph.ttbpAvgGradient = ttbpSum * 8 / beats;
                        graph.ttbpAvgMaxGradient = ttbpMaxSum * 8 / beats;
                        graph.ttbpTtbfGradient = intervalSum * 8 / beats;
                        graph.electricityAxisAngle = (int) Math.toDegrees(Math.atan2(lead2Sum, lead1Sum));
                    }
                }
                this.mRealtimeGraphView.nvNumber = this.dataDropCount;
                this.dataDropCount = 0;
            }
        }
        // Copies the next 10 filtered samples into the sweep windows; filterBufferLength equals
        // screenSamples, so both slots match.
        if (this.displayIndex + 10 <= this.totalSampleCount && appendData) {
            for (int k = 0; k < 10; k++) {
                int windowSlot = (this.displayIndex + k) % this.screenSamples;
                int filterSlot = (this.displayIndex + k) % this.filterBufferLength;
                this.waveWindow1[windowSlot] = this.filteredOutput1[filterSlot];
                this.waveWindow2[windowSlot] = this.filteredOutput2[filterSlot];
            }
            int next = this.displayIndex + 10;
            this.displayIndex = next;
            // Catch up when the display falls behind the incoming data
            if (this.totalSampleCount - next > 125 && (next - 10) % this.screenSamples == 0) {
                // Example: total 900, next 760 with 750 samples per sweep: 140 > 125, so the
                // display jumps to 860, skipping 100 samples at the start of the sweep.
                this.displayIndex = next + 100;
            }
        }
        // current is the x position in this sweep. Example: displayIndex 1000 with 750 samples
        // gives 250 points from the current sweep.
        int current = Math.max(this.displayIndex % this.screenSamples, 0);
        SamplePoint[] leadIData = new SamplePoint[current];
        SamplePoint[] leadIIData = new SamplePoint[current];
        SamplePoint[] leadIIIData = new SamplePoint[current];
        SamplePoint[] leadAVLData = new SamplePoint[current];
        SamplePoint[] leadAVRData = new SamplePoint[current];
        SamplePoint[] leadAVFData = new SamplePoint[current];
        // Continuing the example, 750 - 250 - 10 = 490 points of the previous sweep are drawn from
        // x 260 to 749; zero when fewer than 10 remain.
        int previous = Math.max(this.screenSamples - current - 10, 0);
        SamplePoint[] peakIData = new SamplePoint[previous];
        SamplePoint[] peakIIData = new SamplePoint[previous];
        SamplePoint[] peakIIIData = new SamplePoint[previous];
        SamplePoint[] peakAVLData = new SamplePoint[previous];
        SamplePoint[] peakAVRData = new SamplePoint[previous];
        SamplePoint[] peakAVFData = new SamplePoint[previous];
        int windowLength = this.screenSamples;
        SamplePoint[] minorTicks = new SamplePoint[windowLength / 5];
        SamplePoint[] midTicks = new SamplePoint[windowLength / 25];
        SamplePoint[] majorTicks = new SamplePoint[windowLength / 125];
        int span = this.adcSpan;
        // Clip at plus or minus 7 mV, 7/3 of adcSpan. Example: 1380 gives 9660.
        short clipHigh = (short) (span * 7 / 3);
        short clipLow = (short) -clipHigh;
        // Vertical ticks every 5, 25 and 125 samples (0.04 s, 0.2 s, 1 s at 125 Hz) are built
        // once. gridReady is cleared in onResume and loadPreferences to force a rebuild.
        if (!this.gridReady) {
            // Ticks sit at the top of the grid, (2 * factor + 6) spans, the same height as the
            // horizontal lines.
            double top = (this.resampleFactor * 2 + 6) * span;
            for (int k = 0; k < this.screenSamples; k++) {
                if (k % 5 == 0) {
                    minorTicks[k / 5] = new SamplePoint(k, top);
                }
                if (k % 25 == 0) {
                    midTicks[k / 25] = new SamplePoint(k, top);
                }
                if (k % 125 == 0) {
                    majorTicks[k / 125] = new SamplePoint(k, top);
                }
            }
            this.gridMinorSeries.vertical = true;
            this.gridMinorSeries.tickWidth = 1.0;
            this.gridMinorSeries.resetData(minorTicks);
            this.gridMidSeries.vertical = true;
            this.gridMidSeries.tickWidth = 1.0;
            this.gridMidSeries.resetData(midTicks);
            this.gridMajorSeries.vertical = true;
            this.gridMajorSeries.tickWidth = 2.0;
            this.gridMajorSeries.resetData(majorTicks);
            this.gridReady = true;
        }
        // Absolute sample index shown at x = 0 of the current sweep.
        int sweepStart = this.displayIndex - this.displayIndex % this.screenSamples;
        int first;
        // Walks back from the newest beat to the last one before this sweep; stops at 0 when every
        // beat in the ring is newer.
        for (first = this.beatCount; first > 0 && this.beatHistory[first % this.historyLength][4] >= sweepStart; first--) {
        }
        int currentBeats = this.beatCount - first;
        if (currentBeats > 0) {
            this.leadISeries.beats = new int[currentBeats][9];
            this.leadIISeries.beats = new int[currentBeats][9];
            this.leadIIISeries.beats = new int[currentBeats][9];
            this.leadAVRSeries.beats = new int[currentBeats][9];
            this.leadAVLSeries.beats = new int[currentBeats][9];
            this.leadAVFSeries.beats = new int[currentBeats][9];
            this.leadISeries.beatCount = currentBeats;
            this.leadIISeries.beatCount = currentBeats;
            this.leadIIISeries.beatCount = currentBeats;
            this.leadAVRSeries.beatCount = currentBeats;
            this.leadAVLSeries.beatCount = currentBeats;
            this.leadAVFSeries.beatCount = currentBeats;
            for (int b = 0; b < currentBeats; b++) {
                for (int k = 0; k < 9; k++) {
                    // Beats first + 1 to beatCount belong to this sweep; their fields become sweep
                    // x positions, shifted by one.
                    int value = this.beatHistory[(first + 1 + b) % this.historyLength][k] - sweepStart + 1;
                    this.leadISeries.beats[b][k] = value;
                    this.leadIISeries.beats[b][k] = value;
                    this.leadIIISeries.beats[b][k] = value;
                    this.leadAVRSeries.beats[b][k] = value;
                    this.leadAVLSeries.beats[b][k] = value;
                    this.leadAVFSeries.beats[b][k] = value;
                }
            }
        } else {
            this.leadISeries.beats = null;
            this.leadIISeries.beats = null;
            this.leadIIISeries.beats = null;
            this.leadAVRSeries.beats = null;
            this.leadAVLSeries.beats = null;
            this.leadAVFSeries.beats = null;
            this.leadISeries.beatCount = 0;
            this.leadIISeries.beatCount = 0;
            this.leadIIISeries.beatCount = 0;
            this.leadAVRSeries.beatCount = 0;
            this.leadAVLSeries.beatCount = 0;
            this.leadAVFSeries.beatCount = 0;
        }
        for (int k = 0; k < current; k++) {
            short lead1 = this.waveWindow1[k];
            short lead2 = this.waveWindow2[k];
            if (lead1 > clipHigh) {
                lead1 = clipHigh;
            }
            if (lead1 < clipLow) {
                lead1 = clipLow;
            }
            if (lead2 > clipHigh) {
                lead2 = clipHigh;
            }
            if (lead2 < clipLow) {
                lead2 = clipLow;
            }
            // Derived limb leads from leads I and II
            int lead3 = lead2 - lead1;
            // Standard limb-lead relations: III = II - I, aVR = -(I + II)/2, aVL = I - II/2, aVF =
            // II - I/2, with integer division truncating toward zero. Example: I = 100 and II =
            // 300 give III 200, aVR -200, aVL -50 and aVF 250.
            int leadAVR = -(lead1 + lead2) / 2;
            int leadAVL = (lead1 * 2 - lead2) / 2;
            int leadAVF = (lead2 * 2 - lead1) / 2;
            double x = k;
            leadIData[k] = new SamplePoint(x, lead1);
            leadIIData[k] = new SamplePoint(x, lead2);
            leadIIIData[k] = new SamplePoint(x, lead3);
            leadAVRData[k] = new SamplePoint(x, leadAVR);
            leadAVLData[k] = new SamplePoint(x, leadAVL);
            leadAVFData[k] = new SamplePoint(x, leadAVF);
        }
        this.leadISeries.resetData(leadIData);
        this.leadIISeries.resetData(leadIIData);
        this.leadIIISeries.resetData(leadIIIData);
        this.leadAVRSeries.resetData(leadAVRData);
        this.leadAVLSeries.resetData(leadAVLData);
        this.leadAVFSeries.resetData(leadAVFData);
        // Absolute index of the first previous-sweep sample shown, which is drawn at x = current +
        // 10.
        int previousStart = this.displayIndex - this.screenSamples + 10;
        int previousFirst;
        for (previousFirst = this.beatCount; previousFirst > 0 && this.beatHistory[previousFirst % this.historyLength][4] >= previousStart; previousFirst--) {
        }
        // Beats previousFirst + 1 to first fall in the visible part of the previous sweep.
        int previousBeats = first - previousFirst;
        int k = 0;
        if (previousBeats > 0) {
            this.peakISeries.beats = new int[previousBeats][9];
            this.peakIISeries.beats = new int[previousBeats][9];
            this.peakIIISeries.beats = new int[previousBeats][9];
            this.peakAVRSeries.beats = new int[previousBeats][9];
            this.peakAVLSeries.beats = new int[previousBeats][9];
            this.peakAVFSeries.beats = new int[previousBeats][9];
            this.peakISeries.beatCount = previousBeats;
            this.peakIISeries.beatCount = previousBeats;
            this.peakIIISeries.beatCount = previousBeats;
            this.peakAVRSeries.beatCount = previousBeats;
            this.peakAVLSeries.beatCount = previousBeats;
            this.peakAVFSeries.beatCount = previousBeats;
            // offset maps absolute position previousStart to x = current + 10, plus the same
            // one-sample shift the current beats get.
            int offset = current + 10 - previousStart + 1;
            for (int b = 0; b < previousBeats; b++) {
                for (int n = 0; n < 9; n++) {
                    int value = this.beatHistory[(previousFirst + 1 + b) % this.historyLength][n] + offset;
                    this.peakISeries.beats[b][n] = value;
                    this.peakIISeries.beats[b][n] = value;
                    this.peakIIISeries.beats[b][n] = value;
                    this.peakAVRSeries.beats[b][n] = value;
                    this.peakAVLSeries.beats[b][n] = value;
                    this.peakAVFSeries.beats[b][n] = value;
                }
            }
        } else {
            this.peakISeries.beats = null;
            this.peakIISeries.beats = null;
            this.peakIIISeries.beats = null;
            this.peakAVRSeries.beats = null;
            this.peakAVLSeries.beats = null;
            this.peakAVFSeries.beats = null;
            this.peakISeries.beatCount = 0;
            this.peakIISeries.beatCount = 0;
            this.peakIIISeries.beatCount = 0;
            this.peakAVRSeries.beatCount = 0;
            this.peakAVLSeries.beatCount = 0;
            this.peakAVFSeries.beatCount = 0;
        }
        // The rest of the previous sweep, after a 10-sample gap
        int previousOffset = current + 10;
        // k starts at 0 from its declaration above; x is the window slot itself, so these points
        // keep their places from the old sweep.
        for (; k < previous; k++) {
            int position = k + previousOffset;
            short lead1 = this.waveWindow1[position];
            short lead2 = this.waveWindow2[position];
            if (lead1 > clipHigh) {
                lead1 = clipHigh;
            }
            if (lead1 < clipLow) {
                lead1 = clipLow;
            }
            if (lead2 > clipHigh) {
                lead2 = clipHigh;
            }
            if (lead2 < clipLow) {
                lead2 = clipLow;
            }
            int lead3 = lead2 - lead1;
            int leadAVR = -(lead1 + lead2) / 2;
            int leadAVL = (lead1 * 2 - lead2) / 2;
            int leadAVF = (lead2 * 2 - lead1) / 2;
            double x = position;
            peakIData[k] = new SamplePoint(x, lead1);
            peakIIData[k] = new SamplePoint(x, lead2);
            peakIIIData[k] = new SamplePoint(x, lead3);
            peakAVRData[k] = new SamplePoint(x, leadAVR);
            peakAVLData[k] = new SamplePoint(x, leadAVL);
            peakAVFData[k] = new SamplePoint(x, leadAVF);
        }
        this.peakISeries.resetData(peakIData);
        this.peakIISeries.resetData(peakIIData);
        this.peakIIISeries.resetData(peakIIIData);
        this.peakAVRSeries.resetData(peakAVRData);
        this.peakAVLSeries.resetData(peakAVLData);
        this.peakAVFSeries.resetData(peakAVFData);
    }

    /**
     * Composes the status line from the device name and connection state, the battery label while
     * linked, pending dropped samples, and in photo mode the saved count, the interference setting
     * and the last skip reason.
     */
    public final void updateStatusText() {
        String status = getResources().getString(R.string.xmf_name) + ": " + this.connectionState + "  ";
        if (this.bleLinked) {
            StringBuilder sb = new StringBuilder();
            sb.append(status);
            switch (this.batteryLevel) {
                case 1:
                    sb.append(getResources().getString(R.string.label_battery));
                    sb.append(getResources().getString(R.string.label_battery_full));
                    sb.append(" ");
                    break;
                case 2:
                    sb.append(getResources().getString(R.string.label_battery));
                    sb.append(getResources().getString(R.string.label_battery_normal));
                    sb.append(" ");
                    break;
                case 3:
                    sb.append(getResources().getString(R.string.label_battery));
                    sb.append(getResources().getString(R.string.label_battery_low));
                    sb.append(" ");
                    break;
                case 4:
                    sb.append(getResources().getString(R.string.label_battery));
                    sb.append(getResources().getString(R.string.label_battery_very_low));
                    sb.append(" ");
                    break;
                // 0 before any battery packet, or any other value, adds no battery text.
                default:
                    sb.append("");
                    break;
            }
            status = sb.toString();
        }
        // Shown only while drops are pending; the count is cleared at each sweep start.
        if (this.dataDropCount != 0) {
            status += getResources().getString(R.string.label_data_drop) + this.dataDropCount + "  ";
        }
        if (this.mTakingPhoto) {
            status += getResources().getString(R.string.label_take_photo_count) + this.photoCount + " ";
            String interfereState;
            if (this.interfereCheck) {
                interfereState = getResources().getString(R.string.label_take_photo_interfere_open);
            } else {
                interfereState = getResources().getString(R.string.label_take_photo_interfere_close);
            }
            status += getResources().getString(R.string.label_take_photo_interfere) + interfereState + "  " + this.tipsInfo;
        }
        this.statusBar.setText(status);
    }

    /**
     * Code 2 is the settings screen started by the click listener: on OK every series is removed
     * and the graph rebuilt from the new settings. Code 1 logs and shows the path of a returned
     * image Uri. Cancelled results do nothing, and onResume runs next.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode != 1) {
                if (requestCode == 2) {
                    GraphView graph = this.mRealtimeGraphView;
                    // Clearing first keeps setupGraph from adding a second set of series.
                    graph.seriesList.clear();
                    graph.refresh(false);
                    this.mRealtimeGraphView.invalidate();
                    loadPreferences();
                    setupGraph();
                }
            } else {
                Uri selectedImage = data.getData();
                Cursor query = null;
                try {
                    query = mythis.getWindow().getContext().getContentResolver().query(selectedImage, null, null, null, null);
                    if (query != null && query.moveToFirst()) {
                        Log.e("photopath", "photopath:------------" + query.getString(query.getColumnIndexOrThrow("_data")));
                    }
                } finally {
                    if (query != null) {
                        query.close();
                    }
                }
                Toast.makeText(mythis, selectedImage.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Home goes back, connect calls connectDevice, and disconnect calls BluetoothGatt.disconnect
     * when the service has both an adapter and a GATT client, otherwise only logging.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_connect:
                logDebug("onOptionsItemSelected");
                connectDevice();
                return true;
            case R.id.menu_disconnect: {
                BluetoothLeService service = this.bleService;
                if (service.bluetoothAdapter != null) {
                    BluetoothGatt gatt = service.bluetoothGatt;
                    if (gatt != null) {
                        gatt.disconnect();
                        return true;
                    }
                }
                Log.w("BluetoothLeService", "BluetoothAdapter not initialized");
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Registers for the service broadcasts, reconnects if the service is already bound, re-arms
     * the automatic reconnect, and clears gridReady so the ticks are rebuilt in one redraw that
     * does not advance the sweep.
     */
    @Override
    public final void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("hw.app.bleecg.ACTION_GATT_CONNECTED");
        filter.addAction("hw.app.bleecg.ACTION_GATT_DISCONNECTED");
        filter.addAction("hw.app.bleecg.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("hw.app.bleecg.ACTION_DATA_AVAILABLE");
        filter.addAction("hw.app.bleecg.EXTRA_DATA");
        filter.addAction("hw.app.bleecg.EXTRA_BYTES");
        // Registered here and unregistered in onPause, so packets are ignored while the activity
        // is paused. Only senders holding the app's signature permission reach it.
        registerReceiver(this.gattReceiver, filter, Manifest.permission.GATT_BROADCAST, null);
        if (this.bleService != null) {
            logDebug("onResume");
            connectDevice();
        }
        // After returning from settings, this lets the refresh timer reconnect again.
        this.linkRequested = true;
        this.gridReady = false;
        updateStatusText();
        updateWaveform(false);
    }

    /**
     * Sets defaults and creates the receiver, click listener, service connection, handler and
     * timer tasks. The flag defaults here are overwritten by loadPreferences in onCreate.
     */
    public DeviceControlActivity() {
        this.bleLinked = false;
        this.linkRequested = true;
        this.gridMajorSeries = new TickSeries<>();
        this.gridMidSeries = new TickSeries<>();
        this.gridMinorSeries = new TickSeries<>();
        // The preference defaults differ: only base filtering defaults to on there.
        this.m_bFilterBase = true;
        this.m_bFilterMuscle = true;
        this.m_bFilterAC = true;
        this.m_bHeartBeatBpm = true;
        this.m_bHeartBeatMs = true;
        this.m_bHeartBeatS = true;
        this.autoPhoto = true;
        this.interfereCheck = true;
        this.hasBleData = false;
        this.gridReady = false;
        this.dataDropCount = 0;
        // Handles the service's broadcasts on the thread that delivers them: connection changes,
        // service discovery and data packets. A data packet is a type byte b[0] and three more
        // header bytes, followed by the sample payload.
        this.gattReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                DeviceControlActivity activity = DeviceControlActivity.this;
                if ("hw.app.bleecg.ACTION_GATT_CONNECTED".equals(action)) {
                    DeviceControlActivity.logDebug("BroadcastReceiver, ACTION_GATT_CONNECTED");
                    activity.bleLinked = true;
                    activity.invalidateOptionsMenu();
                    activity.showStatus(R.string.connected);
                } else {
                    int count = 0;
                    if ("hw.app.bleecg.ACTION_GATT_DISCONNECTED".equals(action)) {
                        DeviceControlActivity.logDebug("BroadcastReceiver, ACTION_GATT_DISCONNECTED");
                        activity.bleLinked = false;
                        activity.invalidateOptionsMenu();
                        activity.showStatus(R.string.disconnected);
                    } else if ("hw.app.bleecg.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                        // Reads the discovered services straight from the service's BluetoothGatt.
                        BluetoothGatt gatt = activity.bleService.bluetoothGatt;
                        List<BluetoothGattService> services;
                        if (gatt == null) {
                            services = null;
                        } else {
                            services = gatt.getServices();
                        }
                        if (services != null) {
                            BluetoothLeService service = activity.bleService;
                            String unknownService = service.getResources().getString(R.string.unknown_service);
                            String unknownCharacteristic = service.getResources().getString(R.string.unknown_characteristic);
                            ArrayList<HashMap<String, String>> serviceData = new ArrayList<>();
                            for (BluetoothGattService gattService : services) {
                                HashMap<String, String> serviceInfo = new HashMap<>();
                                String uuid = gattService.getUuid().toString();
                                String name = GattAttributes.attributes.get(uuid);
                                if (name == null) {
                                    name = unknownService;
                                }
                                serviceInfo.put("NAME", name);
                                serviceInfo.put("UUID", uuid);
                                serviceData.add(serviceInfo);
                                ArrayList<HashMap<String, String>> characteristicData = new ArrayList<>();
                                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                                ArrayList<BluetoothGattCharacteristic> characteristicList = new ArrayList<>();
                                for (BluetoothGattCharacteristic characteristic : characteristics) {
                                    characteristicList.add(characteristic);
                                    HashMap<String, String> characteristicInfo = new HashMap<>();
                                    String characteristicUuid = characteristic.getUuid().toString();
                                    String characteristicName = GattAttributes.attributes.get(characteristicUuid);
                                    if (characteristicName == null) {
                                        characteristicName = unknownCharacteristic;
                                    }
                                    characteristicInfo.put("NAME", characteristicName);
                                    characteristicInfo.put("UUID", characteristicUuid);
                                    characteristicData.add(characteristicInfo);
                                    count++;
                                }
                                // One list per GATT service is appended to the service's
                                // gattCharacteristics on each discovery.
                                service.gattCharacteristics.add(characteristicData);
                            }
                            DeviceControlActivity.logDebug("get_connected_characters = " + count);
                            // Notifications are enabled only when at least 4 characteristics were
                            // found and the link is up.
                            if (!services.isEmpty() && count >= 4 && activity.bleLinked) {
                                try {
                                    BluetoothLeService notifyService = activity.bleService;
                                    if (notifyService != null) {
                                        notifyService.enableNotification(true);
                                    }
                                    // Blocks the delivering thread for 100 ms after enabling
                                    // notifications.
                                    Thread.sleep(100L);
                                } catch (InterruptedException ignored) {
                                }
                                activity.showStatus(R.string.connected);
                            }
                        }
                    } else if ("hw.app.bleecg.ACTION_DATA_AVAILABLE".equals(action)) {
                        byte[] b = intent.getByteArrayExtra("hw.app.bleecg.EXTRA_BYTES");
                        // Packets shorter than the 4-byte header carry nothing to parse; the
                        // status is only refreshed.
                        if (b == null || b.length < 4) {
                            activity.updateStatusText();
                            return;
                        }
                        // The first packet after allocation clears the raw buffers and restarts
                        // the sweep; filteredCount and totalSampleCount are not reset here.
                        if (!activity.hasBleData) {
                            for (int k = 0; k < activity.rawBufferLength; k++) {
                                activity.rawBuffer1[k] = 0;
                                activity.rawBuffer2[k] = 0;
                            }
                            activity.rawWriteCount = 0;
                            activity.displayIndex = 0;
                            activity.hasBleData = true;
                        }
                        byte packetType = b[0];
                        // level defaults to 3 (low) for battery values from 711 to 722.
                        int level = 3;
                        if (1 == packetType) {
                            // Bytes 2 and 3 are a big-endian calibration in ADC counts per mV.
                            short i1mV = (short) ((b[2] & 0xff) << 8 | b[3] & 0xff);
                            DeviceControlActivity.logDebug("i1mV:" + i1mV + " m_i1mVValues:" + activity.oneMilliVoltAdc);
                            // Rebuild the graph when the device reports another 1 mV calibration
                            if (Math.abs(activity.oneMilliVoltAdc - i1mV) > activity.oneMilliVoltAdc / 100) {
                                // Example: 1380 stored and 1400 reported differ by 20, more than
                                // 13, so the value is saved and loadPreferences reallocates every
                                // buffer, which restarts the recording and the sweep.
                                SharedPreferences.Editor editor = activity.getSharedPreferences(activity.prefFileName, Context.MODE_PRIVATE).edit();
                                editor.putInt(activity.pref1mVKey, i1mV);
                                editor.apply();
                                GraphView graph = activity.mRealtimeGraphView;
                                graph.seriesList.clear();
                                graph.refresh(false);
                                activity.mRealtimeGraphView.invalidate();
                                activity.loadPreferences();
                                activity.setupGraph();
                                activity.updateStatusText();
                            }
                        }
                        // Type 2 packets carry a mask byte in b[2], type 1 in b[1]; when it
                        // differs from bandMask, the mask is written to the ECG command
                        // characteristic.
                        if (2 == packetType && activity.bandMask != b[2] || 1 == packetType && activity.bandMask != b[1]) {
                            DeviceControlActivity.logDebug("byteCmd:" + activity.bandMask + " m_bFilterMuscle:" + activity.m_bFilterMuscle
                                    + " m_bFilterAC:" + activity.m_bFilterAC + " m_bFilterBase:" + activity.m_bFilterBase);
                            BluetoothLeService service = activity.bleService;
                            if (service != null && activity.bleLinked) {
                                byte[] byteCmd = {activity.bandMask};
                                BluetoothGattCharacteristic characteristic = service.bluetoothGatt.getService(UUID.fromString(BluetoothLeService.UUID_ECG_SERVICE))
                                        .getCharacteristic(UUID.fromString(BluetoothLeService.UUID_ECG_COMMAND));
                                boolean writeSuccess;
                                if (characteristic != null) {
                                    characteristic.setValue(byteCmd);
                                    writeSuccess = service.bluetoothGatt.writeCharacteristic(characteristic);
                                    service.bluetoothGatt.setCharacteristicNotification(characteristic, true);
                                } else {
                                    writeSuccess = false;
                                }
                                DeviceControlActivity.logDebug("cmdWrite:" + writeSuccess);
                            }
                        }
                        if (3 == packetType) {
                            // b[3] is read unsigned, 0 to 255. The sum is shown in the status and
                            // handed to the graph at the next sweep start, which then resets it.
                            activity.dataDropCount += b[3] & 0xff;
                        }
                        if (5 == packetType) {
                            // Bytes 2 and 3 are a big-endian battery reading: above 750 is full,
                            // 723 to 750 normal, 711 to 722 low, and 710 or less very low.
                            short batteryVoltAdc = (short) ((b[2] & 0xff) << 8 | b[3] & 0xff);
                            if (batteryVoltAdc > 750) {
                                level = 1;
                            } else if (batteryVoltAdc > 722) {
                                level = 2;
                            } else if (batteryVoltAdc <= 710) {
                                level = 4;
                            }
                            activity.batteryLevel = level;
                            DeviceControlActivity.logDebug("m_iBattery:" + activity.batteryLevel + " iBatteryVoltAdc:" + batteryVoltAdc);
                            activity.updateStatusText();
                        }
                        // Payload after the 4-byte header: first half lead I, second half lead II
                        int k = 0;
                        // Example: a 20-byte packet has 8 payload bytes per lead; k from 0 to 7
                        // copies each byte to the raw buffers, and even k build 4 big-endian
                        // samples per lead.
                        while (k < (b.length - 4) / 2) {
                            int half = (b.length - 4) / 2;
                            int writePos = activity.rawWriteCount;
                            int rawSlot = writePos % activity.rawBufferLength;
                            int firstPos = k + 4;
                            activity.rawBuffer1[rawSlot] = b[firstPos];
                            int secondPos = half + k + 4;
                            activity.rawBuffer2[rawSlot] = b[secondPos];
                            if (k % 2 == 0 && k + 1 < half) {
                                int filtered = activity.filteredCount;
                                int filterSlot = filtered % activity.filterBufferLength;
                                activity.filterInput1[filterSlot] = (short) (b[firstPos + 1] & 0xff | (b[firstPos] & 0xff) << 8);
                                activity.filterInput2[filterSlot] = (short) (b[secondPos + 1] & 0xff | (b[secondPos] & 0xff) << 8);
                                activity.filteredCount = filtered + 1;
                            }
                            k++;
                            activity.rawWriteCount = writePos + 1;
                        }
                        // Equals the number of samples unpacked above: (20 / 2 - 2) / 2 = 4 for a
                        // 20-byte packet.
                        int newSamples = (b.length / 2 - 2) / 2;
                        int[] beat = new int[9];
                        if (activity.m_bFilterBase) {
                            int filtered = activity.filteredCount;
                            int window = activity.medianWindow;
                            // The filter runs once more than medianWindow (100) samples are
                            // buffered; until then totalSampleCount stays put, so nothing is shown
                            // or recorded.
                            if (filtered > window) {
                                // Both calls write into the same beat array; only the second
                                // passes true.
                                Jni.medfilt(activity.filterInput1, activity.filteredOutput1, filtered, newSamples, window, false, beat);
                                Jni.medfilt(activity.filterInput2, activity.filteredOutput2, activity.filteredCount, newSamples, activity.medianWindow, true, beat);
                                // The count advances only after filtering, so the display and
                                // recording wait for filtered output.
                                activity.totalSampleCount += newSamples;
                                // A non-zero beat[4] marks a new beat, and beat[4] is its sample
                                // position. The record goes into the next ring slot of
                                // beatHistory. Fields 6 to 8 of the new record are also copied
                                // back onto the previous beat.
                                if (beat[4] != 0) {
                                    // The count is pre-incremented, so slot 0 of the ring is
                                    // filled last. beatCount only grows and is reduced modulo
                                    // historyLength (waveLength * 5, 30 at the default 6 s) on
                                    // every access.
                                    System.arraycopy(beat, 0, activity.beatHistory[++activity.beatCount % activity.historyLength], 0, 9);
                                    int[] previousBeat = activity.beatHistory[(activity.beatCount - 1) % activity.historyLength];
                                    int[] latestBeat = activity.beatHistory[activity.beatCount % activity.historyLength];
                                    previousBeat[6] = latestBeat[6];
                                    previousBeat[7] = latestBeat[7];
                                    previousBeat[8] = latestBeat[8];
                                }
                            }
                        } else {
                            // Without base filtering the newest samples are copied unchanged, one
                            // slot per sample, ending at slot filteredCount - 1.
                            int start = activity.filteredCount - newSamples;
                            for (int n = 0; n < newSamples; n++) {
                                int slot = (start + n) % activity.filterBufferLength;
                                activity.filteredOutput1[slot] = activity.filterInput1[slot];
                                activity.filteredOutput2[slot] = activity.filterInput2[slot];
                            }
                            activity.totalSampleCount += newSamples;
                        }
                        // Append the new samples to the recording buffers as big-endian shorts
                        int leftSamples = activity.totalSampleCount - newSamples;
                        // count is still 0 here on this path; it is only incremented in the
                        // services branch. It runs over the newest newSamples samples, and over
                        // none while leftSamples is negative, before the median filter has run.
                        for (; count < newSamples && leftSamples >= 0; count++) {
                            int pos = activity.savedSampleCount;
                            // pos is always even, so pos + 1 stays below 225000; once the buffers
                            // are full, later samples are dropped.
                            if (pos < activity.bufferSeconds * 125) {
                                int slot = (leftSamples + count + activity.filterBufferLength) % activity.filterBufferLength;
                                short value1 = activity.filteredOutput1[slot];
                                short value2 = activity.filteredOutput2[slot];
                                // Each sample is stored high byte first; the save code reverses
                                // each pair.
                                activity.recordBuffer1[pos] = (byte) (value1 >> 8 & 0xff);
                                activity.recordBuffer2[pos] = (byte) (value2 >> 8 & 0xff);
                                pos++;
                                activity.recordBuffer1[pos] = (byte) (value1 & 0xff);
                                activity.recordBuffer2[pos] = (byte) (value2 & 0xff);
                                activity.savedSampleCount = pos + 1;
                            }
                        }
                    }
                }
                activity.updateStatusText();
            }
        };
        this.timer = new Timer();
        this.mTakingPhoto = false;
        this.photoCount = 0;
        this.tipsInfo = "";
        // Handles the photo and settings buttons. Leaving photo mode saves the recording; opening
        // settings drops the link first.
        this.clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int id = v.getId();
                DeviceControlActivity activity = DeviceControlActivity.this;
                if (id != R.id.settings) {
                    if (id == R.id.take_photo) {
                        // Turning photo mode on needs write permission; without it only the
                        // request is made, and a further tap is needed once it is granted.
                        if (!activity.mTakingPhoto) {
                            if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                            } else {
                                activity.photoToggleBtn.setBackgroundColor(Color.RED);
                                activity.mTakingPhoto = true;
                            }
                        } else {
                            activity.photoToggleBtn.setBackgroundColor(Color.rgb(0, 221, 255));
                            activity.mTakingPhoto = false;
                            activity.photoCount = 0;
                            activity.tipsInfo = " ";
                            // Saving is attempted unless the storage state is exactly read-only.
                            // A failure to write is shown, and the recorded samples stay in
                            // memory.
                            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                                    || !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
                                try {
                                    String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                    String folder = "xmf_" + time;
                                    // Both files go into a folder named xmf_ plus the time, under
                                    // the app's external files directory.
                                    FileOutputStream dataStream = new FileOutputStream(new File(activity.getExternalFilesDir(folder), time + ".dat"));
                                    // Interleave both leads as little-endian 16-bit samples
                                    byte[] samples = new byte[activity.savedSampleCount * 2];
                                    // savedSampleCount is a byte count per lead, so two leads need
                                    // twice as many bytes; it is not reset here, so each save
                                    // covers every sample since the buffers were allocated.
                                    // Example: a sample 0x1234 stored as 0x12, 0x34 is written as
                                    // 0x34, 0x12, then the lead II pair follows.
                                    for (int i = 0; i < activity.savedSampleCount; i += 2) {
                                        int out = i * 2;
                                        samples[out + 0] = activity.recordBuffer1[i + 1];
                                        samples[out + 1] = activity.recordBuffer1[i];
                                        samples[out + 2] = activity.recordBuffer2[i + 1];
                                        samples[out + 3] = activity.recordBuffer2[i];
                                    }
                                    dataStream.write(samples);
                                    dataStream.close();
                                    FileOutputStream headerStream = new FileOutputStream(new File(activity.getExternalFilesDir(folder), time + ".hea"));
                                    // WFDB header: record name, 2 signals at 125 Hz and the sample
                                    // count, then one line per lead with format 16, gain
                                    // oneMilliVoltAdc per mV, 16-bit resolution, zero offsets and
                                    // the lead name.
                                    String header = time + " 2 125 " + activity.savedSampleCount / 2 + "\r\n"
                                            + time + ".dat 16 " + activity.oneMilliVoltAdc + " 16 0 0 0 0 I\r\n"
                                            + time + ".dat 16 " + activity.oneMilliVoltAdc + " 16 0 0 0 0 II\r\n";
                                    headerStream.write((header + "#00 F 1970 1111 x2r\n").getBytes());
                                    headerStream.close();
                                    DeviceControlActivity.logDebug("save file");
                                } catch (IOException e) {
                                    Toast.makeText(activity, R.string.recording_not_saved, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        activity.updateStatusText();
                    }
                } else {
                    // Notifications are turned off before the GATT client disconnects.
                    if (activity.bleLinked) {
                        DeviceControlActivity.logDebug("close connect of gatt and service");
                        activity.bleService.enableNotification(false);
                        BluetoothLeService service = activity.bleService;
                        if (service.bluetoothAdapter != null) {
                            BluetoothGatt gatt = service.bluetoothGatt;
                            if (gatt != null) {
                                gatt.disconnect();
                            } else {
                                Log.w("BluetoothLeService", "BluetoothAdapter not initialized");
                            }
                        } else {
                            Log.w("BluetoothLeService", "BluetoothAdapter not initialized");
                        }
                    }
                    // Stops the refresh timer from reconnecting while settings are open.
                    activity.linkRequested = false;
                    activity.bleLinked = false;
                    activity.showStatus(R.string.disconnected);
                    Intent intent = new Intent();
                    intent.setClass(activity, SettingsActivity.class);
                    // Request code 2 is picked up by onActivityResult.
                    activity.startActivityForResult(intent, 2);
                }
            }
        };
        // Stores the bound service, initialises its BluetoothManager and adapter, and connects.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                BluetoothLeService service = ((BluetoothLeService.LocalBinder) binder).getService();
                DeviceControlActivity activity = DeviceControlActivity.this;
                activity.bleService = service;
                boolean initialized;
                // The manager is fetched only if the service has none yet; a null manager or
                // adapter means no Bluetooth.
                if (service.bluetoothManager == null && (service.bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
                    Log.e("BluetoothLeService", "Unable to initialize BluetoothManager.");
                    initialized = false;
                } else if ((service.bluetoothAdapter = service.bluetoothManager.getAdapter()) != null) {
                    initialized = true;
                } else {
                    Log.e("BluetoothLeService", "Unable to obtain a BluetoothAdapter.");
                    initialized = false;
                }
                if (!initialized) {
                    DeviceControlActivity.logDebug("Unable to initialize Bluetooth");
                    // finish only schedules the close; connectDevice below still runs.
                    activity.finish();
                }
                DeviceControlActivity.logDebug("onServiceConnected");
                activity.connectDevice();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Cleared so onResume and the refresh handler stop using the service.
                DeviceControlActivity.this.bleService = null;
                DeviceControlActivity.logDebug("onServiceDisconnected, zz ");
            }
        };
        this.messageHandler = new MessageHandler();
        // Timer tasks run on the Timer's background thread and only post a Message, so all UI work
        // happens in MessageHandler on the looper of the thread that created the activity.
        this.refreshTask = new TimerTask() {
            @Override
            public final void run() {
                Message message = new Message();
                DeviceControlActivity activity = DeviceControlActivity.this;
                message.what = activity.refreshWhat;
                activity.messageHandler.sendMessage(message);
            }
        };
        this.dataTask = new TimerTask() {
            @Override
            public final void run() {
                Message message = new Message();
                DeviceControlActivity activity = DeviceControlActivity.this;
                message.what = activity.waveWhat;
                activity.messageHandler.sendMessage(message);
            }
        };
        this.secondTask = new TimerTask() {
            @Override
            public final void run() {
                Message message = new Message();
                DeviceControlActivity activity = DeviceControlActivity.this;
                message.what = activity.statusWhat;
                activity.messageHandler.sendMessage(message);
            }
        };
        this.spareTask = new TimerTask() {
            @Override
            public final void run() {
                Message message = new Message();
                DeviceControlActivity activity = DeviceControlActivity.this;
                message.what = activity.spareWhat;
                activity.messageHandler.sendMessage(message);
            }
        };
        // Assigned after the tasks are created; the tasks read them only when they run, after
        // onCreate schedules them.
        this.refreshWhat = 1;
        this.waveWhat = 2;
        this.statusWhat = 3;
        this.spareWhat = 5;
        this.permissionCheckEnabled = true;
    }

    /**
     * All debug output of this class goes through here, at error level under one tag.
     */
    public static void logDebug(String message) {
        Log.e("hwlog", message);
    }

    /**
     * Returns a Rect whose top and bottom give a y range for the x range start to end: the view's
     * height-to-width ratio times the span in samples, at 2.5 mV per 125 samples, centred on the
     * viewport's midpoint, with left and right 0. Example: a 1080 by 1800 view, 750 samples and
     * 1380 give 1800 / 1080 * 750 * 27.6 = 34500 counts.
     */
    public final Rect computeMarkerRect(double start, double end) {
        GraphView view = findViewById(R.id.graphA);
        double width = view.getWidth();
        double height = view.getHeight();
        double minY = view.getViewport().getMinY(false);
        double centerY = (view.getViewport().getMaxY(false) + minY) / 2.0;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        // Fall back to the screen size while the view is not laid out yet
        double markerHeight = (height < 100.0 ? heightPixels : height) / (width < 100.0 ? widthPixels : width)
                * (end - start) * this.oneMilliVoltAdc * 2.5 / 125.0;
        int top = (int) (markerHeight / 2.0 + centerY);
        // top is the larger value, matching a viewport whose top lies above its bottom.
        return new Rect(0, top, 0, top - (int) markerHeight);
    }

    /**
     * From Android 12 (API 31) connecting needs the runtime BLUETOOTH_CONNECT permission; earlier
     * versions check BLUETOOTH.
     */
    public final boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 2 is handled in onRequestPermissionsResult, which checks only the first result.
     */
    public final void requestBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH",
                            "android.permission.BLUETOOTH_ADMIN"}, 2);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"}, 2);
        }
    }

    /**
     * Posted to the UI thread because callers such as the receiver and onCreate need not be on it;
     * the bare label stays until the next updateStatusText.
     */
    public final void showStatus(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The connection state stays in the status line that updateStatusText rebuilds
                connectionState = getResources().getString(resourceId);
                statusBar.setText(resourceId);
            }
        });
    }

    /**
     * Order matters: the views and listeners are set before setupGraph touches photoToggleBtn, and
     * loadPreferences builds the buffers before setupGraph. The timers start after 1 s and post to
     * the handler, so their first work runs after onCreate returns.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait, so the view height and width used by computeMarkerRect keep one aspect.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.device_control);

        this.photoToggleBtn = findViewById(R.id.take_photo);
        this.photoToggleBtn.setOnClickListener(this.clickListener);
        findViewById(R.id.settings).setOnClickListener(this.clickListener);

        this.statusBar = findViewById(R.id.status);
        // loadPreferences below replaces this with the stored address.
        this.btDeviceMac = getIntent().getStringExtra("DEVICE_ADDRESS");

        mythis = this;
        // 10 samples every 80 ms is 125 samples per second, the rate all the sample arithmetic
        // here assumes.
        this.timer.schedule(this.refreshTask, 1000L, 300L);
        this.timer.schedule(this.dataTask, 1000L, 80L);
        this.timer.schedule(this.secondTask, 1000L, 1000L);
        this.timer.schedule(this.spareTask, 1000L, 1000L);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then connects.
        bindService(new Intent(this, BluetoothLeService.class), this.serviceConnection, BIND_AUTO_CREATE);
        showStatus(R.string.connecting);

        loadPreferences();
        setupGraph();
    }

    /**
     * Shows connect or disconnect according to bleLinked; the receiver calls invalidateOptionsMenu
     * on link changes to rebuild it.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gatt_services, menu);
        if (this.bleLinked) {
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_disconnect).setVisible(true);
        } else {
            menu.findItem(R.id.menu_connect).setVisible(true);
            menu.findItem(R.id.menu_disconnect).setVisible(false);
        }
        return true;
    }

    /**
     * Cancelling the Timer stops all four tasks.
     */
    @Override
    public final void onDestroy() {
        unbindService(this.serviceConnection);
        this.bleService = null;
        this.timer.cancel();
        this.timer = null;
        super.onDestroy();
    }

    /**
     * Pairs with the registration in onResume.
     */
    @Override
    public final void onPause() {
        super.onPause();
        unregisterReceiver(this.gattReceiver);
    }

    /**
     * Only code 2, Bluetooth, is acted on: a grant re-enables the refresh checks and connects at
     * once. On denial the flag stays as it was, so if the handler cleared it, no further request
     * follows automatically.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getWindow().getContext(), "BLUETOOTH granted", Toast.LENGTH_SHORT).show();
                this.permissionCheckEnabled = true;
                connectDevice();
            } else {
                Toast.makeText(getWindow().getContext(), "BLUETOOTH not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hands the raw and sweep arrays and the two positions to the next instance after a
     * configuration change; loadPreferences reads them back.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        SavedState state = new SavedState();
        state.rawLead1 = this.rawBuffer1;
        state.rawLead2 = this.rawBuffer2;
        state.waveLead1 = this.waveWindow1;
        state.waveLead2 = this.waveWindow2;
        state.displayIndex = this.displayIndex;
        state.rawWriteCount = this.rawWriteCount;
        state.superState = super.onRetainNonConfigurationInstance();
        return state;
    }

    /**
     * Runs the timer messages: refresh updates the status, then requests Bluetooth permission or
     * retries the connection and forces redraws the first three times; wave advances the sweep;
     * status only refreshes the text.
     */
    public final class MessageHandler extends Handler {
        @Override
        public final void handleMessage(Message message) {
            int what = message.what;
            DeviceControlActivity activity = DeviceControlActivity.this;
            if (what == activity.refreshWhat) {
                activity.updateStatusText();
                // While a permission request is in flight, the flag is cleared so the request is
                // not repeated. It is set again when the permission is granted.
                if (!activity.permissionCheckEnabled) {
                    return;
                }
                if (activity.hasBluetoothPermission()) {
                    // Retries only while the service is bound, the link is down and reconnecting
                    // is wanted.
                    if (activity.bleService != null && !activity.bleLinked && activity.linkRequested) {
                        try {
                            DeviceControlActivity.logDebug("handleMessage");
                            activity.connectDevice();
                        } catch (Exception e) {
                            DeviceControlActivity.logDebug(e.toString());
                        }
                    }
                } else {
                    if (!activity.hasBluetoothPermission()) {
                        activity.permissionCheckEnabled = false;
                        activity.requestBluetoothPermission();
                    }
                }
                if (DeviceControlActivity.invalidateCount++ < 3) {
                    activity.findViewById(R.id.graphA).invalidate();
                }
            }
            if (message.what == activity.waveWhat) {
                activity.updateWaveform(true);
            }
            if (message.what == activity.statusWhat) {
                activity.updateStatusText();
            }
            super.handleMessage(message);
        }
    }

    /**
     * Carries the raw and sweep arrays and positions across a configuration change.
     */
    public static final class SavedState {
        public byte[] rawLead1;
        public byte[] rawLead2;
        public short[] waveLead1;
        public short[] waveLead2;
        public int displayIndex;
        public int rawWriteCount;
        public Object superState;
    }
}
