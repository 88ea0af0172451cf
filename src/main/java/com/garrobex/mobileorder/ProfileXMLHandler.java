/*
 * Parses an XML-RPC style methodResponse with SAX into a list of ProfileInfo records, using one
 * boolean per tag to track which tags are open. startDocument creates the list, startElement and
 * endElement set and clear the flags and open or close a record, and characters routes text
 * according to the open flags. In mode 0 each struct's name, platform and version members fill a
 * record, which is kept only if its platform is Android. In mode 1 each plain string value in the
 * array becomes a record. A string outside both struct and array is kept as the latest message.
 */
package com.garrobex.mobileorder;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProfileXMLHandler extends DefaultHandler {
	private static final String TAG_METHODRESPONSE = "methodResponse";
	private static final String TAG_ARRAY = "array";
	private static final String TAG_DATA = "data";
	private static final String TAG_STRUCT = "struct";
	private static final String TAG_MEMBER = "member";
	private static final String TAG_NAME = "name";
	private static final String TAG_VALUE = "value";
	private static final String TAG_STRING = "string";

	public static final String NAME_NAME = "name";
	public static final String NAME_PLATFORM = "platform";
	public static final String NAME_VERSION = "version";

	private boolean m_binMethodResponse = false;
	private boolean m_binArray = false;
	private boolean m_binData = false;
	private boolean m_binStruct = false;
	private boolean m_binMember = false;
	private boolean m_binName = false;
	private boolean m_binValue = false;
	private boolean m_binString = false;

	private String m_strNameField = null;
	private String m_strValueContent = "";
	private ArrayList<ProfileInfo> m_ProfileInfoArray = null;
	private String m_strLatestMessage = new String();
	
	/*
	 * Valid value
	 * 
	 * 0: Android module cloud <struct> (name/value)
	 * 1: SM apps (all apps) cloud <string>
	 * 
	 */
	private int		m_iMode = 0;
	public ProfileXMLHandler()
	{
	}
	/**
	 * Returns null until startDocument has run.
	 */
	public ArrayList<ProfileInfo> getProfileInfo()
	{
		return m_ProfileInfoArray;
	}

	public void setParsingMode(int iMode)
	{
		// Must be set before parsing, because endElement reads it to decide whether a closing
		// struct (0) or a closing array value (1) adds a record.
		m_iMode = iMode;
		MobileOrderApp.gLogger.putt("ProfileXMLHandler.setParsingMode: %d\n", m_iMode);
	}
	public String getLatestMessage()
	{
		return m_strLatestMessage;
	}

	@Override
	public void startDocument() throws SAXException {
		m_ProfileInfoArray = new ArrayList<ProfileInfo>();
	}

	@Override
	public void endDocument() throws SAXException {
	}
	/**
	 * Holds the record being filled; a new one is made at each opening struct, and at each string
	 * sitting directly under array, data and value.
	 */
	private ProfileInfo tmpProfile = null;
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		if (localName.equals(TAG_METHODRESPONSE)) {
			m_binMethodResponse = true;
		} else if (localName.equals(TAG_ARRAY)) {
			m_binArray = true;
		} else if (localName.equals(TAG_DATA)) {
			m_binData = true;
		}
		else if (localName.equals(TAG_STRUCT)) {
			tmpProfile = new ProfileInfo();
			m_binStruct = true;
		}
		else if (localName.equals(TAG_MEMBER)) {
			m_binMember = true;
		}
		else if (localName.equals(TAG_NAME)) {
			m_binName = true;
			m_strNameField = "";
		}
		else if (localName.equals(TAG_VALUE)) {
			m_binValue = true;
		}
		else if (localName.equals(TAG_STRING)) {
			m_binString = true;
			m_strValueContent = "";
			// A string inside array, data and value but outside any struct member is a plain array
			// element and starts its own record.
			if (m_binArray && m_binData && m_binValue && !m_binStruct && !m_binMember)	// String value
			{
				tmpProfile = new ProfileInfo();
			}

		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals(TAG_METHODRESPONSE)) {
			m_binMethodResponse = false;
		} else if (localName.equals(TAG_ARRAY)) {
			m_binArray = false;
		} else if (localName.equals(TAG_DATA)) {
			m_binData = false;
		}
		else if (localName.equals(TAG_STRUCT)) {
			m_binStruct = false;
			// The platform match ignores case, so 'android' also qualifies; a struct with any
			// other platform is dropped.
			if (tmpProfile != null && m_iMode == 0 && tmpProfile.getPlatform().equalsIgnoreCase("Android"))
				m_ProfileInfoArray.add(tmpProfile);
		}
		else if (localName.equals(TAG_MEMBER)) {
			m_binMember = false;
		}
		else if (localName.equals(TAG_NAME)) {
			m_binName = false;
		}
		else if (localName.equals(TAG_VALUE)) {
			m_binValue = false;
			// In mode 1 a record is added as each array value closes, so an array of three strings
			// yields three records.
			if (tmpProfile != null && m_iMode == 1 && m_binData && m_binArray)
			{
				// add the profile record after receiving one array value
				m_ProfileInfoArray.add(tmpProfile);
			}

		}
		else if (localName.equals(TAG_STRING)) {
			m_binString = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// SAX may split one text node over several calls, so name and value text is accumulated
		// rather than assigned.
		String strContent = new String(ch, start, length);

		if (m_binMethodResponse) {
			if (m_binStruct)
			{
				if (m_binMember) {
					if (m_binName)
					{
						m_strNameField += strContent;
					}
					else if (m_binValue && m_binString)
					{
						// The setter runs again with the longer text after each chunk, so the
						// field that matches the member name holds the full value once the last
						// chunk arrives.
						m_strValueContent += strContent;
						if (m_strNameField.equalsIgnoreCase(NAME_NAME))
						{
							tmpProfile.setName(m_strValueContent);
						}
						else if (m_strNameField.equalsIgnoreCase(NAME_PLATFORM))
						{
							tmpProfile.setPlatform(m_strValueContent);
						}
						else if (m_strNameField.equalsIgnoreCase(NAME_VERSION))
						{
							tmpProfile.setVersion(m_strValueContent);
						}
						else
							MobileOrderApp.gLogger.putt("unexpected field: %s\n", strContent);
					}
				}
			}
			else if (m_binArray && m_binData && m_binValue && m_binString)
				{
					// Each chunk of an array string is appended to the record as it arrives.
					tmpProfile.appendData(strContent);
				}
			else if (m_binValue && m_binString) {
				// A string split as 'Not ' and 'found' leaves the latest message as 'Not found'.
				m_strValueContent += strContent;
				m_strLatestMessage = m_strValueContent;
			}
		}
	}

}
