/*
 * Loads the active profile from "MobileOrder.mosp" through ProfileJSONHandler into m_profile and
 * forwards UI-step, variable and option calls to it. m_profile is the only per-instance state.
 * Most delegating methods dereference it without a check, so loadMosp must succeed before they are
 * called. Only isLoaded, isAllowComments and getRoundQtyToPack tolerate a null profile. The
 * handler is static and shared by all instances, and it is passed on to BaseUi whenever it is set
 * and after every load.
 */
package com.garrobex.mobileorder;

import android.content.Context;
import android.os.Handler;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MospEngine {
	
	public static final String VAR_ORDER_NUM = "order_num";
	public static final String VAR_CURRENT_DATE = "current_date";
	public static final String VAR_CURRENT_DATE_MON_DD_YYYY = "current_date_MON_DD_YYYY";
	public static final String VAR_HEADER_FILL = "header_fill";
	
	private ProfileInfo m_profile = null;
	Context m_context = null;
	/**
	 * Static, so a later constructor or setHandler call replaces the handler for every instance.
	 */
	static Handler m_handler = null;
	
	public MospEngine(Context context, Handler handler) {
		super();
		BaseUi.setHandler(context, handler);
		m_context = context;
		m_handler = handler;
	}

	/**
	 * Remembers the current profile's name and variables before replacing it. Returns true only
	 * when loadActiveProfile yields a profile, and on failure m_profile is left null, so isLoaded
	 * then returns false.
	 */
	public boolean loadMosp() {
		boolean bRes = false;
		MobileOrderApp.gLogger.putt("MospEngine.loadMosp\n");
		String strProfileName = "";
		HashMap<String, String> backupVars = null;
		if (m_profile != null) {
			strProfileName = m_profile.getName();
			backupVars = m_profile.getVars();
		}
		if ((m_profile = ProfileJSONHandler.loadActiveProfile("MobileOrder.mosp")) != null) {
			MobileOrderApp.gLogger.putt("profile loaded: %s (ver. %s)\n", 
					m_profile.getName(), m_profile.getVersion());
			m_profile.make();
			// keep the previous variables when the same profile is reloaded
			if (m_profile.getName().contentEquals(strProfileName) && backupVars != null)
				m_profile.pushVars(backupVars);
			bRes = true;
		}
		else
			MobileOrderApp.gLogger.putt("profile not loaded!!!\n");
		// Runs whether the load succeeded or not, so BaseUi keeps the current context and handler.
		BaseUi.setHandler(m_context, m_handler);
		return bRes;
	}
	
	public boolean isLoaded() {
		if (m_profile == null)
			return false;
		else
			return m_profile.getChecked();
	}

	public void setHandler(Context context, Handler handler) {
		m_handler = handler;
		m_context = context;
		BaseUi.setHandler(context, handler);
	}

	/**
	 * When the profile reports that no further UI step ran, the header_fill variable is set to
	 * "true" before returning false.
	 */
	public boolean executeNextUi() {
		if (!m_profile.executeNextUi()) {
    		setHeaderFilled(true);
    		return false;
		}
		else
			return true;
	}

	public void setBeginUiPos(int iPos) {
		m_profile.setBeginUiPos(iPos);
	}

	public void resetUi() {
		m_profile.resetUi();
	}

	public boolean saveMosp() {
		MobileOrderApp.gLogger.putt("MospEngine.saveMosp\n");
		return ProfileJSONHandler.saveProfile(m_profile, "MobileOrder.mosp");
	}

	public String getProfileName() {
		return m_profile.getName();
	}

	public ProfileInfo getProfile() {
		return m_profile;
	}

	public void pushVariable(String strName, String strValue) {
		m_profile.pushVariable(strName, strValue);
	}

	public void pushVariable(String strName, String[] strValue) {
		m_profile.pushVariable(strName, strValue);
		
	}

	public String getVariable(String strName) {
		return m_profile.getVariable(strName);
	}

	public HashMap<String, String> getVars() {
		return m_profile.getVars();
	}

	public void pushVarsStrings(HashMap<String, String> vars) {
		// Keys are copied into an array first, and the call does nothing at all when no checked
		// profile is loaded.
		String[] strKeys = new String[vars.size()];
		strKeys = vars.keySet().toArray(strKeys);
		String strKey;
		if (isLoaded())
			for (String str: strKeys) {
				strKey = str;
				m_profile.pushVariable(strKey, vars.get(strKey));
			}
	}

	/**
	 * Each value goes to the matching pushVariable overload. A value that is neither a String nor
	 * a String[], including null, is skipped.
	 */
	public void pushVars(HashMap<String, Object> vars) {
		String[] strKeys = new String[vars.size()];
		strKeys = vars.keySet().toArray(strKeys);
		String strKey;
		Object value;
		if (isLoaded())
			for (String str: strKeys) {
				strKey = str;
				value = vars.get(strKey);
				if (value instanceof String)
					m_profile.pushVariable(strKey, (String) value);
				else if (value instanceof String[])
					m_profile.pushVariable(strKey, (String[]) value);
			}
	}

	public void clearVariablePool() {
		m_profile.clearVariablePool();
	}

	public void setHeaderFilled(boolean bSet) {
		// The flag is stored as the text "true" or "false" in the profile's variable pool.
		m_profile.pushVariable(VAR_HEADER_FILL, bSet ? "true" : "false");
	}
	
	public boolean isHeaderFilled() {
		String strRes = m_profile.getVariable(VAR_HEADER_FILL);
		// A missing variable reads as false, as does any text other than "true".
		if (strRes == null)
			return false;
		else
			return strRes.contentEquals("true");
	}

	public boolean isAllowComments() {
		if (m_profile == null)
			return false;
		else
			return m_profile.getAllowComments();
	}

	public boolean getRoundQtyToPack() {
		if (m_profile == null)
			return false;
		else
			return m_profile.getRoundQtyToPack();
	}

	public String getQtyExtraCheck() {
		return m_profile.getQtyExtraCheckbox();
	}
	
	public String getPickCustomerUIParam(final int iOrderNum, final String strParam) {
		return m_profile.getPickCustomerUiParam(iOrderNum, strParam);
	}

	/**
	 * When the template contains the name order_date_YYMMdd, today's date is first pushed under
	 * that name as six digits (two-digit year, month, day). Every variable name then found in the
	 * template is replaced by its value, and each occurrence is replaced, for example
	 * "ORD-order_num" with order_num = "7" gives "ORD-7".
	 */
	public String getOrderNameByTemplate() {
		String orderName = m_profile.getUploadOrderNameTemplate();
		if (orderName.contains("order_date_YYMMdd")) {
			LocalDateTime ldt = LocalDateTime.now();
			DateTimeFormatter formmat1 = DateTimeFormatter.ofPattern("yyMMdd", Locale.ENGLISH);
			String formatter = formmat1.format(ldt);
			pushVariable("order_date_YYMMdd", formatter);
		}
		// replace every variable name in the template by its value
		HashMap<String, String> backupVars = m_profile.getVars();
		String key, value;
		// Plain substring replacement, longest names first. With "order" = "A" and "order_num" = "7",
		// the text "order_num" becomes "7" and never "A_num".
		List<Map.Entry<String, String>> entries = new ArrayList<>(backupVars.entrySet());
		// Sorts by descending name length; names of equal length keep the map's iteration order.
		entries.sort((a, b) -> b.getKey().length() - a.getKey().length());
		for (Map.Entry<String, String> entry : entries) {
			key = entry.getKey();
			value = entry.getValue();
			orderName = orderName.replace(key, value);
		}
		return orderName;
	}

}
