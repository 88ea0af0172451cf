/*
 * Turns an integer result code into a short English text for display or logging; the code carries
 * no other data.
 */
package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Texts of the result codes the device manager's API returns.
 */
public class SdmError {
    /**
     * The known codes are 0, -1, 1, 4 and 21 to 36, except 24, 33 and 34. Any other value, such as
     * 2 or 24, falls to the default and yields "Unknown error 2", so the result is never null.
     */
    public static String getErrorString(int code) {
        switch (code) {
            case 0:  return "Success";
            case -1: return "Context or callbacks missing";
            case 1:  return "Operation failed or bad parameter";
            case 4:  return "Device is not connected";
            case 21: return "Device not found";
            case 22: return "Bluetooth is off";
            case 23: return "SDM is not initialised";
            case 25: return "Not supported by the device";
            case 26: return "No last connected devices";
            case 27: return "Device setup is not done";
            case 28: return "Bad data format";
            case 29: return "SDM user interface is disabled";
            case 30: return "No context";
            case 31: return "Bad argument";
            case 32: return "Location is off";
            case 35: return "No Bluetooth scan permission";
            case 36: return "Not implemented";
            default: return "Unknown error " + code;
        }
    }
}
