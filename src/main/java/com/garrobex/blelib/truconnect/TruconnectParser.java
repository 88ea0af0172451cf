/*
 * Decides whether a buffered text reply is complete and extracts its data. parseResponse splits
 * the reply on CRLF, may skip an echoed command line, and finds the first header line. From that
 * line, parseHeader stores a one-digit code and a declared data length in instance fields. Lines
 * after the header, except those starting with '>', form the data, and the reply counts as
 * complete only when a length computed from the raw text matches the declared one; until then each
 * call returns null.
 */
package com.garrobex.blelib.truconnect;

import com.garrobex.blelib.LIBHandler;

public class TruconnectParser {
    /**
     * Codes carried by the header digit; each indexes CODE_STRING, whose last two entries have no
     * named constant.
     */
    public  static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;
    public static final int CODE_PARSE_ERROR = 2;
    public static final int CODE_UNKNOWN_CMD = 3;
    public static final int CODE_TOO_FEW_ARGS = 4;
    public static final int CODE_TOO_MANY_ARGS = 5;
    public static final int CODE_UNKNOWN_VAR = 6;
    public static final int CODE_INVALID_ARG = 7;

    public static final String[] CODE_STRING = {"Success", "Truconnect. Command failed", "Truconnect. Parse error",
            "Truconnect. Unknown command", "Truconnect. Too few args", "Truconnect. Too many args",
            "Truconnect. Unknown variable or option", "Truconnect. Invalid argument",
            "Truconnect.Timeout", "Truconnect.Security mismatch"};

    public static final String ERROR_DATA = "RECEIVED_ERROR";

    /**
     * Both start at -1 and are overwritten by parseHeader on each call that finds a header.
     */
    private int m_iResponseCode = -1;
    private int m_iResponseDataLength = -1;
    public  String m_strTotalBuffer = "";



    public TruconnectParser()
    {
    }

    /**
     * Indexes CODE_STRING directly, so any code outside 0 to 9, including the initial -1, falls
     * into the catch and yields an "Unknown response code" text.
     */
    public static String getResponseCodeText(int iCode)
    {
        String strResult = null;
        try
        {
            strResult = CODE_STRING[iCode];
        }catch(IndexOutOfBoundsException iob)
        {
            strResult = "Unknown response code: "+iCode;
        }
        return strResult;
    }



    private boolean isPacketHeader(String strLine)
    {
        if (LIBHandler.iLogMode == LIBHandler.LOG_MORE) LIBHandler.gLogger.putt("isPacketHeader: %s (length=%d)\n", strLine, strLine.length());
        // A header is exactly seven characters starting with 'R', for example "R000005": the
        // marker, one code digit and five length characters.
        boolean bResult = ((strLine!=null)&&(strLine.length()==7)&&(strLine.startsWith("R")));
        LIBHandler.gLogger.putt("isPacketHeader:%s [l=%d] Result=%s\n", strLine, strLine.length(), bResult? "true" : "false");
        return  bResult;
    }

    /**
     * Assumes the layout isPacketHeader checks; non-numeric code or length text makes
     * Integer.valueOf throw NumberFormatException, which nothing here catches.
     */
    private boolean parseHeader(String strHeader)
    {
        LIBHandler.gLogger.putt("parseHeader: %s\n", strHeader);
        // response code: the digit after 'R'
        m_iResponseCode = Integer.valueOf(""+strHeader.charAt(1));

        // response data length: the rest of the header
        m_iResponseDataLength = Integer.valueOf(strHeader.substring(2));

        LIBHandler.gLogger.putt("detected code: %d, response data length: %d\n", m_iResponseCode, m_iResponseDataLength);
        return false;
    }

    // true == OK
    private boolean processResponseCode(int iCode, String strData)
    {

        LIBHandler.gLogger.putt("response code: %d (%s)\n", iCode, getResponseCodeText(iCode));

        switch(iCode)
        {
            default:
            {
                // Only CODE_SUCCESS counts as OK; every other code, named or not, returns false.
                if(iCode != CODE_SUCCESS) return false;
            }
        }
        return true;
    }

    int findPacketHeaderPosition(String[] straPackets)
    {
        int ind = -1;
        boolean bFound = false;
        // The loop increments ind once more after the matching line before the !bFound test stops
        // it, hence the decrement: a header at index 1 leaves ind at 2, which becomes 1.
        for(ind = 0; ind< straPackets.length && !bFound; ind++)
        {
            bFound = isPacketHeader(straPackets[ind]);
        }
        if(bFound)
        {
            ind--;
        }else
        {
            ind = -1;
        }
        LIBHandler.gLogger.putt("TrueConnectHandler.findPacketHeaderPosition: %d\n",ind);
        return ind;
    }

