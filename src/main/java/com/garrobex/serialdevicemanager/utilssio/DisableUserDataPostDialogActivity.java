/*
 * Adds a "Disable" button to the message dialog that loads the scanner settings of the dialog's
 * address from the device manager singleton, sets userdata_posting_format to the first entry of
 * USER_DATA_POSTING_FORMAT_LIST and stores the settings again.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.os.Bundle;

import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

/** The message, with a button that sets user data posting of the device "address" to off. */
public class DisableUserDataPostDialogActivity extends MessageDialogActivitySDM {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOtherButton("Disable", () -> {
            SdmHandler sdm = SdmSingleton.getInstance();
            // The lambda reads the address field when the button is tapped, so it uses the address
            // of the latest intent passed to show().
            ScannerParams params = address != null ? sdm.getScannerSettings(address) : null;
            // With no address or no stored settings nothing is written, but setOtherButton still
            // closes the dialog after this action returns.
            if (params == null) return;
            params.userdata_posting_format = Constants.USER_DATA_POSTING_FORMAT_LIST[0];
            sdm.setScannerSettings(address, params);
        });
    }
}
