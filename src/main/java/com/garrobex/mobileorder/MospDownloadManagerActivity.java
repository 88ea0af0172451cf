/*
 * Fetches a profile list from a server over HTTPS with an XML method call, lets the user pick one
 * when several come back, downloads the chosen profiles and reports the outcome to the caller as
 * an activity result. onCreate shows the list dialog, and creating that dialog starts a
 * ProgressThread that builds the request, posts it, parses the reply into m_profilesInfo and sends
 * a message to handlerMsg. On failure the handler finishes with a failure result; on success
 * profilesListReady shows a choice dialog or goes straight to the download dialog. That dialog
 * starts a second thread in download mode, which sends only checked profiles, parses and saves the
 * reply, and the handler then finishes with its result. m_profilesInfo and m_strLatestMessage are
 * written on background threads and read on the UI thread.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Window;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MospDownloadManagerActivity extends Activity {

	/**
	 * These dialog ids double as thread modes: ProgressThread compares m_iMode against them to
	 * pick the request it sends.
	 */
	static final int 				DIALOG_PROGRESS_GETLIST = 7001;
	static final int 				DIALOG_PROGRESS_DOWNLOAD = 7002;
	
	private ProgressDialog 			progressDialog = null;
	private ProgressThread 			progressThread = null;
	private ArrayList<ProfileInfo>	m_profilesInfo = new ArrayList<>();
	/**
	 * Set by the parser or by a network failure; the handler shows it as a toast when the list
	 * fetch fails.
	 */
	private String		  			m_strLatestMessage = new String();
	/**
	 * True only when the list fetch parsed at least one profile.
	 */
	private boolean					m_bProfilesObtained = false;
	
    /**
     * Message codes posted by ProgressThread; each message's bundle carries one boolean result
     * under the matching key.
     */
    private static final int 		MESSAGE_MGAPLIST_READY = 1;
    private static final String 	PARAM_MGAP_LIST = "mgap_list";
    
    private static final int 		MESSAGE_MGAP_DOWNLOAD = 2;   
    private static final String 	PARAM_MGAP_DOWNLOAD = "mgap_download";

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * even though the messages come from ProgressThread.
     */
    private final Handler 			handlerMsg = new Handler() {
      @Override
      public void handleMessage(Message msg) {
    	  switch(msg.what) {
    	  case MESSAGE_MGAPLIST_READY:
    		  m_bProfilesObtained = msg.getData().getBoolean(PARAM_MGAP_LIST);
    		  if(m_bProfilesObtained) {
    			  runOnUiThread(profilesListReady);
    		  }
    		  else {
    			  
                  if(m_strLatestMessage.length()>0) {
                	  Toast.makeText(getApplicationContext(), 
                    		  m_strLatestMessage, 
                    		  Toast.LENGTH_LONG).show(); 
                      // Only a credential failure passes the server text back to the caller; every
                      // other failure passes an empty message. Every branch ends the activity.
                      if(m_strLatestMessage.contains("Invalid username or password")) {
	                      setResults(false, m_strLatestMessage);
                    	  finish();
                      }
                      else {
	                      setResults(false, "");
                    	  finish();
                      }
                  }
                  else {
                      setResults(false, "");
                      finish();
                  }    		
    		  }	
    		  break;
    		  
    	  case MESSAGE_MGAP_DOWNLOAD:
    		  boolean bRes = msg.getData().getBoolean(PARAM_MGAP_DOWNLOAD);
	          // The download outcome is passed to the caller unchanged, whether it succeeded or
	          // failed.
	          setResults(bRes, "");
      	      finish();
    		  break;
    		  
    	  default:
    		  break;
    	  }
      } 
    };

    private Runnable 					profilesListReady = new Runnable() {
    	@Override
    	public void run() {
    		// This runs only after a successful fetch, which needs at least one profile, so the
    		// else branch means exactly one profile, and that one is downloaded without asking.
    		if(m_profilesInfo.size() > 1) {
    			setupList();
    		}
    		else {
    			showDialog(DIALOG_PROGRESS_DOWNLOAD);
    		}
    	}
    };  		
		
	@Override
    protected Dialog onCreateDialog(int id) {
       
		// showDialog calls this only once per id until removeDialog is called for it; the thread
		// removes its dialog when done, so every showDialog builds a fresh dialog and starts a new
		// thread.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    	switch(id) {
    	case DIALOG_PROGRESS_GETLIST:
    		progressDialog.setMessage("Getting Profiles list from server");
    		// ProgressThread copies progressDialog when it is constructed, so the dialog must be
    		// assigned before this line.
    		progressThread = new ProgressThread(handlerMsg);
    		progressThread.setMode(id);
    	    progressThread.start();    	    
    		return progressDialog;

    	case DIALOG_PROGRESS_DOWNLOAD:
    		progressDialog.setMessage("Downloading selected Profiles from server");
    		progressThread = new ProgressThread(handlerMsg);
    		progressThread.setMode(id);
    	    progressThread.start();    	    
    		return progressDialog;
    		
    	default:
    		return null;
    	}
    }
	
    protected void setupList() {
    	
		MobileOrderApp.gLogger.putt("setupList\n");
		// Clears all flags so that the first entry, checked below, starts as the only checked one.
		deselectAll();

		String items[] = new String [m_profilesInfo.size()];
		for (int i=0; i<m_profilesInfo.size(); i++) {
			items[i] = m_profilesInfo.get(i).getName();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				showDialog(DIALOG_PROGRESS_DOWNLOAD);
            }
        });  
		builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				// Cancel finishes without calling setResults, so on the normal path the caller
				// gets the RESULT_CANCELED set in onCreate.
				finish();
            }
        });  
		builder.setTitle("Select profile for downloading");
		// Matches the checked index 0 passed to setSingleChoiceItems, so pressing OK without
		// tapping an entry downloads the first profile.
		m_profilesInfo.get(0).setChecked(true);
		builder.setSingleChoiceItems(items,
            	0, //checkedItemIndex = 0
            	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Keeps exactly one profile checked; getProfileInfoXml puts only checked
						// profiles into the download request.
						deselectAll();
						m_profilesInfo.get(item).setChecked(true);
					}
				});
		
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    private void deselectAll() {
    	for(ProfileInfo profile : m_profilesInfo) {
    		profile.setChecked(false);
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		
    	//request a window feature
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		//set result CANCELED
		setResult(Activity.RESULT_CANCELED);
		//always called - downloding mgap list from server
		showDialog(DIALOG_PROGRESS_GETLIST);
		
    }
    
    private void showISLOptions() {
    	Intent isloptionsIntent = new Intent(getApplicationContext(), ISLOptionsActivity.class);
    	startActivityForResult(isloptionsIntent, 8);

    }
    
	/**
	 * Always reports RESULT_OK; success or failure travels in the "result" extra and any text in
	 * the "msg" extra.
	 */
	public void setResults(boolean result, String s) {

        Uri data = Uri.parse("content://com.garrobex.mobilegrid.islgetprofileslist/");

    	Intent intent = new Intent((String) null, data);
        intent.putExtra("msg", s);
        intent.putExtra("result", result);
		   
        // send RESULT code back to the caller
        setResult(Activity.RESULT_OK, intent);		
	}

@Override 
public void onBackPressed() { 
	
	// Back reports failure with an empty message.
	setResults(false, "");
    finish();
}
    
////////////////////////////////////////////////////////////////////////////////////        
///////////////////////////////// XML BEGIN ///////////////////////////////////////////        
    
    private String createGetProfilelistXml() {

    	// Four string parameters: a fixed protocol string, then the login, the password and the
    	// value "2", each Base64-encoded.
    	String strXml = new String("");

        strXml += "<?xml version=\"1.0\"?>\n";
        strXml += "<methodCall>\n";
        strXml += "<methodName>iscanlist.getProfilesList</methodName>\n";
        strXml += "<params>\n";

        strXml += "<param><value><string>";
        strXml += "2.0";
        strXml += "</string></value></param>\n";

        strXml += "<param><value><string>";
        strXml += Base64Coder.encodeString(MobileOrder.getDecryptedUserLogin(this));
        strXml += "</string></value></param>\n";

        strXml += "<param><value><string>";
        strXml += Base64Coder.encodeString(MobileOrder.getDecryptedUserPW(this));
        strXml += "</string></value></param>\n";
        
        strXml += "<param><value><string>";
        strXml += Base64Coder.encodeString("2");
        strXml += "</string></value></param>\n";

        strXml += "</params>\n";

        strXml += "</methodCall>\n";

        return strXml;
    }
    
    /**
     * Same four leading parameters as the list request, followed by one array holding a struct for
     * each checked profile.
     */
    private String createGetProfilesXml() {

    	String strXml = new String("");

        strXml += "<?xml version=\"1.0\"?>\n";
        strXml += "<methodCall>\n";
        strXml += "<methodName>iscanlist.getProfiles</methodName>\n";
        strXml += "<params>\n";

        strXml += "<param><value><string>";
        strXml += "2.0";
        strXml += "</string></value></param>\n";

        strXml += "<param><value><string>";
        strXml += Base64Coder.encodeString(MobileOrder.getDecryptedUserLogin(this));
        strXml += "</string></value></param>\n";

        strXml += "<param><value><string>";
        strXml += Base64Coder.encodeString(MobileOrder.getDecryptedUserPW(this));
        strXml += "</string></value></param>\n";
        
        strXml += "<param><value><string>";
        strXml += Base64Coder.encodeString("2");
        strXml += "</string></value></param>\n";

         //add profiles        
        strXml += "<param>\n";
        
        strXml+="<value>\n";
      	strXml+="<array>\n";
            strXml+="<data>\n";
            int i=0;
            String strProfileInfoXml;
            // getProfileInfoXml returns null only past the end of the list and an empty string for
            // an unchecked profile. With three profiles and only index 1 checked, this appends "",
            // one struct, "", and stops at i=3.
            while((strProfileInfoXml = getProfileInfoXml(i++)) != null) {
          	  strXml += strProfileInfoXml;
            }
            strXml+="</data>\n";
        strXml+="</array>\n";
        strXml+="</value>\n";
        
        strXml += "</param>\n";        
        
    	strXml += "</params>\n";

        strXml += "</methodCall>\n";

        return strXml;
    }
    
    // escapes markup characters in values placed into the request XML
    private static String escapeXml(String strValue) {
    	// A null value becomes the literal text "null"; any other value has its markup characters
    	// such as < and & replaced with entities.
    	if(strValue == null)
    		return "null";
    	return TextUtils.htmlEncode(strValue);
    }
    
    private String getProfileInfoXml(int iPos) {
     	String strXml = null;
    	
    	// Indexes at or past the list size return null, which ends the loop in
    	// createGetProfilesXml.
    	if(m_profilesInfo.size()>iPos) {
    		strXml = new String("");
    		
    		if(m_profilesInfo.get(iPos).getChecked()){
		    	strXml += "<value>\n";
		    	strXml += "<struct>\n";
		    		strXml += "<member>\n";
		    		strXml += "<name>name</name>\n";
		    		strXml += "<value><string>" + escapeXml(m_profilesInfo.get(iPos).getName()) + "</string></value>\n";
		    		strXml += "</member>\n";
		    		strXml += "<member>\n";
		    		strXml += "<name>platform</name>\n";
		    		strXml += "<value><string>" + escapeXml(m_profilesInfo.get(iPos).getPlatform()) + "</string></value>\n";
		    		strXml += "</member>\n";
		    		strXml += "<member>\n";
		    		strXml += "<name>version</name>\n";
		    		strXml += "<value><string>" + escapeXml(m_profilesInfo.get(iPos).getVersion()) + "</string></value>\n";
		    		strXml += "</member>\n";
		    	strXml += "</struct>\n";
		    	strXml += "</value>\n";
    		}
    	}
    	
    	return strXml;
    }
    
      
    /**
     * iMode is passed only to the parser, 0 for the list reply and 1 for the download. The result
     * is false when there is no response entity or the request throws.
     */
    private boolean postDataToIsl(int iMode, String strXml) {
    
    	boolean		bRes = false;
    	HttpClient	httpclient;
    	
        // the request contains credentials, so only the mode is logged
        MobileOrderApp.gLogger.putt("postDataToIsl: mode %d\n", iMode);
		
        httpclient = new DefaultHttpClient();

		//set up destination address
		HttpHost target = new HttpHost("isl.example", 443, "https");
		
		HttpPost httppost = new HttpPost("https://isl.example/upload_scanlist.php");
		//request format: text XML
		httppost.addHeader("Accept", "text/xml");
		httppost.addHeader("Content-Type", "text/xml");
		
		try {
			StringEntity tmp = new StringEntity(strXml, "UTF-8");
	        tmp.setContentType("application/xml");
		
			httppost.setEntity(tmp);

			//send the request and receive back the response content
			HttpResponse response = httpclient.execute(target, httppost);
			
			HttpEntity entity = response.getEntity();
			
			//do stuff with the response here (the call is blocking)
			if ( entity != null ) {
				InputStream instream = entity.getContent();
				try {
					//get length
					int iContentLength = (int) entity.getContentLength();
					// The length is -1 when the server does not send it; it is only logged.
					MobileOrderApp.gLogger.putt("Content length %d\n", iContentLength);
					//parse entity with SAX parser
					bRes = parse(iMode, instream);
				} finally {
					instream.close();
				}
			}
			
		} catch(Exception ex) {
			String strResult = String.format("ISL getprofilelist exception: %s", ex.toString());
			// This generic text is what the list-fetch failure toast shows. The detailed text goes
			// to setResults here, but the handler's later setResults call replaces that result.
			m_strLatestMessage = "ERROR: Network connection is not awailable.";

			MobileOrderApp.gLogger.putt(strResult);
			ex.printStackTrace();
			Log.e("MobileOrder", ex.toString());
			setResults(false, strResult);
		} finally {
			// Each call builds its own client, so its connections are shut down whatever the
			// outcome.
			httpclient.getConnectionManager().shutdown();
		}
		return bRes;
    }

   
    /**
     * Reads the reply as ISO-8859-1 and replaces m_profilesInfo with the handler's list. Success
     * means at least one profile was parsed. If parsing throws, the previous list and message stay
     * in place and false is returned.
     */
    private boolean parse(int iMode, InputStream xml) {
    	boolean bRes = false;
    	
    	try {
    		ProfileXMLHandler profileHandler = new ProfileXMLHandler();
    		profileHandler.setParsingMode(iMode);
    		    		
    		Xml.parse(xml, Xml.Encoding.ISO_8859_1, profileHandler);
    		
			if(m_profilesInfo != null)
				MobileOrderApp.gLogger.putt("having %d profiles\n", m_profilesInfo.size());			
    		
    		m_profilesInfo = profileHandler.getProfileInfo();
			MobileOrderApp.gLogger.putt("parsed %d profiles\n", m_profilesInfo.size());
    		
    		bRes = m_profilesInfo.size() > 0;
    		m_strLatestMessage = profileHandler.getLatestMessage();
    		
    	} catch (Exception e) {
    		MobileOrderApp.gLogger.putt("XMLparser exception: %s\n", e.toString());
    	}	
    	return bRes;
    }

    /**
     * Same as the stream version, but parses XML that is already in a string.
     */
    private boolean parse(int iMode, String xml) {
    	boolean bRes = false;
    	
    	try {
    		ProfileXMLHandler profileHandler = new ProfileXMLHandler();

    		profileHandler.setParsingMode(iMode);
    		    		
    		Xml.parse(xml, profileHandler);
    		
			if(m_profilesInfo != null)
				MobileOrderApp.gLogger.putt("having %d profiles\n", m_profilesInfo.size());			

			m_profilesInfo = profileHandler.getProfileInfo();
			MobileOrderApp.gLogger.putt("parsed %d profiles\n", m_profilesInfo.size());
			
    		bRes = m_profilesInfo.size() > 0;
    		m_strLatestMessage = profileHandler.getLatestMessage();
    		
    	} catch (Exception e) {
    		MobileOrderApp.gLogger.putt("XMLparser exception: %s\n", e.toString());
    	}	 
    	return bRes;
    }

////////////////////////////////////////////////////////////////////////////////    
    /* Inner class to get profiles list on background thread*/
	private class ProgressThread extends Thread {
		Handler  handler;
		int		m_iMode = 0;
		// the dialog created together with this thread in onCreateDialog
		ProgressDialog m_dialog = progressDialog;
        
		ProgressThread(Handler h) {
			handler = h;
		}
		
		/**
		 * Must be called before start(), because run() reads the mode only once, at its start.
		 */
		public void setMode(int iMode) {
			this.m_iMode = iMode;
		}
		
		private void parseProfilesData() {
			MobileOrderApp.gLogger.putt("parseProfilesData\n");

			// Each profile is updated in place from its own downloaded data before the list is
			// saved.
			for(int i=0; i<m_profilesInfo.size();i++) {
				ProfileJSONHandler.parseProfile(m_profilesInfo.get(i));
				MobileOrderApp.gLogger.putt("name: %s\n", m_profilesInfo.get(i).getName());
			}
			
		}
		
		private void saveProfiles() {
			MobileOrderApp.gLogger.putt("saveProfiles\n");
			ProfileJSONHandler.saveProfiles(m_profilesInfo, "MobileOrder.mosp");
		}
		
		@Override
		public void run() {
			
			boolean bRes = false;
			
			// Exactly one of the two mode blocks runs, because the mode equals one dialog id.
			if(m_iMode == DIALOG_PROGRESS_GETLIST) {
				String strXml = createGetProfilelistXml();
				bRes = postDataToIsl(0, strXml);
				
				Message msg = handlerMsg.obtainMessage(MESSAGE_MGAPLIST_READY);
	            Bundle bundle = new Bundle();
	            bundle.putBoolean(PARAM_MGAP_LIST, bRes);
	            msg.setData(bundle);
	            
	            // Send a message to the Handler
	            handler.sendMessage(msg);
            }
			
	
			if(m_iMode == DIALOG_PROGRESS_DOWNLOAD) {
				String strXml = createGetProfilesXml();
				bRes = postDataToIsl(1, strXml);
				// call parseProfilesData() if download profiles succesed
	            if(bRes) {
	            	parseProfilesData();
	            	//pre-select first profile
	            	m_profilesInfo.get(0).setChecked(true);
	            	//and save it to the file
	            	saveProfiles();
	            }
	            
	            Message msg = handlerMsg.obtainMessage(MESSAGE_MGAP_DOWNLOAD);
	            Bundle bundle = new Bundle();
	            bundle.putBoolean(PARAM_MGAP_DOWNLOAD, bRes);
	            msg.setData(bundle);
	            
	            //Send a message to the Handler
	            handler.sendMessage(msg);	            
            }

			// Dismisses the dialog this thread was created with, not whatever progressDialog now
			// points to. removeDialog lets a later showDialog with the same id create a new dialog
			// and thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_dialog.dismiss();
					removeDialog(m_iMode);
				}
			});
         }
		
	}
}
