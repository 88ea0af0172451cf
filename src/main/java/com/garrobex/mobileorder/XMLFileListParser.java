/*
 * Pulls per-file update entries out of an XML-RPC response by plain substring search rather than
 * an XML parser. parse calls getNextFileInfo until it returns null. Each call looks for the
 * fileName, fileSize, md5, changes and modificationDate values, deletes the consumed text from the
 * front of the caller's StringBuffer, and builds one ISLFile. getValueObject records in iNextPos
 * where the last tag it found begins, and the deletions depend on that. m_strISLCodeString keeps
 * an error or no-files message for getLastCodeString.
 */
package com.garrobex.mobileorder;

import java.util.ArrayList;
import java.util.List;

public class XMLFileListParser {
	
	/**
	 * Starts at -1. getValueObject sets it to the index of a tag name whenever it returns a value,
	 * and nothing sets it back.
	 */
	private int iNextPos = -1;
	/**
	 * Stays null unless an error or the no-files marker is met. Later parses don't clear it.
	 */
	private String m_strISLCodeString = null;

	/**
	 * Consumes the buffer: each entry that is read is deleted from its front. Returns an empty
	 * list when the first entry lacks a required value or the response is an error.
	 */
	public List<ISLFile> parse(StringBuffer xmlrpc) {
		
		List<ISLFile> files = new ArrayList<ISLFile>();
		
		ISLFile islfile;
		while((islfile = getNextFileInfo(xmlrpc)) != null) {
			files.add(islfile);
		}
		return files;
	}
	
