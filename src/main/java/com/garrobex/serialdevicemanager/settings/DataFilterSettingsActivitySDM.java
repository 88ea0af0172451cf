/*
 * Shows DataFilterSettingsFragmentSDM full-screen and lets a registered listener take over Back.
 * Once one is set, Back calls only the listener, so the activity closes only if that listener
 * finishes it.
 */
package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Hosts the data filter settings; Back goes to the fragment, which saves and closes. */
public class DataFilterSettingsActivitySDM extends AppCompatActivity {
    public interface OnBackPressedListener {
        void onBackPressed();
    }

    private OnBackPressedListener onBackPressedListener;

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Data filters");
        // Added only on a fresh start; after recreation the framework restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new DataFilterSettingsFragmentSDM()).commit();
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null) onBackPressedListener.onBackPressed();
        else super.onBackPressed();
    }
}
