/*
 * Shows the preferences declared in trigger_pref_sdm in a plain PreferenceFragment, which stores
 * them in its shared preferences; no code in this class reads or checks them.
 */
package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.R;

/** Whether a hardware key of this device triggers scans, and which key. */
public class TriggerSettingsActivitySDM extends AppCompatActivity {
    public static class TriggerFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.trigger_pref_sdm);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Triggers");
        // Skipped after recreation, since the framework has restored the fragment already.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new TriggerFragment()).commit();
    }
}
