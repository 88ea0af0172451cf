/*
 * Pairs each purchasable feature key with its display label by array index. Callers pick keys by
 * position, so both arrays must keep the same order and length.
 */
package com.garrobex.serialdevicemanager.billing;

public final class BillingConstants
{
    public static final String[] settingKeys =
    {
        "smkp_rfid_nfc_user_data_read_write",
        "smkp_more_supported_scanners_1",
        "smkp_enable_data_handling_prefix_suffix",
        "smkp_allow_special_keys_1",
        "smkp_enable_positector_6000",
        "smkp_s3_scale_head_support"
    };

    /**
     * Each label sits at the same index as its key in settingKeys.
     */
    public static final String[] settingLabels =
    {
        "Enable RFID-NFC User Data Reading & Writing",
        "More supported scanners",
        "Enable Data Handling",
        "Allow Special Key(s)",
        "PosiTector 6000 support",
        "S3 Scale Head support"
    };

            private BillingConstants() {
        // private constructor to prevent instantiation
    }

}
