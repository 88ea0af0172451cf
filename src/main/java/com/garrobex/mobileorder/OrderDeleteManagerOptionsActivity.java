/*
 * Lets the user switch removal of old grids on or off and choose a removal period from
 * MobileOrder.REMOVE_PERIOD_LIST. Both values are stored in the MGPREFS shared preferences under
 * "remove_old_grids" and "remove_old_grids_period". They are read in onCreate before the widgets
 * are filled and written on pause, on destroy and on up navigation. The period spinner is enabled
 * only while the checkbox is checked.
 */
package com.garrobex.mobileorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class OrderDeleteManagerOptionsActivity extends AppCompatActivity 
implements AdapterView.OnItemSelectedListener {
	/**
	 * Default period, the fourth list entry, used when no value is stored.
	 */
	private String m_strRemovePeriod = MobileOrder.REMOVE_PERIOD_LIST[3];
	private boolean m_bRemoveGrids = false;
    private Spinner spnPeriods = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Must run before the widgets are set up so they show the stored values.
		loadPreferences();
        setContentView(R.layout.order_dlete_manager_options);
        
        // No other code here changes the result, so the caller always receives RESULT_CANCELED and
        // must read the preferences itself.
        setResult(RESULT_CANCELED);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
    	setSupportActionBar(toolbar);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        
    	final CheckBox checkRemoveAfter = findViewById(R.id.checkRemoveAfter);
    	checkRemoveAfter.setChecked(m_bRemoveGrids);
    	checkRemoveAfter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_bRemoveGrids = checkRemoveAfter.isChecked();
				// spnPeriods is assigned later in onCreate, but a click can only arrive after
				// onCreate has finished.
				spnPeriods.setEnabled(m_bRemoveGrids);
			}
    	});
    	
    	spnPeriods = findViewById(R.id.spnRemovePeriod);
    	spnPeriods.setOnItemSelectedListener(this);
    	ArrayAdapter<String> adapterPeriodsList = new ArrayAdapter<String>(this, 
    			android.R.layout.simple_spinner_item, MobileOrder.REMOVE_PERIOD_LIST);
    	adapterPeriodsList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spnPeriods.setAdapter(adapterPeriodsList);
    	// The stored period text is mapped back to its list position to preselect it.
    	spnPeriods.setSelection(adapterPeriodsList.getPosition(m_strRemovePeriod));
    	spnPeriods.setEnabled(m_bRemoveGrids);
	}
	
	public void savePreferences() {
		SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putString("remove_old_grids_period", m_strRemovePeriod);
		editor.putBoolean("remove_old_grids", m_bRemoveGrids);
        // Commit the edits!
        editor.commit();
	}
	
	public void loadPreferences() {
		SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
		m_strRemovePeriod = mySharedPrefs.getString("remove_old_grids_period", m_strRemovePeriod);
		m_bRemoveGrids = mySharedPrefs.getBoolean("remove_old_grids", m_bRemoveGrids);
	}
	
	@Override
	protected void onPause() {
		savePreferences();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		savePreferences();
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// arg2 is the selected position, turned back into the period text that is saved.
		m_strRemovePeriod = MobileOrder.REMOVE_PERIOD_LIST[arg2];
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
   			// Saves before finish(); onPause will save the same values again.
   			savePreferences();
    		finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
