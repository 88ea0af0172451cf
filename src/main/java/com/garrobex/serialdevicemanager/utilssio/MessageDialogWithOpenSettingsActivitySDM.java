package com.garrobex.serialdevicemanager.utilssio;

import android.os.Bundle;

import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

/** The message, with a button that opens the settings of the device given as "Address". */
public class MessageDialogWithOpenSettingsActivitySDM extends MessageDialogActivitySDM {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOtherButton("Settings", () -> SdmSingleton.getInstance().showScannerSettings(getIntent().getStringExtra("Address")));
    }
}
