/*
 * Robolectric tests drive DeviceControlActivity against the EcgDevice that Phone.prepare creates,
 * launching it with Phone.launch. Most tests first call quiet to stop the activity's own timers.
 * They then feed it through packet, which notifies one hand-built 44-byte packet and runs one wave
 * step, or through stream, which advances the looper clock so the device's own 80 ms tick supplies
 * the packets. Assertions read the activity's fields, status text, menu, shared preferences, and
 * the files and media store entries it writes. Settings that change processing are committed
 * before launch.
 */
package hw.app.bleecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import device.EcgDevice;
import hw.app.gview.GraphView;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {
    /**
     * The Robolectric application whose shared preferences, permissions and started activities the
     * tests set up and inspect.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns an editor, not the preferences, so callers must commit; each test commits before
     * Phone.launch so the values are in place when the activity starts.
     */
    SharedPreferences.Editor prefs() {
        return app.getSharedPreferences(app.getString(R.string.share_file_name), 0).edit();
    }

    /**
     * Runs every task already due on the main looper without moving its clock, so delayed posts
     * such as the device's 80 ms tick stay pending.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh menu on each call, so item visibility reflects the activity's state at that
     * moment.
     */
    static Menu menu(DeviceControlActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static String status(DeviceControlActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    // The timers run in real time: tests stop them and send the wave message themselves
    static DeviceControlActivity quiet(DeviceControlActivity activity) {
        // Timer.cancel discards every task scheduled on that timer; clearing the handler then
        // drops wave and refresh messages already queued, so only the test's own messages run.
        activity.timer.cancel();
        activity.messageHandler.removeCallbacksAndMessages(null);
        return activity;
    }

    // One device packet of the given type, 10 samples of each lead, then one 80 ms wave step
    static void packet(EcgDevice device, DeviceControlActivity activity, byte[] header, int lead1, int lead2) {
        byte[] b = Arrays.copyOf(header, 44);
        for (int k = 0; k < 10; k++) {
            // Each sample is stored big-endian and cut to 16 bits: 1000 becomes 0x03 0xe8, and
            // 12000 becomes 0x2e 0xe0.
            b[4 + 2 * k] = (byte) (lead1 >> 8);
            b[5 + 2 * k] = (byte) lead1;
            b[24 + 2 * k] = (byte) (lead2 >> 8);
            b[25 + 2 * k] = (byte) lead2;
        }
        // notify hands the packet straight to the GATT callback, and idle then delivers whatever
        // that callback posted to the main looper before the wave step runs.
        device.notify(b);
        idle();
        activity.messageHandler.sendEmptyMessage(activity.waveWhat);
        idle();
    }

    // The stand-in's own stream for the given number of 80 ms steps
    static void stream(DeviceControlActivity activity, int steps) {
        for (int k = 0; k < steps; k++) {
            // Advancing the clock by 80 ms lets the device's own tick fire once and send its next
            // packet, which the wave message then consumes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
            activity.messageHandler.sendEmptyMessage(activity.waveWhat);
            idle();
        }
    }

    @Test
    public void startShowsTheEcgScreenBindsTheServiceAndStartsTheTimers() {
        // The stored address differs from Phone.MAC and the returned device is dropped, so no
        // device answers and the status stays at connecting.
        Phone.prepare(true, true, "00:00:00:00:00:00");
        DeviceControlActivity activity = Phone.launch().get();
        assertNotNull(activity.bleService);
        assertTrue(activity.mRealtimeGraphView.seriesList.containsAll(Arrays.asList(activity.leadISeries,
                activity.leadIISeries, activity.leadIIISeries, activity.leadAVRSeries, activity.leadAVLSeries, activity.leadAVFSeries)));
        assertEquals("AVF", activity.leadAVFSeries.title);
        assertTrue(status(activity).startsWith(app.getString(R.string.xmf_name) + ": " + app.getString(R.string.connecting)));
        // TimerTask.cancel returns true only for a task that was scheduled and not yet cancelled,
        // so these prove both tasks were started; the calls also stop them for the rest of the
        // test.
        assertTrue(activity.dataTask.cancel());
        assertTrue(activity.refreshTask.cancel());
    }

    @Test
    public void connectsToTheStoredDeviceAndDisconnectsFromTheMenu() {
        EcgDevice device = Phone.prepare(true, true, Phone.MAC);
        DeviceControlActivity activity = quiet(Phone.launch().get());
        assertTrue(activity.bleLinked);
        assertTrue(status(activity).contains(app.getString(R.string.connected)));
        assertTrue(menu(activity).findItem(R.id.menu_disconnect).isVisible());
        assertFalse(menu(activity).findItem(R.id.menu_connect).isVisible());
        // Service discovery found 4 characteristics in 2 services and switched notifications on
        assertEquals(2, activity.bleService.gattCharacteristics.size());
        assertTrue(device.isStreaming());

        shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        idle();
        assertFalse(activity.bleLinked);
        assertTrue(status(activity).contains(app.getString(R.string.disconnected)));
        assertTrue(menu(activity).findItem(R.id.menu_connect).isVisible());
        // The 300 ms refresh connects again while the link is wanted, and so does menu Connect
        activity.messageHandler.sendEmptyMessage(activity.refreshWhat);
        idle();
        assertTrue(activity.bleLinked);
        // Disconnect and Connect are clicked with no refresh message between them, so the link
        // must come back from the menu alone.
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        shadowOf(activity).clickMenuItem(R.id.menu_connect);
        idle();
        assertTrue(activity.bleLinked);
    }

    @Test
    public void asksForThePermissionThenForBluetooth() {
        // Neither the permissions nor Bluetooth are available, so launch can only request
        // BLUETOOTH_CONNECT and must not link.
        Phone.prepare(false, false, Phone.MAC);
        DeviceControlActivity activity = quiet(Phone.launch().get());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.BLUETOOTH_CONNECT"));
        assertFalse(activity.bleLinked);
        // The 300 ms refresh asks once and not again while the request is open
        activity.messageHandler.sendEmptyMessage(activity.refreshWhat);
        idle();
        // Getting the same request object back after a second refresh shows that no new request
        // was made while the first was unanswered.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        activity.messageHandler.sendEmptyMessage(activity.refreshWhat);
        idle();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // The permission is granted in the shadow before the callback, which gets request code 2
        // and grant result 0 (PERMISSION_GRANTED), so a check inside the callback sees it.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        activity.onRequestPermissionsResult(2, new String[]{"android.permission.BLUETOOTH_CONNECT"}, new int[]{0});
        // Bluetooth is still off, so the grant leads to the system prompt to enable the adapter
        // rather than to a connection.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", prompt.getAction());
        // Granted, the refresh tries to connect again
        activity.messageHandler.sendEmptyMessage(activity.refreshWhat);
        idle();
        // Bluetooth stays off, so each refresh raises the enable prompt again.
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void deviceMessagesReachTheStatusTheSettingsAndTheDevice() throws Exception {
        EcgDevice device = Phone.prepare(true, true, Phone.MAC);
        DeviceControlActivity activity = quiet(Phone.launch().get());
        // Taken before calibration, so the rebuild can be checked not to add series.
        int series = activity.mRealtimeGraphView.seriesList.size();

        // Calibration: another 1 mV value is stored and the graph rebuilt from it
        packet(device, activity, new byte[]{1, activity.bandMask, 0x05, (byte) 0xdc}, 0, 0);
        assertEquals(1500, app.getSharedPreferences(app.getString(R.string.share_file_name), 0)
                .getInt(app.getString(R.string.share_1mv_value), 0));
        assertEquals(1500, activity.mRealtimeGraphView.oneMilliVolt);
        assertEquals(series, activity.mRealtimeGraphView.seriesList.size());

        // A filter echo that differs from bandMask makes the app send bandMask
        packet(device, activity, new byte[]{2, 0, 0}, 0, 0);
        // In a type 2 packet the echoed filter is byte 2, padded to 0 here, so it differs from
        // bandMask unless bandMask is itself 0.
        assertArrayEquals(new byte[]{activity.bandMask}, shadowOf(device.gatt).getLatestWrittenBytes());

        // Battery ADC readings go in header bytes 2 and 3, each paired with the level it should
        // produce: 760 full, 730 normal, 715 low, 700 very low.
        int[] battery = {760, 730, 715, 700};
        int[] level = {R.string.label_battery_full, R.string.label_battery_normal, R.string.label_battery_low, R.string.label_battery_very_low};
        for (int k = 0; k < 4; k++) {
            packet(device, activity, new byte[]{5, 0, (byte) (battery[k] >> 8), (byte) battery[k]}, 0, 0);
            assertTrue(status(activity).contains(app.getString(R.string.label_battery) + app.getString(level[k]) + " "));
        }

        // A type 3 header reports dropped data in bytes 2 and 3, here 5.
        packet(device, activity, new byte[]{3, 0, 0, 5}, 0, 0);
        assertTrue(status(activity).contains(app.getString(R.string.label_data_drop) + 5));

        // Another app's packet does not reach the receiver
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Sent from another package's context with a count of 7; the status still showing 5 proves
        // the receiver ignored it.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("hw.app.bleecg.ACTION_DATA_AVAILABLE")
                .putExtra("hw.app.bleecg.EXTRA_BYTES", new byte[]{3, 0, 0, 7}));
        idle();
        assertTrue(status(activity).contains(app.getString(R.string.label_data_drop) + 5));
    }

    @Test
    public void packetsBecomeTheSixTracesClippedAndRecordedAndTheSweepWraps() {
        // The exact values asserted below hold with this setting committed as off before launch.
        prefs().putBoolean(app.getString(R.string.share_filter_base), false).commit();
        EcgDevice device = Phone.prepare(true, true, Phone.MAC);
        DeviceControlActivity activity = quiet(Phone.launch().get());
        // Lead II at 12000 is beyond 7 mV (9660 at 1380 per mV)
        packet(device, activity, new byte[4], 1000, 12000);
        // The values follow from I = 1000 and II clipped to 9660: III = II − I = 8660, and aVR =
        // −(I + II) / 2 = −5330.
        assertEquals(10, activity.leadISeries.points.length);
        assertEquals(1000, activity.leadISeries.points[9].y, 0);
        assertEquals(9660, activity.leadIISeries.points[9].y, 0);
        assertEquals(8660, activity.leadIIISeries.points[9].y, 0);
        assertEquals(-5330, activity.leadAVRSeries.points[9].y, 0);
        // The 20 saved samples are 10 from each lead of one packet, and the record buffer starts
        // with lead I's first sample, big-endian 0x03 0xe8.
        assertEquals(20, activity.savedSampleCount);
        assertEquals(0x03, activity.recordBuffer1[0]);
        assertEquals((byte) 0xe8, activity.recordBuffer1[1]);

        for (int k = 1; k < 76; k++) {
            packet(device, activity, new byte[4], 1000, 12000);
        }
        assertEquals(760, activity.displayIndex);
        assertEquals(10, activity.leadISeries.points.length);
        assertEquals(730, activity.peakISeries.points.length);
    }

    @Test
    public void beatsGiveTheHeartRateAndTheAveragesAtEachSweepStart() {
        prefs().putBoolean(app.getString(R.string.share_heart_beat_bpm), true).commit();
        Phone.prepare(true, true, Phone.MAC);
        DeviceControlActivity activity = quiet(Phone.launch().get());
        // Up to just after the first sweep start at 6 s; the stand-in beats every 100 samples
        stream(activity, 90);
        for (int k = 1; k < 5; k++) {
            // beatHistory is a ring indexed by beatCount modulo historyLength; the loop needs
            // beatCount to be at least 5, since a negative index would throw, and consecutive
            // beat[4] positions must lie 100 samples apart.
            int[] beat = activity.beatHistory[(activity.beatCount - k) % activity.historyLength];
            int[] previous = activity.beatHistory[(activity.beatCount - k - 1) % activity.historyLength];
            assertEquals(100, beat[4] - previous[4]);
        }
        GraphView graph = activity.mRealtimeGraphView;
        assertEquals(800, graph.ttbpTtbfGradient);
        assertTrue(graph.ntbtAvgMaxGradient > 60 && graph.ntbtAvgMaxGradient < 120);
        assertTrue(graph.ttbpAvgMaxGradient > 350 && graph.ttbpAvgMaxGradient < 450);
        assertTrue(graph.electricityAxisAngle > 30 && graph.electricityAxisAngle < 70);
        assertTrue(activity.leadISeries.beatCount > 0);

        // heartRate takes the interval in samples: 100 samples at 125 per second is 0.8 s, so 60 /
        // 0.8 = 75 bpm, 800 ms and 0.80 s.
        assertEquals("75bpm", activity.leadISeries.heartRate(100));
        activity.leadISeries.showMs = true;
        activity.leadISeries.showSeconds = true;
        assertEquals("75bpm 800ms 0.80s", activity.leadISeries.heartRate(100));
    }

    // Runs one whole sweep of lead II samples: 4 samples beyond 6 mV, a trembling one, or a clean one
    static void sweep(EcgDevice device, DeviceControlActivity activity, int kind) {
        for (int k = 0; k < 76; k++) {
            int lead2 = kind == 1 && k < 4 ? 9000 : kind == 2 ? (k % 2 == 0 ? 1000 : -1000) : 100;
            packet(device, activity, new byte[4], 0, lead2);
        }
    }

    @Test
    public void anInterferingSweepIsFlaggedAndNotPhotographed() {
        prefs().putBoolean(app.getString(R.string.share_filter_base), false)
                .putBoolean(app.getString(R.string.share_photo_interfere_check), true).commit();
        EcgDevice device = Phone.prepare(true, true, Phone.MAC);
        DeviceControlActivity activity = quiet(Phone.launch().get());
        activity.findViewById(R.id.take_photo).performClick();
        sweep(device, activity, 1);
        assertTrue(status(activity).endsWith(app.getString(R.string.label_skip) + app.getString(R.string.label_too_much_extra_data)));
        assertEquals(0, activity.photoCount);
        sweep(device, activity, 2);
        assertTrue(status(activity).endsWith(app.getString(R.string.label_skip) + app.getString(R.string.label_tremble)));
        assertEquals(0, activity.photoCount);
    }

    @Test
    public void photoModeSavesEachCleanSweepAndTheRecording() throws Exception {
        prefs().putBoolean(app.getString(R.string.share_filter_base), false).commit();
        EcgDevice device = Phone.prepare(true, true, Phone.MAC);
        DeviceControlActivity activity = quiet(Phone.launch().get());
        // The media store keeps the JPEG of the inserted image
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Inserts are given id 1, so the image URI is EXTERNAL_CONTENT_URI/1, where the output
        // stream below is registered.
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), jpeg);
        activity.findViewById(R.id.take_photo).performClick();
        assertTrue(activity.mTakingPhoto);
        sweep(device, activity, 0);
        assertEquals(1, activity.photoCount);
        // 0xff 0xd8 is the JPEG start-of-image marker, so the bytes written are a JPEG.
        assertEquals((byte) 0xff, jpeg.toByteArray()[0]);
        assertEquals((byte) 0xd8, jpeg.toByteArray()[1]);
        assertTrue(status(activity).contains(app.getString(R.string.label_take_photo_count) + 1));

        // The second click ends photo mode and writes the recording under the app's external files
        // directory.
        activity.findViewById(R.id.take_photo).performClick();
        assertFalse(activity.mTakingPhoto);
        File[] folders = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("xmf_"));
        assertEquals(1, folders.length);
        // The record name is the folder name after its xmf_ prefix, and both files are named after
        // it.
        String record = folders[0].getName().substring(4);
        byte[] dat = Files.readAllBytes(new File(folders[0], record + ".dat").toPath());
        // 760 samples of two 16-bit leads: 760 × 2 × 2 = 3040 bytes.
        assertEquals(760 * 4, dat.length);
        // The first frame is lead I 0 and then lead II 100, each little-endian, unlike the
        // big-endian packets.
        assertArrayEquals(new byte[]{0, 0, 100, 0}, Arrays.copyOf(dat, 4));
        String hea = new String(Files.readAllBytes(new File(folders[0], record + ".hea").toPath()));
        assertTrue(hea.startsWith(record + " 2 125 760\r\n" + record + ".dat 16 1380 16 0 0 0 0 I\r\n"));

        // A photo that the media store fails to keep is shown and not counted
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"),
                new ByteArrayOutputStream() {
                    @Override
                    public void close() throws IOException {
                        throw new IOException("storage full");
                    }
                });
        // This click opens photo mode again, and the count of 0 asserted afterwards shows that the
        // count restarts with it.
        activity.findViewById(R.id.take_photo).performClick();
        sweep(device, activity, 0);
        assertEquals(0, activity.photoCount);
        assertEquals(app.getString(R.string.photo_not_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoPhotoSettingStartsPhotoModeAtOnce() {
        prefs().putBoolean(app.getString(R.string.share_photo_auto), true).commit();
        Phone.prepare(true, true, "00:00:00:00:00:00");
        assertTrue(quiet(Phone.launch().get()).mTakingPhoto);
    }

    @Test
    public void aDragOnTheGraphMovesTheViewport() {
        Phone.prepare(true, true, "00:00:00:00:00:00");
        DeviceControlActivity activity = quiet(Phone.launch().get());
        GraphView graph = activity.mRealtimeGraphView;
        GraphView.RectD viewport = graph.getViewport().currentViewport;
        double left = viewport.left;
        double top = viewport.top;
        long time = SystemClock.uptimeMillis();
        // The finger goes from (200, 200) to (100, 300) in two moves, that is 100 px left and 100
        // px down.
        graph.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 200, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 150, 250, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 100, 300, 0));
        // Dragged left and down: later samples and higher values come into view
        assertTrue(viewport.left > left);
        assertTrue(viewport.top > top);
    }

    @Test
    public void aConfigurationChangeKeepsTheSweep() {
        EcgDevice device = Phone.prepare(true, true, Phone.MAC);
        ActivityController<DeviceControlActivity> controller = Phone.launch();
        DeviceControlActivity activity = quiet(controller.get());
        packet(device, activity, new byte[4], 1000, 1000);
        short[] sweep = activity.waveWindow1;
        int displayIndex = activity.displayIndex;
        // recreate destroys the activity and builds a new one; the same array instance and index
        // carrying over shows the sweep is kept across the change rather than rebuilt.
        DeviceControlActivity next = quiet(controller.recreate().get());
        assertSame(sweep, next.waveWindow1);
        assertEquals(displayIndex, next.displayIndex);
    }
}
