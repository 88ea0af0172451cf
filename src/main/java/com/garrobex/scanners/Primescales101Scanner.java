package com.garrobex.scanners;

/**
 * Converts a scale's weight line into a header-plus-value packet, turning pound readings into
 * kilograms, before the base class parses it.
 */
public class Primescales101Scanner extends Scanner
{

	String m_strResponse = "";

	/**
	 * Constructor.
	 * Call super to init default values.  Inits Type for this scanner.
	 * 
	 * @param strName
	 * @param strAddress
	 * @param callback
	 * @param intfRev
	 */
	Primescales101Scanner(String strName, String strAddress,
			ScannerCallbacks callback, int intfRev) {
		super(strName, strAddress, callback, intfRev);
		m_iScannerType = 12;
		m_iStartByte = 0;
		m_iActionByte = 13;
		ScannerHandler.gLogger.putt("Primescales101 scanner object created\n");
	}


	
	/** 
	 * parsePacket: parse and handle packet of original data for this type.
	 * 
	 * 
	 * @param oldIncomingData: byte array
	 * @return boolean - processed:  true=handled successfully, false = error
	 */
	@Override
	protected boolean parsePacket(ByteArrayBuffer oldIncomingData) 
	{
		ScannerHandler.gLogger.putt("Primescales - parsePacket\n");


		// Message footer. The payload ends at the first footer found after the header.
		byte[] gchaCr = new byte[1];
       	gchaCr[0] = 13;
   		String msgFooter = new String(gchaCr);
		
   		
		byte[] gchaUs = new byte[2];
       	gchaUs[0] = 85; gchaUs[1] = 83;
   		String msgHeaderUs = new String(gchaUs);

       	
		byte[] gchaSt = new byte[2];
		gchaSt[0] = 83; gchaSt[1] = 84;
   		String msgHeaderSt = new String(gchaSt);
   		
		byte[] gchaOl = new byte[2];
		gchaOl[0] = 79; gchaOl[1] = 76;
   		String msgHeaderOl = new String(gchaOl);
   		
   		
		// keep packet in String
   		String packetString = new String(oldIncomingData.toByteArray());

   		int index, endIndex;
		
   		int headerSize = 7;
		String startHeader = "";
		String rawData = "";
		String outputString = "";

   		// handle whatever comes first
		// to mitigate losses
   		
		// find start & end of message
   		index = packetString.indexOf(msgHeaderUs);    	
    	
   		// Headers are tried in a fixed order: msgHeaderUs, then msgHeaderSt, then msgHeaderOl. If
   		// more than one type is present, the one that comes first in the packet is used.
   		if (index == -1) 
   		{
   			ScannerHandler.gLogger.putt("Primescales - US begin not found\n");
        	index = packetString.indexOf(msgHeaderSt);
       		if(index == -1)
       		{
       			ScannerHandler.gLogger.putt("Primescales - ST begin not found\n");
        		index = packetString.indexOf(msgHeaderOl);
           		if(index == -1)
           		{
            		ScannerHandler.gLogger.putt("Primescales - OL begin not found\n");
           				// index == -1, didn't found anything
           			return false;
           		}	
       		}
   		}
   		int otherIndex = packetString.indexOf(msgHeaderSt);
   		if (otherIndex != -1 && otherIndex < index) index = otherIndex;
   		otherIndex = packetString.indexOf(msgHeaderOl);
   		if (otherIndex != -1 && otherIndex < index) index = otherIndex;
   			
		// The seven characters starting at the header are kept as the output prefix, so the packet
		// needs at least index + 7 characters here.
		if (packetString.length() < index + headerSize)
			return false;
		startHeader = packetString.substring(index, index + headerSize);
		// The footer search starts at the header, so a footer left before it is skipped.
		endIndex = packetString.indexOf(msgFooter, index);   	
		if (endIndex == -1 || endIndex < index + headerSize)
		{
			ScannerHandler.gLogger.putt("primescales end not found\n");
			return false;
		}
		
			// there is a full message, go ahead and parse
			// remove header and trailing cr
		rawData = packetString.substring(index + headerSize, endIndex);		
		
		// removed trailing spaces, if any
		rawData = rawData.trim();
		
			// extract measurement
		String key = "lb";
		if(rawData.endsWith(key))
		{
			// replace removes every "lb" in the string, not only the suffix.
			rawData = rawData.replace(key, "");
			// Without a genuine license only the log text is masked. The value still goes out in
			// the packet.
			if(isCurGenuine == false) {
				ScannerHandler.gLogger.putt("pounds detected: %s\n", "Unlicensed SDM.");
			} else {
				ScannerHandler.gLogger.putt("pounds detected: %s\n", rawData);
			}

			
			// Example: "10" becomes 10 * 0.453592 = 4.53592, formatted as "4.54kg". If parsing
			// fails, rawData stays as the unconverted number with "lb" removed.
			try {
				float rawWeight = Float.valueOf(rawData).floatValue();
					// convert to kg
				float rawWeightResult = rawWeight * 0.453592f;
				rawData = String.format("%.02fkg", rawWeightResult);
				
				if(isCurGenuine == false) {
					ScannerHandler.gLogger.putt("round weight in kg: %s\n", "Unlicensed SDM.");
				} else {
					ScannerHandler.gLogger.putt("round weight in kg: %s\n", rawData);
				}	
			} catch (NumberFormatException Ex) {
				// Exception on Float.valueOf , so there's not float value here, ignore it
				ScannerHandler.gLogger.putt("float parse exception: %s\n", Ex.toString());
			}
		}
		
			// pad the header with spaces so that the value is right-aligned in 7 characters
		int padding = headerSize - rawData.length()  ;
		// "4.54kg" has six characters and gets one space. Values of seven or more characters get
		// none, since the loop does not run for zero or negative padding.
		for(int i = 0; i < padding ; i ++)	
			startHeader = startHeader + " ";
		
		outputString= startHeader + rawData +"\r";
		// The buffer is refilled with only the rewritten message, so the base class never sees
		// bytes that followed the footer.
		oldIncomingData.clear();

		oldIncomingData.append(outputString.getBytes(), 0, outputString.length());
		
		return super.parsePacket(oldIncomingData);
}

	/**
	 * startConfig - start the process of configuring scanner
	 * 
	 */
	@Override
	public void startConfig()
	{
       	ScannerHandler.gLogger.putt("LaserchampScanner.startConfig\n");
		// Calling finishMode right after the base start ends configuration without running any
		// mode.
		super.startConfig();

       	// ignore all modes
		finishMode();
	}



}
