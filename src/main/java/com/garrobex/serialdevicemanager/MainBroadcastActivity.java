package com.garrobex.serialdevicemanager;

import androidx.appcompat.app.AppCompatActivity;

/** AppCompat base of the device manager's own screens (the list, the wizard and the dialogs). */
public class MainBroadcastActivity extends AppCompatActivity {
}
