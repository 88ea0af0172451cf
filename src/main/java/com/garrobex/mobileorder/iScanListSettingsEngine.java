/*
 * Fetches server settings with an XML-RPC style HTTPS POST on a background AsyncTask, keeps them
 * in fields and saves them to shared preferences. startGetSettings launches GetSettingsTask. Its
 * doInBackground builds each request with createGetSettingsXml and posts it with sendRequest. The
 * reply goes to parse, which hands the JSON payload to ParseJSON and copies the recognised keys
 * into the four setting fields. The version 2.0 request is sent only after the 1.0 request
 * succeeds. The outcome reaches the parent Handler as message code 22 through setResult, and the
 * setting fields and m_strLatestMessage are shared by all these steps.
 */
package com.garrobex.mobileorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class iScanListSettingsEngine {
	private Context m_context = null;
	private Handler m_parentHandler = null;
	
	/**
	 * Keys under which savePreferences stores the four settings in the MobileOrder.MGPREFS
	 * preferences file.
	 */
	private final String VAR_TICKET_AUTO_UPDATE_ENABLE = "ticket_auto_update";
	private final String VAR_TICKET_AUTO_UPDATE_TIME = "ticket_auto_update_time";
	private final String VAR_TICKET_EACH_UPLOAD_ONE_SESSION = "ticket_each_upload_one_session";
	private final String VAR_TICKET_ONLY_UPLOAD_NEW_SCANS = "upload_new_rows";
	
	/**
	 * Holds the last status text: the first value of a server reply, or a fixed message when the
	 * network fails. doInBackground checks its prefix to decide whether to report a failure.
	 */
	private String m_strLatestMessage = "";
	private GetSettingsTask m_getSettingsTask = null;
	
	/**
	 * Settings default to false or empty. parseJSON overwrites only the fields whose key appears
	 * in a reply, so a value from the 1.0 reply stays unless the 2.0 reply carries the same key.
	 */
	private boolean m_bRosterEachUploadOneSession = false;
	private boolean m_bRosterOnlyUploadNewScans = false;
	private boolean m_bTicketAutoUpdate = false;
	private String  m_strTicketAutoUpdateTime = "";

	/**
	 * Sent as the first request parameter. The 1.0 request goes first, and the 2.0 request is sent
	 * only when the 1.0 reply is accepted.
	 */
	private String ISL_CMD_GET_SETTINGS_VER_1_0 = "1.0";
	private String ISL_CMD_GET_SETTINGS_VER_2_0 = "2.0";
	
	/**
	 * JSON key names the server uses for each setting. Lookup is an exact HashMap get, so spaces
	 * and case must match.
	 */
	private final String ISL_PARAM_DB_AUTO_UPDATE = "Enable database auto-update";
	private final String ISL_PARAM_DB_AUTO_UPDATE_TIME = "Database auto-update time";
	private final String ISL_PARAM_EACH_UPLOAD_ONE_SESSION = "Each upload is one session";
	private final String ISL_PARAM_ONLY_UPLOAD_NEW_SCANS = "Only upload new roster scans";

	
	public iScanListSettingsEngine(Context context, Handler parentHandler) {
		m_context = context;
		m_parentHandler = parentHandler;
	}
	
	/**
	 * Returns at once, and results arrive later as a Handler message. AsyncTask.execute must be
	 * called on the UI thread, and any exception it throws is only logged.
	 */
	public void startGetSettings() {

		MobileOrderApp.gLogger.putt("iScanListSettingsEngine.startGetSettings\n");
		
		try {
			m_getSettingsTask = new GetSettingsTask();
			m_getSettingsTask.execute();

		} catch (Exception e) {
			MobileOrderApp.gLogger.putt("error: %s\n", e.toString());
		}
	}
	
	
	public void getSettings() {
	}

	private class GetSettingsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MobileOrderApp.gLogger.putt("GetSettingsTask - preexec\n");
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			MobileOrderApp.gLogger.putt("GetSettingsTask - doinbackground\n");
			// When the 1.0 reply is accepted, preferences are saved and result true is posted. The
			// 2.0 reply can only update settings, and its return value does not change the
			// outcome.
			String strRequest = createGetSettingsXml(ISL_CMD_GET_SETTINGS_VER_1_0);
			if (sendRequest(strRequest)) {
				strRequest = createGetSettingsXml(ISL_CMD_GET_SETTINGS_VER_2_0);
				sendRequest(strRequest);
				savePreferences();
				setResult(true, m_strLatestMessage);
			} else {
				// A rejected reply is posted to the parent only when the status starts with
				// exactly "Error:". Otherwise the task returns false without sending a message.
				if (m_strLatestMessage.startsWith("Error:")) {
					setResult(false, m_strLatestMessage);
				}
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			MobileOrderApp.gLogger.putt("GetSettingsTask - onPostExecute, result: %d\n", (result ? 1 : 0));
		}

		/**
		 * Builds a methodCall for iscanlist.getSettings with three string params: the version,
		 * then the Base64-encoded login and password. The values are concatenated without XML
		 * escaping, which Base64 text does not need.
		 */
		private String createGetSettingsXml(String strVer) {
			String strXml = new String("");
			
			strXml += "<?xml version=\"1.0\"?>\n";
			strXml += "<methodCall>\n";
			strXml += "<methodName>iscanlist.getSettings</methodName>\n";
			strXml += "<params>\n";
			strXml += "<param><value><string>";
			strXml += strVer;
			strXml += "</string></value></param>\n";
			strXml += "<param><value><string>";
			strXml += Base64Coder.encodeString(MobileOrder.getDecryptedUserLogin(m_context));
			strXml += "</string></value></param>\n";
			strXml += "<param><value><string>";
			strXml += Base64Coder.encodeString(MobileOrder.getDecryptedUserPW(m_context));
			strXml += "</string></value></param>\n";
			strXml += "</params>\n";
			strXml += "</methodCall>\n";
			return strXml;
		}
		
		/**
		 * Posts the XML, reads the whole body and returns the verdict from parse. It returns false
		 * when there is no entity or any exception occurs. On an exception it also sets the
		 * network error message and posts a false result.
		 */
		private boolean sendRequest(String strXml) {
			boolean bRes = false;
			// the request carries the user's credentials, so only its size is logged
			MobileOrderApp.gLogger.putt("sendRequest: %d chars\n", strXml.length());
			
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        HttpHost targetHost = new HttpHost("scanhub.example", 443, "https");
	        HttpPost httpPost = new HttpPost("https://scanhub.example/upload_scanlist.php"); 
	        httpPost.addHeader("Accept", "text/xml"); 
	        httpPost.addHeader("Content-Type", "text/xml"); 
	        
	        InputStream instream;
	        HttpEntity entity2;
	        
	        try {
	        	StringEntity eentity = new StringEntity(strXml, "UTF-8");
	        	eentity.setContentType("application/xml"); 
	        	httpPost.setEntity(eentity); 
	        	HttpResponse rresponse = httpClient.execute(targetHost, httpPost);
	            entity2 = rresponse.getEntity();
	            if (entity2 != null) {
	            	
	            	instream = entity2.getContent();
	            	// getContentLength gives -1 when the length is unknown, so this value is only
	            	// logged.
	            	int iAvailableBytes = (int)entity2.getContentLength();
	            	MobileOrderApp.gLogger.putt("Received bytes %d\n", iAvailableBytes);
	                BufferedReader r = new BufferedReader(new InputStreamReader(instream));
	                StringBuilder total = new StringBuilder();
	                String line;
	                // readLine drops the line breaks, so the parser receives the reply joined into
	                // one line.
	                while ((line = r.readLine()) != null) {
	                    total.append(line);
	                }
	                r.close();

	                MobileOrderApp.gLogger.putt("Lenght Received string %d\n", total.length());
	                // Entity replaced before parsing, e.g. don&apos;t becomes don't.
	                String strResult = total.toString().replace("&apos;","'");
	                MobileOrderApp.gLogger.putt("profile Data: \n%s\n", strResult);
					bRes = parse(strResult);
	            }
	        } catch (Exception ex) {
	        	String strResult = String.format("ISL getettings exception: %s", ex.toString());
		        m_strLatestMessage = "ERROR: Network connection is not available.";
		        MobileOrderApp.gLogger.putt(strResult + "\n");
		        ex.printStackTrace();
		        Log.e("MobileGrid", ex.toString());
		        setResult(false, strResult);
	        } finally {
	        	// Runs on every path, including exceptions, so the client's connections are
	        	// released.
	        	httpClient.getConnectionManager().shutdown();
	        }
	        return bRes;
		}
		
		/**
		 * Accepts two reply shapes. In one, param 0 is an array whose element 0 is the status and
		 * element 1 the JSON settings; in the other, params 0 and 1 hold these directly. The JSON
		 * is read only when the status is exactly OK. The method returns false only for a status
		 * starting with "Error:", so any other status counts as accepted.
		 */
		boolean parse(String strMessage) {
			
			MobileOrderApp.gLogger.putt("iScanListSettingsEngine.parse\n");

			XMLRPCParser xmlParser = XMLRPCParser.parse(strMessage);
			 
			int iParams = xmlParser.getParamsNum();
			for (int i=0; i<iParams; i++) {
				MobileOrderApp.gLogger.putt("param%d: %s\n", i, xmlParser.getParamType(i));
			}
			if (iParams > 0) {
				if (xmlParser.getParamType(0).equalsIgnoreCase("array")) {
					MobileOrderApp.gLogger.putt("array size %d\n", xmlParser.getParamArraySize(0));
					m_strLatestMessage = xmlParser.getParamArrayValue(0, 0);
					if (m_strLatestMessage.contentEquals("OK") == true) {
						parseJSON(xmlParser.getParamArrayValue(0, 1));
					}
				} else {
					m_strLatestMessage = (String)xmlParser.getParamValue(0);
					if (m_strLatestMessage.contentEquals("OK") == true) {
						parseJSON((String)xmlParser.getParamValue(1));
					}
				}
			} else {
				m_strLatestMessage = (String)xmlParser.getParamValue(0);
			}
			if (m_strLatestMessage.startsWith("Error:") == true) {
				MobileOrderApp.gLogger.putt("error found: %s\n", m_strLatestMessage);
				
				return false;
			}
	        return true;
		}

		/**
		 * A boolean setting is true only for the exact string "1", so "true" and "0" both give
		 * false. Preferences are saved after every parsed payload.
		 */
		private void parseJSON(String strJson) {
			ParseJSON parser = new ParseJSON();
			parser.parse(strJson);
			String strValue = parser.getValueByName(ISL_PARAM_DB_AUTO_UPDATE);
			if (strValue != null) {
				m_bTicketAutoUpdate = strValue.contentEquals("1");
			}
			strValue = parser.getValueByName(ISL_PARAM_DB_AUTO_UPDATE_TIME);
			if (strValue != null) {
				m_strTicketAutoUpdateTime = strValue;
			}
			strValue = parser.getValueByName(ISL_PARAM_EACH_UPLOAD_ONE_SESSION);
			if (strValue != null) {
				m_bRosterEachUploadOneSession	= strValue.contentEquals("1");
			}
			strValue = parser.getValueByName(ISL_PARAM_ONLY_UPLOAD_NEW_SCANS);
			if (strValue != null) {
				m_bRosterOnlyUploadNewScans	= strValue.contentEquals("1");
			}
			
			MobileOrderApp.gLogger.putt("ticket auto update: %d\n", (m_bTicketAutoUpdate ? 1 : 0));
			MobileOrderApp.gLogger.putt("ticket auto update time: %s\n", m_strTicketAutoUpdateTime);
			MobileOrderApp.gLogger.putt("each upload one session: %d\n", (m_bRosterEachUploadOneSession ? 1 : 0));
			MobileOrderApp.gLogger.putt("only upload new scans: %d\n", (m_bRosterOnlyUploadNewScans ? 1 : 0));
			savePreferences();
		}
	}
	
	/**
	 * Reads a flat JSON object into a map of name to string value. A repeated name overwrites its
	 * earlier value.
	 */
	private class ParseJSON {
		private HashMap<String, String> m_map = new HashMap<String, String>();
		
		public void parse(String strJson) {
			MobileOrderApp.gLogger.putt("parse JSON: %s\n", strJson);
			JsonReader reader = new JsonReader(new StringReader(strJson));

			try {
				reader.beginObject();
				while (reader.hasNext()) {
					String strName = reader.nextName();
					// nextString also accepts JSON numbers and returns their text, so "1" and 1
					// both map to "1".
					String strValue = reader.nextString();
					m_map.put(strName, strValue);
				}
				reader.endObject();
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}
		
		public String getValueByName(String strName)
		{
			return(m_map.get(strName));
		}
	}
	
	/**
	 * Posts message code 22 to the parent Handler. Only the boolean travels, in the Bundle under
	 * "result".
	 */
	private void setResult(boolean bRes, String strResult) {
		Message msg = m_parentHandler.obtainMessage(22);
		Bundle bundle = new Bundle();
		bundle.putBoolean("result", bRes);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	/**
	 * Writes all four fields, not only the changed ones. It commits synchronously on the calling
	 * thread, which here is the task's background thread.
	 */
	private void savePreferences() {
		SharedPreferences mySharedPrefs = m_context.getSharedPreferences(MobileOrder.MGPREFS, 0);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		
		editor.putBoolean(VAR_TICKET_AUTO_UPDATE_ENABLE, m_bTicketAutoUpdate);
		editor.putString(VAR_TICKET_AUTO_UPDATE_TIME, m_strTicketAutoUpdateTime);
		editor.putBoolean(VAR_TICKET_EACH_UPLOAD_ONE_SESSION, m_bRosterEachUploadOneSession);
		editor.putBoolean(VAR_TICKET_ONLY_UPLOAD_NEW_SCANS, m_bRosterOnlyUploadNewScans);
		
		editor.commit();
	}	
}
