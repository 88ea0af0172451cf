/*
 * Hosts the settings screen: it loads the scan and logging preferences from the shared preferences
 * file, reflects them in the controls, and saves them again only when the user leaves through back
 * or the home arrow. It also opens three child option screens and merges their results. It runs
 * the log-sending flow: password dialog, zipping the log file (optionally with a logcat dump) and
 * starting an upload screen whose reply arrives in onActivityResult. The dialog builders and the
 * view fields are set up in onCreate and must exist before any listener or dialog method runs.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.mobileorder.sdm.SDMRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity {
	
	public static final String BT_MESSAGE_DATA = "com.garrobex.mobileorder.bt_message_data";
	
	/**
	 * Request code for the grid options screen, matched in onActivityResult; the ISL, MO and
	 * upload screens use the literal codes 8, 9 and 17 instead.
	 */
	private static final int REQUEST_SETUP_GRID = 1;
	
	private TextView txtLogging = null;
	private EditText editLogging = null;
	private Button btnSendLog = null;
	private LinearLayout ltLogging = null;
	AlertDialog.Builder dlgAskLogClear = null;
	AlertDialog.Builder dlgAskLogPassword = null;

    private Boolean logging_on = false;
    private Boolean m_bSendCommandOnVolumeUp = false;
    private Boolean m_bBtAutoReconnect = true;
    private Boolean m_bVibrateOnScan = true;
    private String m_strLogPassword = "";
    /**
     * Filled from the "update_grid" extra of a child screen and handed back to the caller under
     * the same key when this screen closes.
     */
    private boolean m_bNeedUpdateGrid = false;
    
    /**
     * Overwritten by loadPreferences in onCreate, whose default is 4096, so this initial value
     * only survives if loading is skipped.
     */
    private long logging_size = 5000;
    
    public void savePreferences() {
        SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, Activity.MODE_PRIVATE);        
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        
        MobileOrderApp.gLogger.putt("OptionsActivity.savePrefe\n");
        MobileOrderApp.gLogger.putt("vibrate: %d\n", m_bVibrateOnScan ? 1 : 0);
        
    	editor.putBoolean("bt_auto_reconnect", m_bBtAutoReconnect);
    	editor.putBoolean("vibrate_on_scan", m_bVibrateOnScan);
    	editor.putBoolean("volume_up_enable", m_bSendCommandOnVolumeUp);    	
    	editor.putBoolean("logging", logging_on);
    	// The size is only parsed and written while logging is on; with logging off the stored
    	// "logging_size" keeps its previous value.
    	if(logging_on) {
    		try {
    			// On bad input such as "abc" the exception leaves logging_size at its loaded
    			// value, so that old number is what gets written.
    			logging_size = Long.parseLong(editLogging.getText().toString());    			
    		} catch (NumberFormatException ex) {
    			MobileOrderApp.gLogger.putt("options.savePreferences NumberFormatException\n");
    		}
    		editor.putLong("logging_size", logging_size);
    	}
    	
    	// commit writes synchronously, so the values are stored before the caller finishes the
    	// activity.
    	editor.commit();
    }
    
    public void loadPreferences() {
    	MobileOrderApp.gLogger.putt("options.loadPreferences\n");
        SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
    	m_bBtAutoReconnect = mySharedPrefs.getBoolean("bt_auto_reconnect", true);
    	m_bVibrateOnScan = mySharedPrefs.getBoolean("vibrate_on_scan", true);
    	MobileOrderApp.gLogger.putt("vibrate: %d\n", m_bVibrateOnScan ? 1 : 0);
    	m_bSendCommandOnVolumeUp = mySharedPrefs.getBoolean("volume_up_enable", false);
    	logging_on = mySharedPrefs.getBoolean("logging", true);
    	logging_size = mySharedPrefs.getLong("logging_size", 4096);
    }
    
    /**
     * Showing the controls refills the size field from logging_size, so text typed before logging
     * was switched off is replaced by the last loaded or saved value.
     */
    private void showLoggingUI(boolean bShow) {

    	if(bShow) {    		
    		txtLogging.setVisibility(View.VISIBLE);
    		editLogging.setVisibility(View.VISIBLE);    		
    		ltLogging.setVisibility(View.VISIBLE);    		
    		btnSendLog.setVisibility(View.VISIBLE);    		
    		editLogging.setText(Long.toString(logging_size));    		
    	} else {    		
    		txtLogging.setVisibility(View.GONE);
    		editLogging.setVisibility(View.GONE);    		
    		ltLogging.setVisibility(View.GONE);
    		btnSendLog.setVisibility(View.GONE);    		
    	}    	
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		MobileOrderApp.gLogger.putt("options.onCreate[sgtart]\n");       
		setContentView(R.layout.options);        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        
        // Default result, so any exit that skips onBackPressed and the home button reports a
        // cancel with no "update_grid" extra.
        setResult(Activity.RESULT_CANCELED);
        
        // Must run before showLoggingUI and the toggle setup, which read logging_on and
        // logging_size.
        loadPreferences();

        // init var of log
        txtLogging = (TextView) findViewById(R.id.txt_logging_size);                
        editLogging = (EditText) findViewById(R.id.logging_size);
        ltLogging = (LinearLayout) findViewById(R.id.layout_logging);
        btnSendLog = (Button) findViewById(R.id.btn_upload_log);        
        // Needs all four logging views found above; calling it earlier would dereference null
        // fields.
        showLoggingUI(logging_on);
        
        // create dialog for clear log file
        dlgAskLogClear = new AlertDialog.Builder(SettingsActivity.this);        
        dlgAskLogPassword = new AlertDialog.Builder(SettingsActivity.this);          

        // add listen to clear log
        txtLogging.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				askClearLog();
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
        
        btnSendLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				askForLogPassword();
			}
		});
        
    	CompoundButton loggingButton = (CompoundButton) findViewById(R.id.logging_toggle);
        loggingButton.setChecked(logging_on);
        loggingButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Logging starts or stops right away, but the "logging" preference is only stored
				// by savePreferences when the screen is left.
				logging_on = buttonView.isChecked();
				showLoggingUI(logging_on);
				if(logging_on) {
					MobileOrderApp.instance.initLogging();
					MobileOrderApp.gLogger.putt("=== Start log. Settings ===\n");
				} else {
					MobileOrderApp.instance.closeLog();
				}
			}
		});

        Button islOptionsBtn = (Button)  findViewById(R.id.btn_iScanListOptions);
        islOptionsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent isloptionsIntent = new Intent(getApplicationContext(),
      		    		ISLOptionsActivity.class);
				// Request code 8 has no case in onActivityResult, so whatever this screen returns
				// is ignored.
				startActivityForResult(isloptionsIntent, 8);
			}
		});
        
        Button gridOptionsBtn = (Button) findViewById(R.id.btn_gridOptions);
        gridOptionsBtn.setOnClickListener(new View.OnClickListener() {   			
			public void onClick(View v) {
				Intent isloptionsIntent = new Intent(getApplicationContext(),
						GridOptionsActivity.class);
				startActivityForResult(isloptionsIntent, REQUEST_SETUP_GRID);
			}			
		});
        
        Button moOptionsBtn = (Button) findViewById(R.id.btn_MOOptions);
        moOptionsBtn.setOnClickListener(new View.OnClickListener() {			   			
			public void onClick(View v) {
				Intent oihoptionsIntent = new Intent(getApplicationContext(),
						MOOptionsActivity.class);
				startActivityForResult(oihoptionsIntent, 9);
			}
		});       
        MobileOrderApp.gLogger.putt("OptionsActivity.onCreate[end]\n");		
	}
    
    @Override
    public void onBackPressed() {
        MobileOrderApp.gLogger.putt("OptionsActivity.onBackPressed\n");
        // Back is replaced entirely: preferences are saved and the caller gets RESULT_OK with
        // "update_grid" instead of the default cancel.
        savePreferences();
        Intent result = new Intent();        
    	result.putExtra("update_grid", m_bNeedUpdateGrid);    	
    	setResult(Activity.RESULT_OK, result);    	  
        finish();
    }
    	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {    	
    	super.onActivityResult(requestCode, resultCode, data);    	    	
    	
		switch (requestCode) {	    
			// Grid and MO options share handling. Each result overwrites m_bNeedUpdateGrid rather
			// than combining with it, so the last returned screen decides. A "quit" result is
			// passed up and closes this screen as well.
			// MOOptionsActivity saved the scan options; they are taken so that savePreferences
			// keeps them.
			case 9: {
				SharedPreferences prefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
				m_bBtAutoReconnect = prefs.getBoolean("bt_auto_reconnect", m_bBtAutoReconnect);
				m_bVibrateOnScan = prefs.getBoolean("vibrate_on_scan", m_bVibrateOnScan);
				m_bSendCommandOnVolumeUp = prefs.getBoolean("volume_up_enable", m_bSendCommandOnVolumeUp);
			}
			case REQUEST_SETUP_GRID: {
				if(data != null) {
					m_bNeedUpdateGrid = data.getBooleanExtra("update_grid", false);
					boolean bQuit = data.getBooleanExtra("quit", false);
					if(bQuit) {
						Intent result = new Intent();        				
						result.putExtra("quit", true);
						setResult(Activity.RESULT_OK, result);  
						finish();
					}
				}
			}
			break;

			// Reply from the upload screen started by doShowUploadFile; a failure shows the
			// returned message in an alert, a success shows it as a toast and then offers to clear
			// the log.
			case 17: {				
				if(data != null) {
					String msg = data.getStringExtra("msg");
					boolean bupload_ok = data.getBooleanExtra("upload_ok", false);					
					if(!bupload_ok) {
						showAlert("Mobile Order", msg);
					} else {
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						askClearLog();						
					}
				}				
			}
			break;
		}    	
	}  	    
        
	@Override
	protected void onDestroy() {		
		super.onDestroy();		
	}
	
	private void askForLogPassword() {
		Context mContext = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The same shared builder is reused on every call, so setView, message and buttons are set
		// again each time before show.
		View layout = inflater.inflate(R.layout.log_password,(ViewGroup)findViewById(R.id.llLogPassword));
		final EditText editPassword = (EditText)layout.findViewById(R.id.editLogPassword);
		final CheckBox checkSendLogcat = (CheckBox)layout.findViewById(R.id.checkSendLogcat);
		dlgAskLogPassword.setCancelable(true);
		dlgAskLogPassword.setView(layout);		
		dlgAskLogPassword.setMessage("Please enter password for Log");
		// Set up the buttons
		dlgAskLogPassword.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	boolean bSendLogcat = checkSendLogcat.isChecked();
		    	// Stored in the field because doShowUploadFile reads it later and passes it to the
		    	// upload screen as "log_password".
		    	m_strLogPassword = editPassword.getText().toString();
		    	doSendLog(MobileOrderApp.gLogger.getFilename(), bSendLogcat);		    	
		    }
		});
		dlgAskLogPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});

		dlgAskLogPassword.show();		
	}
	
	// if bSendLogcat = true, send Logcat.txt + the log file
	// otherwise send only the log file
	private void doSendLog(String strLogname, boolean bSendLogcat) {
		MobileOrderApp.gLogger.putt("OptionsActiviry.doSendLog\n");
		Calendar Cal = Calendar.getInstance();
		// Yields a timestamp of the form YYYYMMDD_HHMMSS with zero-padded fields, used to make
		// each zip name distinct.
		String strTime = String.format("%tY%tm%td_%tH%tM%tS",Cal,Cal,Cal,Cal,Cal,Cal);
		String strShortLogname = strLogname.substring(strLogname.lastIndexOf("/") + 1);
		// A name ending in "/" leaves nothing after the last slash, and the send is abandoned.
		if(strShortLogname.length() == 0) {
			MobileOrderApp.gLogger.putt("Log file not found or it is empty\n");
			return;
		}
		// add log file to zip file		
		String strZipname = String.format(MobileOrderApp.FILES_PATH+"/%s_%s_%s",
						(SDMRepository.INSTANCE.getPhoneID()),strTime,strShortLogname).replace(".txt", ".zip");
		MobileOrderApp.gLogger.putt("Try add to zip log file: %s\n", strShortLogname);
		// The logger is closed while its file is zipped and reopened in append mode afterwards, so
		// later entries continue the same file.
		MobileOrderApp.gLogger.close();
		if(bSendLogcat) {
			String[] strFiles = {strLogname, MobileOrderApp.FILES_PATH+"/Logcat.txt"};			
			//write logcat data into file
			doWriteLogcat("Logcat.txt");
			MobileOrder.addToZip(strFiles, strZipname);
			// delete logcat file after zip it
			File logcat = new File(MobileOrderApp.FILES_PATH+"/Logcat.txt");
			// The dump only exists for the zip, so it is removed once the archive has been built.
			if(logcat.exists()) logcat.delete();
		} else {
			String[] strFiles = {strLogname};
			MobileOrder.addToZip(strFiles, strZipname);
		}		
		MobileOrderApp.gLogger.open(MobileOrderApp.gLogger.getFilename(), true);
		// show activity for upload log file
		doShowUploadFile(strZipname);
	}
	
	private void askClearLog() {
		dlgAskLogClear.setCancelable(true);
		dlgAskLogClear.setMessage("Do you want to clear Log file?");
		// Like the password dialog, this reuses the single builder created in onCreate, resetting
		// message and buttons before each show.
		dlgAskLogClear.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobileOrderApp.gLogger.clear();
			}
		});
		dlgAskLogClear.setNegativeButton("No", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlgAskLogClear.show();				
	}
	
	private void doWriteLogcat(String strLogname) {
		Process process;
		try {
			// "-d" makes logcat dump the current buffer and exit, so the read loop below ends; "-v
			// time" prefixes each line with its timestamp.
			process = Runtime.getRuntime().exec("logcat -d -v time");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			// Opened with append false, so each dump replaces any earlier file of the same name.
			FileOutputStream file = new FileOutputStream(MobileOrderApp.FILES_PATH+"/"+strLogname, false);			  
			OutputStreamWriter fileStream = new OutputStreamWriter(file);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				fileStream.write(line);
				// Lines are written with CRLF endings.
				fileStream.append("\r\n");				
			}
			fileStream.close();
			file.close();
			bufferedReader.close();
		} catch (IOException e) {
		}		
	}
	
	private void showAlert(String strTitle, String strContent) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(strTitle);
		alertDialog.setMessage(strContent);
		alertDialog.setPositiveButton("OK", null);		
		alertDialog.show();
	}
	
	void doShowUploadFile(String strFileForUpload) {		
		Intent islIntent = new Intent(SettingsActivity.this, 
				iScanListUploadFileActivity.class);
		Bundle extras = new Bundle();
		extras.putString("log_password", m_strLogPassword);
		extras.putString("file_name", strFileForUpload);
		islIntent.putExtras(extras);
		// Request code 17 routes the upload result to the matching case in onActivityResult.
		startActivityForResult(islIntent, 17);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
	    switch (item.getItemId()) {
	        
	        // Mirrors onBackPressed so the toolbar arrow also saves preferences and returns
	        // "update_grid" with RESULT_OK.
	        case android.R.id.home:
	        	MobileOrderApp.gLogger.putt("OptionsActivity. android.R.id.home pressed\n");
	            savePreferences();
	            Intent result = new Intent();        
	        	result.putExtra("update_grid", m_bNeedUpdateGrid);    	
	        	setResult(Activity.RESULT_OK, result);    	  
	            finish();
	            return true;            
	            
	        default:
	        return false;
	    }
	}
}
