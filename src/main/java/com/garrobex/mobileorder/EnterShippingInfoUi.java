/*
 * Holds the settings of a shipping-info entry step and hands them to the screen that shows it. The
 * constructor copies title, database name, table, lookup field, fields to fetch and result
 * variable from the parameter map. execute packs them into a Bundle and posts it through the
 * inherited handler. Both JSON methods are empty, so this step is never saved to or restored from
 * JSON.
 */
package com.garrobex.mobileorder;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class EnterShippingInfoUi extends BaseUi {
	private String m_strTitle;	
	private String m_strDbName;
	private String m_strDbTable;
	private String m_strDbGetValues;
	private String m_strDbLookupValue;
	private String m_strResultVar;
	private final static String UI_NAME = "ENTER-SHIPPING-INFO";
	
	public EnterShippingInfoUi(HashMap<String,String> hmParams) {
		super(hmParams);
		m_iUiType = UI_ENTER_SHIPPING_INFO;
		
		m_strTitle = hmParams.get("title");
		m_strDbName = hmParams.get("db_name");
		m_strDbTable = hmParams.get("db_table");
		m_strDbGetValues = hmParams.get("db_get_fields");
		m_strDbLookupValue  = hmParams.get("db_lookup_field");
		// A key missing from the map leaves its field null, and getBundle then stores null under
		// that key.
		m_strResultVar = hmParams.get("variable");
	}

	@Override
	public void execute() {
		MobileOrderApp.gLogger.putt("EnterShippingInfoUi.execute\n");
		// message id 19: show the enter-shipping-info screen
		Message msg = m_handler.obtainMessage(19);
		Bundle bundle = getBundle();
		msg.setData(bundle);
		msg.sendToTarget();
	}

	public static String getUiName() {
		return UI_NAME;
	}
	
	public String toString() {
		return UI_NAME;
	}

	@Override
	protected void fromJson(String strJson) {
		
	}

	@Override
	public String getJson() {
		return "";
	}
	
	public Bundle getBundle(){
		Bundle bundle = super.getBundle();
		bundle.putString("title", m_strTitle);
		bundle.putString("db_name", m_strDbName);
		bundle.putString("db_table", m_strDbTable);
		bundle.putString("db_lookup_field", m_strDbLookupValue);
		bundle.putString("db_get_fields", m_strDbGetValues);
		// The "variable" parameter leaves under the key "result_var", so the receiving screen has
		// to read it by that name.
		bundle.putString("result_var"	 , m_strResultVar	);
		
		return bundle;
	}
	
}
