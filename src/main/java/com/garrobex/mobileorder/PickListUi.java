/*
 * A profile UI step that asks the activity to show a list picker backed by a database table. The
 * constructor reads the title, database name, table, description and value fields, the result and
 * default-value variables, and the selection mode. getBundle() packs them onto BaseUi's bundle for
 * the message posted by execute(). The fields are protected, so subclasses can reuse them.
 */
package com.garrobex.mobileorder;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class PickListUi extends BaseUi {
	
	protected String m_strTitle;
	protected String m_strDbName;
	protected String m_strDbTable;
	protected String m_strDbDescField;
	protected String m_strDbValueField;
	// 1 = single selection, 2 = multiple selection
	protected int m_iSelection = 1;
	protected String m_strResultVar;
	protected String m_strDefaultValueVar;

	protected static final String UI_NAME = "PICK-LIST";
	
	public PickListUi(HashMap<String, String> hmParams) {
		super(hmParams);
		m_iUiType = UI_PICK_LIST;
		m_strTitle = hmParams.get("title");

		m_strDbName = hmParams.get("db_name");
		m_strDbTable = hmParams.get("db_table");
		m_strDbDescField = hmParams.get("db_desc_field");
		m_strDbValueField = hmParams.get("db_value_field");
		m_strResultVar = hmParams.get("variable");
		m_strDefaultValueVar = hmParams.get("default_value_var");

		// "multiple" gives 2, any other text gives 1, and a missing parameter leaves the default
		// 1.
		String strSelection = hmParams.get("selection");
		if (strSelection != null)
			m_iSelection = strSelection.contentEquals("multiple") ?
				2 : 1;
	}
	
	@Override
	public void execute() {
		MobileOrderApp.gLogger.putt("PickListUi.execute\n");
		// handled by the activity as the list picker message
		Message msg = m_handler.obtainMessage(20);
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

	@Override
	public Bundle getBundle() {
		Bundle bundle = super.getBundle();
		bundle.putString("title", m_strTitle);
		bundle.putString("db_name", m_strDbName);
		bundle.putString("db_table", m_strDbTable);
		bundle.putString("db_desc_field", m_strDbDescField);
		bundle.putString("db_value_field", m_strDbValueField);
		// Sent as an int, unlike the other values, which are strings.
		bundle.putInt("selection", m_iSelection);
		bundle.putString("result_var", m_strResultVar);
		// Carries the name of a variable, not a value, under "default_value_var".
		bundle.putString("default_value_var", m_strDefaultValueVar);
		return bundle;
	}
}
