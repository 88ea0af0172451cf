/*
 * Offers to send the log after a crash and uploads it on request. It starts with the device id and
 * the path of the app log as extras. Yes asks for a password, dumps logcat to a file, zips it
 * together with the app log, restarts logging and opens the upload screen under request code 17.
 * onActivityResult then shows an error alert, or a toast followed by a question about clearing the
 * log. Each button in those two dialogs finishes the activity, and No finishes it at once.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class ForceCloseActivity extends Activity {

    private static final String TAG = "MobileList";

    private String m_strDeviceId;
    private String m_strLogname;
    private String m_strLogPassword;

    private AlertDialog.Builder dlgAskLogPassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.forcecloseactivity);
        Intent myIntent = getIntent();

        // Both extras are needed: a null logname makes the substring call in doSendLog fail.
        m_strDeviceId = myIntent.getStringExtra("deviceid");
        m_strLogname = myIntent.getStringExtra("logname");

    	MobileOrderApp.gLogger.putt("RegisterActivity.onCreate\n");

        Log.i(TAG, "ForceClose.onCreate");

        Button btnYes = (Button) findViewById(R.id.buttonYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Yes");
                doSendLog();
            } });

        Button btnNo = (Button) findViewById(R.id.buttonNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "No");
                finish();
            } });
    }

    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    private void doSendLog() {
        MobileOrderApp.gLogger.putt("OptionsActiviry.doSendLog\n");

        final EditText editPassword = new EditText(this);
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The dialog is cancelable and Cancel does nothing, so backing out leaves this screen open
        // for another try.
        dlgAskLogPassword = new AlertDialog.Builder(this);
        dlgAskLogPassword.setCancelable( true );
        dlgAskLogPassword.setView(editPassword);
        dlgAskLogPassword.setMessage("Please enter password for Log");
        dlgAskLogPassword.setPositiveButton("OK", new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Calendar Cal = Calendar.getInstance();
                // Six references to the same Calendar feed one specifier each: four-digit year,
                // two-digit month and day, an underscore, then two-digit hour, minute and second.
                String strTime = String.format("%tY%tm%td_%tH%tM%tS", Cal, Cal, Cal, Cal, Cal, Cal);
                String strLogname = m_strLogname;
                // Keeps only the file name: ".../logs/app.txt" yields "app.txt". With no slash,
                // lastIndexOf returns -1 and the whole name stays.
                strLogname = strLogname.substring(strLogname.lastIndexOf("/") + 1);
                Log.i(TAG, "log name: " + strLogname);
                String strZipname = String.format(MobileOrderApp.FILES_PATH + "/%s_%s_%s", m_strDeviceId, strTime, strLogname);
                // Example: device "D1" and log "app.txt" give FILES_PATH + "/D1_<time>_app.zip".
                // replace changes every ".txt" in the string, not just the ending.
                strZipname = strZipname.replace(".txt", ".zip");
                Log.i(TAG, "zip name: " + strZipname);
                m_strLogPassword = editPassword.getText().toString();
                // Logcat must be written before the zip is built, because the zip takes
                // FILES_PATH/Logcat.txt as its second input.
                doWriteLogcat("Logcat.txt");                              
                String[] _files = {m_strLogname, MobileOrderApp.FILES_PATH + "/Logcat.txt"};
                MobileOrder.addToZip(_files, strZipname);
                MobileOrderApp.instance.initLogging();
                doShowUploadFile(strZipname);
            }
        });
        dlgAskLogPassword.setNegativeButton("Cancel", new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dlgAskLogPassword.show();
    }

    public void doWriteLogcat(String strLogname) {
        try {
            // "-d" dumps the current buffer and exits, so the read loop below ends. "-v time"
            // prefixes each line with its timestamp.
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            // append=false overwrites any earlier Logcat.txt. Each copied line gets a CRLF ending.
            FileOutputStream file = new FileOutputStream(MobileOrderApp.FILES_PATH + "/" + strLogname, false);
            OutputStreamWriter fileStream = new OutputStreamWriter(file);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                fileStream.write(line);
                fileStream.append("\r\n");
            }
            fileStream.close();
            file.close();
            bufferedReader.close();
        } catch (IOException e) {
        }
    }

        void doShowUploadFile(String strFileForUpload) {
            Intent islIntent = new Intent(this, iScanListUploadFileActivity.class);
            Bundle extras = new Bundle();

            // The password and the zip path travel to the upload screen as extras under these
            // keys.
            extras.putString("log_password", m_strLogPassword);
            extras.putString("file_name", strFileForUpload);
            islIntent.putExtras(extras);

            // request code 17: log upload
            startActivityForResult(islIntent, 17);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) { 
        case 17:
            // If the upload screen returns without a result Intent, this activity ends at once.
            if(data != null){
                String msg = data.getStringExtra("msg");
                boolean bupload_ok = data.getBooleanExtra("upload_ok", false);
                // upload_ok defaults to false when absent, so a result without the flag counts as
                // a failure and shows msg in an alert.
                if(!bupload_ok){
                    showAlert("Mobile Order", msg);
                }
                else{
                    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.show();
                    askClearLog();
                }
            }
            else {
                finish();
            }
            break;
        }
    }

    private void showAlert(String strTitle, String strContent) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ForceCloseActivity.this);
        alertDialog.setTitle(strTitle);
        alertDialog.setMessage(strContent);
        alertDialog.setPositiveButton("OK", new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    private void askClearLog() {
        AlertDialog.Builder dlgAskLogClear = new AlertDialog.Builder(ForceCloseActivity.this);
        dlgAskLogClear.setCancelable( true );
        dlgAskLogClear.setMessage("Do you want to clear Log file?");
        dlgAskLogClear.setPositiveButton("Yes", new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                MobileOrderApp.gLogger.clear();
                finish();
            }
        });
        dlgAskLogClear.setNegativeButton("No", new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });
        dlgAskLogClear.show();
    }
}
