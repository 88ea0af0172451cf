package com.garrobex.serialdevicemanager;

import android.os.Bundle;
import android.preference.Preference;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

/**
 * Settings of the built-in reader in slot "scanner_index"; on leaving, they are saved and handed
 * to the reader. Behind the settings password when one is set.
 */
public class BuildInReaderSettingsActivity extends AppCompatActivity {
    public int scannerIndex;
    BuildInReaderSettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Built-in reader settings");
        scannerIndex = getIntent().getIntExtra("scanner_index", 0);
        DeviceSettingsActivity.askPassword(this, () -> {
            fragment = new BuildInReaderSettingsFragment();
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
            onClick("pref_write_epc", fragment::requestWriteTag);
            onClick("pref_send_command", fragment::startSendCommandActivityRequest);
        });
    }

    /** The reader type decides which preferences stay on the screen. */
    void onClick(String key, Runnable action) {
        Preference p = fragment.findPreference(key);
        if (p != null) p.setOnPreferenceClickListener(pref -> {
            action.run();
            return true;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fragment == null) return;
        fragment.savePreferences();
        SdmSingleton.getInstance().updateBuiltInSettings(scannerIndex);
    }
}
