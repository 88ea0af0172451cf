/*
 * Represents a yes/no dialog step of a mobile script. The constructor copies the message, the two
 * button labels and the result variable name from the step's parameters. execute hands these to
 * the inherited handler as message code 17 carrying a Bundle. No JSON form is produced or read.
 */
package com.garrobex.mobileorder;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

/**
 * this class represents Dialog Yes No UI - part of mobile script
 */
public class DialogYesNoUi extends BaseUi
{
	private static final String UI_NAME = "DIALOG-YES-NO";

	private String m_strMessage = null;
	private String m_strButtonYes = null;
	private String m_strButtonNo = null;
	private String m_strResultVar = null;

	/**
	 * A parameter missing from hmParams leaves its field null, and null is then put into the
	 * bundle.
	 */
	public DialogYesNoUi( HashMap<String,String> hmParams )
	{
		super( hmParams );

		m_iUiType = UI_DIALOG_YES_NO;

		m_strMessage = hmParams.get( "message" );
		m_strButtonYes = hmParams.get( "button_yes" );
		m_strButtonNo = hmParams.get( "button_no" );

		m_strResultVar = hmParams.get( "variable" );
	}


	@Override
	protected void fromJson( String strJson ) {}


	@Override
	public void execute()
	{
		MobileOrderApp.gLogger.putt( "DialogYesNoUi.execute\n" );
		// obtainMessage binds the message to m_handler, so sendToTarget delivers it there.
		Message msg2 = m_handler.obtainMessage( 17 );
		Bundle b = getBundle();
		msg2.setData( b );
		msg2.sendToTarget();
	} //execute


	public static String getUiName()
	{
		return UI_NAME;
	}


	@Override
	public String toString()
	{
		return UI_NAME;
	}


	/**
	 * @returns an empty string
	 */
	@Override
	public String getJson()
	{
		return "";
	} //getJson


	@Override
	public Bundle getBundle()
	{
		Bundle bundle = super.getBundle();
		bundle.putString( "message", m_strMessage );
		bundle.putString( "button_yes", m_strButtonYes );
		bundle.putString( "button_no", m_strButtonNo );
		// The script's "variable" parameter travels under the key "result_var".
		bundle.putString( "result_var", m_strResultVar );

		return bundle;
	} //getBundle

} //class DialogYesNoUi
