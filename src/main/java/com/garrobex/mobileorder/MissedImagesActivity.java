/*
 * Shows a read-only grid of the file names passed in the launching intent under "missed_files",
 * and on the button press queues that grid as a list for upload. onCreate reads the list-name
 * prefix from preferences, sets up the grid with headers on columns 0 and 1, creates a named grid
 * and adds one row per file name. The button registers the grid in the shared list container with
 * its row counts and a status, saves and closes the container, starts the upload engine and closes
 * the screen.
 */
package com.garrobex.mobileorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Iterator;

public class MissedImagesActivity extends AppCompatActivity {
	
	private GridMagic 		m_Grid = null;
    private MGListContainer m_GridContainer = new MGListContainer();
	private String			m_strIslPrefix;
///////////////////////////////////////////////////////////////////////////////////	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.absentfiles);

        // create toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);


        // Must run before fillGrid, because addGrid builds the list name from m_strIslPrefix.
        loadPreferences();
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout01);
		
		ArrayList<String> arMissedFiles = getIntent().getStringArrayListExtra("missed_files");
			
		m_Grid = new GridMagic(this, 1, 2);
		ll.addView(m_Grid.getView());
		
		Button btnUpload = (Button)findViewById(R.id.button1);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doUpload();
				// Runs only after doUpload has saved the list and started the upload engine.
				finish();
			}
		});
		

		m_Grid.setWindow(getWindow());
		m_Grid.allowEditing(false);
		m_Grid.setColumnsAutosize(true);
		m_Grid.setHeader(0, "N");
		m_Grid.setHeader(1, "\"Files not found on server during image download\"");
		// The container is loaded here so that doUpload can add this grid to it and save it.
		m_GridContainer.load();
        fillGrid(arMissedFiles);
		m_Grid.refresh();
	}
////////////////////////////////////////////////////////////////////////////	
	private void addGrid(){

        // The configured prefix is the only non-empty part passed, so with no stored prefix the
        // name is built from empty strings alone.
        String strListname = MGListContainer.getDefaultListName("",
                m_strIslPrefix, "");

		MobileOrderApp.gLogger.putt("grid would be saved with name: %s\n", strListname);
		m_Grid.createGrid(strListname);
	}
//////////////////////////////////////////////////////////////////////////////	
	private void fillGrid(ArrayList<String> arMissedFiles){

		addGrid();
		Iterator<String> it = arMissedFiles.iterator();
		while(it.hasNext()) {
			String strFile = it.next();
			
			m_Grid.addRow(false);
			// The new row is the last one: after the third addRow the count is 3, so the text goes
			// into row 2.
			int iRow = m_Grid.getRowCount()-1;
			
			// Only column 1 is filled; column 0, headed "N", is left as the grid sets it.
			m_Grid.setText(iRow, 1, strFile);
		}
	}
/////////////////////////////////////////////////////////////////////////////////
	private void doUpload() {

        String strListname = m_Grid.getCurrentListname();

        // With getRowCount() returning 3, addGrid receives 2 and setListRowNumber receives 3.
        m_GridContainer.addGrid(strListname, "", "",
                8,
                m_Grid.getRowCount() - 1);

        m_GridContainer.setListRowNumber(strListname, m_Grid.getRowCount());
        m_GridContainer.setListStatus(strListname,
                2);
        // The container is saved and then closed; this activity does not use it afterwards.
        m_GridContainer.save(true);
        m_GridContainer.close();

        // start the upload engine right away for the stored list
        MobileOrder.startUploadEngine();

		return;
	}
/////////////////////////////////////////////////////////////////////////////////	
	private void loadPreferences() {
		
		SharedPreferences settings = getSharedPreferences(MobileOrder.MGPREFS, Context.MODE_PRIVATE);
		// Falls back to an empty prefix when none has been stored.
		m_strIslPrefix = settings.getString("list_name_prefix", "");		
		return;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled; any other item returns false and is left to
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

}
