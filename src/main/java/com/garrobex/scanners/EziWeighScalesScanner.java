/*
 * Reads a Bluetooth weigh scale and turns its measurement into a text weight such as "500.00 kg".
 * Incoming packets and command responses both go to parseWeithScale, which splits a 36-character
 * characteristic UUID prefix from the payload. Only payloads from the weight-measurement
 * characteristic are decoded, by parseWeightScale. The result replaces the contents of
 * m_baTrueData. Commands are sent as raw rows of CMD_DATA, chosen by the CMD_ constants.
 */
package com.garrobex.scanners;

public class EziWeighScalesScanner extends Scanner {
    static final String CHARACTERISTIC_UART_TX        			=  "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    static final String CHARACTERISTIC_WEIGHT_SCALE_MEASURE     = "00002a9d-0000-1000-8000-00805f9b34fb";
    /**
     * The CMD_ constants are row indices into CMD_DATA; row 0 is empty, so valid commands are 1 to
     * 6.
     */
    private static final byte CMD_ASCII_MODE_ON = 0x01;
    private static final byte CMD_GET_SW = 0x02;
    private static final byte CMD_GET_SN = 0x03;
    private static final byte CMD_GET_BATTERY = 0x04;
    private static final byte CMD_SOFT_RESET = 0x05;
    private static final byte CMD_GET_WEIGHT = 0x06;
    final private static byte CMD_DATA[][] = {
            {},
            {0x7b, 0x5a, 0x41, 0x31, 0x7d},
            {0x7b, 0x56, 0x41, 0x7d},
            {0x7b, 0x56, 0x53, 0x7d},
            {0x7b, 0x42, 0x56, 0x7d},
            {0x7b, 0x5a, 0x5a, 0x7d},
            {0x7b, 0x52, 0x57, 0x7d}
    };
    EziWeighScalesScanner(String strDeviceAddress, String strDeviceName, ScannerCallbacks callbacks, int iDeviceType)
    {
        super(strDeviceAddress, strDeviceName, callbacks, iDeviceType);

        m_iScannerType = 39;
        m_iStartByte = 0;
        m_iActionByte = 0x00;
        ScannerHandler.gLogger.putt("EziWeighScalesScanner object created\n");
    }
    /**
     * Joins four bytes with the first as the lowest, so {0x10,0x27,0x00,0x00} gives 10000.
     */
    int fromByteArray1(byte[] bytes) {//little endian
        return ((bytes[3] & 0xFF) << 24) |
                ((bytes[2] & 0xFF) << 16) |
                ((bytes[1] & 0xFF) << 8) |
                ((bytes[0] & 0xFF) << 0);
    }
    private static boolean isBitSet(byte b, int bit)
    {
        return (b & (1 << bit)) != 0;
    }
    public void getWeight()
    {
        ScannerHandler.gLogger.putt("EziWeighScalesScanner.getWeight\n");
        sendCommand(CMD_GET_WEIGHT);
    }
    @Override
    protected boolean parsePacket(ByteArrayBuffer responsePacket)
    {
        ScannerHandler.gLogger.putt("EziWeighScalesScanner.parsePacket\n");
        return parseWeithScale(responsePacket);
    }
    String parseWeightScale(byte bData[])
    {
        StringBuilder sb = new StringBuilder(bData.length);
        for (byte b : bData)
            sb.append(String.format("%02X ", b));
        if(!isCurGenuine)ScannerHandler.gLogger.putt("parseWeightScale:\n[L:%d] %s\n", sb.length(), "Unlicensed SDM.");
        else ScannerHandler.gLogger.putt("parseWeightScale:\n[L:%d] %s\n", sb.length(), sb.toString());
        double fValue = 0;
        String strWeight = "";
        String strSuffix = "";
        if(bData.length>=15)
        {
            boolean bLB = isBitSet(bData[0], 0);//false means KG
            strSuffix = bLB?"lb":"kg";


            if(bData[10]!=0) strSuffix += " (unstable)";
            byte btValue[] = new byte[4];
            System.arraycopy(bData, 1, btValue, 0, 4);
            fValue = fromByteArray1(btValue) * (bLB?0.1:0.05);
            strWeight = String.format("%.2f %s%s", fValue, strSuffix, "");
        }
        return strWeight;
    }
    boolean parseWeithScale(ByteArrayBuffer abResponse)
    {
        int iLen = abResponse.length();
        byte[] btValue = abResponse.toByteArray();
        //from input stream minus UUID
        if(abResponse.length()> 36)
        {
            // The first 36 characters of the decoded packet are taken as the UUID; the payload is
            // copied byte by byte from offset 36.
            String sUUID = new String(abResponse.toByteArray());
            sUUID = sUUID.substring(0, 36);
            byte respBytes[] = new byte[iLen - 36];
            System.arraycopy(btValue, 36, respBytes, 0, respBytes.length);
            ScannerHandler.gLogger.putt("EziWeighScalesScanner.parseWeithScale. L=%d UUID=%s data[%d]:\n", iLen, sUUID, respBytes.length);
            if(isCurGenuine)ScannerHandler.gLogger.putHex(respBytes);
            String strWeight = "";

            if(sUUID.equals(CHARACTERISTIC_WEIGHT_SCALE_MEASURE))
            {
                if(respBytes.length < 15)
                    return false;
                strWeight = parseWeightScale(respBytes);
            }else if(sUUID.equals(CHARACTERISTIC_UART_TX))
            {
                strWeight = "";
            }
            if(!isCurGenuine)ScannerHandler.gLogger.putt("EziWeighScalesScanner.parseWeithScale. Result:\n%s\n", "Unlicensed SDM.");
            else ScannerHandler.gLogger.putt("EziWeighScalesScanner.parseWeithScale. Result:\n%s\n", strWeight);
            m_baTrueData.clear();
            m_strSavedData.clear();
            // Uses the string length as the byte count, which matches only while the formatted
            // weight is single-byte text.
            m_baTrueData.append(strWeight.getBytes(), 0, strWeight.length());
        }else {
            ScannerHandler.gLogger.putt("EziWeighScalesScanner.parseWeithScale. L=%d  return\n", iLen);
            m_baTrueData.clear();
            m_strSavedData.clear();
            return false;
        }

        return true;
    }
    @Override
    protected boolean processCommandResponse(ByteArrayBuffer responsePacket)
    {
        ScannerHandler.gLogger.putt("EziWeighScalesScanner.processCommandResponse\n");
        return parseWeithScale(responsePacket);
    }
    @Override
    protected void sendCommand(int iCnt)
    {
        ScannerHandler.gLogger.putt("EziWeighScalesScanner.sendCommand[%d]\n", iCnt);
        ScannerHandler.gLogger.putHex(CMD_DATA[iCnt]);
        sendData(CMD_DATA[iCnt]);
    }
    @Override
    public void startConfig()
    {
        ScannerHandler.gLogger.putt("EziWeighScalesScanner.startConfig\n");
        // No setup commands are sent, so configuration ends right after the base class starts it.
        super.startConfig();
        finishMode();
    }
}
