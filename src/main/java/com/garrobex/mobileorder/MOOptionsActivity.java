package com.garrobex.mobileorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Mobile Order's own options: the scan settings SettingsActivity keeps in MGPREFS
 * ("bt_auto_reconnect", "vibrate_on_scan", "volume_up_enable"). Back or Up saves them and returns
 * RESULT_OK with "update_grid" false.
 */
public class MOOptionsActivity extends AppCompatActivity {
	private static final String[] KEYS = {"bt_auto_reconnect", "vibrate_on_scan", "volume_up_enable"};
	private static final boolean[] DEFAULTS = {true, true, false};
	private static final int[] IDS = {R.id.bt_auto_reconnect_toggle, R.id.vibrate_on_scan_toggle, R.id.volume_up_enable_toggle};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mo_options);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		SharedPreferences prefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
		for (int i = 0; i < KEYS.length; i++)
			((CompoundButton) findViewById(IDS[i])).setChecked(prefs.getBoolean(KEYS[i], DEFAULTS[i]));
	}

	private void saveAndFinish() {
		SharedPreferences.Editor editor = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE).edit();
		for (int i = 0; i < KEYS.length; i++)
			editor.putBoolean(KEYS[i], ((CompoundButton) findViewById(IDS[i])).isChecked());
		editor.commit();
		setResult(RESULT_OK, new Intent().putExtra("update_grid", false));
		finish();
	}

	@Override
	public void onBackPressed() {
		saveAndFinish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			saveAndFinish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
