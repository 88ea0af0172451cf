/*
 * Runs one exchange with a remote data server per launch and returns its outcome to the caller as
 * the activity result. onCreate reads the command and file details from the launching intent, and
 * showing the progress dialog makes onCreateDialog start a worker thread. That thread builds an
 * XML method-call request for the command, posts it over HTTPS and then finishes the activity.
 * postXmlRequest sends the reply either to a file in the database folder or into an in-memory XML
 * string, and setResults unzips or merges a downloaded file before filling the result intent. The
 * fields set in onCreate are read by the dialog, the worker thread and the result step.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class iScanListGetDatabaseActivity extends Activity {

	/**
	 * Stays CMD_GET_FILELIST when the launching intent has no "command" extra.
	 */
	private int cmd = 1;
    /**
     * Sent as the first parameter of the file-list request only; the download and acknowledge
     * requests do not carry it.
     */
    static final String PROTOCOL_VER = "1.1";	// protocol version
    /**
     * Passed to showDialog in onCreate and matched in onCreateDialog; any other id yields no
     * dialog.
     */
    static final int DIALOG_PROGRESS_DIALOG = 7001;			// id of the dialog object
    /**
     * Values of the intent's "command" extra, chosen in run() to pick the request and echoed back
     * in the result intent.
     */
    public static final int CMD_GET_FILELIST	= 1;			// request file list from server
    public static final int CMD_DOWNLOAD_FILE	= 2;			// download file from server
    public static final int CMD_SEND_ACK		= 3;			// send acknowledge that file received
    /**
     * Values of the "db_type" extra; only CHANGES_DB changes behaviour, sending the download to a
     * ".tmp" file that is merged afterwards.
     */
    public static final int FULL_DB = 0;	// full database
    public static final int CHANGES_DB = 1;	// changes database
    public static final int NEW_DB = 2;		// supplemental database
    
	ProgressDialog progressDialog = null;

	ProgressThread progressThread = null;
	
	/**
	 * The two names are equal except for a changes DB, where "changes.sql" is stored locally as
	 * "changes.sql.tmp".
	 */
	String	isl_filename = "";	// filename only
	String	strDBFilename = "";	// full filename
	/**
	 * Read from the intent and returned unchanged in the result.
	 */
	int		m_iActive = 0;

	int		isl_changesDB = 0;	// full or changes DB or new DB
	/**
	 * Used only by the file-list request, where it is sent as the force flag.
	 */
	int		isl_forcedownload = 0;

	/**
	 * Only shown in the download progress text, e.g. "prices.sql" as file 2 of 5 gives
	 * "Downloading prices" and "2 of 5".
	 */
	int		m_iTotalFiles = 0;
	int		m_iCurFileNum = 0;
	
    /**
     * Writes bytes to DB_PATH/strFilename; IOException is rethrown unchecked, so inside
     * postXmlRequest it lands in the general catch and is reported as a connection failure.
     */
    protected void savePartToFile(String strFilename, byte []content, boolean append) {
		File 			file;

		file = new File(MobileOrderApp.DB_PATH, strFilename);
		try {
			// Only a fresh write replaces the old file; appending keeps what earlier chunks wrote.
			if (file.exists() && !append) {
				MobileOrderApp.gLogger.putt("File is existing... delete it\n");
				if (file.delete())
					MobileOrderApp.gLogger.putt("...deleted.\n");
				else
					MobileOrderApp.gLogger.putt("Could not delete file!\n");
			}
			
			boolean bOpened = true;
			if (!append)
				bOpened = file.createNewFile();
			// In append mode bOpened stays true, and the stream creates the file if it does not
			// exist yet; if createNewFile returns false, nothing is written.
			if (bOpened) {
				FileOutputStream fstream = new FileOutputStream(file, append);
				fstream.write(content);
				fstream.flush();
				fstream.close();
			}
		} catch (IOException e) {
			MobileOrderApp.gLogger.putt("Error: %s\n", e.toString());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Extracts each entry into strUnzipto and returns true only if at least one entry was written
	 * and no IOException occurred; a zip whose entries are all skipped returns false.
	 */
	public static boolean unzip(String strZipfile, String strUnzipto) {
		ZipFile zf = null;
		InputStream inStream = null;
		FileOutputStream outStream = null;
		boolean bRes = false;
		
		MobileOrderApp.gLogger.putt("unzip: %s to %s\n", strZipfile, strUnzipto);
		try {
			zf = new ZipFile(strZipfile);
			Enumeration<?> zpEntries = zf.entries();
			
			while (zpEntries.hasMoreElements()) {
				ZipEntry zipElement = (ZipEntry)zpEntries.nextElement();
				// The buffer size comes from the entry's declared size and is capped at 1 MB
				// below.
				long iSize = (int)zipElement.getSize();
				
				MobileOrderApp.gLogger.putt("Try to extract file: %s\n", zipElement.getName());
				File file = new File( strUnzipto + "/" + zipElement.getName() );
				// Entry names such as "../x" resolve outside the target folder and are skipped
				// rather than written.
				if (!isInsideFolder(new File(strUnzipto + "/"), file)) {
					MobileOrderApp.gLogger.putt("Skipped entry outside of %s: %s\n", strUnzipto, zipElement.getName());
					continue;
				}
				inStream = zf.getInputStream(zipElement);
				if (iSize > 1048576)	// do not read more than 1MB in memory
					iSize = 1048576;
				
				byte content[] = new byte[(int)iSize];
				if (file.exists()) {
					MobileOrderApp.gLogger.putt("File is ixisting: %s\n", zipElement.getName());
					file.delete();
					MobileOrderApp.gLogger.putt("...deleted\n");
				}
				outStream = new FileOutputStream(file);

				
				// Copies chunk by chunk until read reports no more data.
				do {
					int iReadBytes = inStream.read(content, 0, (int)iSize);
					if (iReadBytes > 0) {
						outStream.write(content, 0, iReadBytes);
					}
					if (iReadBytes <= 0)
						break;
				} while (true);
				outStream.flush();
				outStream.close();
				inStream.close();
				MobileOrderApp.gLogger.putt("Extracted file: %s\n", zipElement.getName());
				bRes = true;
			}
			zf.close();
		} catch (IOException e) {
			MobileOrderApp.gLogger.putt("error: %s\n", e.toString());
			e.printStackTrace();
			bRes = false;
		} finally {
			try {
				if (outStream != null)
					outStream.close();
			} catch (IOException e) {
			}
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
			}
			try {
				if (zf != null)
					zf.close();
			} catch (IOException e) {
			}
		}
		return bRes;
	}

	/**
	 * Compares canonical paths; the appended separator keeps a base of "/db" from matching
	 * "/dbx/file".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String strBase = folder.getCanonicalPath();
		if (!strBase.endsWith(File.separator))
			strBase = strBase + File.separator;
		return file.getCanonicalPath().startsWith(strBase);
	}
    
	// Handler passed to the progress thread
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Creating the dialog also starts the worker thread, so the request begins when the dialog is
	 * first built from onCreate's showDialog call.
	 */
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DIALOG_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			switch (cmd) {
				case CMD_GET_FILELIST:
					progressDialog.setMessage("Getting update from data-portal.example");
					break;
				case CMD_DOWNLOAD_FILE:
				{
					// delete existing file first
					File			file = new File(MobileOrderApp.DB_PATH + "/" + strDBFilename);
					if (file.exists()) {
						file.delete();
					}
					
					// The ".sql" suffix is dropped from the shown name only.
					String strMsg = String.format("Downloading %s\n%d of %d", isl_filename.replace(".sql", ""), m_iCurFileNum, m_iTotalFiles);
					MobileOrderApp.gLogger.putt("%s\n", strMsg);
					progressDialog.setMessage(strMsg);
					        	
					break;
				}
				case CMD_SEND_ACK:
					progressDialog.setMessage("Sending acknowledge " + isl_filename.replace(".sql", ""));
					break;
			}
			// start the worker thread
			progressThread = new ProgressThread(handler);
			progressThread.start();
			return progressDialog;
		default:
			return null;
	    }
	}
	
	/**
	 * For a download, s holds only the XML part of the reply, since raw file bytes went straight
	 * to disk; a plain file download therefore usually arrives here with an empty s.
	 */
	public void setResults(Boolean upload_ok, String s) {
		MobileOrderApp.gLogger.putt("iSL get database result: %s\n", upload_ok ? "success":"fail");
		// UPDATE ONLY IF DOWNLOAD WAS OK AND CONTENT IS NOT AN ERROR MESSAGE
		if (upload_ok && cmd == CMD_DOWNLOAD_FILE && s.indexOf("Error") == -1) {
			// ".zip" files are extracted into DB_PATH, and an extraction failure turns the
			// reported status into failure.
			if (isl_filename.toLowerCase().endsWith(".zip")) {
				String strZipFile = MobileOrderApp.DB_PATH + "/" + strDBFilename;

				MobileOrderApp.gLogger.putt("This is ZIP file, try to unzip it\n");
				if (!unzip(strZipFile, MobileOrderApp.DB_PATH))
					upload_ok = false;
			}
			else // DB is updated now, calculate combined DB
			if (isl_changesDB == CHANGES_DB && strDBFilename.toLowerCase().endsWith(".sql.tmp")){
				if (MobileOrder.mergeChangesDatabases(MobileOrderApp.DB_PATH + "/" + isl_filename, MobileOrderApp.DB_PATH + "/" + strDBFilename)) {
					// changes DB was merged, we do not need changes* DB anymore.
					File			file = new File(MobileOrderApp.DB_PATH, strDBFilename);
					// Deleted only when the merge reports success, so a failed merge leaves the
					// ".tmp" file in place.
					file.delete();
				}
			}
		}
		// Send data back to main activity
		Uri    data = Uri.parse("content://com.garrobex.mobilegrid.islupload/");
		Intent result = new Intent(null, data);
		result.putExtra("command", cmd);
		result.putExtra("status", upload_ok);
		result.putExtra("msg", s);
		result.putExtra("active", m_iActive);
		result.putExtra("filename", isl_filename);
		// Always RESULT_OK, even on failure; callers must read the "status" extra.
		this.setResult(RESULT_OK, result);						
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent	intent;

        intent = getIntent();
        cmd = intent.getIntExtra("command", cmd);
        m_iActive = intent.getIntExtra("active", 0);	// get active ISL DB

        switch (cmd) {
        case CMD_GET_FILELIST:
        {
        	isl_forcedownload = intent.getIntExtra("force_download", 0);
            break;
        }
        case CMD_SEND_ACK:
        // Acknowledge and download share this setup so the request and progress text use the same
        // names.
        case CMD_DOWNLOAD_FILE:
        {
            isl_filename = intent.getStringExtra("filename");				// get filename
            strDBFilename = new String(isl_filename);
            m_iTotalFiles = intent.getIntExtra("total_files", m_iTotalFiles);			// total files
            m_iCurFileNum = intent.getIntExtra("cur_file_num", m_iCurFileNum);			// cur file number
            isl_changesDB = intent.getIntExtra("db_type", 0);			// 1-changes DB
            // Changes downloads go to a separate ".tmp" file so that setResults can merge them
            // into the existing database file.
            if (isl_changesDB == CHANGES_DB)
            	strDBFilename = strDBFilename + ".tmp";
            break;
        }
	    }
        showDialog(DIALOG_PROGRESS_DIALOG);	// start progress
    }


	/**
	 * Sends exactly one request matching cmd; setResults runs inside postXmlRequest, so the result
	 * is set before finish() closes the activity.
	 */
	private class ProgressThread extends Thread {

		// Class constructor
		ProgressThread(Handler h) {
		}

		public void run() {

			if (cmd == CMD_GET_FILELIST)	// if this is file list request
				postXmlRequest(makeRequestGetFilelist(isl_forcedownload).toString());	// make request, send it to server
			
			if (cmd == CMD_DOWNLOAD_FILE)	// if this is file content request
				postXmlRequest(makeRequestDownloadFile(isl_filename, String.valueOf(isl_changesDB)).toString());	// make request, send it to server
			
			if (cmd == CMD_SEND_ACK)	// if this is ack download request
				postXmlRequest(makeRequestSendAck(isl_filename, String.valueOf(isl_changesDB)).toString());	// make request, send it to server
			
			finish();	// done, no more progress
				
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}
	
	
	/**
	 * Builds four string parameters: the protocol version in plain text, then the Base64 of the
	 * login, the password and the force flag, e.g. a flag of 1 is sent as the Base64 of "1".
	 */
	protected StringBuffer makeRequestGetFilelist(int iForceDownloadAllFiles) {
		StringBuffer xmlRequest = new StringBuffer();
		
		MobileOrderApp.gLogger.putt("makeRequestGetFilelist\n");
		xmlRequest.append("<?xml version=\"1.0\"?>\n");
		// Request
		xmlRequest.append("<methodCall>\n");
		// method
		xmlRequest.append("<methodName>iscanlist.getFileList</methodName>\n");
		// param
		xmlRequest.append("<params>\n");

		// protocol version
        xmlRequest.append("<param><value><string>");
		xmlRequest.append(PROTOCOL_VER);
		xmlRequest.append("</string></value></param>\n");

		// encode
		// username
        xmlRequest.append("<param><value><string>");
		xmlRequest.append(Base64Coder.encodeString(MobileOrder.getDecryptedUserLogin(this)));
		xmlRequest.append("</string></value></param>\n");

		// password
        xmlRequest.append("<param><value><string>");
		xmlRequest.append(Base64Coder.encodeString(MobileOrder.getDecryptedUserPW(this)));
		xmlRequest.append("</string></value></param>\n");
		
		// force download all
        xmlRequest.append("<param><value><string>");
		xmlRequest.append(Base64Coder.encodeString(String.format("%d", iForceDownloadAllFiles)));
		xmlRequest.append("</string></value></param>\n");

		// Done
		xmlRequest.append("</params>\n");
		xmlRequest.append("</methodCall>\n");
		return xmlRequest;

	}
	
	//Download filename 	
	protected StringBuffer makeRequestDownloadFile(String strFilename, String strDBType) {
		// Same envelope as the file-list request but without the version: Base64 login, password,
		// file name and the db type digit.
		StringBuffer xmlRequest = new StringBuffer();
		
		MobileOrderApp.gLogger.putt("makeRequestDownloadFile\n");
		xmlRequest.append("<?xml version=\"1.0\"?>\n");
		// Request
		xmlRequest.append("<methodCall>\n");
		// method		
		xmlRequest.append("<methodName>iscanlist.download</methodName>\n");
		// param	
		xmlRequest.append("<params>\n");		
		// encode
	    xmlRequest.append("<param><value><string>"); 		
		// username
		xmlRequest.append(Base64Coder.encodeString(MobileOrder.getDecryptedUserLogin(this)));
		xmlRequest.append("</string></value></param>\n");			

	    xmlRequest.append("<param><value><string>"); 		
		// password
		xmlRequest.append(Base64Coder.encodeString(MobileOrder.getDecryptedUserPW(this)));
		xmlRequest.append("</string></value></param>\n");			
		
		xmlRequest.append("<param><value><string>");
		xmlRequest.append(Base64Coder.encodeString(strFilename));
		xmlRequest.append("</string></value></param>\n");
		
		xmlRequest.append("<param><value><string>");
		xmlRequest.append(Base64Coder.encodeString(strDBType));
		xmlRequest.append("</string></value></param>\n");
		
		// Done
		xmlRequest.append("</params>\n");
		xmlRequest.append("</methodCall>\n");		
		return xmlRequest;		
						
	}


	//Send Download ACK
	protected StringBuffer makeRequestSendAck(String strFilename, String strDBType) {
		// Same parameter layout as the download request under a different method name, naming the
		// file and db type just received.
		StringBuffer xmlRequest = new StringBuffer();
		
		MobileOrderApp.gLogger.putt("makeRequestSendAck\n");
		xmlRequest.append("<?xml version=\"1.0\"?>\n");
		// Request	
		xmlRequest.append("<methodCall>\n");
		// method		
		xmlRequest.append("<methodName>iscanlist.downloadACK</methodName>\n");
		// param	
		xmlRequest.append("<params>\n");

		// encode
		// username
	    xmlRequest.append("<param><value><string>"); 		
		xmlRequest.append(Base64Coder.encodeString(MobileOrder.getDecryptedUserLogin(this)));
		xmlRequest.append("</string></value></param>\n");			

	    xmlRequest.append("<param><value><string>"); 		
		// password
		xmlRequest.append(Base64Coder.encodeString(MobileOrder.getDecryptedUserPW(this)));
		xmlRequest.append("</string></value></param>\n");			
		
	    xmlRequest.append("<param><value><string>"); 		
		// filename
		xmlRequest.append(Base64Coder.encodeString(strFilename));
		xmlRequest.append("</string></value></param>\n");		
		
	    xmlRequest.append("<param><value><string>"); 		
		// db type
		xmlRequest.append(Base64Coder.encodeString(strDBType));
		xmlRequest.append("</string></value></param>\n");

		    
	    // Done
	    xmlRequest.append("</params>\n");
	    xmlRequest.append("</methodCall>\n");		
		
	    return xmlRequest;
	        
		
	}
	
	/**
	 * Returns the error text, a fixed message for "No files" or "Invalid request", or null when
	 * the reply shows no error.
	 */
	protected String getErrorMessage(String xml) {
		String		strErrorMsg = null;
		
		int begin = xml.indexOf("<string>Error");
		// A match at index 0 is not taken, which is fine since replies begin with "<?xml".
		if (begin > 0) {
			int end = xml.indexOf("</string>", begin);
			if (end > 0) {
				String strResp = new String("");
				// Adding 8 skips "<string>", so "<string>Error: bad login</string>" yields "Error:
				// bad login".
				strResp = xml.substring(begin+8, end);
				strErrorMsg = strResp;
			}
		} else	
		if (xml.contains("No files")) {	// no files to update
			strErrorMsg = new String("No files to update.");
		} else
		if (xml.contains("Invalid request")) {	// invalid request
			strErrorMsg = new String("Invalid request");
		}
		return strErrorMsg;	// overwise no error here
	}
	

	/**
	 * Always returns true; the real outcome reaches the caller only through setResults.
	 */
	public Boolean postXmlRequest (String xmlContentToSend){
		DefaultHttpClient httpclient;
		HttpParams		httpParams;
		// 15 seconds for both connecting and waiting for data.
		int timeout_millis = 1000 * 15;
		
		httpclient = new DefaultHttpClient();	
		httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout_millis);
		HttpConnectionParams.setSoTimeout(httpParams, timeout_millis);

		// URL to send request

		String urlToSendRequest = "https://data-portal.example/upload_scanlist.php";
		String targetDomain = "data-portal.example";		

		// the request carries the user credentials, so only its size is logged
		MobileOrderApp.gLogger.putt("iScanList request (%d chars)\n", xmlContentToSend.length());

		// Send HTTP POST Request

		DefaultHttpClient httpClient = httpclient;
		// The host is given explicitly as HTTPS on port 443, alongside the full URL.
		HttpHost targetHost = new HttpHost(targetDomain, 443, "https");
		HttpPost httpPost = new HttpPost(urlToSendRequest);

		httpPost.addHeader("Accept","text/xml");
		httpPost.addHeader("Content-Type", "text/xml");


		// Set entity for XML content to post
		StringEntity eentity;
		HttpResponse rresponse;

		try {

			eentity = new StringEntity(xmlContentToSend, "UTF-8");
			eentity.setContentType("application/xml"); //optional - content type was defined in header
			httpPost.setEntity(eentity);
			rresponse = httpClient.execute(targetHost, httpPost);			

			HttpEntity entity = rresponse.getEntity();
			// A reply with no body is reported as a failure.
			if (entity == null){
				MobileOrderApp.gLogger.putt("null results from ISL\n");
				Log.e("MobileOrder", "null results from ISL");
				setResults(false, "Fail: null reply from server");
				return true;
			}

			MobileOrderApp.gLogger.putt("Have result from %s\n", urlToSendRequest);
			InputStream instream = entity.getContent();

			int iTotalReceived = 0;
			// Only logged; the loop reads until end of stream, not to this length, which can be -1
			// when unknown.
			int iContentLength = (int) entity.getContentLength();
			MobileOrderApp.gLogger.putt("Content length %d\n", iContentLength);
			
			// read the response with a fixed-size buffer
			
			byte results[] = new byte[10000];			
			
			String resultss = new String("");
			ByteArrayOutputStream xmlBytes = new ByteArrayOutputStream();
			
			MobileOrderApp.gLogger.putt("try to read content\n");
			while (true){
				int iRecvd = instream.read(results, 0, 10000);		// read all available data
				if (iRecvd <= 0)
					break;
				
				if (iRecvd > 0){
					
					// shrink array to real size received
					
					byte results_trimmed[] = new byte[iRecvd];
					
					//Fill trimmed buffer to real size
					for (int i=0; i<iRecvd; i++)
						results_trimmed[i] = results[i];
					
					String strTemp = new String(results_trimmed);					
					// Check for XML tag (start of new file)
					if (cmd == CMD_DOWNLOAD_FILE && !strTemp.startsWith("<?xml") && !resultss.startsWith("<?xml")){
						 // Store what was received, appending to the file
						savePartToFile(strDBFilename, results_trimmed, true);							
					}else{
						xmlBytes.write(results_trimmed, 0, iRecvd);
						// Rebuilt from all gathered bytes after each chunk, decoded with the
						// platform default charset.
						resultss = new String(xmlBytes.toByteArray());
					}
								
					iTotalReceived += iRecvd;
				}
			} //while
			instream.close();

			// Short replies are logged in full, longer ones only by length.
			if (resultss.length() < 3000) {
				MobileOrderApp.gLogger.putt("iScanList response (%d):\n%s", resultss.length(), resultss);
			}
			else {
				MobileOrderApp.gLogger.putt("iScanList response length %d\n", resultss.length());
			}
			// Validate result here.
			if (resultss.startsWith("<?xml")){
				
				String		strErrorMsg = getErrorMessage(resultss);
				
				// get message from response
				if (strErrorMsg == null)
					setResults(true, resultss);	// no errors
				else 
					setResults(false, strErrorMsg);	// got error message
			} else {
				// send result back to main activity
				setResults(true, resultss.toString());

			}

		} 
		catch (Exception ex)
		{			
			// Every exception, including a RuntimeException from savePartToFile, is reported with
			// this same network message.
			String strException = ex.toString();
			String strResult = "Can't connect to data server, please check network settings";

			MobileOrderApp.gLogger.putt(strException);
			ex.printStackTrace();
			Log.e("MobileOrder", ex.toString());

			// send result back to main activity
			setResults(false, strResult);
		} finally {
			// Releases the connection on every path, including after an early return.
			httpClient.getConnectionManager().shutdown();
		}

		return true;
	}
}
