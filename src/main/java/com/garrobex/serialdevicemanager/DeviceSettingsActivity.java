package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.settings.CommonSettingsFragmentSDM;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

/**
 * Settings of the scanner given as "address" (SettingsFragment), or without an address the common
 * settings of all scanners. Behind the settings password when one is set.
 */
public class DeviceSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String address = getIntent().getStringExtra("address");
        setTitle(address != null ? "Scanner settings" : "Common settings");
        if (savedInstanceState == null)
            askPassword(this, () -> getFragmentManager().beginTransaction().replace(android.R.id.content,
                    address != null ? SettingsFragment.newInstance(address) : new CommonSettingsFragmentSDM()).commit());
    }

    /**
     * Runs onOk at once when no settings password is enabled (setSDMSettingsPassword); else asks
     * for it, and a wrong or cancelled password closes the activity.
     */
    static void askPassword(Activity activity, Runnable onOk) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String phrase = prefs.getString("sdm_settings_phrase", "");
        if (!prefs.getBoolean("sdm_settings_password_enabled", false)) {
            onOk.run();
            return;
        }
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle("Settings password")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (input.getText().toString().equals(phrase)) {
                        onOk.run();
                    } else {
                        ToastSdm.toastInfo(activity, "Wrong password", Toast.LENGTH_SHORT);
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> activity.finish())
                .show();
    }
}
