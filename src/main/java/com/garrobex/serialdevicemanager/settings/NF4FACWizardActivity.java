package com.garrobex.serialdevicemanager.settings;

import com.garrobex.serialdevicemanager.MainBroadcastActivity;

/** The FAC wizard screen; isVisible() tells whether one is between onResume and onPause. */
public class NF4FACWizardActivity extends MainBroadcastActivity {
    private static boolean resumed = false;

    public static boolean isVisible() {
        return resumed;
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }
}
