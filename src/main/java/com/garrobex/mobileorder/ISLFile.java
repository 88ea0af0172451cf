/*
 * Holds a file's name, MD5 string, modification date string, size and change count, with one
 * getter and setter per field.
 */
package com.garrobex.mobileorder;

public class ISLFile {
	private String		filename;
	private String		MD5;
	private String		modificationDate;
	private long		filesize;
	private int			changes;
	
	public void setFilename(String filename) {
		// Stores a new String built from the argument; a null filename throws NullPointerException
		// here, while the other setters accept null.
		this.filename = new String(filename);
	}
	
	public String getFilename() { return this.filename; }
	
	public void setMD5(String md5) {
		this.MD5 = md5;
	}
	
	public String getMD5() { return this.MD5; }
	
	public void setModificationDate(String modificationDate) {
		this.modificationDate = modificationDate;
	}
	
	public String getModificationDate() { return this.modificationDate; }
	
	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
	
	public long getFilesize() { return this.filesize; }
	
	public void setChanges(int changes) {
		this.changes = changes;
	}
	
	public int getChanges() { return this.changes; }
	
}
