/*
 * Edits the stored account user name, password and list name prefix. loadPreferences decrypts the
 * credentials through MobileOrder and reads the prefix from the MGPREFS preferences. onCreate then
 * puts those values into three text fields. getData copies the edited text back into the fields of
 * this class, and savePreferences encrypts the credentials and stores the prefix. The OK button,
 * back, and the up arrow all run getData then savePreferences. Back and up return RESULT_OK; OK
 * leaves the RESULT_CANCELED set in onCreate.
 */
package com.garrobex.mobileorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ISLOptionsActivity extends AppCompatActivity {
	/**
	 * These plain-text copies live between loading or getData and the next save.
	 */
	private String isl_user  = "";
	private	String isl_pass  = "";
	private String list_name_prefix = "";
	
	/**
	 * The credentials are stored through MobileOrder after encryption; only the prefix goes
	 * through this editor.
	 */
	public void savePreferences() {
		SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
	    SharedPreferences.Editor editor = mySharedPrefs.edit();
	    
	    MobileOrder.setUserLogin(this, AccountCridentEncrypt.encrypt(isl_user));
	    MobileOrder.setUserPW(this, AccountCridentEncrypt.encrypt(isl_pass));

		// Append the data to the main preferences
    	editor.putString("list_name_prefix", list_name_prefix);
	    // commit writes synchronously, so the prefix is saved before the caller's finish() runs.
	    editor.commit();
	}
	
	public void loadPreferences() {
		SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
	    
	    isl_user = MobileOrder.getDecryptedUserLogin(this);
	    isl_pass = MobileOrder.getDecryptedUserPW(this);

	    // This falls back to an empty prefix when nothing was saved yet.
	    list_name_prefix = mySharedPrefs.getString("list_name_prefix", "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.isl_options);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

	    setResult(RESULT_CANCELED);
	    // This runs before the text fields are filled below, so they show the stored values.
	    loadPreferences();
	    
		// Opens the account sign-up page in the browser
		Button btnSignUp = findViewById(R.id.btnISLSignUp);
		// The null checks let a layout leave out either button without a crash.
		if (btnSignUp != null) {
			btnSignUp.setOnClickListener( new View.OnClickListener() {
				public void onClick(View view) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/signup.php"));
				    startActivity(myIntent);
				}
			});
		}
		
		Button btnOK = findViewById(R.id.btnISLOK);
		if (btnOK != null) {
			btnOK.setOnClickListener( new View.OnClickListener() {
				public void onClick(View view) {
					getData();
					savePreferences();
					// The settings are saved, but the result stays RESULT_CANCELED from onCreate.
					finish();
				}
			});
		}

	    EditText user = findViewById(R.id.txtisluser);
	    EditText pass = findViewById(R.id.txtislpass);
	    EditText prfx = findViewById(R.id.txtislprfx);
	    if (user != null) user.setText(isl_user);
	    if (pass != null) pass.setText(isl_pass);
	    if (prfx != null) prfx.setText(list_name_prefix);
	}

	/**
	 * A field is overwritten only when its view exists, so a missing view keeps the loaded value,
	 * and the next save writes it back unchanged.
	 */
	protected void getData() {
		EditText user = findViewById(R.id.txtisluser);
	    EditText pass = findViewById(R.id.txtislpass);
	    EditText prfx = findViewById(R.id.txtislprfx);
	    if (user != null) isl_user = user.getText().toString();
	    if (pass != null) isl_pass = pass.getText().toString();
	    if (prfx != null) list_name_prefix = prfx.getText().toString();
	}
	
	/**
	 * Saves and returns RESULT_OK with an empty intent; finish() ends the screen without calling
	 * the superclass handler.
	 */
	public void onBackPressed()
	{
		getData();
		savePreferences();
		
		Intent result = new Intent();
		setResult(RESULT_OK, result);
		
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow saves and returns RESULT_OK, just as back does.
			case android.R.id.home:
				getData();
				savePreferences();

				Intent result = new Intent();
				setResult(RESULT_OK, result);

				finish();
				return true;
		}
		return false;
	}
}
