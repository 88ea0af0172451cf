/*
 * Represents a text-entry step of a mobile script. The constructor copies the prompt, the default
 * text, the result variable, a positive-button variable with its default value and two button
 * labels from the step's parameters. Missing labels default to "OK" and "Cancel". execute posts
 * message code 16 to the inherited handler, carrying all of these in a Bundle from getBundle. No
 * JSON form is produced or read.
 */
package com.garrobex.mobileorder;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

/**
 * this class represents Edit UI - part of mobile script
 */
public class EditUi extends BaseUi
{
	private static final String UI_NAME = "EDIT";

	private String m_strMessage = null;
	private String m_strDefaultValue = null;
	private String m_strResultVar = null;
	private String m_strPositiveButton = null;
	private String m_strDefaultVariableValue = null;
	private String m_strButton1 = null;
	private String m_strButton2 = null;

	/**
	 * Except for the two button labels, a key absent from hmParams leaves its field null.
	 */
	public EditUi( HashMap<String,String> hmParams )
	{
		super( hmParams );

		m_iUiType = UI_EDIT;

		m_strMessage = hmParams.get( "message" );
		m_strDefaultValue = hmParams.get( "default_value" );
		m_strResultVar = hmParams.get( "variable" );

		m_strPositiveButton = hmParams.get( "positive_button_variable" );
		m_strDefaultVariableValue = hmParams.get( "default_variable_value" );
		m_strButton1 = hmParams.get( "button1" );
		m_strButton2= hmParams.get( "button2" );
		if( m_strButton1 == null )
			m_strButton1 = "OK";
		if( m_strButton2 == null )
			m_strButton2 = "Cancel";
	} //constructor


	@Override
	protected void fromJson( String strJson ) {}


	@Override
	public void execute()
	{
		MobileOrderApp.gLogger.putt( "PickCustomerUi.execute\n" );
		// The message is bound to m_handler; its Bundle starts with whatever the base class puts
		// in getBundle.
		Message msg2 = m_handler.obtainMessage( 16 );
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
		// The base bundle is extended with this step's own keys; the "variable" parameter is
		// stored as "result_var".
		Bundle bundle = super.getBundle();
		bundle.putString( "message", m_strMessage );
		bundle.putString( "default_value", m_strDefaultValue );
		bundle.putString( "result_var", m_strResultVar );
		bundle.putString( "positive_button_variable", m_strPositiveButton );
		bundle.putString( "default_variable_value", m_strDefaultVariableValue );
		bundle.putString( "button1", m_strButton1 );
		bundle.putString( "button2", m_strButton2 );

		return bundle;
	} //getBundle

} //class EditUi
