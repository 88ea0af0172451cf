/*
 * Supplies the text command that asks the module for its BLE name and parses text responses framed
 * as $: ... CR. getPacket cuts the frame between the first "$:" and the first carriage return and
 * reads a two-hex-digit length and return code. It wraps the return code and payload in a result
 * object, or returns null when either header field cannot be read. describeResponseCode turns
 * codes into log text.
 */
package com.garrobex.serialdevicemanager.ble;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

class BB2eNordicCmd
{
    private int     returnCode;
    private String  value;

    public BB2eNordicCmd(int returnCode, String value)
    {
        this.returnCode =   returnCode;
        this.value =        value;
    }

    public static final String prepareReadBleNameCmd()
    {
        final String BB_GET_BLENAME =   "$:0A05040A00\r";
        SdmHandler.gLogger.putt("BB2eNordicCmd.prepareReadBleNameCmd: %s\n",   BB_GET_BLENAME);

        return BB_GET_BLENAME;
    }

    public int getReturnCode()
    {
        return returnCode;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Returns string description for return/response code.
     * @param code  return/response code
     * @return      description
     */
    static public String describeResponseCode(int code)
    {
        // Codes outside the switch keep this text as two uppercase hex digits, e.g. 18 prints as
        // 12.
        String  desc    =   String.format("Unknown response code: %02X", code);

        switch (code)
        {
            case 0:
                desc    =   "Success";
                break;
            case 12:
                desc    =   "Param out of range";
                break;
            case 14:
                desc    =   "Command not implemented";
                break;
            case 15:
                desc    =   "Format error";
                break;
            default:
                break;
        }

        return desc;
    }
    /**
     * Parses a response packet of the form $:<size><src><ret_code>...CR.
     * @param sPacket   returned packet
     * @return  BB2eNordicCmd object, or null if the packet could not be parsed
     */
    public static BB2eNordicCmd getPacket(String sPacket)
    {
        BB2eNordicCmd   cmd         =   null;
        int             iLength     =   -1; // >= 0 is valid
        int             iRetCode    =   -1; // >= 0 is valid

        SdmHandler.gLogger.putt("BB2eNordicCmd.getPacket: %s (length=%d)\n",   sPacket, sPacket.length());

        // The shortest usable packet is "$:" plus six header characters plus the CR, which is nine
        // characters.
        if (sPacket.length() > 8)
        {
            final int   iSubBeg =   sPacket.indexOf("$:");
            final int   iSubEnd =   sPacket.indexOf("\r");

            // The first CR must come at least eight characters after "$:" so the body holds both
            // two-digit header fields. A CR placed before the "$:" fails this check.
            if((0 <= iSubBeg) && (iSubEnd > (iSubBeg + 7)))
            {
                String  value   =   "";
                String  substr  =   sPacket.substring(iSubBeg + 2, iSubEnd);
                SdmHandler.gLogger.putt("BB2eNordicCmd.getPacket: iSubBeg=%d iSubEnd=%d sPacket=%s\n", iSubBeg + 2, iSubEnd, substr);
                try
                {
                    // The body starts with the length in hex, e.g. "0A" decodes to 10; non-hex
                    // text leaves iLength at -1, which later yields null.
                    iLength     =   Integer.decode("0x" + substr.substring(0, 2));
                }
                catch (NumberFormatException nfe)
                {
                }
                try
                {
                    // Characters 2-3 are a source field and are skipped; characters 4-5 hold the
                    // return code.
                    iRetCode    =   Integer.decode("0x" + substr.substring(4, 6));
                }
                catch(NumberFormatException nfe)
                {
                }
                // The length counts the whole body including the six header characters, so body
                // "0A0500ABCD" gives length 10 and value "ABCD". A length under six or past the
                // body leaves the value empty.
                if ((iLength >= 6) && (iRetCode >= 0) && (substr.length() >= iLength))
                {
                    value       =   substr.substring(6, iLength);
                }
                SdmHandler.gLogger.putt("BB2eNordicCmd.getPacket: iLength=%d iRetCode=%d [%s] Value=%s\n", iLength, iRetCode, describeResponseCode(iRetCode), value);

                // A readable header is enough for a result, even when the value stayed empty
                // because the length was inconsistent.
                if ((iLength >= 0) && (iRetCode >= 0))
                {
                    cmd =   new BB2eNordicCmd(iRetCode, value);
                }
            }
        }

        return cmd;
    }

}
