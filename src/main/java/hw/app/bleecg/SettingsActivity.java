/*
 * Edits and persists the app's settings. onCreate reads every value from a private
 * SharedPreferences file into public fields and shows them in check boxes, text fields, a radio
 * group and a seek bar. It attaches listeners that copy each user change straight back into those
 * fields. Nothing is saved while the user edits: only the action bar's home item writes all fields
 * to the file, returns the MAC address and wave length to the caller in a RESULT_OK intent, and
 * finishes. onActivityResult, for request code 1, may replace the MAC address field, and that
 * change is saved on the same home path.
 */
package hw.app.bleecg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 对系统的一些参数进行设置
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Display wave length, loaded with default 6 and edited through the seek bar as progress plus
     * 3, so the bar can never set it below 3.
     */
    public int waveLength;
    public TextView displayWaveLength;
    /**
     * Loaded from preferences and shown read-only; only onActivityResult replaces it, and it is
     * saved and returned to the caller by the home item.
     */
    public String macAddress;
    public String userName;
    /**
     * These initial true values are overwritten in onCreate by the stored values or by each key's
     * own default, several of which are false.
     */
    public boolean filterMuscle = true;
    public boolean filterAc = true;
    public boolean filterBaseline = true;
    public boolean heartBeatBpm = true;
    public boolean heartBeatMs = true;
    public boolean heartBeatS = true;
    public boolean photoAuto = true;
    public boolean photoInterfereCheck = true;
    public boolean usageTips = true;
    /**
     * Stored age and gender code; age falls back to 0 when its text is empty or not a number, and
     * the radio listener writes gender as 0, 1 or 9.
     */
    public int userAge;
    public int userGender;
    /**
     * The file name and keys are read from string resources in onCreate; the same key strings also
     * name the extras of the result intent.
     */
    public String prefFileName;
    public String waveLengthKey;
    public String macAddressKey;
    public String userNameKey;
    public String filterBaselineKey;
    public String filterMuscleKey;
    public String filterAcKey;
    public String heartBeatBpmKey;
    public String heartBeatMsKey;
    public String heartBeatSKey;
    public String photoAutoKey;
    public String photoInterfereCheckKey;
    public String userAgeKey;
    public String userGenderKey;
    public String usageTipsKey;
    /**
     * A single listener built with this activity and shared by the scan button and the four
     * document links; how it tells them apart is decided inside that class.
     */
    public final listener.SettingsClickListener clickListener = new listener.SettingsClickListener(this);

    /**
     * Builds the screen in a fixed order: it wires the check-box listeners, reads the keys and
     * stored values, pushes the values into the views, then sets up the text, radio and seek-bar
     * controls.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.settings_activity);

        Button btnscan = findViewById(R.id.btn_scan);
        btnscan.setOnClickListener(clickListener);

        TextView tvUserAgreement = findViewById(R.id.tv_user_agreement);
        TextView tvWithdrawalAgreement = findViewById(R.id.tv_withdrawal_agreement);
        TextView tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
        TextView tvUserMannual = findViewById(R.id.tv_user_mannual);

        tvUserAgreement.setOnClickListener(clickListener);
        tvWithdrawalAgreement.setOnClickListener(clickListener);
        tvPrivacyPolicy.setOnClickListener(clickListener);
        tvUserMannual.setOnClickListener(clickListener);

        // Each check box only mirrors its state into the matching field; the fields reach storage
        // later, through the home item.
        CheckBox boxFilterBase = findViewById(R.id.checkbox_filter_baseline);
        boxFilterBase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterBaseline = isChecked;
            }
        });

        CheckBox boxFilterMuscle = findViewById(R.id.checkbox_filter_muscle);
        boxFilterMuscle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterMuscle = isChecked;
            }
        });

        CheckBox boxFilterAc = findViewById(R.id.checkbox_filter_ac);
        boxFilterAc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterAc = isChecked;
            }
        });

        CheckBox boxHeatBeatBpm = findViewById(R.id.checkbox_heart_beat_bpm);
        boxHeatBeatBpm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heartBeatBpm = isChecked;
            }
        });

        CheckBox boxHeatBeatMs = findViewById(R.id.checkbox_heart_beat_ms);
        boxHeatBeatMs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heartBeatMs = isChecked;
            }
        });

        CheckBox boxHeatBeatS = findViewById(R.id.checkbox_heart_beat_s);
        boxHeatBeatS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heartBeatS = isChecked;
            }
        });

        CheckBox boxPhotoAuto = findViewById(R.id.photo_auto);
        boxPhotoAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photoAuto = isChecked;
            }
        });

        CheckBox boxUsageTips = findViewById(R.id.checkbox_usage_tips);
        boxUsageTips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usageTips = isChecked;
            }
        });

        CheckBox boxPhotoInterfereCheck = findViewById(R.id.photo_interfere_check);
        boxPhotoInterfereCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photoInterfereCheck = isChecked;
            }
        });

        // The keys must be read before the getSharedPreferences call below, because prefFileName
        // is null until this line runs.
        prefFileName = getResources().getString(R.string.share_file_name);
        waveLengthKey = getResources().getString(R.string.share_wave_length);
        macAddressKey = getResources().getString(R.string.share_mac_address);
        userNameKey = getResources().getString(R.string.share_user_name);
        filterBaselineKey = getResources().getString(R.string.share_filter_base);
        filterMuscleKey = getResources().getString(R.string.share_filter_muscle);
        filterAcKey = getResources().getString(R.string.share_filter_ac);
        heartBeatBpmKey = getResources().getString(R.string.share_heart_beat_bpm);
        heartBeatMsKey = getResources().getString(R.string.share_heart_beat_ms);
        heartBeatSKey = getResources().getString(R.string.share_heart_beat_s);

        photoAutoKey = getResources().getString(R.string.share_photo_auto);
        photoInterfereCheckKey = getResources().getString(R.string.share_photo_interfere_check);
        userAgeKey = getResources().getString(R.string.share_user_age);
        userGenderKey = getResources().getString(R.string.share_user_gender);
        usageTipsKey = getResources().getString(R.string.share_usage_tips);

        SharedPreferences sharePref = getSharedPreferences(prefFileName, MODE_PRIVATE);
        // Defaults for a first run or a missing key: an all-zero MAC text, a single-space name,
        // wave length 6, gender 9 and age 0.
        macAddress = sharePref.getString(macAddressKey, "00:00:00:00:00:00");
        userName = sharePref.getString(userNameKey, " ");
        waveLength = sharePref.getInt(waveLengthKey, 6);
        userGender = sharePref.getInt(userGenderKey, 9);
        userAge = sharePref.getInt(userAgeKey, 0);

        filterBaseline = sharePref.getBoolean(filterBaselineKey, true);
        filterMuscle = sharePref.getBoolean(filterMuscleKey, false);
        filterAc = sharePref.getBoolean(filterAcKey, false);
        heartBeatBpm = sharePref.getBoolean(heartBeatBpmKey, true);
        heartBeatMs = sharePref.getBoolean(heartBeatMsKey, false);
        heartBeatS = sharePref.getBoolean(heartBeatSKey, false);
        photoAuto = sharePref.getBoolean(photoAutoKey, false);
        photoInterfereCheck = sharePref.getBoolean(photoInterfereCheckKey, true);
        usageTips = sharePref.getBoolean(usageTipsKey, false);

        // The listeners are already attached, so each setChecked call can fire its listener, which
        // writes back the value just loaded; the fields stay as loaded.
        boxFilterBase.setChecked(filterBaseline);
        boxFilterMuscle.setChecked(filterMuscle);
        boxFilterAc.setChecked(filterAc);
        boxHeatBeatBpm.setChecked(heartBeatBpm);
        boxHeatBeatMs.setChecked(heartBeatMs);
        boxHeatBeatS.setChecked(heartBeatS);

        boxPhotoAuto.setChecked(photoAuto);
        boxUsageTips.setChecked(usageTips);
        boxPhotoInterfereCheck.setChecked(photoInterfereCheck);

        TextView tvMacAddress = findViewById(R.id.mac_address);
        tvMacAddress.setText(macAddress);

        // The name is set before the watcher is attached, so loading it does not run
        // afterTextChanged.
        final EditText etUserName = findViewById(R.id.edit_user_name);
        etUserName.setText(userName);
        etUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the raw text without trimming, so an emptied field is saved as an empty
                // string, not as the single-space default.
                userName = s.toString();
            }
        });

        // This local shadows the userAge field, hence the explicit this.userAge below and
        // SettingsActivity.this.userAge in the watcher.
        EditText userAge = findViewById(R.id.edit_user_age);
        // Shows the stored age as text; with the default, the field reads 0.
        userAge.setText(this.userAge + "");

        userAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text that fails to parse leaves age at 0: an empty field, 12a, or
                // 99999999999, which overflows int. Text such as 42 becomes 42.
                int age = 0;
                try {
                    age = Integer.parseInt(s.toString());
                } catch (Exception ignored) {
                }
                SettingsActivity.this.userAge = age;
            }
        });
        // The local RadioGroup named userGender shadows the int field, so the listener and the
        // switch below reach the field through SettingsActivity.this or this.
        RadioGroup userGender = findViewById(R.id.user_gender);
        // Gender codes: 0 female, 1 male, 9 not specified
        userGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button id to a code; any other id, such as -1 when the group is
                // cleared, keeps the previous code.
                switch (checkedId) {
                    case R.id.user_gender_male:
                        SettingsActivity.this.userGender = 1;
                        break;
                    case R.id.user_gender_female:
                        SettingsActivity.this.userGender = 0;
                        break;
                    case R.id.user_gender_none:
                        SettingsActivity.this.userGender = 9;
                        break;
                    default:
                        break;
                }
            }
        });

        RadioButton maleGender = findViewById(R.id.user_gender_male);
        RadioButton femaleGender = findViewById(R.id.user_gender_female);
        RadioButton noneGender = findViewById(R.id.user_gender_none);

        // Reflects the loaded code in the buttons: 1 checks male, 0 checks female, and any other
        // stored number shows as the none button.
        switch (this.userGender) {
            case 1:
                maleGender.setChecked(true);
                femaleGender.setChecked(false);
                noneGender.setChecked(false);
                break;
            case 0:
                maleGender.setChecked(false);
                femaleGender.setChecked(true);
                noneGender.setChecked(false);
                break;
            default:
                maleGender.setChecked(false);
                femaleGender.setChecked(false);
                noneGender.setChecked(true);
                break;
        }

        displayWaveLength = findViewById(R.id.display_wave_length);
        // The label is set here because setProgress below runs before the bar's listener exists
        // and so does not update it.
        displayWaveLength.setText(waveLength + "");
        SeekBar seekBarWaveLength = findViewById(R.id.seekBar_display_wave_length);
        // The bar counts from 0 while lengths start at 3, so the offset is 3: the default 6 sits
        // at progress 3.
        seekBarWaveLength.setProgress(waveLength - 3);
        seekBarWaveLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverses the offset: progress 0 gives 3 and progress 5 gives 8; the label and
                // field change on every move, whether or not the user made it.
                int wl = progress + 3;
                displayWaveLength.setText(wl + "");
                waveLength = wl;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Only the home-as-up display flag is set; all other flags stay as they were.
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme gives no action bar; the up arrow set
        // here is what sends android.R.id.home, the only save path, to onOptionsItemSelected.
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.action_settings));
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    /**
     * Handles the result of a screen started with request code 1; a non-OK result or any other
     * code changes nothing.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 1:
                // Reads the device name and MAC from the result extras, so this branch needs data
                // that carries extras.
                Bundle bundle = data.getExtras();
                String name = bundle.getString("name");
                // Only a device whose name equals the string resource is accepted; any other name
                // shows the invalid-device notice and leaves the MAC as it was.
                if (getResources().getString(R.string.xmf_name).equals(name)) {
                    String mac = bundle.getString("mac");
                    // Choosing the device already stored only shows a notice. A different MAC
                    // replaces the field and the label, but it reaches storage only when the user
                    // leaves through the home item.
                    if (macAddress.equals(mac))
                        Toast.makeText(getWindow().getContext(), getResources().getString(R.string.notice_same_xiaomifeng), Toast.LENGTH_LONG).show();
                    else {
                        macAddress = mac;
                        TextView tvMacAddress = findViewById(R.id.mac_address);
                        tvMacAddress.setText(macAddress);
                        Toast.makeText(getWindow().getContext(), getResources().getString(R.string.notice_new_xiaomifeng), Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(getWindow().getContext(), getResources().getString(R.string.notice_invalid_xiaomifeng), Toast.LENGTH_LONG).show();
                break;
            default:
                break;

        }
    }

    /**
     * Adds the settings menu, which holds the help item handled below; returning true makes the
     * menu show.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    /**
     * Home saves and finishes, help opens HelpActivity without saving anything, and every other
     * item goes to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Writes every field back under its key, including values the user never touched,
                // so the file holds a full set of settings after this branch.
                SharedPreferences sharePref = getSharedPreferences(prefFileName, MODE_PRIVATE);
                SharedPreferences.Editor spEditor = sharePref.edit();
                spEditor.putString(macAddressKey, macAddress);
                spEditor.putString(userNameKey, userName);
                spEditor.putInt(waveLengthKey, waveLength);

                spEditor.putBoolean(filterBaselineKey, filterBaseline);
                spEditor.putBoolean(filterMuscleKey, filterMuscle);
                spEditor.putBoolean(filterAcKey, filterAc);
                spEditor.putBoolean(heartBeatBpmKey, heartBeatBpm);
                spEditor.putBoolean(heartBeatMsKey, heartBeatMs);
                spEditor.putBoolean(heartBeatSKey, heartBeatS);

                spEditor.putBoolean(photoAutoKey, photoAuto);
                spEditor.putBoolean(photoInterfereCheckKey, photoInterfereCheck);
                spEditor.putInt(userAgeKey, userAge);
                spEditor.putInt(userGenderKey, userGender);
                spEditor.putBoolean(usageTipsKey, usageTips);
                // apply updates the in-memory preferences at once and writes the file in the
                // background, so code in the same process reads the new values right after finish.
                spEditor.apply();
                intent = new Intent();
                // Only the MAC and wave length go back in the result, keyed by the same preference
                // key strings, so the caller must look them up with those keys.
                intent.putExtra(macAddressKey, macAddress);
                intent.putExtra(waveLengthKey, waveLength);
                setResult(RESULT_OK, intent);
                finish();
                break;

            case R.id.menu_help:
                intent = new Intent();
                intent.setClass(SettingsActivity.this, HelpActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only from the home branch, after the result has been set and finish has been
        // called.
        return false;
    }
}
