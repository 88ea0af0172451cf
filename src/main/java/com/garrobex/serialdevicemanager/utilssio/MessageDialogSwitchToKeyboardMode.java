/*
 * A dialog activity that shows the "dialog_message" extra and offers two actions for the device at
 * the "address" extra: disconnect it, or switch it to keyboard mode with
 * SdmSingleton.setKeyboardMode(address, 1). It closes itself when no message is supplied. The
 * static isActive flag is true between onStart and onStop, so other code can tell whether the
 * dialog is on screen.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.serialdevicemanager.MainBroadcastActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

public class MessageDialogSwitchToKeyboardMode extends MainBroadcastActivity {

    public static boolean isActive = false;


    /**
     * Reads both extras and rebinds the button listeners each time it is called, so a new intent
     * replaces the address captured by the earlier listeners.
     */
    private void setupActivity(Intent intent)
    {
        TextView tvMessage = findViewById(R.id.tvMessage);
        String address = intent.getStringExtra("address");
        SdmHandler.gLogger.putt("MessageDialogSwitchToKeyboardMode.setupActivity. Addr: %s\n", address);

        Button btnStartConnection = findViewById(R.id.btnDisconnect);
        // The disconnect button always closes the dialog. It sends the disconnect only when an
        // address was supplied.
        btnStartConnection.setOnClickListener(v -> {
            if(address != null) {
                SdmHandler.gLogger.putt("MessageDialogSwitchToKeyboardMode.send disconnect\n");
                SdmSingleton.getInstance().disconnect(address);
            }
            finish();
        });

        Button btnSwitchToKeyboardMode = findViewById(R.id.btnSwitch);
        // Without an address this button neither switches the mode nor closes the dialog.
        btnSwitchToKeyboardMode.setOnClickListener(v -> {
            if(address != null) {
                SdmHandler.gLogger.putt("MessageDialogSwitchToKeyboardMode.send SwitchToKeyboardMode\n");
                SdmSingleton.getInstance().setKeyboardMode(address, 1);
                finish();
            }
        });

        String msg = intent.getStringExtra("dialog_message");
        if(msg != null) tvMessage.setText(msg);
        else {
            SdmHandler.gLogger.putt("MessageDialogWithOpenSettingsActivitySDM.finish2\n");
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_dialog_switch_to_keyboard_mode);
        SdmHandler.gLogger.putt("MessageDialogSwitchToKeyboardMode.onCreate\n");
        setupActivity(getIntent());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdmHandler.gLogger.putt("MessageDialogSwitchToKeyboardMode.onNewIntent\n");
        // Runs setup again so that an instance that is already running shows the new message and
        // acts on the new address.
        setupActivity(intent);
    }


    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }
}
