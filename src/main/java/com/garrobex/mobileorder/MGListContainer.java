/*
 * Keeps an in-memory list of order lists (MGBasicList) and mirrors a one-row summary of each
 * (listname, status, rows_number, customer_name, total) into the "main" table of a SQLite file.
 * Each list is also saved to its own serialized file, and nearly every setter rewrites that file
 * as soon as it changes the list. load() rebuilds the items from the table rows and those files.
 * save() rewrites the whole table from the items. The sql field is shared by all methods: when it
 * is null or closed, status, add and remove calls still change memory and files but skip the
 * table, so load() or save(false) must run first for them to reach the database.
 */
package com.garrobex.mobileorder;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MGListContainer {
	
	public final static String VAR_COMPANY_NAME = "company_name";
	
	public final static String VAR_CUSTOMER_NAME = "customer_name";
	
	public final static String VAR_CUSTOMER_INFO = "customer_info";
		
	public final static String VAR_SHIP_ADDR = "ship_addr";
	
	public final static String VAR_CUSTOMER_ID = "customer_id";
	
	public final static String VAR_SHIP_DATE = "ship_date";
	
	public final static String VAR_CANCEL_DATE = "cancel_date";
	
	public final static String VAR_PROMO_CODE = "promo_code";
	
	public final static String VAR_BACK_ORDERS = "back_orders";
		
	public final static String VAR_COMMENTS = "comments";	
			
	public final static String VAR_ORDER_NUM = "order_num";
	
	public final static String VAR_ORDER_TOTAL = "order_total";
	
	public final static String VAR_ORDER_DATE_YYMMDD = "order_date_YYMMdd";

	
	/**
	 * The SQLite file that holds only the summary table; each list's variables live in a separate
	 * "<listname>.ser" file in the same DB_PATH folder.
	 */
	private final static String GRID_CONTAINER_DB = MobileOrderApp.DB_PATH + "/gridcontainer.sql";
	
	public final static String VAR_CUSTOMER_HEADER = "customer_headers";
	
	public final static String VAR_CUSTOMER_DB = "customer_database";
	
	public final static String VAR_GPS = "gps";
	
	public final static String VAR_MOSP = "mosp";
	
	public final static String VAR_ALTERNATE_ORDER = "use_alternate_order";
	
	public final static String VAR_EMAIL_FOR_UPLOAD = "email_for_upload";
	
	public final static String VAR_NOTES_FOR_UPLOAD = "notes_for_upload";

	public final static String VAR_USER_NOTES = "upload_user_notes";
	
	public final static String VAR_BUYER_NOTES = "buyer_notes";
	
	public final static String VAR_BUYER_EMAIL = "buyer_email";
	
	public final static String VAR_ORDER_TOTAL_QTY = "order_total_qty";
	
	public final static String VAR_UPLOAD_WITH_NOTE = "uploadWithNoteEmailBody";
	
	public final static String VAR_UPLOAD_TO_CUSTOM = "uploadToCustomEmailBody";
	
	/**
	 * The order of this list defines the positions taken by the int-position methods, and removing
	 * an item shifts every later position down by one.
	 */
	public ArrayList<MGBasicList> items = new ArrayList<MGBasicList>();
	
	/**
	 * Opened by load() or save(); save(true), changeStatus() and close() close it again.
	 */
	SQLiteHelper sql = null;
	
	
	/**
	 * Renames in memory only: it neither rewrites the serialized file nor updates the table row.
	 * Positions at or past the end are ignored, while a negative one passes the check and makes
	 * get throw.
	 */
	public void setListName(int iPos, String strListName) {
	
		if (items.size() > iPos) {
			
			items.get(iPos).setListName(strListName);
			
		}
		
	}
	
	/**
	 * Returns "" when the position is at or past the end.
	 */
	public String getListName(int iPos) {
		
		if (items.size() > iPos) {
			
			return items.get(iPos).getListName();
			
		}
		
		return "";
		
	}
	
	/**
	 * Changes the status in memory, in the list's file and in the table row. The name goes into a
	 * double-quoted SQL literal with inner quotes doubled, so a list named 5"x matches listname =
	 * "5""x".
	 */
	public void setListStatus(int iPos, int iListStatus) {
		
		String strListname;
		if (items.size() > iPos) {
			
			items.get(iPos).setListStatus(iListStatus);
			items.get(iPos).serializeObject(null);
			strListname = getListName(iPos);
			if (sql != null && sql.isOpened()) {
				sql.updateData("main",
						"status",
						Integer.toString(iListStatus),
						String.format("listname = \"%s\"", strListname == null ? null : strListname.replace("\"", "\"\"")));
				
			}
			
		}
		
	}
	
	/**
	 * Same as the positional version, but acts on the first list with that exact name and does
	 * nothing when no list matches.
	 */
	public void setListStatus(String strListname, int iListStatus) {
		
		int iPos;
		
		iPos = getIndexByListname(0, strListname);
		if (iPos >= 0) {
			
			MobileOrderApp.gLogger.putt("setListStatus pos > 0\n");
			
			items.get(iPos).setListStatus(iListStatus);
			items.get(iPos).serializeObject(null);
			
			if (sql != null && sql.isOpened()) {
				
				MobileOrderApp.gLogger.putt("setListStatus ok\n");
				
				sql.updateData("main",
						"status",
						Integer.toString(iListStatus),
						String.format("listname = \"%s\"", strListname.replace("\"", "\"\"")));
				
			}
			
			
		}
		
		
	}
	
	/**
	 * Returns -1 as the "no such list" value when the position is past the end.
	 */
	public int getListStatus(int iPos) {
		
		if (items.size() > iPos) {
			
			return items.get(iPos).getListStatus();
			
		}
		
		return -1;
		
		
	}
	
	public int getListStatusByName(String strListname) {
		
		int iPos;
		
		iPos = getIndexByListname(0, strListname);
		
		if (iPos >= 0) {
			
			return items.get(iPos).getListStatus();
			
		}
		
		return -1;
		
	}
	
	public void setListRowNumber(int iPos, int iListRowNumber) {
		
		if (items.size() > iPos) {
			
			items.get(iPos).setListRowNumber(iListRowNumber);
			items.get(iPos).serializeObject(null);
			
		}
		
	}
	
	/**
	 * Updates memory and the serialized file only; the rows_number column changes only at the next
	 * save().
	 */
	public void setListRowNumber(String strListname, int iListRowNumber) {
		
		int iPos;
		
		iPos = getIndexByListname(0, strListname);
		
		if (iPos >= 0) {
			
			items.get(iPos).setListRowNumber(iListRowNumber);
			items.get(iPos).serializeObject(null);
			
		}
		
	}
	
	public int getListRowNumber(int iPos) {
		
		if (items.size() > iPos) {
			
			return items.get(iPos).getListRowNumber();
			
		}
		
		return -1;
		
	}
	
	/**
	 * Clears every variable, including customer_name and order_total, so a later save() writes
	 * nulls into those table columns for this list.
	 */
	public void resetVariables(String strListname) {

		int iPos;
		
		iPos = getIndexByListname(0, strListname);
		if (iPos >= 0) {
			
			items.get(iPos).resetVariables();
			items.get(iPos).serializeObject(null);
			
		}
		
	}
	
	public void setVarString(String strListname, String strVar, String strValue) {
		
		int iPos;
		
		iPos = getIndexByListname(0, strListname);
		if (iPos >= 0) {
			
			items.get(iPos).setString(strVar, strValue);
			items.get(iPos).serializeObject(null);
			
		}
		
	}
	
	/**
	 * Only the lower bound is checked, so a position past the end throws from get. A stored value
	 * that is not a String, such as a String[], yields "", and a missing variable yields null.
	 */
	public String getVarString(int iPos, String strVar) {
		
		String strValue = "";
		
		if (iPos >= 0) {
			
			try {
				
				strValue = items.get(iPos).getString(strVar);
		
			} catch (ClassCastException e) {
				
				return "";
				
			}
			
		}
			
		return strValue;
		
	}
	
	/**
	 * Any exception during the lookup becomes "". An unknown list name also gives "", while a
	 * missing variable gives null.
	 */
	public String getVarString(String strListname, String strVar) {
		
		int iPos;
		String strValue = "";
		
		iPos = getIndexByListname(0, strListname);
		if (iPos >= 0) {
			
			try {
				
				strValue = items.get(iPos).getString(strVar);
				
			}
			
			catch (Exception e) {
				
				return "";
				
			}
			
		}
		
		return strValue;
		
	}
	
	public void setVarStringArray(String strListname, String strVar, String[] strValue) {
		
		int iPos = getIndexByListname(0, strListname);
		
		if (iPos >= 0) {
			
			try {
				
				items.get(iPos).setStringArray(strVar, strValue);
				items.get(iPos).serializeObject(null);
				
			} catch (ClassCastException e) {
				
			}
			
		}
		
	}
	
	/**
	 * Returns null for an unknown list, a missing variable, or a value that is not a String[].
	 */
	public String[] getVarStringArray(String strListname, String strVar) {
		
		int iPos;
		
		iPos = getIndexByListname(0, strListname);
		if (iPos >= 0) {
			
			try {
				
				return items.get(iPos).getStringArray(strVar);
				
			} catch (Exception e) {
				
				return null;
				
			}
			
		}
		
		return null;
		
	}
	
	
	/**
	 * Copies every entry of pool into the list, overwriting existing keys, then serializes once
	 * after the loop instead of once per entry. The table row is not touched, even when pool
	 * carries customer_name or order_total; those columns change only at save().
	 */
	public void setVars(String strListname, HashMap<String, String> pool) {
		
		int iPos;
		Set<Map.Entry<String, String>> set;
		
		iPos = getIndexByListname(0, strListname);
		if (iPos >= 0) {
			
			set = pool.entrySet();
			Iterator<Map.Entry<String, String>> it = set.iterator();
			while (it.hasNext()) 
			{
			
				Map.Entry<String, String> entry = it.next();
				items.get(iPos).setString(entry.getKey(), entry.getValue());
			
			}
			
			items.get(iPos).serializeObject(null);
			
		}
		
	}
	
	/**
	 * Returns the map the list's getVars gives, or null when no list has that name.
	 */
	public HashMap<String, Object> getVars(String strListname) {
		
		int iPos = getIndexByListname(0, strListname);
		
		if (iPos >= 0) {
			
			return items.get(iPos).getVars();
			
		}
		
		return null;

	}
	
	
	public int getListRowNumberByName(String strListname) {
		
		int iPos;
		
		iPos = getIndexByListname(0, strListname);
		
		if (iPos >= 0) {
			
			return items.get(iPos).getListRowNumber();
			
		}
		
		return -1;
		
	}
	
	/**
	 * Builds store + prefix + serial + "_" + two-digit year, month and day + "_" + two-digit
	 * 24-hour hour, minute and second from the current time. Then "/" and spaces become "_" and
	 * "#" is dropped, so the result can serve as a single file name in DB_PATH. For example, store
	 * "Main St #2", prefix "A/" and serial "7" give "Main_St_2A_7_" followed by the date and time
	 * digits.
	 */
	public final static String getDefaultListName(String strPrefix, String strSN, String strStoreName) {
		
		Calendar cal = Calendar.getInstance();
		String strRes = String.format("%s%s%s_%ty%tm%td_%tH%tM%tS",
				strStoreName,
				strPrefix,
				strSN,
				cal,
				cal,
				cal,
				cal,
				cal,
				cal
				).replace("/", "_");
				
		return strRes.replace(" ", "_").replace("#", "");
		
	}
	
	
	
	/**
	 * Creates and serializes a new list, appends it and inserts its table row. strTotal goes only
	 * into the row, not into the list's variables. Names are not checked for duplicates, so a
	 * second list with the same name is appended, and name lookups keep finding the first one.
	 */
	public void addGrid(String strListName,
						String strCustomerName, 
						String strTotal,
						int iStatus,
						int iRows) {
		
		MGBasicList bl;
		
		MobileOrderApp.gLogger.putt("MGListContainer.addGrid\n");
		
		MobileOrderApp.gLogger.putt("listname: %s\n", strListName);
		MobileOrderApp.gLogger.putt("liststatus: %d\n", iStatus);
		MobileOrderApp.gLogger.putt("listrownumber: %d\n", iRows);
		MobileOrderApp.gLogger.putt("customername: %s\n", strCustomerName);
		
		bl = new MGBasicList();
		
		bl.setListName(strListName);
		bl.setListStatus(iStatus);
		bl.setListRowNumber(iRows);
		bl.setString(VAR_CUSTOMER_NAME, strCustomerName);
		bl.serializeObject(null);
		
		items.add(bl);
		
		if (sql != null && sql.isOpened()) {
			
			ContentValues vals = new ContentValues();
			
			MobileOrderApp.gLogger.putt("Try to add grid\n");
			vals.put("listname", strListName);
			vals.put("status", iStatus);
			vals.put("rows_number", iRows);
			vals.put("customer_name", strCustomerName);
			vals.put("total", strTotal);
			
			sql.insertData("main", vals);
			
			MobileOrderApp.gLogger.putt("grid added\n");
			
		}

	}

	
	/**
	 * Collects the names, in item order, of lists whose status equals iStatus, each with ".sql"
	 * appended; the array is empty when none match.
	 */
	public String[] getListFilesByStatus(int iStatus) {
		
		ArrayList<String> alFiles = new ArrayList<String>();
		
		for (int i = 0; i < items.size(); i++) {
			
			if (items.get(i).getListStatus() == iStatus) {
				
				alFiles.add(items.get(i).getListName() + ".sql");
				
			}
			
		}
		
		String[] straFiles = new String[alFiles.size()];
		
		alFiles.toArray(straFiles);
		
		return straFiles;
		
	}
	
	/**
	 * Adds a list the caller has already built; the row's customer_name and total come from the
	 * list's own customer_name and order_total variables.
	 */
	public void addGrid(MGBasicList list) {
		
		items.add(list);
		
		list.serializeObject(null);
		
		if (sql != null && sql.isOpened()) {
			
			ContentValues vals = new ContentValues();
			MobileOrderApp.gLogger.putt("Try to add grid with new method\n");
			vals.put("listname", list.getListName());
			vals.put("status", list.getListStatus());
			vals.put("rows_number", list.getListRowNumber());
			vals.put("customer_name", list.getString("customer_name"));
			vals.put("total", list.getString("order_total"));
			
			sql.insertData("main", vals);
			
			MobileOrderApp.gLogger.putt("grid added\n");
			
		}

	}
	
	
	/**
	 * Deletes the list's serialized file first. The item leaves memory only when bRemoveItem is
	 * set; a kept item is written back to both file and table by the next save(). The SQL delete
	 * uses a single-quoted literal with inner quotes doubled and removes every row with that name,
	 * even though only the first matching item is handled.
	 */
	public void removeGrid(String strListName, boolean bRemoveItem) {

		int iPos;
		
		iPos = getIndexByListname(0, strListName);
		
		if (iPos >= 0) {
			
			items.get(iPos).deleteSerialization();
			
			if (bRemoveItem)
				items.remove(iPos);
		
			if (sql != null && sql.isOpened()) {
				
				sql.deleteRow("main", String.format("listname='%s'", strListName.replace("'", "''")));
				
			}
			
		}

	}
	
	/**
	 * The name is read before the removal, because removing shifts later items down. There is no
	 * bounds check, so an out-of-range position throws from get. The method returns true only when
	 * the table delete reports success, and false whenever sql is closed, even though the item is
	 * still removed.
	 */
	public boolean removeGrid(int iPos) {

		boolean bRes = false;
		String strListname;
		
		strListname = getListName(iPos);
		
		MGBasicList mbl = items.get(iPos);
		if (mbl != null) {
			
			mbl.deleteSerialization();
			
		}
		items.remove(iPos);
				
		if (sql != null && sql.isOpened()) {
			
			bRes = sql.deleteRow("main", String.format("listname='%s'", strListname == null ? null : strListname.replace("'", "''")));
			
		}

		return bRes;

	}
	
	/**
	 * Returns "" when no list has that status.
	 */
	public String getFirstListnameByStatus(int iStatus) {
		
		int iPos = getIndexByStatus(0, iStatus);
		
		String strListname = "";
		
		if (iPos >= 0) {
			
			strListname = items.get(iPos).getListName();
			
		}
		
		return strListname;
		
	}
	
	/**
	 * Searches linearly from iStartPos for an exact name match, skipping null entries and lists
	 * with no name. It returns -1 for a null name or no match; passing the found index + 1 as
	 * iStartPos finds the next duplicate.
	 */
	public int getIndexByListname(int iStartPos, String strListName) {
		
		int iPos = -1;
		
		if (strListName != null) {
			
			for (int i = iStartPos; i < items.size(); i++) {
				
				if (items.get(i) != null) {
					
					String strListName1 = items.get(i).getListName();
					if (strListName1 != null && strListName1.contentEquals(strListName)) {
						
						iPos = i;
						
						break;
						
					}
					
				}
				
			}
			
		}
		
		return iPos;
		
	}
	
	/**
	 * Returns null only when there are no items; any other out-of-range index throws from get.
	 */
	public MGBasicList getListByIndex(int index) {
		
		MGBasicList mbl = null;
		
		if (items != null && items.size() > 0) {
			
			mbl = items.get(index);
			
		}
		
		return mbl;
		
	}
	
	public int getIndexByStatus(int iStartPos, int iStatus) {
		
		int iPos = -1;
		
		for (int i = iStartPos; i < items.size(); i++) {
			
			if (items.get(i).getListStatus() == iStatus) {
				
				iPos = i;
				break;
				
			}
			
		}
		
		return iPos;
		
	}
	
	/**
	 * Each match is switched to iStatusNew, so the next search from iStartPos finds the next
	 * remaining match. This is why iStatusOld must differ from iStatusNew: otherwise the same
	 * position is found forever. The closing save(true) rewrites the table and then closes the
	 * database.
	 */
	public void changeStatus(int iStartPos, int iStatusOld, int iStatusNew) {
		
		int iPos;
		while ((iPos = getIndexByStatus(iStartPos, iStatusOld)) != -1) {

			setListStatus(iPos, iStatusNew);

		}
		
		save(true);
		
	}

	/**
	 * Discards the current items and reopens the database, even when it was already open. Returns
	 * true only when the "main" select succeeds. When it fails, the table is created, false is
	 * returned, the items stay empty and sql remains open.
	 */
	public boolean load() {

		ArrayList<String[]> grids;
		String strListName;
		String strCustomerName, strTotal;
		int iRowNumber, iStatus;
		MobileOrderApp.gLogger.putt("MGListCOntainer.load\n");
		MobileOrderApp.gLogger.putt("current items number: %d\n", items.size());
		
		boolean bRes = false;
		
		items.clear();

		if (sql != null && sql.isOpened()) {

			sql.closeDB();
			
		}
		
		sql = new SQLiteHelper(GRID_CONTAINER_DB, true);
		
		if (sql.isOpened()) {

			MGBasicList mbl;
			
			sql.setDbSynchronous(true);
			
			grids = sql.select("main", "*", null, true);
			
			if (grids != null) {
				
				int iGridsNum = grids.size();
				
				MobileOrderApp.gLogger.putt("loading %d grids\n", iGridsNum);
				for (int i = 0; i < iGridsNum; i++) {
					
					String fileName;
					
					// Row columns follow createMainTable's order: 0 N, 1 listname, 2 status, 3
					// rows_number, 4 customer_name, 5 total.
					strListName = grids.get(i)[1];
					
					strCustomerName = grids.get(i)[4];
					
					strTotal = grids.get(i)[5];
					
					// Status and row count default to 0 when their column is null or not an
					// integer.
					iStatus = 0;
					try { 
						
						iStatus = Integer.parseInt(grids.get(i)[2]); 
					
					} catch(Exception e) {}  
					
					iRowNumber = 0;
					
					try { iRowNumber = Integer.parseInt(grids.get(i)[3]); } catch(Exception e) {} 
					
					// No ".ser" here because deserializeObject appends it. When the file is
					// readable, its saved list is used and the row's status, row count, customer
					// and total are ignored.
					fileName = MobileOrderApp.DB_PATH + "/" + strListName;
				
					mbl = (MGBasicList) MGBasicList.deserializeObject(fileName);
					
					// With no readable file, the list is rebuilt from the row alone, so any other
					// variables it had are lost.
					if (mbl == null) {
						
						mbl = new MGBasicList();
				
						mbl.setListName(strListName);
						mbl.setListStatus(iStatus);
						mbl.setListRowNumber(iRowNumber);
						
						mbl.setString(VAR_CUSTOMER_NAME, strCustomerName);
						
						mbl.setString("order_total", strTotal);

					}
					
					mbl.createUninitilizedVars(); // ensure the variables map exists
					
					items.add(mbl);

				}

				MobileOrderApp.gLogger.putt("new items size: %d\n", items.size());
				
				bRes = true;
				
			} else {
				
				MobileOrderApp.gLogger.putt("can't do selection from table\n");
				
				createMainTable();
				
			}
			
		}
			
		return bRes;
		
	}
	
	/**
	 * The N key is filled in by SQLite, so inserts supply only the other five columns.
	 */
	private boolean createMainTable() {
		
		final String table = "main";
		ArrayList<String> lstFieldVar = new ArrayList<String>();
		ArrayList<String> lstFieldNames = new ArrayList<String>();
		
		lstFieldNames.add("N");		
		lstFieldNames.add("listname");
		lstFieldNames.add("status");
		lstFieldNames.add("rows_number");
		lstFieldNames.add("customer_name");
		lstFieldNames.add("total");
		
		lstFieldVar.add("INTEGER PRIMARY KEY AUTOINCREMENT");
		lstFieldVar.add("VARCHAR");
		lstFieldVar.add("int");
		lstFieldVar.add("int");
		lstFieldVar.add("VARCHAR");
		lstFieldVar.add("VARCHAR");
		
		return sql.createTable(table, lstFieldNames, lstFieldVar);
		
	}

	/**
	 * Returns false only when items is null or the database cannot be opened.
	 */
	public boolean save(boolean closeDBAfterSave) {
		
		MobileOrderApp.gLogger.putt("MGListCOntainer.save\n");
		
		boolean bRes = false;
		
		if (items == null) {
			
			MobileOrderApp.gLogger.putt("items not initialized, quit\n");
			
			return false;
			
		}
		
		if (sql == null || !sql.isOpened()) {
			
			sql = new SQLiteHelper(GRID_CONTAINER_DB, true);
			
		}
		
		if (sql.isOpened()) {

			ContentValues[] values = new ContentValues[items.size()];
			
            ArrayList<String> lstFieldNames = new ArrayList<String>();
    		
    		lstFieldNames.add("listname");
    		lstFieldNames.add("status");
    		lstFieldNames.add("rows_number");
    		lstFieldNames.add("customer_name");
    		lstFieldNames.add("total");            
		
    		createMainTable();
    		
            // The table is emptied before the bulk insert, so rows of removed lists disappear and
            // existing rows are not duplicated; the table then holds one row per item, in item
            // order.
            sql.emptyTable("main");
			
			MobileOrderApp.gLogger.putt("Try to save %d grids\n", items.size());
			
			for (int i = 0; i < items.size(); i++) {
				
				values[i] = new ContentValues();
				
				MobileOrderApp.gLogger.putt("MGListCOntainer.save %s, status %s\n", items.get(i).getListName(), items.get(i).getListStatus());
				
				values[i].put(lstFieldNames.get(0), items.get(i).getListName());
				values[i].put(lstFieldNames.get(1), items.get(i).getListStatus());
				values[i].put(lstFieldNames.get(2), items.get(i).getListRowNumber());
				
				values[i].put(lstFieldNames.get(3), items.get(i).getString("customer_name"));
				values[i].put(lstFieldNames.get(4), items.get(i).getString("order_total"));

				// Each list's file is rewritten as well, so the files and table agree when save()
				// returns.
				items.get(i).serializeObject(null);

			}
			
			sql.insertBulkData("main", values);
			
			// After closing, status, add and remove calls stop updating the table until load() or
			// save() opens it again.
			if (closeDBAfterSave) {
				
				sql.closeDB();
				
			}
	
			bRes = true;
	
		}
		
		return bRes;

	}
	
	public void close() {
		
		if (sql != null && sql.isOpened()) {
			
			sql.closeDB();
			
		}
		
	}

}
