/*
 * Uploads a database file instead of a log by overriding the two hooks that
 * iScanListUploadFileActivity.uploadFile calls. setupHeader names the iscanlist.uploadDatabase
 * method and sends the app user's stored login and password. parseResponse maps the server reply
 * to a result message.
 */
package com.garrobex.mobileorder;

import org.apache.http.client.methods.HttpPost;

public class iScanListUploadDatabaseActivity extends iScanListUploadFileActivity {
	
	/**
	 * Only the base file name is sent: for /data/x/orders.db the header carries Base64 of
	 * orders.db. With no slash, lastIndexOf gives -1 and the whole name is kept. Unlike the log
	 * upload, no MD5, device or version headers are added.
	 */
	protected void setupHeader(HttpPost httpPost, String strFilename, long lFileSize) {
		String filepath = strFilename;
        int slashIndex = filepath.lastIndexOf('/');
        filepath = filepath.substring(slashIndex + 1);

        httpPost.addHeader("Accept", "text/xml"); 
        httpPost.addHeader("Content-Type", "text/xml");
        
        httpPost.addHeader("Isl-Methodname", "iscanlist.uploadDatabase");
        httpPost.addHeader("Isl-Login", Base64Coder.encodeString(MobileOrder.getDecryptedUserLogin(this)));
        httpPost.addHeader("Isl-Password", Base64Coder.encodeString(MobileOrder.getDecryptedUserPW(this)));
        httpPost.addHeader("Isl-Filename", Base64Coder.encodeString(filepath));
        httpPost.addHeader("Isl-Filesize", String.valueOf(lFileSize));
	}

	/**
	 * Checks run in order and the first matching substring wins. Only a reply containing
	 * <value>OK</value> and none of the earlier error texts returns true, which lets the caller
	 * delete the file.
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
			setResults(true,"Database uploaded successfully");
			
			return true;
		} else {
			setResults(false,"Wrong response from server");
		}
		return false;
	}
}
