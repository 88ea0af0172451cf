/*
 * A serializable bag of named variables of mixed types, plus a list name and a sequence number.
 * serializeObject writes the whole object with Java object serialization to "<name>.ser",
 * deserializeObject reads such a file back as a plain Object, and deleteSerialization removes it.
 * The file path and the name are linked: saving under an explicit path also renames the object.
 */
package com.garrobex.mobileorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;

public class MGUniversalList implements Serializable {

	private static final long serialVersionUID = 4029955203176359161L;

	protected int m_seqNumb = 0;
	
	protected String m_strListName = null;
	
	/**
	 * Values are stored as Object, and each typed getter casts, so reading a variable with the
	 * wrong typed getter throws ClassCastException.
	 */
	protected HashMap<String, Object> m_hmVars = new HashMap<String, Object>();
	
	public void resetVariables() {
		
		m_hmVars.clear();
		
	}
	
	public void setString(String strVarName, String strValue) {
		
		setVariable(strVarName, strValue);
		
	}
	
	/**
	 * Returns null when the variable is missing, and throws ClassCastException when it holds
	 * another type.
	 */
	public String getString(String strVarName) {
		
		return (String) getVariable(strVarName);
		
	}
	
	public void setStringArray(String strVarName, String[] strValue) {
		
		setVariable(strVarName, strValue);
		
	}
	
	public String[] getStringArray(String strVarName) {
		
		return (String[]) getVariable(strVarName);
		
	}
	
	public void setBoolean(String strVarName, Boolean bValue) {
		
		setVariable(strVarName, bValue);
		
	}
	
	public Boolean getBoolean(String strVarName) {
		
		return (Boolean) getVariable(strVarName);
		
	}
	
	private void setVariable(String strVarName, Object strValue) {
		
		m_hmVars.put(strVarName, strValue);
		
	}
	
	public Object getVariable(String strVarName) {
		
		return m_hmVars.get(strVarName);
		
	}
	
	/**
	 * Hands out the live map, so changes made through it reach the file only at the next
	 * serializeObject.
	 */
	public HashMap<String, Object> getVars() {
		
		return m_hmVars;
		
	}
	
	/**
	 * Deserialization does not run field initializers, so the map stays null when the stream
	 * carries no value for it; this call restores an empty map.
	 */
	public void createUninitilizedVars() {
		
		if (m_hmVars == null) {
			
			m_hmVars = new HashMap<String, Object>();
			
		}
		
	}
	
	/**
	 * A null or empty name writes DB_PATH/<listname>.ser. Any other value is used as the path
	 * itself and also replaces the list name. An open failure only prints the stack trace and
	 * returns, so callers cannot tell the write failed.
	 */
	public void serializeObject(String strFilename) {
		
		if (strFilename == null || strFilename.length() == 0) {
			
			strFilename = MobileOrderApp.DB_PATH + "/" + m_strListName;
			
		} else {
			
			m_strListName = strFilename;
			
		}
		
		strFilename += ".ser";
		
		FileOutputStream fos = null;
		
		try {

			fos = new FileOutputStream(strFilename);
			
		} catch (FileNotFoundException e1) {
			
			e1.printStackTrace();
			
			return;
			
		}
		
		try {
			
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			
			oos.writeObject(this);
			
			oos.flush();
			
			oos.close();
			
		} catch (IOException e1) {
			
			e1.printStackTrace();
			
		} finally {
			
			try {
				
				fos.close();
				
			} catch (IOException e2) {
				
				e2.printStackTrace();
				
			}
			
		}
		
	}

	
	/**
	 * Returns null when the file is missing or cannot be read; the caller must cast the result.
	 */
	public static Object deserializeObject(String strFilename) {
		
		Object object = null;

		FileInputStream fis;

        try {
			
			fis = new FileInputStream(strFilename + ".ser");
		
        } catch (FileNotFoundException e) {

			e.printStackTrace();
			
        	return null;
			
		}
        
        try {
			
			ObjectInputStream oin = new ObjectInputStream(fis);
	
			object = oin.readObject();
	
		} catch (StreamCorruptedException e) {

			e.printStackTrace();
			
		} catch (IOException e) {

			e.printStackTrace();
			
		} catch (ClassNotFoundException e) {

			e.printStackTrace(); MobileOrderApp.gLogger.putt("class not found: %s\n", e.toString());
			
		} finally {
			
			try {
				
				fis.close();
				
			} catch (IOException e2) {
				
				e2.printStackTrace();
				
			}
			
		}
        
        return object;
		
	}	
	
	/**
	 * Deletes the file that matches the current list name, doing nothing when it does not exist.
	 */
	public void deleteSerialization() {
		
		File file = new File(MobileOrderApp.DB_PATH + "/" + m_strListName + ".ser");
		
		if (file.exists()) {
			
			file.delete();
			
		}
		
	}

}
