/*
 * Keeps a copy of the purchase identifiers it is given, logs them, and maps a scanner name to the
 * feature key needed to use that device. The constructor and updatePurchasesList replace the
 * stored list with a fresh copy only for a non-null argument. With null, they keep the earlier
 * list and log just the class name. getPurchaseTypeByScannerName reads keys by index from
 * BillingConstants, so it depends on that array's order.
 */
package com.garrobex.serialdevicemanager.billing;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;
import java.util.List;

public class IapManager
{
    /**
     * Stays null until a non-null list is passed in.
     */
    private List<String> purchases = null;


    public IapManager(List<String> value)
    {
        String s = "IapManager";
        if (value != null)
        {
            purchases = new ArrayList<>(value);
            int size = purchases.size();
            s = String.format("IapManager.List of Purchases[%d]:\n", size);
            // The log text gets one line per purchase after a count header.
            for (String st : purchases)
            {
                s += String.format("%s\n", st);
            }
        }
        SdmHandler.gLogger.putt(s);
    }

    public void updatePurchasesList(List<String> value)
    {
        String s = "IapManager";
        if (value != null)
        {
            purchases = new ArrayList<>(value);
            int size = purchases.size();
            s = String.format("IapManager.List of Purchases[%d]\n", size);
            for (String st : purchases)
            {
                s += String.format("%s\n", st);
            }
        }
        SdmHandler.gLogger.putt(s);
    }

    /**
     * Device families are checked in a fixed order and the first match wins; a name matching none
     * returns an empty string. For example, a PosiTector name yields settingKeys[4], the
     * PosiTector 6000 key.
     */
    public String getPurchaseTypeByScannerName(String scannerName)
    {
        String purchaseType = "";

        // check for PosiTector 6000 first
        if (ScannerHandler.isDevicePosiTector(scannerName))
        {
            purchaseType = BillingConstants.settingKeys[4];


        }
        else if (ScannerHandler.isDeviceEziWeighScale(scannerName))
        {
            // EziWeigh scale
            purchaseType = BillingConstants.settingKeys[5];
        }
        else if (ScannerHandler.isDeviceU1862(scannerName)
            || ScannerHandler.isDeviceDISTO(scannerName)
            || ScannerHandler.isDeviceUhf1128(scannerName)
            || ScannerHandler.isDeviceUhf1153(scannerName))
        {
            // All four of these device families share the more-supported-scanners key.
            purchaseType = BillingConstants.settingKeys[1];

        }
        else if (ScannerHandler.isDeviceRS3(scannerName))
        {
            // RS3 devices map to the same scale-head key as EziWeigh scales.
            purchaseType = BillingConstants.settingKeys[5];

        }

        SdmHandler.gLogger.putt("SdmHandler.IapManager.getPurchaseTypeByScannerName:%s\n", purchaseType);

        return purchaseType;
    }
}
