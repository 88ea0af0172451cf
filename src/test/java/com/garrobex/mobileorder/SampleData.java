/*
 * Builds on disk the files a first-run user starts with, so a test can open the app on a known
 * state. install first empties the saved order list. It then creates the item database with its
 * plain table, full-text table and field mapping, then the customer database, then the Storage
 * settings that name those files and fields, and last the active profile file. Each database is
 * closed before the next one is opened, and the profile text is filled in from install's
 * arguments.
 */
package com.garrobex.mobileorder;

import android.content.ContentValues;

import java.io.FileOutputStream;

/**
 * The data a new user needs, made with the app's own SQLiteHelper and Storage: an item database
 * (items.sql: main, mainFTS, mapping), a customer database (customers.sql) and an active profile
 * (MobileOrder.mosp), in MobileOrderApp.DB_PATH, and no saved orders.
 */
public class SampleData {
	/**
	 * A format string with three %s slots, filled in order: the naked-item-entry flag, the upload
	 * order name, and the inner objects of the "UI headers" array, which may be empty.
	 */
	public static final String PROFILE = "{\"name\":\"Sample\",\"platform\":\"Android\",\"apiVersion\":\"1\",\"description\":\"Sample order profile\","
			+ "\"application\":\"MobileOrder\",\"active\":\"true\",\"allow_naked_item_entry\":\"%s\",\"round_up_qty_to_pack\":\"true\","
			+ "\"qty_autoincrement\":\"true\",\"qty_prompt_if_item_in_order\":\"false\",\"allow_duplicate_item\":\"never\",\"ExtraDescription\":\"description\",\"AllowLock\":\"true\",\"uploadOrderName\":\"%s\","
			+ "\"grid columns\":[{\"value\":\"ItemID\",\"label\":\"Item\"},{\"value\":\"Description\"},{\"value\":\"Qty\"},{\"value\":\"Price\"},{\"value\":\"Comments\"}],"
			+ "\"report columns\":[{\"value\":\"ItemID\",\"label\":\"Item\"},{\"value\":\"Qty\",\"label\":\"Quantity\"},{\"value\":\"Price\"}],"
			+ "\"order headers\":[{\"order_header\":[{\"col1\":\"Order\"},{\"col2\":\"order_num\"}]}],"
			+ "\"order footers\":[{\"order_footer\":[{\"col1\":\"Total\"},{\"col2\":\"order_total\"}]}],"
			+ "\"UI headers\":[%s]}";

	/**
	 * Defaults: no naked item entry, this order-name pattern and an empty "UI headers" array.
	 */
	public static void install() throws Exception {
		install(false, "PO-order_date_YYMMdd", "");
	}

	/** uiHeaders: the JSON objects of the "UI headers" array, comma separated. */
	public static void install(boolean bNakedItems, String strOrderName, String strUiHeaders) throws Exception {
		// The folder must exist before the container and the databases below write into it.
		new java.io.File(MobileOrderApp.DB_PATH).mkdirs();
		// The container's path is fixed when MGListContainer is first loaded (in an earlier test's
		// folder when tests share the JVM), so a new user's empty order list is made here.
		MGListContainer container = new MGListContainer();
		// The old list is loaded before it is cleared so that save(true) overwrites it with an
		// empty one, leaving no saved orders.
		container.load();
		container.items.clear();
		container.save(true);
		SQLiteHelper items = new SQLiteHelper(MobileOrderApp.DB_PATH + "/items.sql", true);
		items.execute("CREATE TABLE main (N INTEGER PRIMARY KEY, prodno VARCHAR, upc VARCHAR, description VARCHAR, pic VARCHAR, price VARCHAR, pack VARCHAR)");
		items.execute("CREATE VIRTUAL TABLE mainFTS USING fts3(prodno VARCHAR, upc VARCHAR, description VARCHAR, pic VARCHAR, price VARCHAR, pack VARCHAR)");
		items.execute("CREATE TABLE mapping (KEY VARCHAR, value VARCHAR)");
		String[][] rows = {{"A100", "0012345678905", "Blue pen", "a100.png", "1.50", "6"},
				{"B200", "0098765432109", "Red stapler", "b200.png", "$12.00", "1"},
				{"C300", "0055555555555", "Paper A4 box", "c300.png", "25.90", "5"}};
		String[] fields = {"prodno", "upc", "description", "pic", "price", "pack"};
		// The same three rows go into main and into the full-text table mainFTS, so plain lookups
		// and text search both find them; main numbers them N = 1 to 3.
		for (String table : new String[]{"main", "mainFTS"})
			for (String[] row : rows) {
				ContentValues values = new ContentValues();
				for (int i = 0; i < fields.length; i++)
					values.put(fields[i], row[i]);
				items.insertData(table, values);
			}
		// Maps the app's field names to item columns; Qty reads the pack column, so a scanned A100
		// starts from a pack of 6.
		String[][] mapping = {{"ItemID", "prodno"}, {MobileOrder.DB_ITEM_MAP_UPC, "upc"}, {"Description", "description"},
				{"Price", "price"}, {"Qty", "pack"}, {"Image", "pic"}};
		for (String[] map : mapping) {
			ContentValues values = new ContentValues();
			values.put("KEY", map[0]);
			values.put("value", map[1]);
			items.insertData("mapping", values);
		}
		items.closeDB();

		SQLiteHelper customers = new SQLiteHelper(MobileOrderApp.DB_PATH + "/customers.sql", true);
		customers.execute("CREATE TABLE main (N INTEGER PRIMARY KEY, customer_name VARCHAR, custno VARCHAR, Lat VARCHAR, Lon VARCHAR, City VARCHAR, State VARCHAR)");
		String[][] people = {{"Corner Shop", "C-001", "40.7128", "-74.0060", "New York", "NY"},
				{"Main Street Store", "C-002", "34.0522", "-118.2437", "Los Angeles", "CA"}};
		for (String[] person : people) {
			ContentValues values = new ContentValues();
			String[] cols = {"customer_name", "custno", "Lat", "Lon", "City", "State"};
			for (int i = 0; i < cols.length; i++)
				values.put(cols[i], person[i]);
			customers.insertData("main", values);
		}
		customers.closeDB();

		// Points the app at the two database files and the item columns it searches by.
		Storage storage = new Storage();
		storage.setItemDBFile("items.sql");
		storage.setItemProdnoField("prodno");
		storage.setItemUPCField("upc");
		storage.setItemDescriptionField("description");
		storage.setCustomerDBFile("customers.sql");
		storage.setLastVersion(MobileOrder.VER_INFO);
		storage.save(MobileOrder.STORAGE_FILE);

		// A boolean formats as "true" or "false", which is the string form the profile keys use.
		String strProfile = String.format(PROFILE, bNakedItems, strOrderName, strUiHeaders);
		try (FileOutputStream out = new FileOutputStream(MobileOrderApp.DB_PATH + "/MobileOrder.mosp")) {
			// The profile goes in as one JSON string element, not an object, so its quotes are
			// escaped inside a one-element array.
			out.write(new org.json.JSONArray().put(strProfile).toString().getBytes("UTF-8"));
		}
	}
}