    boolean isThereEcho(int iParsingMode, String strFirstLineOfPacket)
    {
        boolean bResult = false;
        switch(iParsingMode)
        {
            case 2:
            {
                // The split has already removed the CRLF, so the command is matched without its
                // '\r'; modes other than 2 and 3 always give false.
                bResult = strFirstLineOfPacket.contains("set sy c h 1\r".replace("\r",""));
            }break;
            case 3:
            {
                bResult = strFirstLineOfPacket.contains("set sy c e 1\r".replace("\r",""));
            }break;
        }
        LIBHandler.gLogger.putt("TrueConnectHandler.isThereEcho: %B\n", bResult);
        return bResult;
    }

    // this method parses responses big pieces of data.
    // input: parsing mode (modes 2 and 3 check the first line for an echoed command), data response
    // returns {response data, response code text} once all data is received, otherwise null
    public String[] parseResponse(int iParsingMode, String strResponse)
    {
        LIBHandler.gLogger.putt("TrueConnectHandler.parseData: L=%d\n", strResponse.length());

        // String.split drops trailing empty strings; at least two lines are needed to hold a
        // header and data.
        String[] straPackets = strResponse.split("\r\n");
        if((straPackets != null) && (straPackets.length>1))
        {
            int iEchoShift = 0;
            // Modes 2 and 3 skip the first line only when it echoes their command; every other
            // mode always treats the first line as an echo.
            if(iParsingMode == 3 || iParsingMode == 2)
            {
                if (isThereEcho(iParsingMode,straPackets[0])) iEchoShift =1;
            }else
            {
                iEchoShift = 1;
            }


            int iPacketHeaderPosinPackets = findPacketHeaderPosition(straPackets);
            if(straPackets.length>1  && iPacketHeaderPosinPackets>-1)
            {
                String strResponseDataHeader = straPackets[iPacketHeaderPosinPackets].replace("\r\n","");

                parseHeader(strResponseDataHeader);

                if(m_iResponseDataLength>=0)
                {
                    int iDataCalculatedLength = strResponse.length();
                    int iDataCalculatedLength2 = 0;
                    // Subtracts the header line and its CRLF, plus the first line and its CRLF
                    // when an echo was detected; the CRLFs of all other lines stay counted.
                    iDataCalculatedLength -= straPackets[iPacketHeaderPosinPackets].length()
                            + 2 + (straPackets[0].length() + 2)*iEchoShift;

                    String strResponseData = "";
                    // The header index is never negative here, so data always starts on the line
                    // after the header.
                    int i = (iPacketHeaderPosinPackets >=0 ? iPacketHeaderPosinPackets :iEchoShift)+1;
                    for(; i < straPackets.length; i++)
                    {
                        // Lines starting with '>' are left out of the data, and their length, but
                        // not their CRLF, is removed from the computed length.
                        if(!straPackets[i].startsWith(">"))
                        {
                            strResponseData+=straPackets[i];
                        }
                        else
                        {
                            iDataCalculatedLength-=straPackets[i].length();
                        }
                    }


                    // Alternative total: two more characters for each line beyond four, accepted
                    // as a second possible match below.
                    if(straPackets.length>4) iDataCalculatedLength2+=(straPackets.length - 4)*2;

                    LIBHandler.gLogger.putt("TrueConnectHandler.parseResponse: iRespL=%d ActualL=%d [Actual2=%d] straPackets.length=%d\n",
                            m_iResponseDataLength, iDataCalculatedLength,iDataCalculatedLength2, straPackets.length);

                    // Example: mode 2 with reply "R000005\r\nhello" is 14 characters with no echo,
                    // so 14 - (7 + 2) = 5 matches the declared 5 and {"hello", "Success"} is
                    // returned; with a trailing CRLF the computed length would be 7 and null comes
                    // back.
                    if(iDataCalculatedLength == m_iResponseDataLength || (iDataCalculatedLength+iDataCalculatedLength2) == m_iResponseDataLength)
                    {
                        LIBHandler.gLogger.putt("all data received\n");

                        LIBHandler.gLogger.putt("TrueConnectHandler.parseData: %s\n", strResponse);

                        String[] strResult = new String[2];
                        strResult[0] = strResponseData.replace("\r\n","");
                        strResult[1] = getResponseCodeText(m_iResponseCode);
                        LIBHandler.gLogger.putt("response code: %d (%s)\n", m_iResponseCode, strResult[1]);
                        return strResult;
                    }
                }
                else
                {
                    // A negative declared length clears the shared buffer, and the call returns
                    // null.
                    m_strTotalBuffer = "";
                }
            }
        }

        return null;
    }
}
