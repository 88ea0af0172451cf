/*
 * A profile UI step whose execute() sends its database lookup parameters to the activity's handler
 * as a message whose data is a Bundle. The parameters are read once from the step's parameter map
 * in the constructor. Keys absent from the map become null fields and are sent as null strings.
 */
package com.garrobex.mobileorder;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class PickCombinedUi extends BaseUi {
	
	public static final String PARAM_DB_NAME = "db_name";
	public static final String PARAM_DB_TABLE = "db_table";
	public static final String PARAM_DB_FIELD = "db_field";
	public static final String PARAM_DB_CID_FIELD = "db_cid_field";
	public static final String PARAM_DB_CITY_FIELD = "db_city_field";
	public static final String PARAM_DB_STATE_FIELD = "db_state_field";
	public static final String PARAM_SHOW_BELOW_CUSTOMER = "show_below_customer";
	public static final String PARAM_GET_FIELD1 = "get_field1";
	public static final String CUSTOMER_CIDCITYSTATE = "CID, City, State";
	public static final String CUSTOMER_GPS = "GPS";
	public static final String PARAM_VARIABLE = "variable";
	
	private String m_strDbName;
	private String m_strDbTable;
	private String m_strDbField;
	private String m_strGetField1;
	private String m_strResultVar;

	private static final String UI_NAME = "PICK-COMBINED";

	public PickCombinedUi(HashMap<String, String> hmParams) {
		super(hmParams);
		// Marks this step as UI_COMBINED_DIALOG for BaseUi.
		m_iUiType = UI_COMBINED_DIALOG;
		m_strDbName = hmParams.get(PARAM_DB_NAME);
		m_strDbTable = hmParams.get(PARAM_DB_TABLE);
		m_strDbField = hmParams.get(PARAM_DB_FIELD);
		m_strResultVar = hmParams.get(PARAM_VARIABLE);
		m_strGetField1 = hmParams.get(PARAM_GET_FIELD1);
	}

	@Override
	public void execute() {
		MobileOrderApp.gLogger.putt("PickCustomerUi.execute\n");
		// handled by the activity as the customer picker message
		Message msg = m_handler.obtainMessage(15);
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
		String strJson =
			"";
		return strJson;
	}
	
	/**
	 * Starts from an empty Bundle rather than BaseUi's bundle, so the message carries only these
	 * five keys.
	 */
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(PARAM_DB_NAME, m_strDbName);
		bundle.putString(PARAM_DB_TABLE, m_strDbTable);
		bundle.putString(PARAM_DB_FIELD, m_strDbField);
		bundle.putString("get_field1", m_strGetField1);
		// The "variable" parameter travels under the key "result_var", which names where the
		// picked value should be stored.
		bundle.putString("result_var", m_strResultVar);
		return bundle;
	}

}
