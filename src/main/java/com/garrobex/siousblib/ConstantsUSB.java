package com.garrobex.siousblib;

/**
 * Names a user can give an attached USB serial device; the name selects the scanner driver.
 */
public class ConstantsUSB {
    public static final String[] ASSIGNED_USB_DEVICE_NAMES = {"idChamp USB-RS3", "idChamp USB-RS4", "idChamp USB-NF2", "idChamp USB-NF3", "idChamp NF4"};
}
