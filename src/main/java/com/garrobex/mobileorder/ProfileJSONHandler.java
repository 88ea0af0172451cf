/*
 * Converts order profiles between their stored JSON text and the fields of ProfileInfo, and saves
 * or loads lists of profiles in a file under the app's database path. Saving calls generateData on
 * each profile and writes every profile's data string as one element of a JSON array. Loading
 * reads that array back, runs parseProfile on each element and drops elements that fail. Each
 * profile's data string is the shared state: parseProfile reads the scalar settings from it, the
 * UI, order header, footer and column methods each re-parse it for one array section, and
 * generateJSON rebuilds it. JSON and file errors are caught and logged, and callers see them only
 * as a false result, a null or a section left unfilled.
 */
package com.garrobex.mobileorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileJSONHandler {
	/**
	 * Keys of one UI action object: "UI" gives the UI type, "params" holds objects with name and
	 * value, and "controls" holds nested actions that are read only for a form.
	 */
	private static final String KEY_UI = "UI";
	private static final String KEY_CONTROLS = "controls";
	private static final String KEY_PARAMS = "params";
	private static final String KEY_PARAMNAME = "name";
	private static final String KEY_PARAMVALUE = "value";
	/**
	 * Top-level keys of a profile object. parseProfile requires name, platform, apiVersion,
	 * description and application, and treats the rest as optional. Several keys contain spaces or
	 * mixed case and must match the stored text exactly.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_PLATFORM = "platform";
	private static final String KEY_APIVERSION = "apiVersion";
	private static final String KEY_APPLICATION = "application";
	private static final String KEY_ACTIVE = "active";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_ALLOW_COMMENTS = "allow_comments";
	private static final String KEY_ALLOW_NAKED_ITEM_ENTRY = "allow_naked_item_entry";
	private static final String KEY_ALLOW_EDIT_PRICE = "allow_edit_price";
	private static final String KEY_ALLOW_LOCK = "AllowLock";
	private static final String KEY_ALLOW_DUPLICATE = "allow_duplicate_item";
	private static final String KEY_QTY_AUTOINCREMENT = "qty_autoincrement";
	private static final String KEY_QTY_PROMPT_IF_IN_ORDER = "qty_prompt_if_item_in_order";
	private static final String KEY_QTY_EXTRA_CHECKBOX = "qtydlg_extra_checkbox";
	private static final String KEY_ROUND_QTY_TO_PACK = "round_up_qty_to_pack";
	private static final String KEY_SHOW_REPORT_COLUMNS = "show_report_columns";
	private static final String KEY_FREEZE_HEADER_LINE = "FreezeHeaderLine";
	private static final String KEY_CURRENCY_SYMBOL = "CurrencySymbol";
	private static final String KEY_MAKE_CID_LENGTH = "make_CID_length";
	private static final String KEY_SHOW_IN_ORDER_MANAGER = "show_in_order_manager";
	private static final String KEY_SEARCH_PRIMARY_CATEGORY = "SearchPrimaryCategory";
	private static final String KEY_SHOW_WITH_DESCRIPTION = "show_with_description";
	private static final String KEY_6DIGIT_LOOKUP = "6DigitsLookup";
	private static final String KEY_EXTRA_DESCRIPTION = "ExtraDescription";
	private static final String KEY_ORDERNUM_HEADER_FIELD = "OrderHeaderField";
	private static final String KEY_SCAN_LOOKUP_DB_FIELD = "ScanLookupDBField";
	private static final String KEY_CUSTOMER_IN_ORDER_NAME = "customer_name in order name";
	private static final String KEY_REQUIRED_CUSTOMER = "requiredCustomer";
	private static final String KEY_USE_GPS = "use GPS";
	/**
	 * Array-valued sections of a profile object. Each one is read by its own parse method instead
	 * of by parseProfile.
	 */
	private static final String KEY_UI_HEADERS = "UI headers";
	private static final String KEY_ORDER_HEADERS = "order headers";
	private static final String KEY_ORDER_FOOTERS = "order footers";
	private static final String KEY_REPORT_COLUMNS = "report columns";
	private static final String KEY_ORDER_HEADER = "order_header";
	private static final String KEY_ORDER_FOOTER = "order_footer";
	private static final String KEY_DOWNLOAD_DB = "download_db";
	private static final String KEY_GRID_COLUMNS = "grid columns";
	private static final String KEY_REPORT_COLUMNS_ALTERNATE = "report columns alternate";
	private static final String KEY_GRID_HIDDEN_COLUMNS = "grid hidden columns";
	private static final String KEY_EXTRA_COLUMNS = "extra_columns";
	/**
	 * Entry keys inside the report and grid column arrays. The same "value" text is also the
	 * parameter value key in UI params, which does not clash because the two live in different
	 * objects.
	 */
	private static final String KEY_COLUMN_LABEL = "label";
	private static final String KEY_COLUMN_VALUE = "value";
	private static final String KEY_UPLOAD_ORDER_NAME_TEMPLATE = "uploadOrderName";
	private static final String KEY_UPLOAD_EMAIL_BODY = "uploadEmailBody";
	private static final String KEY_UPLOAD_WITH_NOTE = "uploadWithNoteEmailBody";
	private static final String KEY_UPLOAD_TO_CUSTOM = "uploadToCustomEmailBody";
	private static final String KEY_UPLOAD_TO_CUSTOM_EMAIL = "uploadToCustomEmail";
	private static final String KEY_UPLOAD_TO_CUSTOM_MENU = "uploadToCustomEmailMenuLabel";
	private static final String KEY_UPLOAD_WITH_NOTE_MENU = "uploadWithNoteMenuLabel";

	// Parse the profile's JSON data into its fields
	public static final boolean parseProfile(ProfileInfo profile) {
		// The result becomes true as soon as the five required keys are read. If an optional key
		// fails later, for example a download_db that is not an array, the error is logged but
		// true is still returned, and the optional fields after it are left as they were.
		boolean bRes = false;
		
		try {
			// If the data is not a JSON object or lacks a required key, the exception skips
			// everything below it and the method returns false.
			JSONObject jsoHolder = new JSONObject(profile.getData());
			profile.setName(jsoHolder.getString(KEY_NAME));
			profile.setPlatform(jsoHolder.getString(KEY_PLATFORM));
			profile.setVersion(jsoHolder.getString(KEY_APIVERSION));
			profile.setDescription(jsoHolder.getString(KEY_DESCRIPTION));
			profile.setApplication(jsoHolder.getString(KEY_APPLICATION));
			bRes = true;
			// The active flag needs the exact text "true", so "true " does not count. Most flags
			// below use contains, which also accepts "true ".
			if (jsoHolder.has(KEY_ACTIVE))
				profile.setChecked(jsoHolder.getString(KEY_ACTIVE).contentEquals("true"));
			if (jsoHolder.has(KEY_ALLOW_COMMENTS))
				profile.setAllowComments(jsoHolder.getString(KEY_ALLOW_COMMENTS).contains("true"));
			if (jsoHolder.has(KEY_ALLOW_NAKED_ITEM_ENTRY))
				profile.setAllowNakedItemEntry(jsoHolder.getString(KEY_ALLOW_NAKED_ITEM_ENTRY).contains("true"));
			if (jsoHolder.has(KEY_ALLOW_EDIT_PRICE))
				profile.setAllowEditPrice(jsoHolder.getString(KEY_ALLOW_EDIT_PRICE).contains("true"));
			// The allow-duplicate and extra-checkbox settings are passed through as raw strings
			// with no boolean conversion.
			if (jsoHolder.has(KEY_ALLOW_DUPLICATE))
				profile.setAllowDuplicate(jsoHolder.getString(KEY_ALLOW_DUPLICATE));
			if (jsoHolder.has(KEY_QTY_EXTRA_CHECKBOX))
				profile.setQtyExtraCheckbox(jsoHolder.getString(KEY_QTY_EXTRA_CHECKBOX));
			if (jsoHolder.has(KEY_QTY_AUTOINCREMENT))
				profile.setQtyAutoincrement(jsoHolder.getString(KEY_QTY_AUTOINCREMENT).contains("true"));
			if (jsoHolder.has(KEY_QTY_PROMPT_IF_IN_ORDER))
				profile.setQtyPromptIfInOrder(jsoHolder.getString(KEY_QTY_PROMPT_IF_IN_ORDER).contains("true"));
			if (jsoHolder.has(KEY_ROUND_QTY_TO_PACK))
				profile.setRoundQtyToPack(jsoHolder.getString(KEY_ROUND_QTY_TO_PACK).contains("true"));
			if (jsoHolder.has(KEY_SHOW_REPORT_COLUMNS))
				profile.setShowReportColumns(jsoHolder.getString(KEY_SHOW_REPORT_COLUMNS).contains("true"));
			if (jsoHolder.has(KEY_CURRENCY_SYMBOL))
				profile.setCurrencySymbol(jsoHolder.getString(KEY_CURRENCY_SYMBOL));
			if (jsoHolder.has(KEY_SEARCH_PRIMARY_CATEGORY))
				profile.setSearchPrimaryCategory(jsoHolder.getString(KEY_SEARCH_PRIMARY_CATEGORY));
			if (jsoHolder.has(KEY_SHOW_WITH_DESCRIPTION))
				profile.setShowWithDescription(jsoHolder.getString(KEY_SHOW_WITH_DESCRIPTION));
			if (jsoHolder.has(KEY_FREEZE_HEADER_LINE))
				profile.setFreezeHeaderLine(jsoHolder.getString(KEY_FREEZE_HEADER_LINE).contains("true"));
			if (jsoHolder.has(KEY_ALLOW_LOCK))
				profile.setAllowLock(jsoHolder.getString(KEY_ALLOW_LOCK).contains("true"));
			if (jsoHolder.has(KEY_6DIGIT_LOOKUP))
				profile.set6DigitLookup(jsoHolder.getString(KEY_6DIGIT_LOOKUP));
			if (jsoHolder.has(KEY_EXTRA_DESCRIPTION))
				profile.setExtraDescription(jsoHolder.getString(KEY_EXTRA_DESCRIPTION));
			if (jsoHolder.has(KEY_ORDERNUM_HEADER_FIELD))
				profile.setOrderNumHeaderField(jsoHolder.getString(KEY_ORDERNUM_HEADER_FIELD));
			// An empty or non-numeric value gives 0. For example, "8" gives 8 and "x8" gives 0,
			// because the NumberFormatException is swallowed.
			if (jsoHolder.has(KEY_MAKE_CID_LENGTH)) {
				String strMakeCIDLength = jsoHolder.getString(KEY_MAKE_CID_LENGTH);
				int iMakeCIDLength = 0;
				if (strMakeCIDLength.length() > 0) { 
					try {
						iMakeCIDLength = Integer.parseInt(strMakeCIDLength);
					} catch (NumberFormatException e) {
					}
				}
				profile.setMakeCIDLength(iMakeCIDLength);
			}
			// Copies the string array into a fresh String[] of the same length. An empty JSON
			// array gives a zero-length array, not null.
			if (jsoHolder.has(KEY_DOWNLOAD_DB)) {
				JSONArray jsa = jsoHolder.getJSONArray(KEY_DOWNLOAD_DB);
				String []array = new String[jsa.length()];
				for (int i=0;i<array.length;i++) {
					array[i] = new String(jsa.getString(i));
				}
				profile.setDownloadDBs(array);
			}
			// Read the same way as download_db.
			if (jsoHolder.has(KEY_GRID_HIDDEN_COLUMNS)) {
				JSONArray jsa = jsoHolder.getJSONArray(KEY_GRID_HIDDEN_COLUMNS);
				String []array = new String[jsa.length()];
				for (int i=0;i<array.length;i++) {
					array[i] = new String(jsa.getString(i));
				}
				profile.setGridHiddenColumns(array);
			}
			// Read the same way as download_db.
			if (jsoHolder.has(KEY_EXTRA_COLUMNS)) {
				JSONArray jsa = jsoHolder.getJSONArray(KEY_EXTRA_COLUMNS);
				String []array = new String[jsa.length()];
				for (int i=0;i<array.length;i++) {
					array[i] = new String(jsa.getString(i));
				}
				profile.setExtraColumns(array);
			}
			if (jsoHolder.has(KEY_SHOW_IN_ORDER_MANAGER)) {
				String strShowInOrderManager = jsoHolder.getString(KEY_SHOW_IN_ORDER_MANAGER);
				profile.setShowInOrderManager(strShowInOrderManager);
			}
			// The whole value must equal "true" ignoring case. So "TRUE" counts, but "true " does
			// not, which differs from the contains-based flags above.
			if (jsoHolder.has(KEY_CUSTOMER_IN_ORDER_NAME)) {
				String strCustomerInOrder = jsoHolder.getString(KEY_CUSTOMER_IN_ORDER_NAME);
				profile.setCustomerNameInOrder(strCustomerInOrder.toLowerCase().equalsIgnoreCase("true") ? true : false);
			}
			if (jsoHolder.has(KEY_REQUIRED_CUSTOMER)) {
				String strCustomerReq = jsoHolder.getString(KEY_REQUIRED_CUSTOMER);
				profile.setRequiredCustomer(strCustomerReq.toLowerCase().equalsIgnoreCase("true") ? true : false);
			}
			if (jsoHolder.has(KEY_SCAN_LOOKUP_DB_FIELD)) {
				String strScanLookupDBField = jsoHolder.getString(KEY_SCAN_LOOKUP_DB_FIELD);
				profile.setScanLookupDBField(strScanLookupDBField);
			}
			// The GPS flag uses the same whole-word, case-insensitive check.
			if (jsoHolder.has(KEY_USE_GPS)) {
				String strUseGps = jsoHolder.getString(KEY_USE_GPS);
				profile.setUseGps(strUseGps.toLowerCase().equalsIgnoreCase("true") ? true : false);
			}
			// The upload settings below are stored as raw strings, unchanged.
			if (jsoHolder.has(KEY_UPLOAD_ORDER_NAME_TEMPLATE)) {
				String strUploadOrderTemplate = jsoHolder.getString(KEY_UPLOAD_ORDER_NAME_TEMPLATE);
				profile.setUploadOrderNameTemplate(strUploadOrderTemplate);
			}
			if (jsoHolder.has(KEY_UPLOAD_EMAIL_BODY)) {
				String strUploadBody = jsoHolder.getString(KEY_UPLOAD_EMAIL_BODY);
				profile.setUploadEmailBody(strUploadBody);
			}
			if (jsoHolder.has(KEY_UPLOAD_WITH_NOTE)) {
				String strUploadWithNote = jsoHolder.getString(KEY_UPLOAD_WITH_NOTE);
				profile.setUploadWithNoteEmailBody(strUploadWithNote);
			}
			if (jsoHolder.has(KEY_UPLOAD_TO_CUSTOM)) {
				String strUploadToCustom = jsoHolder.getString(KEY_UPLOAD_TO_CUSTOM);
				profile.setUploadToCustomEmailBody(strUploadToCustom);
			}
			if (jsoHolder.has(KEY_UPLOAD_TO_CUSTOM_EMAIL)) {
				String strUploadToCustomEmail = jsoHolder.getString(KEY_UPLOAD_TO_CUSTOM_EMAIL);
				profile.setUploadToCustomEmail(strUploadToCustomEmail);
			}
			if (jsoHolder.has(KEY_UPLOAD_TO_CUSTOM_MENU)) {
				String strUploadToCustomMenu = jsoHolder.getString(KEY_UPLOAD_TO_CUSTOM_MENU);
				profile.setUploadToCustomEmailMenuLabel(strUploadToCustomMenu);
			}
			if (jsoHolder.has(KEY_UPLOAD_WITH_NOTE_MENU)) {
				String strUploadWithNoteMenu = jsoHolder.getString(KEY_UPLOAD_WITH_NOTE_MENU);
				profile.setUploadWithNoteMenuLabel(strUploadWithNoteMenu);
			}
		} catch (JSONException e) {
			// A failure is only logged; the caller sees false.
			MobileOrderApp.gLogger.putt("parseProfile JSONObject constructor exception: %s\n", e.toString());
		}
		
		return bRes;
	}	

	/**
	 * Returns true only when the whole array has been written, flushed and closed. An empty list
	 * writes "[]".
	 */
	public final static boolean saveProfiles(ArrayList<ProfileInfo> profiles, String strFilename) {
		boolean bRes = false;
		
		MobileOrderApp.gLogger.putt("saveProfiles\n");
		
		JSONArray jsaProfiles = new JSONArray();
		
		for (int i=0;i<profiles.size();i++) {
			// generateData is called before getData, so the text written is whatever that call
			// leaves in the profile.
			profiles.get(i).generateData();
			// Each element is the profile's JSON text stored as a string, not as a nested object.
			// This matches loadProfiles, which reads elements with getString.
			jsaProfiles.put(profiles.get(i).getData());
		}

		File file = new File(MobileOrderApp.DB_PATH, strFilename);
		try {
			// createNewFile does nothing if the file already exists. The stream opened with append
			// set to false truncates the file, so old content is replaced.
			file.createNewFile();
			FileOutputStream fstream = new FileOutputStream(file, false);
			// Encodes with the platform default charset, the same one bsProfiles.toString uses
			// when loadProfiles reads the file.
			fstream.write(jsaProfiles.toString().getBytes());
			fstream.flush();
			fstream.close();
			bRes = true;
		} catch (IOException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("File exception: %s\n", e.toString());
		}
		
		return bRes;
	}
	
	/**
	 * Wraps the single profile in a one-element list. The target file then holds only this
	 * profile, and any profiles it held before are replaced.
	 */
	public final static boolean saveProfile(ProfileInfo profile, String strFilename) {
		ArrayList<ProfileInfo> profiles = new ArrayList<ProfileInfo>();
		profiles.add(profile);
		
		return saveProfiles(profiles, strFilename);
	}
	
	/**
	 * Returns true only when the file exists, is non-empty and its text parses as a JSON array.
	 * Elements that fail parseProfile are dropped without turning the result false.
	 */
	public final static boolean loadProfiles(ArrayList<ProfileInfo> profiles, String strFilename) {
		boolean bRes = false;
		
		MobileOrderApp.gLogger.putt("loadProfiles\n");
		
		File file = new File(MobileOrderApp.DB_PATH, strFilename);
		try {
			// For a missing file, the caller's list is left untouched and false is returned.
			if (file.exists()) {
				FileInputStream fstream = new FileInputStream(file);
				byte []arBytes = new byte[1024];
				int iReadBytes = 0;
				ByteArrayOutputStream bsProfiles = new ByteArrayOutputStream();
				// read returns -1 at end of file, which ends the loop. Each pass appends up to
				// 1024 bytes.
				while ((iReadBytes = fstream.read(arBytes)) > 0) {
					bsProfiles.write(arBytes, 0, iReadBytes);
				}
				String strProfiles = bsProfiles.toString();
				// An empty file also leaves the list untouched and returns false.
				if (strProfiles.length() > 0) {
					MobileOrderApp.gLogger.putt("MOSP file loaded.\n" );
					// The list is cleared before the array is parsed. If the text is not a valid
					// array, or an element fails mid-loop, the caller is left with an empty or
					// partly filled list and false.
					profiles.clear();
					MobileOrderApp.gLogger.putt("profiles cleared\n" );
					try {
						JSONArray jaProfiles = new JSONArray(strProfiles);
						int iSize = jaProfiles.length();
						for (int i=0;i<iSize;i++) {
							ProfileInfo profile = new ProfileInfo();
							profile.setData(jaProfiles.getString(i));
							// Only the scalar settings are filled here. UI headers, order headers
							// and columns need their own parse calls.
							if (parseProfile(profile)) {
								profiles.add(profile);
							} else {
								MobileOrderApp.gLogger.putt("Detected bad profile - removed.\n");
							}
						}
						bRes = true;
					} catch (JSONException e) {
						e.printStackTrace();
						MobileOrderApp.gLogger.putt("loadProfiles exception: %s\n", e.toString());
					}
				}
				fstream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("File exception: %s\n", e.toString());
		}
		
		return bRes;
	}
	
	// find and load active profile
	public static final ProfileInfo loadActiveProfile(String strFilename) {
		MobileOrderApp.gLogger.putt("loadActiveProfile\n");
		// Returns the first loaded profile whose active flag is set. Returns null when none is set
		// or loadProfiles fails.
		ProfileInfo activeProfile = null;
		
		ArrayList<ProfileInfo> profiles = new ArrayList<ProfileInfo>();
		if (loadProfiles(profiles, strFilename)) {
			for (ProfileInfo p: profiles) {
				if (p.getChecked()) {
					activeProfile = p;
					break;
				}
			}
		}
		
		return activeProfile;
	}
	
	/**
	 * Builds one UI from an action object. Returns null when the "UI" key is missing or any params
	 * entry lacks its name or value.
	 */
	public final static BaseUi parseUI(JSONObject jsoAction) {
		HashMap<String, String> hmParams = new HashMap<String, String>();
		String strUiName;
		BaseUi baseUi = null;
		
		try {
			strUiName = jsoAction.getString(KEY_UI);

			if (jsoAction.has(KEY_PARAMS)) {
				JSONArray jsaUiParams = jsoAction.getJSONArray(KEY_PARAMS);
				for (int i=0;i<jsaUiParams.length();i++) {
					JSONObject jsoUiParam = jsaUiParams.getJSONObject(i);
					String strName = jsoUiParam.getString(KEY_PARAMNAME);
					String strValue = jsoUiParam.getString(KEY_PARAMVALUE);
					// A repeated parameter name keeps the later value. For example, params
					// [{"name":"a","value":"1"},{"name":"a","value":"2"}] give a=2.
					hmParams.put(strName, strValue);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("parseUI JSONObject constructor exception: %s\n", e.toString());

			return baseUi;
		}

		// BaseUi.createUi is reached only after every parameter has parsed, so it always receives
		// the complete map.
		baseUi = BaseUi.createUi(strUiName, hmParams);

		// check for controls
		if (strUiName.equalsIgnoreCase(FormUi.getUiName())) {
			try {
				if (jsoAction.has(KEY_CONTROLS)) {
					JSONArray jsaUiControls = jsoAction.getJSONArray(KEY_CONTROLS);
					for (int i=0;i<jsaUiControls.length();i++) {
						// A malformed control ends the loop through the empty catch. Controls
						// added before it stay, and the rest are skipped.
						JSONObject jsoUi = jsaUiControls.getJSONObject(i);
						BaseUi ui = parseUI(jsoUi);
						if (ui != null)  
							baseUi.addUiControl(ui);
					}
				}
			} catch (JSONException e) {}
		}
		
		return baseUi;
	}
	
	public final static void parseUiHeaders(ProfileInfo profile) {
		try {
			// If the "UI headers" array is missing, the exception is logged, nothing is added and
			// the raw JSON is not stored.
			JSONArray jsoCommands = (new JSONObject(profile.getData())).getJSONArray(KEY_UI_HEADERS);
			int iSize = jsoCommands.length();
			for (int i=0;i<iSize;i++) {
				BaseUi baseUi = parseUI(jsoCommands.getJSONObject(i));
				// Actions that parseUI rejects are skipped. The raw array stored below still
				// contains them.
				if (baseUi != null)
					profile.addUi(baseUi);
			}
			// Stored only if no element access threw during the loop.
			profile.setUiJson(jsoCommands.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("parseUiHeaders JSONObject constructor exception: %s\n", e.toString());
		}
	}
	
	/**
	 * Reads one header row from the object's order_header array. Column i must be an object keyed
	 * "col" followed by i+1. For example, [{"col1":"A"},{"col2":"B"}] adds the row ["A","B"],
	 * while [{"col1":"A"},{"col1":"B"}] throws and adds nothing.
	 */
	public final static void parseOrderHeader(JSONObject jsoOrderHeader, ProfileInfo profile) {
		JSONArray jsaOrderHeaderRow = null;
		
		try {
			jsaOrderHeaderRow = jsoOrderHeader.getJSONArray(KEY_ORDER_HEADER);
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing order_header only prints the stack trace and returns without adding a row.
			// This is not written to gLogger.
			return;
		}

		try {
			int iSize = jsaOrderHeaderRow.length();
			String []aRow = new String[iSize];
			for (int i=0;i<iSize;i++) {
				JSONObject jsoOrderHeaderCol = jsaOrderHeaderRow.getJSONObject(i);
				aRow[i] = jsoOrderHeaderCol.getString(String.format("col%d", (i+1)));
			}
			profile.addOrderHeader(aRow);
		} catch (JSONException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("parseOrderHeader JSONObject constructor exception: %s\n", e.toString());
		}
	}
	
	/**
	 * Reads a footer row by the same positional "colN" rule as parseOrderHeader. A mismatch at any
	 * position discards the whole row.
	 */
	public static final void parseOrderFooter(JSONObject jsoOrderFooter, ProfileInfo profile) {
		JSONArray jsaOrderFooterRow = null;
		
		try {
			jsaOrderFooterRow = jsoOrderFooter.getJSONArray(KEY_ORDER_FOOTER);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		try {
			int iSize = jsaOrderFooterRow.length();
			String []aRow = new String[iSize];
			for (int i=0;i<iSize;i++) {
				JSONObject jsoOrderFooterCol = jsaOrderFooterRow.getJSONObject(i);
				aRow[i] = jsoOrderFooterCol.getString(String.format("col%d", (i+1)));
			}
			profile.addOrderFooter(aRow);
		} catch (JSONException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("parseOrderFooter JSONObject constructor exception: %s\n", e.toString());
		}
	}
	
	/**
	 * Each element of "order headers" must be an object carrying an order_header array. Rows are
	 * added in array order, and the raw array text is stored after the loop.
	 */
	public final static void parseOrderHeaders(ProfileInfo profile) {
		try {
			JSONArray jsoCommands = (new JSONObject(profile.getData())).getJSONArray(KEY_ORDER_HEADERS);
			int iSize = jsoCommands.length();
			for (int i=0;i<iSize;i++) {
				parseOrderHeader(jsoCommands.getJSONObject(i), profile);
			}
			profile.setOrderHeadersJson(jsoCommands.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("parseOrderHeaders JSONObject constructor exception: %s\n", e.toString());
		}
	}
	
	/**
	 * Works like parseOrderHeaders, but for the "order footers" array and its order_footer rows.
	 */
	public final static void parseOrderFooters(ProfileInfo profile) {
		try {
			JSONArray jsoCommands = (new JSONObject(profile.getData())).getJSONArray(KEY_ORDER_FOOTERS);
			int iSize = jsoCommands.length();
			for (int i=0;i<iSize;i++) {
				parseOrderFooter(jsoCommands.getJSONObject(i), profile);
			}
			profile.setOrderFootersJson(jsoCommands.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("parseOrderFooters JSONObject constructor exception: %s\n", e.toString());
		}
	}
	
	/**
	 * Adds report columns as value and label pairs from the "report columns" array, in array
	 * order.
	 */
	public final static void parseOrderColumns(ProfileInfo profile) {
		try {
			JSONArray jsoColumns = (new JSONObject(profile.getData())).getJSONArray(KEY_REPORT_COLUMNS);
			int iSize = jsoColumns.length();
			for (int i=0;i<iSize;i++) {
				JSONObject jsoColumn = jsoColumns.getJSONObject(i);
				// Entries without a value are skipped quietly.
				if (jsoColumn.has(KEY_COLUMN_VALUE)) {
					String strValue = jsoColumn.getString(KEY_COLUMN_VALUE);
					// The label defaults to the value. For example, {"value":"qty"} adds
					// ("qty","qty"), and {"value":"qty","label":"Qty"} adds ("qty","Qty").
					String strLabel = strValue;
					if (jsoColumn.has(KEY_COLUMN_LABEL))
						strLabel = jsoColumn.getString(KEY_COLUMN_LABEL);
					profile.addReportColumn(strValue, strLabel);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("parseOrderColumns JSONObject constructor exception: %s\n", e.toString());
		}
	}
	
	/**
	 * Uses the same value and label rules as parseOrderColumns, but reads "report columns
	 * alternate".
	 */
	public final static void parseOrderColumnsAlternate(ProfileInfo profile) {
		try {
			JSONArray jsoColumns = (new JSONObject(profile.getData())).getJSONArray(KEY_REPORT_COLUMNS_ALTERNATE);
			int iSize = jsoColumns.length();
			for (int i=0;i<iSize;i++) {
				JSONObject jsoColumn = jsoColumns.getJSONObject(i);
				if (jsoColumn.has(KEY_COLUMN_VALUE)) {
					String strValue = jsoColumn.getString(KEY_COLUMN_VALUE);
					String strLabel = strValue;
					if (jsoColumn.has(KEY_COLUMN_LABEL))
						strLabel = jsoColumn.getString(KEY_COLUMN_LABEL);
					profile.addReportColumnAlternate(strValue, strLabel);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("parseOrderColumnsAlternate JSONObject constructor exception: %s\n", e.toString());
		}
	}
	
	/**
	 * Uses the same value and label rules as parseOrderColumns, but reads "grid columns".
	 */
	public final static void parseGridColumns(ProfileInfo profile) {
		try {
			JSONArray jsoColumns = (new JSONObject(profile.getData())).getJSONArray(KEY_GRID_COLUMNS);
			int iSize = jsoColumns.length();
			for (int i=0;i<iSize;i++) {
				JSONObject jsoColumn = jsoColumns.getJSONObject(i);
				if (jsoColumn.has(KEY_COLUMN_VALUE)) {
					String strValue = jsoColumn.getString(KEY_COLUMN_VALUE);
					String strLabel = strValue;
					if (jsoColumn.has(KEY_COLUMN_LABEL))
						strLabel = jsoColumn.getString(KEY_COLUMN_LABEL);
					profile.addGridColumn(strValue, strLabel);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("parseGridColumns JSONObject constructor exception: %s\n", e.toString());
		}
	}
	
	/**
	 * Rebuilds the profile's data string from its current fields. The old data must be a valid
	 * object with "UI headers" and "order headers" arrays, or the exception leaves the data
	 * unchanged.
	 */
	public static final void generateJSON(ProfileInfo profile) {
		JSONObject jsoHolder = new JSONObject();
		try {
			JSONObject jsoOldHolder = new JSONObject(profile.getData());
			jsoHolder.put(KEY_NAME, profile.getName());
			jsoHolder.put(KEY_APIVERSION, profile.getVersion());
			jsoHolder.put(KEY_PLATFORM, profile.getPlatform());
			// Booleans are written as the strings "true" or "false", which the string checks in
			// parseProfile read back.
			jsoHolder.put(KEY_ACTIVE, profile.getChecked() ? "true" : "false");
			jsoHolder.put(KEY_DESCRIPTION, profile.getDescription());
			jsoHolder.put(KEY_APPLICATION, profile.getApplication());
			jsoHolder.put(KEY_CURRENCY_SYMBOL, profile.getCurrencySymbol());
			jsoHolder.put(KEY_ALLOW_COMMENTS, profile.getAllowComments() ? "true" : "false");
			jsoHolder.put(KEY_ALLOW_NAKED_ITEM_ENTRY, profile.getAllowNakedItemEntry() ? "true" : "false");
			jsoHolder.put(KEY_ALLOW_EDIT_PRICE, profile.getAllowEditPrice() ? "true" : "false");
			jsoHolder.put(KEY_ALLOW_DUPLICATE, profile.getAllowDuplicate());
			jsoHolder.put(KEY_QTY_EXTRA_CHECKBOX, profile.getQtyExtraCheckbox());
			jsoHolder.put(KEY_QTY_AUTOINCREMENT, profile.getQtyAutoincrement() ? "true" : "false");
			jsoHolder.put(KEY_QTY_PROMPT_IF_IN_ORDER, profile.getQtyPromptIfInOrder() ? "true" : "false");
			jsoHolder.put(KEY_ROUND_QTY_TO_PACK, profile.getRoundQtyToPack() ? "true" : "false");
			jsoHolder.put(KEY_SHOW_REPORT_COLUMNS, profile.getShowReportColumns() ? "true" : "false");
			jsoHolder.put(KEY_FREEZE_HEADER_LINE, profile.getFreezeHeaderLine() ? "true" : "false");
			jsoHolder.put(KEY_ALLOW_LOCK, profile.getAllowLock() ? "true" : "false");
			jsoHolder.put(KEY_6DIGIT_LOOKUP, profile.get6DigitLookup());
			// Written as a decimal string. parseProfile turns it back into a number, for example 8
			// becomes "8" and then 8 again.
			jsoHolder.put(KEY_MAKE_CID_LENGTH, String.valueOf(profile.getMakeCIDLength()));
			jsoHolder.put(KEY_SHOW_IN_ORDER_MANAGER, profile.getShowInOrderManager());
			jsoHolder.put(KEY_SEARCH_PRIMARY_CATEGORY, profile.getSearchPrimaryCategory());
			jsoHolder.put(KEY_SHOW_WITH_DESCRIPTION, profile.getShowWithDescription());
			jsoHolder.put(KEY_EXTRA_DESCRIPTION, profile.getExtraDescription());
			jsoHolder.put(KEY_ORDERNUM_HEADER_FIELD, profile.getOrderNumHeaderField());
			jsoHolder.put(KEY_CUSTOMER_IN_ORDER_NAME, profile.getCustomerNameInOrder());
			jsoHolder.put(KEY_REQUIRED_CUSTOMER, profile.getRequiredCustomer() ? "true" : "false");
			jsoHolder.put(KEY_SCAN_LOOKUP_DB_FIELD, profile.getScanLookupDBField());
			jsoHolder.put(KEY_USE_GPS, profile.getUseGps());
			jsoHolder.put(KEY_UPLOAD_ORDER_NAME_TEMPLATE, profile.getUploadOrderNameTemplate());
			jsoHolder.put(KEY_UPLOAD_EMAIL_BODY, profile.getUploadEmailBody());
			jsoHolder.put(KEY_UPLOAD_WITH_NOTE, profile.getUploadWithNoteEmailBody());
			jsoHolder.put(KEY_UPLOAD_TO_CUSTOM, profile.getUploadToCustomEmailBody());
			jsoHolder.put(KEY_UPLOAD_TO_CUSTOM_EMAIL, profile.getUploadToCustomEmail());
			jsoHolder.put(KEY_UPLOAD_TO_CUSTOM_MENU, profile.getUploadToCustomEmailMenuLabel());
			jsoHolder.put(KEY_UPLOAD_WITH_NOTE_MENU, profile.getUploadWithNoteMenuLabel());
			// The array keys are omitted when the field is null. On reload parseProfile then skips
			// them, so those fields keep their defaults.
			if (profile.getDownloadDBs() != null) {
				JSONArray jsoDBs = new JSONArray(Arrays.asList(profile.getDownloadDBs()));
				jsoHolder.put(KEY_DOWNLOAD_DB, jsoDBs);
			}
			if (profile.getGridHiddenColumns() != null) {
				JSONArray jsoHCs = new JSONArray(Arrays.asList(profile.getGridHiddenColumns()));
				jsoHolder.put(KEY_GRID_HIDDEN_COLUMNS, jsoHCs);
			}
			if (profile.getExtraColumns() != null) {
				JSONArray jsoECs = new JSONArray(Arrays.asList(profile.getExtraColumns()));
				jsoHolder.put(KEY_EXTRA_COLUMNS, jsoECs);
			}
			// The UI and order header sections are copied as they stand from the old data, not
			// rebuilt from the parsed UI objects.
			JSONArray jsoUi = jsoOldHolder.getJSONArray(KEY_UI_HEADERS);
			jsoHolder.put(KEY_UI_HEADERS, jsoUi);
			JSONArray jsoOrderHeaders = jsoOldHolder.getJSONArray(KEY_ORDER_HEADERS);
			jsoHolder.put(KEY_ORDER_HEADERS, jsoOrderHeaders);
			// The report and grid column sections come from the JSON strings the profile holds,
			// and each must parse as an array.
			JSONArray jsoReportColumns = new JSONArray(profile.getReportColumnsJson());
			jsoHolder.put(KEY_REPORT_COLUMNS, jsoReportColumns);
			JSONArray jsoReportColumnsAlter = new JSONArray(profile.getReportColumnsAlternateJson());
			jsoHolder.put(KEY_REPORT_COLUMNS_ALTERNATE, jsoReportColumnsAlter);
			JSONArray jsoGridColumns = new JSONArray(profile.getGridColumnsJson());
			jsoHolder.put(KEY_GRID_COLUMNS, jsoGridColumns);
			
			// The new text replaces the data only after every put has succeeded.
			profile.setData(jsoHolder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public static String generateUiJSON(HashMap<String, String> mapUiParams) {
		String strJSON = "";
		
		return strJSON;
	}
	
	public static final JSONArray generateCommands(ProfileInfo profile) {
		JSONArray jsoCommands = new JSONArray();
		
		return jsoCommands;
	}

	public final static String generateHashMapJSON(LinkedHashMap<String, String> map) {
		String strJSON = "";

		JSONArray jsoMap = new JSONArray();

		String []straKeys = new String[map.size()];
		straKeys = map.keySet().toArray(straKeys);

		for (String key: straKeys) {
			String value = map.get(key);
			JSONObject jso = new JSONObject();
			try {
				jso.put(KEY_COLUMN_VALUE, key);
				jso.put(KEY_COLUMN_LABEL, value);
				jsoMap.put(jso);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return strJSON;
	}
}
