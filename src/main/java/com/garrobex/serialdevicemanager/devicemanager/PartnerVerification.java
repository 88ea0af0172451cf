package com.garrobex.serialdevicemanager.devicemanager;

/**
 * The partner ID and key an app hands to the manager (sePartnerID / sePartnerKey).
 */
public class PartnerVerification {
    String partnerID = "";
    String partnerKey = "";

    public void setPartnerID(String id) {
        partnerID = id;
    }

    public void setPartnerKey(String key) {
        partnerKey = key;
    }
}
