/*
 * Activity that uploads the file named by the file_name extra in a single HTTPS POST and returns
 * the outcome to its caller as an activity result. onCreate shows a spinner dialog, and creating
 * that dialog starts ProgressThread, which runs uploadFile and then finishes the activity.
 * uploadFile sends the raw file as the body with metadata in Isl- headers from setupHeader. It
 * reads the reply, passes it to parseResponse and deletes the file when that returns true.
 * setupHeader and parseResponse are hooks, which iScanListUploadDatabaseActivity overrides to
 * upload a database instead of a log.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class iScanListUploadFileActivity extends Activity {
	 
    static final int DIALOG_PROGRESS_DIALOG = 7001;
    ProgressDialog progressDialog = null;
    ProgressThread progressThread = null;

    /**
     * Upload metadata sent Base64-encoded in headers. The login, MD5 and device strings are fixed,
     * while the password and file name come from the launching intent.
     */
    private String isl_loglogin = "Log";
    private String isl_logpassword = "";
    private String isl_filename = "";
    private final String isl_devicetype = "Android";
    private String strMD5 = "MD5";
    
    
    /**
     * The upload thread is started as a side effect of creating this dialog, so the upload begins
     * when onCreate calls showDialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_PROGRESS_DIALOG: {
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setMessage("Sending Log to scanhub.example");
        	progressThread = new ProgressThread(handler);
        	progressThread.start();
        	return progressDialog;
        }
        default:
        	return null;
        }
    }

	/**
	 * Stores the message and flag as extras under RESULT_OK even on failure, so callers must read
	 * upload_ok to tell success. A later call replaces the earlier result.
	 */
	public void setResults(boolean upload_ok, String strMessage) {
      	Uri data = Uri.parse("content://com.garrobex.mobileorder.isluploadfile/");
      	Intent result = new Intent(null, data);
      	result.putExtra("msg", strMessage);
      	result.putExtra("upload_ok", upload_ok);
        setResult(Activity.RESULT_OK, result);
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// Read before the dialog is shown, because the upload thread started from the dialog uses
		// these values.
		isl_logpassword = i.getStringExtra("log_password");
		isl_filename = i.getStringExtra("file_name");
		
		showDialog(DIALOG_PROGRESS_DIALOG);
    }

	private class ProgressThread extends Thread {
        ProgressThread(Handler parentHandler) {
        }
        
        /**
         * finish runs after uploadFile returns, successful or not, and delivers whatever
         * setResults last stored.
         */
        public void run() {
        	uploadFile();
        	finish();
        }
	}
	private Handler handler = new Handler() {
        /*
         * handleMessage() defines the operations to perform when
         * the Handler receives a new Message to process.
         */
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        }
    };
	
	@SuppressWarnings("deprecation")
	private void uploadFile() {

		MobileOrderApp.gLogger.putt("uploadFile\n");
		
        File file =  new File(isl_filename);
        // File.length returns 0 for a file that does not exist. The value is sent in the
        // Isl-Filesize header.
        long lFileSize = file.length();
        
        String urlToSendRequest = "https://scanhub.example/upload_scanlist.php";
        String targetDomain = "scanhub.example"; 
        
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpHost targetHost = new HttpHost(targetDomain, 443, "https");
        HttpPost httpPost = new HttpPost(urlToSendRequest);
        
        // log upload header
        setupHeader(httpPost, isl_filename, lFileSize);

        try {

        	// log upload xml with binary data
	        FileEntity fentity = new FileEntity(file, "application/xml");
        	// The file is sent as the raw request body, not wrapped in XML.
        	httpPost.setEntity(fentity);

			MobileOrderApp.gLogger.putt("try to send data to server\n");
            HttpResponse rresponse = httpClient.execute(targetHost, httpPost);
            
			MobileOrderApp.gLogger.putt("have response\n");

			HttpEntity entity = rresponse.getEntity();
            // Without an entity the method returns without calling setResults, and the finally
            // block still shuts the client down.
            if (entity == null) {
            	return;
            }
			MobileOrderApp.gLogger.putt("Have result from iScanList\n");
			InputStream instream = entity.getContent();
			int iContentLength = (int)entity.getContentLength();
			MobileOrderApp.gLogger.putt("Content length %d\n", iContentLength);
			int iTotalReceived = 0;
			// 1024 is both the buffer size and the total number of bytes read. For example, a
			// 1500-byte reply yields only its first 1024 bytes, and parseResponse sees just that
			// prefix.
			int iReceived = 1024;
			if (iReceived <= 0) {
				return;
			}
			byte[] chunk = new byte[iReceived];
			String response = new String("");
			// reading stops once one buffer's worth has been received
			while (iTotalReceived < iReceived) {
				int chunkLen = instream.read(chunk, 0, iReceived);
				
				if (chunkLen <= 0) {
					break;
				}
				// Copies only the bytes just read, so leftover buffer contents from an earlier
				// read never reach the String.
				byte buff[] = new byte[chunkLen];
				for (int x=0; x<chunkLen; x++) {
					buff[x] = chunk[x];
				}
				response = response+(new String(buff));

				iTotalReceived+=chunkLen;
				MobileOrderApp.gLogger.putt("received length %d\n", chunkLen);
				MobileOrderApp.gLogger.putt("total length %d\n", iTotalReceived);
			}

			instream.close();
			MobileOrderApp.gLogger.putt("iScanList response:\n%s\n", response);
			// The file is removed only after a successful reply. A failed delete is only left
			// unlogged.
			if (parseResponse(response)) {
				if (file.delete()) {
					MobileOrderApp.gLogger.putt("File removed successfully\n");;
				}
			}
        } catch (Exception ex) {
        	String strResult = String.format("ISL send XML exception: %s\n", ex.toString());
	        // Replaces the formatted exception text, so the caller gets a general network notice
	        // while the exception details go only to the logs.
	        strResult = "Please note network connection is not available.";
	        MobileOrderApp.gLogger.putt("ISL send error: %s\n", ex.toString());
	        ex.printStackTrace();
	        Log.e("MobileOrder", ex.toString());
	        setResults(false, strResult);
        } finally {
        	httpClient.getConnectionManager().shutdown();
        }
    }

	/**
	 * Only the base name of the path is sent, e.g. logs/scan.txt becomes scan.txt. The
	 * credentials, file name, MD5 and device strings are Base64-encoded, and the size is plain
	 * decimal.
	 */
	protected void setupHeader(HttpPost httpPost, String strFilename, long lFileSize) {
		String filepath = strFilename;
        int slashIndex = filepath.lastIndexOf('/');
        filepath = filepath.substring(slashIndex + 1);

        httpPost.addHeader("Accept", "text/xml"); 
        httpPost.addHeader("Content-Type", "text/xml");
        
        httpPost.addHeader("Isl-Methodname", "iscanlist.uploadLog");
        httpPost.addHeader("Isl-Login", Base64Coder.encodeString(isl_loglogin));
        httpPost.addHeader("Isl-Password", Base64Coder.encodeString(isl_logpassword));
        httpPost.addHeader("Isl-Filename", Base64Coder.encodeString(filepath));
        httpPost.addHeader("Isl-Filesize", String.valueOf(lFileSize));
        httpPost.addHeader("Isl-MD5", Base64Coder.encodeString(strMD5));
        httpPost.addHeader("Isl-Device", Base64Coder.encodeString(isl_devicetype));

        httpPost.addHeader("Isl-Username", Base64Coder.encodeString(MobileOrder.getDecryptedUserLogin(this)));
        
        // Uses a fixed version string when VER_INFO is empty. The header value is prefixed with n:
        // before encoding.
        String strVer = ""; 
        if (MobileOrder.VER_INFO.equals("")) {
        	strVer = "1.7.09"; 
        } else {
        	strVer = MobileOrder.VER_INFO;
        }
        
        httpPost.addHeader("Isl-Application-Name", Base64Coder.encodeString("n:" + strVer));
	}

	/**
	 * Conditions are tested in order and the first matching substring picks the message. Only
	 * <value>OK</value> without any of the earlier error texts returns true, which makes
	 * uploadFile delete the file.
	 */
	protected boolean parseResponse(String response) {
		if (response.contains("Error: Invalid user name or password")) {
			setResults(false,"Notice: Invalid user name or password");
		} else if (response.contains("<string>Invalid request</string>")) {
			setResults(false,"Upload failed: Invalid request");
		} else if (response.contains("Error: Server is in maintenance. Please try later")) {
			setResults(false,"Notice: Server is in maintenance. Please try later");
		} else if (response.contains("Error: Invalid log account")) {
			setResults(false,"Notice: Invalid log account");
		} else if (response.contains("Error: Password has expired")) {
			setResults(false,"Notice: Password has expired");
		} else if (response.contains("Wrong file size.")) {
			setResults(false,"Wrong file size.");
		} else if (response.contains("<value>OK</value>")) {
			setResults(true,"Log uploaded successfully");
			
			return true;
		} else {
			setResults(false,"Wrong response from server");
		}
		return false;
	}
	
}
