/*
 * Edits grid display preferences kept in the MobileOrder.MGPREFS shared preferences: font size,
 * grid mode, column autosize and a sound for duplicates. onCreate reads the mode names from
 * resources before loadPreferences, because the default mode is the first entry, then sets each
 * widget from the loaded values. Changes that affect drawing set m_bNeedUpdateGrid. Back and home
 * both save every value and return that flag as "update_grid". Picking mode position 1 asks for
 * confirmation, and turning on the duplicate sound opens the system ringtone picker, whose answer
 * arrives in onActivityResult.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class GridOptionsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	private static final int ACTIVITY_SET_RINGTONE = 1;
	private SeekBar seekFontSize;
	private TextView textFontSize;
	private TextView textStringTest;
	private Spinner m_spnGridMode = null;	
	private int iFontSize = 30;	
	/**
	 * Set by a font change from the slider, a different grid mode or the autosize toggle; returned
	 * as "update_grid".
	 */
	private boolean m_bNeedUpdateGrid = false;
	private Boolean  m_bGridColumnsAutosize = true;
	private Boolean m_bAudioOnDuplicate = false;
	/**
	 * Stored as a URI string; becomes empty when the picker returns no sound.
	 */
	private String m_strAudioOnDuplicate;
	/**
	 * Set true by confirming mode position 1; choosing No or any other position sets it false.
	 */
	private Boolean m_bShowFullModeWarning = true; 
	
	public void savePreferences() {
		SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPrefs.edit(); 
		editor.putInt("font_size", iFontSize);
		editor.putString("grid_mode", m_strGridMode);		
		editor.putString("audio_on_duplicate_sound", m_strAudioOnDuplicate);
		editor.putBoolean("grid_column_autosize", m_bGridColumnsAutosize);		
		editor.putBoolean("audio_on_duplicate", m_bAudioOnDuplicate);
		editor.putBoolean("fullmode_warning", m_bShowFullModeWarning);
		// commit writes synchronously, so the values are stored before the result is returned.
		editor.commit();
		
	}
	
	public void loadPreferences() {
		SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, Activity.MODE_PRIVATE);
		iFontSize = mySharedPrefs.getInt("font_size", MobileOrder.m_iDefaultFontSize);
		m_strGridMode = mySharedPrefs.getString("grid_mode", m_lstGridModes[0]);
		// The fallback is the field's current value, which is null the first time.
		m_strAudioOnDuplicate = mySharedPrefs.getString("audio_on_duplicate_sound",m_strAudioOnDuplicate);
		m_bGridColumnsAutosize = mySharedPrefs.getBoolean("grid_column_autosize",true);
		m_bAudioOnDuplicate = mySharedPrefs.getBoolean("audio_on_duplicate", false);
		m_bShowFullModeWarning = mySharedPrefs.getBoolean("fullmode_warning", true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_options);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		// Must run before loadPreferences, which takes its default mode from this array.
		m_lstGridModes = getResources().getStringArray(R.array.grid_modes);
		
		loadPreferences();				
		setResult(RESULT_OK);		
		
		seekFontSize = (SeekBar)findViewById(R.id.SeekBarFontSize);
		seekFontSize.setOnSeekBarChangeListener(OnSeekBarProgress);
		// The listener is attached first, but it ignores changes not made by touch, so this call
		// does not set the update flag.
		seekFontSize.setProgress(iFontSize);
		
		textFontSize = (TextView)findViewById(R.id.txtFontSize);
		textFontSize.setText(Integer.toString(iFontSize));
		
		textStringTest = (TextView)findViewById(R.id.txtTextTester);
		textStringTest.setTextSize(TypedValue.COMPLEX_UNIT_DIP,iFontSize);
		
		m_spnGridMode = (Spinner)findViewById(R.id.spnGridMode);		
		m_spnGridMode.setOnItemSelectedListener(this);
		
		if (m_lstGridModes == null) {			
			m_spnGridMode.setSelection(0);
		} else {
			// This adapter is only used to find the saved mode's position and is not attached to
			// the spinner.
			ArrayAdapter<String> adapterModesList = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, m_lstGridModes );
			m_spnGridMode.setSelection(adapterModesList.getPosition(m_strGridMode));
		}
		CompoundButton autosizetogglebutton = (CompoundButton)findViewById(R.id.autosize_column_toggle);
		autosizetogglebutton.setChecked(m_bGridColumnsAutosize);
		autosizetogglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	m_bGridColumnsAutosize = buttonView.isChecked();
	        	m_bNeedUpdateGrid = true;
	        }
	    }); 
		
		CompoundButton audioonduplicatetogglebutton = (CompoundButton)findViewById(R.id.audio_on_duplicate);
		audioonduplicatetogglebutton.setChecked(m_bAudioOnDuplicate);
		audioonduplicatetogglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Turning the toggle on opens the picker seeded with the current sound, and the
	        	// flag is set only when a sound comes back; turning it off clears the flag at
	        	// once.
	        	if ( buttonView.isChecked() ) {
	        		doShowSoundList(m_strAudioOnDuplicate);
	        	}
	        	else {
	        		m_bAudioOnDuplicate = false;
	        	}
	        }
	    }); 
	}
	
	@Override
	public void onBackPressed() {
		// Saves and returns the update flag, the same as the home button.
		savePreferences();
		Intent result = new Intent();
		result.putExtra("update_grid", m_bNeedUpdateGrid);
		setResult(RESULT_OK, result);
		super.onBackPressed();
	}
	
	SeekBar.OnSeekBarChangeListener OnSeekBarProgress = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged( SeekBar s, int progress, boolean touch) {    		
			// Only user drags are applied, so the programmatic setProgress in onCreate is ignored.
			if (touch) {
				iFontSize = s.getProgress();			
				m_bNeedUpdateGrid = true;
				textFontSize.setText(Integer.toString(iFontSize));
				// The sample text previews the size in dip units.
				textStringTest.setTextSize(TypedValue.COMPLEX_UNIT_DIP,iFontSize);
			}    	
		}

		@Override
		public void onStartTrackingTouch(SeekBar s) {}

		@Override
		public void onStopTrackingTouch(SeekBar s) {}};
				
		String[] m_lstGridModes=null;
		String m_strGridMode = "";
		
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long arg3) {
		if (m_spnGridMode.getId() == parent.getId()) {
			// The flag is set only when the mode actually changes; selecting the current mode
			// again leaves it unchanged.
			if (!m_lstGridModes[position].equals(m_strGridMode)) {
				m_bNeedUpdateGrid = true;
			}
			m_strGridMode = m_lstGridModes[position];
			// Position 1 asks for confirmation; every other position clears the warning flag.
			if (position == 1 ) {
				showFullModeConfirmation();
			}
			else {
				m_bShowFullModeWarning = false;
			}
		}
		
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	private void doShowSoundList(String strValue) {
		Intent i = new Intent("android.intent.action.RINGTONE_PICKER"); 

		// Only notification sounds are offered, and the stored sound is preselected when its
		// string is not empty.
		i.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_NOTIFICATION);
		if (strValue != null && strValue.length() > 0) {		
				i.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(strValue));		
		}

		startActivityForResult(i, ACTIVITY_SET_RINGTONE);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case (ACTIVITY_SET_RINGTONE):
            if (resultCode == Activity.RESULT_OK) {
            	Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            	// A null URI means no sound was chosen: the string is emptied but the flag is left
            	// as it was.
            	if (uri == null) {
            		m_strAudioOnDuplicate = "";
            	}
            	else {
            		m_strAudioOnDuplicate = uri.toString();
            		m_bAudioOnDuplicate = true;
            	}
            }
            else {
            	CompoundButton audioonduplicatetogglebutton = (CompoundButton)findViewById(R.id.audio_on_duplicate);
            	// Unchecking runs the toggle listener's off branch, which clears
            	// m_bAudioOnDuplicate.
            	audioonduplicatetogglebutton.setChecked(false);
            }		           
            break;		          
        default:
            break;
        }
	}	
	
	private void showFullModeConfirmation() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Mobile Order"); 
		alertDialog.setMessage("Full mode is enabled.\nThis may conflict with profile you are using.\n\nAre you sure you want this?");
		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choosing No returns both the spinner and the stored mode to the first entry.
				m_spnGridMode.setSelection(0);
				m_strGridMode = m_lstGridModes[0];
				m_bShowFullModeWarning = false;
			}
		});
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				m_bShowFullModeWarning = true;
			}
		});
        alertDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The same save and result as onBackPressed, and then the screen finishes.
			savePreferences();
			Intent result = new Intent();
			result.putExtra("update_grid", m_bNeedUpdateGrid);
			setResult(RESULT_OK, result);
			finish();
			return true;
		default:
			return false;
		}
	}
	
}
