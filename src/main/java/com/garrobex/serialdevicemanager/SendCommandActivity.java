/*
 * A screen with one text field. OK returns its text under EXTRA_MESSAGE_DATA with RESULT_OK and
 * closes; leaving by back gives the default canceled result with no data.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/** Asks for a command text and returns it in "com.garrobex.serialdevicemanager.bt_message_data". */
public class SendCommandActivity extends AppCompatActivity {
    public static final String EXTRA_MESSAGE_DATA = "com.garrobex.serialdevicemanager.bt_message_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_input_sdm);
        setTitle("Send command");
        EditText input = findViewById(R.id.edt_input_sdm);
        findViewById(R.id.btn_input_ok_sdm).setOnClickListener(v -> {
            // The text is returned as typed, with no trimming, and may be empty.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_MESSAGE_DATA, input.getText().toString()));
            finish();
        });
    }
}
