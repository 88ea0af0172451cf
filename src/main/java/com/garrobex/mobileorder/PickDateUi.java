/*
 * A profile UI step that asks the activity to show a date picker. It sends the title, the default
 * value and the result variable, read from the parameter map in the constructor, in a Bundle built
 * on BaseUi's.
 */
package com.garrobex.mobileorder;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class PickDateUi extends BaseUi {
	
	private String m_strTitle;
	private String m_strDefaultValue;
	private String m_strResultVar;

	private static final String UI_NAME = "PICK-DATE";

	public PickDateUi(HashMap<String, String> hmParams) {
		super(hmParams);
		m_iUiType = UI_PICK_DATE;
		m_strTitle = hmParams.get("title");
		m_strDefaultValue = hmParams.get("default_value");
		m_strResultVar = hmParams.get("variable");
	}

	@Override
	public void execute() {
		MobileOrderApp.gLogger.putt("DialogYesNoUi.execute\n");
		// handled by the activity as the date picker message
		Message msg = m_handler.obtainMessage(18);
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
	
	public Bundle getBundle() {
		Bundle bundle = super.getBundle();
		bundle.putString("title", m_strTitle);
		bundle.putString("default_value", m_strDefaultValue);
		// The "variable" parameter is sent as "result_var".
		bundle.putString("result_var", m_strResultVar);
		return bundle;
	}

}
