package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the NF4 PACS profile settings of the reader given as "address"; the wizard preference
 * opens the PAC wizard, and Back goes to the fragment.
 */
public class NF4PAcSettingsActivitySDM extends AppCompatActivity {
    public interface OnBackPressedListener {
        void onBackPressed();
    }

    NF4PacSettingsFragmentSDM fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("NF4 PACS profile");
        fragment = new NF4PacSettingsFragmentSDM();
        fragment.setConnectedDeviceAddress(getIntent().getStringExtra("address"));
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        fragment.findPreference(NF4PacSettingsFragmentSDM.wizardPrefKey).setOnPreferenceClickListener(p -> {
            fragment.launchPacWizard();
            return true;
        });
    }

    @Override
    public void onBackPressed() {
        fragment.onBackPressed();
    }
}
