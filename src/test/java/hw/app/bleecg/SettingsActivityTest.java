/*
 * Robolectric tests of SettingsActivity and the screens it opens. Launched for result from the ECG
 * screen, it shows stored values, saves edits on the home button and returns an intent that the
 * ECG screen rebuilds from. The scan test runs DeviceScanActivity against an advertising EcgDevice
 * and feeds the picked result back to check which devices the settings accept. The other tests
 * open each document dialog and the help screen.
 */
package hw.app.bleecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.EcgDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The read side of the same preferences file that the ECG screen and Phone.prepare use.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.share_file_name), 0);
    }

    /**
     * Builds SettingsActivity through onResume with no intent, for tests that don't need the ECG
     * screen.
     */
    SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void settingsOpenFromTheEcgScreenAndHomeSavesWhatTheEcgScreenRebuildsFrom() {
        // The user name is committed before anything opens, so the settings screen can only show
        // it from storage.
        prefs().edit().putString(app.getString(R.string.share_user_name), "Ann").commit();
        Phone.prepare(true, true, Phone.MAC);
        DeviceControlActivity ecg = DeviceControlActivityTest.quiet(Phone.launch().get());
        // Opening settings drops the Bluetooth link and starts settings for result with request
        // code 2.
        ecg.findViewById(R.id.settings).performClick();
        assertFalse(ecg.bleLinked);
        ShadowActivity.IntentForResult started = shadowOf(ecg).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);

        // Built from the started intent, so it runs as the ECG screen launched it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        assertEquals(app.getString(R.string.action_settings), settings.getSupportActionBar().getTitle());
        assertEquals("Ann", ((EditText) settings.findViewById(R.id.edit_user_name)).getText().toString());
        ((SeekBar) settings.findViewById(R.id.seekBar_display_wave_length)).setProgress(5);
        ((CheckBox) settings.findViewById(R.id.checkbox_heart_beat_ms)).setChecked(true);
        ((EditText) settings.findViewById(R.id.edit_user_age)).setText("42");
        // Home saves every field and finishes: progress 5 is stored as wave length 8, and the age
        // text 42 as an int.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertEquals(8, prefs().getInt(app.getString(R.string.share_wave_length), 0));
        assertTrue(prefs().getBoolean(app.getString(R.string.share_heart_beat_ms), false));
        assertEquals(42, prefs().getInt(app.getString(R.string.share_user_age), 0));
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(8, result.getIntExtra(app.getString(R.string.share_wave_length), 0));

        // Handing the result back makes the ECG screen rebuild: wave length 8 at 125 samples a
        // second gives 1000 screen samples and the viewport's right edge, and the ms and age
        // settings reach the series and the graph.
        shadowOf(ecg).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(1000, ecg.screenSamples);
        assertEquals(1000, ecg.mRealtimeGraphView.getViewport().currentViewport.right, 0);
        assertTrue(ecg.leadISeries.showMs);
        assertEquals(42, ecg.mRealtimeGraphView.userAge);
    }

    @Test
    public void scanPairsOnlyTheConfiguredDevice() {
        // The stored address differs from Phone.MAC, so the first pick counts as a new device.
        EcgDevice device = Phone.prepare(true, true, "00:00:00:00:00:00");
        SettingsActivity settings = open();
        settings.findViewById(R.id.btn_scan).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Scan is started for result with request code 1, distinct from the ECG screen's 2.
        assertEquals(1, started.requestCode);

        // The device list shows the stand-in once, however often it answers
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, started.intent).setup().get();
        // Two advertisements from one address must give a single list entry, with name and address
        // on two lines.
        device.advertise();
        device.advertise();
        ListView list = scan.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.xmf_name) + "\n" + Phone.MAC, list.getAdapter().getItem(0));
        // Clicking the entry finishes the scan with its name and address as extras.
        shadowOf(list).performItemClick(0);
        Intent picked = shadowOf(scan).getResultIntent();
        assertEquals(app.getString(R.string.xmf_name), picked.getStringExtra("name"));

        // The same pick is delivered twice: first a new address is taken, then the same one is
        // only noted; a device with another name is refused and the address kept.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, picked);
        assertEquals(Phone.MAC, ((TextView) settings.findViewById(R.id.mac_address)).getText().toString());
        assertEquals(app.getString(R.string.notice_new_xiaomifeng), ShadowToast.getTextOfLatestToast());
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, picked);
        assertEquals(app.getString(R.string.notice_same_xiaomifeng), ShadowToast.getTextOfLatestToast());
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("name", "Other").putExtra("mac", "01:02:03:04:05:06"));
        assertEquals(app.getString(R.string.notice_invalid_xiaomifeng), ShadowToast.getTextOfLatestToast());
        assertEquals(Phone.MAC, ((TextView) settings.findViewById(R.id.mac_address)).getText().toString());

        // Home saves the picked address, and a newly launched ECG screen then links to the device
        // prepared above.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(Phone.MAC, prefs().getString(app.getString(R.string.share_mac_address), null));
        assertTrue(DeviceControlActivityTest.quiet(Phone.launch().get()).bleLinked);
    }

    @Test
    public void eachDocumentLinkShowsItsOwnText() {
        SettingsActivity settings = open();
        int[] links = {R.id.tv_user_agreement, R.id.tv_withdrawal_agreement, R.id.tv_privacy_policy, R.id.tv_user_mannual};
        int[] texts = {R.string.user_agreement_text, R.string.withdrawal_agreement_text, R.string.privacy_policy_text, R.string.user_manual_text};
        for (int k = 0; k < 4; k++) {
            settings.findViewById(links[k]).performClick();
            // Idling lets a posted dialog show before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(texts[k]), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Each dialog is dismissed before the next click, so the next isShowing check applies
            // to the newly opened one.
            dialog.dismiss();
        }
    }

    @Test
    public void helpOpensTheHelpScreen() {
        SettingsActivity settings = open();
        shadowOf(settings).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The help text view is expected as the first child of the content frame.
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.help_text), text.getText().toString());
    }
}
