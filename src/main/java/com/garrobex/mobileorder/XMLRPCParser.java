/*
 * Reads an XML-RPC response with an XmlPullParser and collects each <param> element as an XMLParam
 * holding one XMLValue. parse walks the event stream once. A param start tag appends a param, the
 * first value tag creates its XMLValue, array or string tags set its type, and text inside a
 * string element is stored as the scalar value or appended to the array. Every event acts on the
 * most recent param, so nested values are merged into it. The public getters then read the results
 * by parameter index.
 */
package com.garrobex.mobileorder;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLRPCParser {
	
	private static final String TAG_PARAM = "param";
	private static final String TAG_VALUE = "value";
	public static final String TAG_ARRAY = "array";
	private static final String TAG_STRING = "string";
	private static final String TAG_INTEGER = "integer";

    /**
     * Holds a type name and a payload. The payload is a String after setValue(String), an Integer
     * after setValue(Integer), or an ArrayList<String> created by setType with the array type.
     */
    private class XMLValue {

    	private String m_strType;
    	private Object m_Value;
    	
    	protected void setType(String strType) {
    		m_strType = strType;	
    		// Only the array type allocates the list. The array accessors cast m_Value, so
    		// setType(TAG_ARRAY) must come first or they throw.
    		if(strType.equalsIgnoreCase(TAG_ARRAY)) {
    			m_Value = new ArrayList<String>();
    		}
    	}
    	
    	protected void addArrayValue(String strValue) {
    		@SuppressWarnings("unchecked")
			ArrayList<String> arValue = (ArrayList<String>) m_Value;
    		arValue.add(strValue);
    	}
    	
    	protected String getArrayValue(int iPos) {
    		@SuppressWarnings("unchecked")
			ArrayList<String> arValue = (ArrayList<String>) m_Value;
    		return arValue.get(iPos);
    	}
    	
    	protected int getArraySize() {
    		@SuppressWarnings("unchecked")
			ArrayList<String> arValue = (ArrayList<String>) m_Value;
    		return arValue.size();
    	}

    	
    	protected void setValue(String strValue) {
    		m_Value = new String(strValue);
    	}
    	public void setValue(Integer iValue) {
    		m_Value = iValue.intValue();
    	}
    	
    	public String getType() {
    		return m_strType;
    	}
    	
    	/**
    	 * Array values give null here and are read through getArrayValue instead. m_strType must
    	 * be set before this is called, because contentEquals is invoked on it.
    	 */
    	protected Object getValue() {
    		if (m_strType.contentEquals(TAG_STRING )) {
    			return m_Value;
    		} else if (m_strType.contentEquals(TAG_INTEGER)) {
    			return m_Value;
    		}
    		return null;
    	}
    }

    /**
     * Wraps a single XMLValue. Every method except addValue and isValueInitialized dereferences
     * m_value, so addValue must run first.
     */
    private class XMLParam {
    	
    	protected XMLValue m_value = null;
    	
    	protected void addValue() {
    		m_value = new XMLValue();
    	}

    	protected void setType (String strType) {
    		m_value.setType(strType);
    	}
    	
    	protected void setValue(String strValue) {
    		m_value.setValue(strValue);
    	}
    	public void setValue(Integer iValue) {
    		m_value.setValue(iValue);
    	}
    	
    	protected boolean  isValueInitialized() {
    		if(m_value != null) {
    			return true;
    		} else {
    			return false;
    		}
    	}

    	protected Object getValue() {
    		return m_value.getValue();
    	}
    	
    	protected String getType() {
    		return m_value.getType();
    	}
    	
    	protected int getArraySize() {
    		return m_value.getArraySize();
    	}
    	
    	protected String getArrayValue(int iPos) {
    		return m_value.getArrayValue(iPos);
    	}
    	
    	protected void addArrayValue(String strValue) {
    		m_value.addArrayValue(strValue);
    	}
    }
    
    /**
     * Params are kept in document order, so index 0 is the first <param>.
     */
    private class XMLParams {
       	
    	protected ArrayList<XMLParam> m_params = new ArrayList<XMLParam>();
    	
    	protected void addParam() {
    		m_params.add(new XMLParam());	
    	}
    	
    	/**
    	 * Throws on an empty list. parse only calls it on start tags after checking that getSize()
    	 * > 0.
    	 */
    	protected XMLParam getLastParam() {
    		return m_params.get(m_params.size()-1);
    	}
    	
    	protected int getSize() {
    		return m_params.size();
    	}
    	
    	protected String getParamType(int iParam) {
    		// Only the upper bound is checked. A negative index reaches ArrayList.get and throws.
    		if(iParam < m_params.size()) {
    			return m_params.get(iParam).getType();
    		} else {
    			return null;
    		}
    	}
    	
    	protected Object getParamValue(int iParam) {
    		if(iParam < m_params.size()) {
    			return m_params.get(iParam).getValue();
    		} else {
    			return null;
    		}
    	}

    	protected int getParamArraySize(int iParam) {
    		if(iParam < m_params.size()) {
    			return m_params.get(iParam).getArraySize();
    		} else {
    			// Returns -1 for an index past the end, which is different from the 0 an empty
    			// array gives.
    			return -1;
    		}
    	}

    	protected String getParamArrayValue(int iParam, int iPos) {
    		if(iParam < m_params.size()) {
    			return m_params.get(iParam).getArrayValue(iPos);
    		} else {
    			return null;
    		}
    	}
    
    }
    
	protected XMLParams m_params = new XMLParams();


	/**
	 * Never returns null. On malformed XML the exception is printed and the params collected up to
	 * that point are returned.
	 */
	public static XMLRPCParser parse(String strXML) {

		XMLRPCParser parser = new XMLRPCParser();

		try {
			XmlPullParser xpp = prepareXpp(strXML);
			// True between <string> and </string>, so only text inside string elements is
			// captured.
			boolean bTagFound = false;

			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_TAG:
					String strTagName = xpp.getName();
					if(strTagName.contentEquals(TAG_PARAM)) {
						parser.m_params.addParam();
					}
					// Only the first <value> in a param creates an XMLValue, so the inner values
					// of an array share it. Example:
					// <param><value><array><data><value><string>a</string></value><value><string>b</string></value>
					// gives one array param holding a and b.
					if(strTagName.contentEquals(TAG_VALUE) && parser.m_params.getSize() > 0) {
						XMLParam param = parser.m_params.getLastParam();
						if(param.isValueInitialized() == false) {
								param.addValue();
						}
					}
					
					if(strTagName.contentEquals(TAG_ARRAY) && parser.m_params.getSize() > 0) {
						// Relies on the enclosing <value> having already created the XMLValue for
						// this param.
						parser.m_params.getLastParam().setType(TAG_ARRAY);
					}

					if(strTagName.contentEquals(TAG_STRING) && parser.m_params.getSize() > 0) {
						String strParamType = parser.m_params.getLastParam().getType();
						// A type set earlier (array) is kept, so strings inside an array add items
						// instead of turning the param into a scalar.
						if(strParamType == null) {
							parser.m_params.getLastParam().setType(TAG_STRING);
						}
						bTagFound = true;
					}

					// extract data from tag
					// for ex. xpp.getAttributeName(i)
					String tmp = "";
					for (int i = 0; i < xpp.getAttributeCount(); i++) {
						tmp += xpp.getAttributeName(i) + " = "
								+ xpp.getAttributeValue(i) + ", ";
					}
					TextUtils.isEmpty(tmp);
					break;
				// закрытие тега
				case XmlPullParser.END_TAG:
					strTagName = xpp.getName();
					if(strTagName.contentEquals(TAG_STRING)) {
						// Closing a string element stops text capture until the next <string>.
						bTagFound = false;
					}
					break;
				// содержимое тега
				case XmlPullParser.TEXT:
					if(bTagFound) {
						String strParamType = parser.m_params.getLastParam().getType();
						// A scalar string is overwritten, so a second string in one param keeps
						// only the latest text. An array gets one item per text event, and an
						// empty <string></string> produces no text event, so it adds no item.
						if(strParamType.equalsIgnoreCase(TAG_ARRAY)) {
							parser.m_params.getLastParam().addArrayValue(xpp.getText());
						} else {
							parser.m_params.getLastParam().setValue(xpp.getText());
						}
						
					}

					break;

				default:
					break;
				}
				// следующий элемент
				xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return parser;
	}

	private static XmlPullParser prepareXpp(String strXML)	throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness, getName returns local names without prefixes, which the
		// tag-name comparisons in parse rely on.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(strXML));
		return xpp;
	}
	
	public int getParamsNum() {
		return m_params.getSize();
	}
	
	/**
	 * Returns null for an array param and for an index past the end.
	 */
	public Object getParamValue(int iParam) {
		return m_params.getParamValue(iParam);
	}
	
	public String getParamType(int iParam) {
		return m_params.getParamType(iParam);
	}
	
	public String getParamArrayValue(int iParam, int iPos) {
		return m_params.getParamArrayValue(iParam ,iPos);
	}
	
	public int getParamArraySize(int iParam) {
		return m_params.getParamArraySize(iParam);
	}
}
