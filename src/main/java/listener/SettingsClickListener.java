/*
 * Dispatches every click of the settings screen on the view's id: the scan button starts
 * DeviceScanActivity, whose pick comes back to SettingsActivity's onActivityResult with request
 * code 1, and the four document links each open a dialog.
 */
package listener;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import hw.app.bleecg.DeviceScanActivity;
import hw.app.bleecg.R;
import hw.app.bleecg.SettingsActivity;

/**
 * The settings screen's one click listener: Scan opens the device list for request 1, and each
 * document link shows its own text.
 */
public class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scan:
                activity.startActivityForResult(new Intent(activity, DeviceScanActivity.class), 1);
                break;
            case R.id.tv_user_agreement:
                showText(R.string.user_agreement, R.string.user_agreement_text);
                break;
            case R.id.tv_withdrawal_agreement:
                showText(R.string.withdrawal_agreement, R.string.withdrawal_agreement_text);
                break;
            case R.id.tv_privacy_policy:
                showText(R.string.privacy_policy, R.string.privacy_policy_text);
                break;
            case R.id.tv_user_mannual:
                showText(R.string.user_manual, R.string.user_manual_text);
                break;
            // Ids not listed are ignored.
            default:
                break;
        }
    }

    /**
     * Both arguments are string resource ids; the OK button has no listener, so it only closes the
     * dialog, and each click builds a new one.
     */
    private void showText(int title, int text) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
