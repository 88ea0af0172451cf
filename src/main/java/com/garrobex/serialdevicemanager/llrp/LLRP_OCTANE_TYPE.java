package com.garrobex.serialdevicemanager.llrp;

/** What an Octane reader reports besides tags: tag locations or tag directions. */
public enum LLRP_OCTANE_TYPE {
    Location, Direction
}
