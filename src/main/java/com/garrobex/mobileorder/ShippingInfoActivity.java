/*
 * Shows an editable list of shipping fields passed in by the caller, one row per entry, each
 * pairing a header label with an editable value. The header and value arrays arrive as intent
 * extras; the adapter binds rows to the value array and writes each edit back into it. Done or the
 * home arrow copy the visible rows into that array again and return it with the caller's
 * "result_var" key, while back returns the earlier RESULT_OK without data.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ShippingInfoActivity extends AppCompatActivity {
	
	String[] strHeader = {"Name", "Address 1", "City", "State", "ZIP"};
	/**
	 * Both arrays are replaced by intent extras in onCreate; the header array must have at least
	 * as many entries as the value array, since rows are counted from the values but labelled by
	 * position from the headers.
	 */
	String[] strData = {"", "", "", "", ""};
	
	String strCompanyName = "";
	String strResultVar = "";
	ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobileOrderApp.gLogger.putt("ShippingInfoActivity.onCreate\n");
		setContentView(R.layout.item_info);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        
		listView = (ListView) findViewById(R.id.list_view);
		Intent i = getIntent();
		strData = i.getStringArrayExtra("shipping_info");
		strHeader = i.getStringArrayExtra("shipping_info_header");
		strCompanyName = i.getStringExtra("company_name");
		strResultVar = i.getStringExtra("result_var");
		String strTitle = i.getStringExtra("title"); 
		this.setTitle(strTitle);
		
		((ImageView) findViewById(R.id.imageView01)).setVisibility(View.GONE);
		
		TextView txtCompanyName = (TextView)findViewById(R.id.txtCompanyName); 
		// The company name text, colours and size set below have no visible effect while the view
		// stays GONE.
		txtCompanyName.setVisibility(View.GONE);
		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setVisibility(View.VISIBLE);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult();
			}
		});
		txtCompanyName.setText("Company name: "+strCompanyName);
		txtCompanyName.setTextColor(0xFF0000FF);
		txtCompanyName.setBackgroundColor(0xFFFFFF00);
		txtCompanyName.setTextSize(15);
		listView.setAdapter(new ShippingFieldAdapter(this));
		// Lets the EditText inside each row take focus instead of the row itself.
		listView.setItemsCanFocus(true);
		// A result with no data extras, so leaving with back gives RESULT_OK but no
		// "shipping_info".
		this.setResult(Activity.RESULT_OK);
	}	
	
	// close activity without saving
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	void setResult() {		
		MobileOrderApp.gLogger.putt("ShippingInfoActivity.setResult\n");
		// Only rows currently on screen exist as children; off-screen rows rely on the text
		// watchers having already stored their edits.
		int iCnt = listView.getChildCount();
		int iFirst = listView.getFirstVisiblePosition();
		for(int i = 0; i < iCnt; i++) {
			View v = listView.getChildAt(i);
			if(v != null) {
				// read data from EditText
				EditText editValue = (EditText)(v.findViewById(R.id.value));
				// Child index is relative to the first visible row, e.g. with position 3 at the
				// top, child 0 writes strData[3].
				strData[iFirst + i] = editValue.getText().toString();
			}
		}
		
		Intent result = new Intent();		
		result.putExtra("shipping_info", strData);
		result.putExtra("result_var", strResultVar);
		setResult(Activity.RESULT_OK, result);
		finish();
		// finish only schedules closing, so this log line still runs.
		MobileOrderApp.gLogger.putt("ShippingInfoActivity.setResult [END]\n");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	    
	    switch (item.getItemId()) {	        
	        case android.R.id.home:	            
	            setResult();
	            return true;            	            
	        default:
	        return false;
	    }
	}

	class ShippingFieldAdapter extends ArrayAdapter<String> {
		Activity context;

		ShippingFieldAdapter(Activity context) {
			// The adapter is backed by the same strData array the watchers write into, so its row
			// count equals the number of values.
			super(context, R.layout.shipping_info_field, strData);
			this.context = context;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated on every call instead of reusing convertView, so each row view
			// carries exactly one watcher.
			View row=inflater.inflate(R.layout.shipping_info_field, null);
			// add Editable watcher
			final int iPos = position;
			TextView fieldView = (TextView)row.findViewById(R.id.field);
			EditText valueView = (EditText)row.findViewById(R.id.value);
			valueView.addTextChangedListener(new TextWatcher() {				
				
				public void onTextChanged(CharSequence s, int start, int before,	int count) {
				}				
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				}				
				public void afterTextChanged(Editable s) {
					// Because the watcher is attached before setText below, the initial fill fires
					// it and writes the same value back into strData.
					strData[iPos] = s.toString();
				}
			});
			fieldView.setText(strHeader[position]);
			valueView.setText(strData[position]);			
			return (row);
		}
	}		
}
