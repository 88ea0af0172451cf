/*
 * Shows the preferences from scan_modification_pref_sdm and, while the fragment is resumed, passes
 * each changed key to storeInt. INT_KEYS pairs each text key with its int key; storeInt ignores
 * keys not listed there.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.R;

/**
 * Clipping, leading zeros, device name, FAC filter and scan collecting. The typed numbers are also
 * stored as ints under the keys the scan path reads (filter_clip_at_start/end_sdm, pref_collect_time).
 */
public class ScanModificationSettingsActivitySDM extends AppCompatActivity {
    public static class ScanModificationFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.scan_modification_pref_sdm);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only between onResume and onPause, so a value changed while this screen
            // is not showing is not copied to its int key.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            storeInt(prefs, key);
        }
    }

    /**
     * Each pair is {text preference key, int key the value is copied to}.
     */
    static final String[][] INT_KEYS = {{"clip_at_start_sdm", "filter_clip_at_start_sdm"},
            {"clip_at_end_sdm", "filter_clip_at_end_sdm"}, {"collect_time_sdm", "pref_collect_time"}};

    static void storeInt(SharedPreferences prefs, String key) {
        for (String[] k : INT_KEYS) {
            if (!k[0].equals(key)) continue;
            int value;
            try {
                // Blank or non-numeric input becomes 0; for example " 12 " gives 12 after trim,
                // and "abc" gives 0.
                value = Integer.parseInt(prefs.getString(key, "0").trim());
            } catch (NumberFormatException e) {
                value = 0;
            }
            // Negatives clamp to 0, so "-3" stores 0; writing k[1] fires the listener again, but
            // k[1] is no text key, so nothing further happens.
            prefs.edit().putInt(k[1], Math.max(value, 0)).apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Scan modification");
        // Skipped after recreation, when the restored fragment already fills the content view.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new ScanModificationFragment()).commit();
    }
}
