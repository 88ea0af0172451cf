package com.garrobex.scanners;

/**
 * Scanner type 34. Packets and command responses go to the base class unchanged, with only log
 * lines added.
 */
public class RS3Scanner extends Scanner
{


	String sEndBlock = "RF Ideas>";
	
	
	/** 
	 * Constructor for RS3 scanner.
	 * 
	 * Call super to init default values.
	 * Inits Type for this scanner.
	 * 
	 * @param strName
	 * @param strAddress
	 * @param callback
	 * @param intfRev
	 */

	RS3Scanner(String strName, String strAddress, ScannerCallbacks callback, int intfRev) {
		
		super(strName, strAddress, callback, intfRev);
		
		m_iScannerType = 34;
				
		ScannerHandler.gLogger.putt("RS3Scanner object created\n");
	}


	
	/**
	 * parsePacket - log the packet and hand it to the base class.
	 * 
	 * @param oldIncomingData
	 * @return boolean processed successfully or not
	 */
	@Override
	protected boolean parsePacket(ByteArrayBuffer oldIncomingData) 
	{
		ScannerHandler.gLogger.putt("RS3Scanner.parsePacket\n");

		return super.parsePacket(oldIncomingData);
	}
	

	/**
	 * processCommandResponse - let the base class handle the response and log the result.
	 * 
	 * @param oldIncomingData
	 * @return boolean processed success or not
	 */
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer oldIncomingData)
	{
		// let base class do generic stuff
		boolean result = super.processCommandResponse(oldIncomingData);

		// Logged after the base call, so the result and m_iLastCmdSent reflect the base handling.
		ScannerHandler.gLogger.putt("RS3Scanner.processCommandResponse[%B]: LastCmdSent=%d\n", result, m_iLastCmdSent);

		return result;
	}
	

	
	//------------------------------------test mode and config -----------------------------
	
	
	
	@Override
	public void startConfig()
	{
       	ScannerHandler.gLogger.putt("RS3Scanner.startConfig\n");
		
       	// Calling finishMode right after the base start ends configuration without running any
       	// mode.
       	super.startConfig();
  		
       	// ignore all modes
		finishMode();
	}



}
