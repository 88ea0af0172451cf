/*
 * Keeps six string settings (the item database file name, the item field names for UPC, product
 * number and description, the customer database file name, and the last version) and stores them
 * as one JSON object in a file under MobileOrderApp.DB_PATH. load reads the whole file and passes
 * the text to parseData, which fills every field from its JSON key. save builds JSON from the
 * current fields through composeData and overwrites the file. The setters only change memory, so
 * new values reach disk only when save is called.
 */
package com.garrobex.mobileorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Storage {
	
	private String m_strItemDBFile;
	private String m_strProdnoField;
	private String m_strUPCField;
	private String m_strDescriptionField;
	private String m_strCustomerDBFile;
	private String m_strLastVersion;

	/**
	 * These are the JSON keys. parseData needs every one of them, so renaming a key makes files
	 * written under the old name fail to load.
	 */
	private final String NAME_ITEM_DB_FILE = "MO_item_db_file"; 
	private final String NAME_CUSTOMER_DB_FILE = "MO_customer_db_file";
	private final String NAME_LAST_VERSION = "MO_last_version";
	private final String NAME_FIELD_UPC = "MO_item_field_upc";
	private final String NAME_FIELD_PRODNO = "MO_item_field_prodno";
	private final String NAME_FIELD_DESCRIPTION = "MO_item_field_desc";
	
	public Storage() {
		
	}
	
	/**
	 * Returns true only when the file exists, is non-empty and all six keys parse. A missing file
	 * returns false without logging anything and leaves the fields as they were.
	 */
	public boolean load(String strFilename) {
		boolean bRes = false;
		
		MobileOrderApp.gLogger.putt("Storage.load\n");
		
    	File file = new File(MobileOrderApp.DB_PATH, strFilename);
    	try {
	        if(file.exists() == true) {
	        	FileInputStream fstream = new FileInputStream(file); 
	        	// Reads in 100-byte chunks into a growing buffer. read returns -1 at end of file,
	        	// which ends the loop.
	        	byte[] arBytes = new byte[100];
	        	ByteArrayOutputStream baData = new ByteArrayOutputStream();
	        	int iReadBytes;
	        	while((iReadBytes = fstream.read(arBytes)) > 0) {
	        		baData.write(arBytes, 0, iReadBytes);
	        	}
	        	fstream.close();
	        	// toString decodes with the platform default charset, and save encodes with
	        	// getBytes in the same default, so a file written and read on one device
	        	// round-trips.
	        	String strData = baData.toString();
	        	if(strData.length() > 0) {
	        		bRes = parseData(strData);
	        	}
	        }
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    		MobileOrderApp.gLogger.putt("File exception: %s\n", e.toString());
		}
		return bRes;
	}
	
	/**
	 * Returns false if the file can't be created or written. The fields in memory are unchanged
	 * either way.
	 */
	public boolean save(String strFilename) {
		boolean bRes = false;
    	MobileOrderApp.gLogger.putt("Storage.save\n");
		String strJson = composeData();		//Get JSON from storage;
		File file = new File(MobileOrderApp.DB_PATH, strFilename);
		try {
			// createNewFile just returns false when the file already exists. The stream opened
			// with append false then truncates it, so each save replaces the whole file.
			file.createNewFile();
			FileOutputStream fstream = new FileOutputStream(file, false);
			fstream.write(strJson.getBytes());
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
	 * getString throws JSONException on a missing key. Fields assigned before that key keep their
	 * new values, later ones keep their old values, and false is returned.
	 */
	private boolean parseData(String strData) {
		boolean bRes = false;
		try {
			JSONObject joHolder = new JSONObject(strData);
			
			m_strItemDBFile = joHolder.getString(NAME_ITEM_DB_FILE);
			m_strCustomerDBFile = joHolder.getString(NAME_CUSTOMER_DB_FILE);
			m_strLastVersion = joHolder.getString(NAME_LAST_VERSION);
			m_strUPCField = joHolder.getString(NAME_FIELD_UPC);
			m_strProdnoField = joHolder.getString(NAME_FIELD_PRODNO);
			m_strDescriptionField = joHolder.getString(NAME_FIELD_DESCRIPTION);
			
			bRes = true;
		}
		catch(JSONException e) {
			e.printStackTrace();
			MobileOrderApp.gLogger.putt("load exception: %s\n", e.toString());
		}
		return bRes;
		
	}
	/**
	 * org.json's put with a null value removes the key, so an unset field is left out of the
	 * output. A later load of that file then fails in parseData.
	 */
	private String composeData() {
		JSONObject joHolder = new JSONObject();
		
		try {
			joHolder.put(NAME_ITEM_DB_FILE, m_strItemDBFile);
			joHolder.put(NAME_FIELD_UPC, m_strUPCField);
			joHolder.put(NAME_FIELD_PRODNO, m_strProdnoField);
			joHolder.put(NAME_FIELD_DESCRIPTION, m_strDescriptionField);
			joHolder.put(NAME_CUSTOMER_DB_FILE, m_strCustomerDBFile);
			joHolder.put(NAME_LAST_VERSION, m_strLastVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return joHolder.toString();
	}
	
	/**
	 * Each getter returns null until load or the matching setter has given the field a value.
	 */
	final public String getItemDBFile() {
		return m_strItemDBFile;
	}
	
	public void setItemDBFile(String strItemDBFile) {
		this.m_strItemDBFile = strItemDBFile;
	}
	
	final public String getItemProdnoField() {
		return m_strProdnoField;
	}
	
	public void setItemProdnoField(String strItemProdnoField) {
		this.m_strProdnoField = strItemProdnoField;
	}
	
	final public String getItemUPCField() {
		return m_strUPCField;
	}
	
	public void setItemUPCField(String strItemUPCField) {
		this.m_strUPCField = strItemUPCField;
	}

	
	final public String getItemDescriptionField() {
		return m_strDescriptionField;
	}
	
	public void setItemDescriptionField(String strItemDescriptionField) {
		this.m_strDescriptionField = strItemDescriptionField;
	}

	final public String getCustomerDBFile() {
		return m_strCustomerDBFile;
	}

	public void setCustomerDBFile(String strCustomerDBFile) {
		this.m_strCustomerDBFile = strCustomerDBFile;
	}

	final public String getLastVersion() {
		return m_strLastVersion;
	}
	
	public void setLastVersion(String strLastVersion) {
		this.m_strLastVersion = strLastVersion;
	}

}
