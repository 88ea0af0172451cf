/*
 * Pulls packets out of the receive buffer by searching for the byte marker F3 00 00, takes the
 * byte just before it as the packet length, and stores the payload as the current data.
 * startConfig sends no commands and finishes configuration immediately.
 */
package com.garrobex.scanners;

import java.nio.charset.Charset;

public class CHS7Scanner extends Scanner {

    String m_strResponse = "";

    CHS7Scanner(String hostname, String address, ScannerCallbacks cb, int delay)
    {
        super(hostname, address, cb, delay);
        m_iScannerType = 15;
        m_iStartByte = 0;
        m_iActionByte = 13;
        ScannerHandler.gLogger.putt("CHS7 scanner object  created\n");
    }

    @Override
    protected boolean parsePacket(ByteArrayBuffer buffer)
    {
        boolean bResult = false;
        // ISO-8859-1 maps each byte to exactly one character, so string positions equal buffer
        // offsets.
        String strTest = new String(new byte[]{(byte) 0xF3, 0, 0}, Charset.forName("ISO-8859-1"));
        String strTemp = new String(buffer.toByteArray(), Charset.forName("ISO-8859-1"));

        int pos = strTemp.indexOf(strTest);
        // A marker at offset 0 is rejected because no length byte precedes it.
        if (pos > 0)
        {
            int iActionPos = pos - 1;
            int iProtLength = buffer.byteAt( iActionPos );
            ScannerHandler.gLogger.putt("CHS7 packet length: %d\n" , iProtLength);
            if ( iProtLength >= 5 && buffer.length() >= iProtLength + 2
                    && strTemp.length() >= iActionPos + iProtLength )
            {
                // The payload starts 5 bytes after the length byte. With the length byte at 3 and
                // a length of 9, the payload is the 4 bytes at offsets 8 to 11.
                int iPayloadLength = iProtLength - 5;
                byte[] baLogical_payload = new byte[iPayloadLength];
                strTemp.getBytes( iActionPos + 5, iActionPos + iProtLength, baLogical_payload, 0);
                m_strTrueData = new String(baLogical_payload);
                m_baTrueData.clear();
                m_baTrueData.append(baLogical_payload, 0, baLogical_payload.length);

                // Everything up to the payload's end plus two more bytes is dropped; any later
                // bytes stay buffered for the next packet.
                m_strSavedData.clear();
                if(strTemp.length() > iActionPos + iProtLength + 2) {
                    String strLeave = strTemp.substring(iActionPos + iProtLength + 2);
                    m_strSavedData.append(strLeave.getBytes(Charset.forName("ISO-8859-1")), 0, strLeave.length());
                }
                bResult = true;
            }
        }
        return bResult;
    }



    @Override
    protected boolean processCommandResponse(ByteArrayBuffer m_strSavedData)
    {
        boolean bResult = true;
        bResult = super.processCommandResponse( m_strSavedData );
        ScannerHandler.gLogger.putt("CHS7Scanner.processCommandResponse\n");
        return bResult;
    }

    public void startConfig()
    {
        ScannerHandler.gLogger.putt("CHS7Scanner.startConfig\n");
        super.startConfig();

        // Configuration ends as soon as the superclass setup returns.
        finishMode();
    }
}
