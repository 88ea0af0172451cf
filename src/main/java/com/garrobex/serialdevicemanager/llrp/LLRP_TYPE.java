package com.garrobex.serialdevicemanager.llrp;

/** Kind of LLRP reader: a plain LLRP reader, or an Impinj xArray / xSpan driven by the Octane SDK. */
public enum LLRP_TYPE {
    LLRP, XARRAY, XSPAN
}
