/*
 * Shows the registration screen: the device ID from SDMRepository grouped in fours, the license
 * state passed in the intent, and a field for the registration key. Each of the three buttons
 * stores the typed key in shared preferences through saveRegKey and finishes with its own result
 * code, which tells the caller which action was chosen. Backing out leaves RESULT_CANCELED. When
 * auto-dismiss is set, a timer closes the screen after a countdown, and the license state is not
 * shown.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.mobileorder.sdm.SDMRepository;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends AppCompatActivity {
	/* Extra names */
	public static String EXTRA_REG_KEY = "reg_key";
	
	/**
	 * These result codes start at 2, so they stay apart from RESULT_OK (-1), RESULT_CANCELED (0)
	 * and RESULT_FIRST_USER (1).
	 */
	public static int REG_RESULT_OK = 2;
	public static int REG_RESULT_RVW = 3;
	public static int REG_RESULT_RVW_DEVICEID = 4;
	
	private TimerTask taskCountdown = null;
	private Timer timerCountdown = null;
	private TextView textCountdown;
	private TextView textKey;
	private TextView textID;
	private EditText editKey;
	private TextView editID;

	/**
	 * Seconds left in the auto-dismiss countdown; setAutodismiss replaces the default of 10.
	 */
	private int m_iTick = 10;
	private boolean m_bAutoDismiss = false;
	private int m_iRType = 0; // 0:unreg 1:pro 2:power
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobileOrderApp.gLogger.putt("RegisterActivity.onCreate\n");

		setContentView(R.layout.registration);

		// Without the extra the type is 0, and the screen shows UNLICENSED.
		m_iRType = this.getIntent().getIntExtra("com.garrobex.mobileorder.reg_type", 0);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		textCountdown = (TextView) findViewById(R.id.txt_count_down);
		
		// Init register button
		Button btnReg = (Button) findViewById(R.id.button_reg);
		btnReg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveRegKey(REG_RESULT_OK);
				finish();
			}

		});

		// Init RVW button
		Button btnRVW = (Button) findViewById(R.id.button_rvw);
		btnRVW.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveRegKey(REG_RESULT_RVW);
				finish();
			}
		});

		Button btnRegisterDevice = (Button) findViewById(R.id.buttonRegisterDevice);
		btnRegisterDevice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveRegKey(REG_RESULT_RVW_DEVICEID);
				finish();
			}
		});

		textKey = (TextView) findViewById(R.id.txt_key);
		textID = (TextView) findViewById(R.id.txt_device_id);
		editKey = (EditText) findViewById(R.id.reg_key);
		editKey.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		editID = (TextView) findViewById(R.id.device_id);
		// Set data
		String strTemp = SDMRepository.INSTANCE.getPhoneID();
		String strDeviceId = "";
		MobileOrderApp.gLogger.putt("device ID(%d):%s\n", strTemp.length(), strTemp);
		// For the sixteen-zero ID, the key field, its labels and the register and RVW buttons are
		// hidden, and the ID line shows a red, centered message instead.
		if (strTemp.contentEquals("0000000000000000"))
		{
			strDeviceId = "Please enable WiFi module and connect it to WLAN.";
			// Hide register buttons and key fields
			btnReg.setVisibility(View.GONE);
			btnRVW.setVisibility(View.GONE);
			textKey.setVisibility(View.GONE);
			editKey.setVisibility(View.GONE);
			textID.setVisibility(View.GONE);
			editID.setTextColor(Color.RED);
			editID.setTextSize(14.0f);
			editID.setGravity(Gravity.CENTER);
		}
		else
		{
			// Groups the ID in fours, e.g. "0123456789ABCDEF" becomes "0123-4567-89AB-CDEF"; a
			// shorter ID is grouped as far as it goes. Characters past the sixteenth are dropped.
			for (int i = 0; i < 4 && i * 4 < strTemp.length(); ++i)
			{
				strDeviceId += (i > 0 ? "-" : "") + strTemp.substring(i * 4, Math.min(i * 4 + 4, strTemp.length()));
			}
		}
		editID.setText(strDeviceId);	
		MobileOrderApp.gLogger.putt("devID: %s\n", strDeviceId);
		// m_bAutoDismiss is read only here, so setAutodismiss changes the screen only when it is
		// called before onCreate.
		if (m_bAutoDismiss) {
			// Set dialog countdown
			taskCountdown = new TimerTask() {

				// Runs on the Timer's own thread every second after a one-second delay. With
				// m_iTick at 10, runs one to nine show 9 down to 1, and the tenth cancels the
				// timer and finishes, about ten seconds in all.
				public void run() {
					m_iTick--;
					if (m_iTick > 0) {
						// Views may only be changed on the UI thread, so the label update is
						// posted there.
						runOnUiThread(new Runnable() {
							public void run() {
								String strCount = String.format(
										"Register SerialMagic or wait %d sec",
										m_iTick);
								textCountdown.setText(strCount);
							}
						});
					} else {
						taskCountdown.cancel();
						timerCountdown.cancel();
						finish();
					}
				}
			};
			timerCountdown = new Timer();
			timerCountdown.scheduleAtFixedRate(taskCountdown, 1000, 1000);

		} else {
			if (m_iRType > 0) {
				textCountdown.setText("Mobile Order is REGISTERED");
				textCountdown.setTextColor(Color.GREEN);

				// Any registered type other than 1 is shown as Power Upgrade.
				if (m_iRType == 1) {
					textKey.setText("Licensed: Professional");
				} else {
					textKey.setText("Licensed: Power Upgrade");
				}
				
				// retrieve the registration code
				SharedPreferences mySharedPrefs = getSharedPreferences(
						MobileOrder.MGPREFS, Activity.MODE_PRIVATE);
		        String strKey = mySharedPrefs.getString("reg_key", "");
		        
		        editKey.setText(strKey);
		        // The stored key goes into the hidden, disabled field, so Done, which calls
		        // saveRegKey, writes the same key back instead of an empty one.
		        editKey.setEnabled(false);
		        editKey.setInputType(InputType.TYPE_NULL);
		        editKey.setVisibility(View.GONE);
		        btnReg.setText("Done");
		        // Done is stretched to full width because the RVW button is hidden.
		        ViewGroup.LayoutParams lp = btnReg.getLayoutParams();
		        lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		        btnReg.setLayoutParams(lp);
		        // Hide RVW button
				btnRVW.setVisibility(View.GONE);
			} else {
				textCountdown.setText("Mobile Order is UNLICENSED");
				textCountdown.setTextColor(Color.RED);
			}
		}
	}
	/**
	 * Asks in a non-cancelable dialog whether to register by device ID or by scanner serial. Each
	 * choice saves the key and finishes with REG_RESULT_RVW_DEVICEID or REG_RESULT_RVW, like the
	 * matching button.
	 */
	private void askWebRegistrationType()
	{
		AlertDialog.Builder dlgRegType = new AlertDialog.Builder(this);
    	dlgRegType.setCancelable(false);
    	dlgRegType.setMessage("Do you want to register Android mobile device ID or\nregister Mobile Order client license via the Bluetooth attached scanner?");
    	dlgRegType.setPositiveButton("Device ID", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
	            saveRegKey(RegisterActivity.REG_RESULT_RVW_DEVICEID);
	            finish();
			}
    	});
    	dlgRegType.setNegativeButton("Scanner SN", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
	            saveRegKey(RegisterActivity.REG_RESULT_RVW);
	            finish();
			}
    	});
    	dlgRegType.show();
	}
	@Override
	public void onBackPressed()
	{
		// The default handling finishes the activity, so the caller receives the RESULT_CANCELED
		// set in onCreate.
		super.onBackPressed();
	}
	void setAutodismiss(int iDismissPeriod) {
		m_iTick = iDismissPeriod;
		m_bAutoDismiss = true;
	}

	/**
	 * Stores whatever the key field holds under reg_key, even an empty string, replacing any
	 * earlier key. commit writes synchronously before the result is set with an empty intent.
	 */
	void saveRegKey(int iResult) {
		Intent intent = new Intent();
		
		SharedPreferences mySharedPrefs = getSharedPreferences(
				MobileOrder.MGPREFS, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putString("reg_key", editKey.getText().toString());
		editor.commit();
		
		this.setResult(iResult, intent);
	}
}