    public String getLastCodeString(){
        return m_strISLCodeString;
    }
	


protected ISLFile getNextFileInfo(StringBuffer xmlrpc)
{
	String strTagError = new String("<value><string>Error: ");
	String strTagNoFiles = new String("No files to update.");
	String strTagName = new String("fileName");
	String strTagSize = new String("fileSize");
	String strTagMD5 = new String("md5");
	String strTagModificationDate = new String("modificationDate");
	String strTagChanges = new String("changes");
	String strTypeString = new String("string");
	String strTypeInt = new String("int");
	
	//Detect ISL error
	String strError = (String)getValueObject(xmlrpc.toString(), strTagError, strTypeString);
	// getValueObject sets iNextPos whenever it returns a value, so a found error always passes
	// this test. The stored text begins with "Error: " because the search for <string> starts
	// inside the error tag itself.
	if(iNextPos != -1 && strError != null)
	{
        MobileOrderApp.gLogger.putt("Error detected: %s\n", strError);
        m_strISLCodeString = strError;
		return null;
	}
	//Detect absence of files
	if(xmlrpc.toString().indexOf(strTagNoFiles) > 0)
	{
		MobileOrderApp.gLogger.putt("No files detected\n");
		m_strISLCodeString = strTagNoFiles;
		return null;
	}
	//Parse file info
    String strFileName = (String)getValueObject(xmlrpc.toString(), strTagName, strTypeString);
	// This local shadows the field. It is re-read after each lookup, and the -1 check only matters
	// before any value has ever been found.
	int iNextPos = this.iNextPos;
    if(iNextPos ==-1 || strFileName == null)
        return null;
    else
    xmlrpc.delete( 0,iNextPos+10);
    Integer dwFileSize = (Integer)getValueObject(xmlrpc.toString(), strTagSize, strTypeInt);
	iNextPos = this.iNextPos;
    if(iNextPos ==-1 || dwFileSize == null)
        return null;
    xmlrpc.delete( 0,iNextPos+10 );
    String strMD5 = (String)getValueObject(xmlrpc.toString(), strTagMD5, strTypeString);
	iNextPos = this.iNextPos;
    // md5 is optional. When no value is found nothing is deleted and the entry keeps a null MD5.
    if(iNextPos ==-1 || strMD5 == null){
        }
    else
    xmlrpc.delete(0,iNextPos+10);
 
    // Each deletion moves the start forward, so within an entry the values must appear in the
    // order fileName, fileSize, md5, changes, modificationDate.
    Integer dwChanges =  (Integer)getValueObject(xmlrpc.toString(), strTagChanges, strTypeInt);
	iNextPos = this.iNextPos;
    if(iNextPos ==-1 || dwChanges == null)
        return null;
    xmlrpc.delete(0,iNextPos+10);
    String strModificationDate = (String)getValueObject(xmlrpc.toString(), strTagModificationDate, strTypeString);
	iNextPos = this.iNextPos;
    // modificationDate is optional, and a missing one stays null in the ISLFile.
    if(iNextPos !=-1 && strModificationDate != null)
        xmlrpc.delete(0,iNextPos+10);
    ISLFile islfile = new ISLFile();
    islfile.setFilename(strFileName);
    islfile.setFilesize(dwFileSize.longValue());
    islfile.setModificationDate(strModificationDate);
    islfile.setChanges(dwChanges);
    islfile.setMD5(strMD5);
    
    MobileOrderApp.gLogger.putt("filename: %s\n", strFileName);
    MobileOrderApp.gLogger.putt("filesize: %d\n", dwFileSize.longValue());
    MobileOrderApp.gLogger.putt("modificationDate: %s\n", strModificationDate);
    MobileOrderApp.gLogger.putt("MD5: %s\n", strMD5);
    MobileOrderApp.gLogger.putt("Changes: %d\n", dwChanges.intValue());

    return islfile;
}

/**
 * Finds the first occurrence of strTag, then the first <type> and </type> after it, and returns
 * the text between them as a String or an Integer. For "fileSize</name><value><int>512</int>" it
 * returns 512. Returns null when a piece is missing or the type is neither string nor int.
 */
Object getValueObject(String xmlrpc, String strTag, String strType)
{

	Object value = null;
	int iPos = xmlrpc.indexOf(strTag);
	if(iPos != -1)
	{
		String strValue = new String("");
		String strTagTypeBegin = new String("");
		String strTagTypeEnd = new String("");
	
		strTagTypeBegin = "<" + strType + ">";
		strTagTypeEnd = "</" + strType + ">";
	
		int iPosTagTypeBegin = xmlrpc.indexOf(strTagTypeBegin, iPos);
		int iPosTagTypeEnd = xmlrpc.indexOf(strTagTypeEnd, iPos);
	
		if(iPosTagTypeBegin != -1 && iPosTagTypeEnd != -1)
		{
			strValue = xmlrpc.substring(iPosTagTypeBegin + strTagTypeBegin.length(), iPosTagTypeEnd);
			if(strType.equalsIgnoreCase("string"))
			{
				value = new String(strValue);
				iNextPos = iPos;			// We found requested tag
			}
			if(strType.equalsIgnoreCase("int"))
			{
				// Integer.valueOf throws NumberFormatException on text that isn't digits or is
				// beyond int range. Nothing here catches it, so it propagates out through parse.
				value = Integer.valueOf(strValue);
				iNextPos = iPos;			// We found requested tag
			}
		}
	}
	return value;
}




/**
 * Does the same lookup as getValueObject but only for the string type. Any other type returns
 * null. It also updates iNextPos on success.
 */
String getValueString(String xmlrpc, String strTag, String strType)
{
	String value = null;
	int iPos = xmlrpc.indexOf(strTag);
	if(iPos != -1)
	{
		String strValue = new String("");
		String strTagTypeBegin = new String("");
		String strTagTypeEnd = new String("");
	
		strTagTypeBegin = "<" + strType + ">";
		strTagTypeEnd = "</" + strType + ">";
	
		int iPosTagTypeBegin = xmlrpc.indexOf(strTagTypeBegin, iPos);
		int iPosTagTypeEnd = xmlrpc.indexOf(strTagTypeEnd, iPos);
	
		if(iPosTagTypeBegin != -1 && iPosTagTypeEnd != -1)
		{
			strValue = xmlrpc.substring(iPosTagTypeBegin + strTagTypeBegin.length(), iPosTagTypeEnd);
			if(strType.equalsIgnoreCase("string"))
			{
				value = new String(strValue);
				iNextPos = iPos;			// We found requested tag
			}
		}
	}
	return value;
}

int getValueInt(String xmlrpc, String strTag, String strType)
{
	int value = 0;
	return value;
}

long getValueLong(String xmlrpc, String strTag, String strType)
{
	long value = 0;
	
	return value;
}

}
