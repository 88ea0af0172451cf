/*
 * Shows a list of field labels paired with values, both passed in the launching intent, and
 * returns the value array to the caller. The labels and values are two parallel arrays. When the
 * caller allows editing, text watchers in each row write changes straight back into the value
 * array. The Done button and the toolbar up arrow both go through setResult(), which returns that
 * array with RESULT_OK. Any other way out keeps the RESULT_CANCELED that onCreate sets.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HeaderInfoActivity extends AppCompatActivity {
	ListView listView;
	
	/**
	 * Labels in strHeader and values in strItemInfo share indexes. The row count comes from
	 * strItemInfo, so strHeader must be at least as long.
	 */
	String[] strItemInfo = null, strHeader = null;
	/**
	 * Read from the intent and false when the extra is absent; it decides whether value views
	 * accept input.
	 */
	boolean m_bEditable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.item_info);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		listView = findViewById(R.id.list_view);

		Intent intent = getIntent();
		strHeader = intent.getStringArrayExtra("com.garrobex.mobileorder.header");
		strItemInfo = intent.getStringArrayExtra("com.garrobex.mobileorder.value");
		m_bEditable = intent.getBooleanExtra("com.garrobex.mobileorder.editable", false);

		// This must follow reading the extras, because the adapter's constructor hands strItemInfo
		// to ArrayAdapter as its backing data.
		listView.setAdapter(new FieldAdapter(this));
		findViewById(R.id.imageView01).setVisibility(View.GONE);
		
		Button btnDone = findViewById(R.id.btnDone);
		btnDone.setVisibility(View.VISIBLE);
		btnDone.setText("Done");
		setTitle("Order Header Information");
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult();
			}
		});
		
		// Default outcome; only setResult() replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	
	/**
	 * Returns strItemInfo under the same key it arrived with, already holding any in-place edits,
	 * then closes the screen.
	 */
	void setResult() {
		Intent result = new Intent();
		result.putExtra("com.garrobex.mobileorder.value", strItemInfo);
		setResult(RESULT_OK, result);
		
		finish();
	}
	
	class FieldAdapter extends ArrayAdapter<String> {
		Activity context;
		
		FieldAdapter(Activity context) {
			super(context, R.layout.item_info_field, strItemInfo);
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row instead of reusing convertView, so a watcher added
			// below is attached only to this row's value view.
			View row = context.getLayoutInflater().inflate(R.layout.item_info_field, null);
			TextView fieldView = row.findViewById(R.id.field);
			TextView valueView = row.findViewById(R.id.value);
			fieldView.setText(strHeader[position]);
			valueView.setText(strItemInfo[position]);
			
			if(m_bEditable) {
				// The final copy lets the watcher capture the row. Each change writes the whole
				// text back, so typing in row 2 updates strItemInfo[2].
				final int iPos = position;
				valueView.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						strItemInfo[iPos] = s.toString();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
			}
			
			// Disables the value view when editing was not requested, leaving the row read-only.
			valueView.setEnabled(m_bEditable);
			
			return row;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow ends the screen exactly as Done does, returning RESULT_OK.
		case android.R.id.home:
			setResult();
			return true;
		}
		return false;
	}
}
