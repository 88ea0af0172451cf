package com.garrobex.serialdevicemanager.utilssio;

import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

/** The message; OK starts the tag search (a scan) on the reader given as "address". */
public class MessageDialogActivityToStartSearchTagByOkTapSDM extends MessageDialogActivitySDM {
    @Override
    protected void onOk() {
        if (address != null) SdmSingleton.getInstance().sendScanCommand(address);
        finish();
    }
}
