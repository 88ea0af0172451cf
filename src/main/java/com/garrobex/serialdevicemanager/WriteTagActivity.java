/*
 * Prompts for a new EPC and, if it is valid, returns the trimmed text unchanged with RESULT_OK.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

/** Asks for the new EPC (hex) and returns it in SendCommandActivity.EXTRA_MESSAGE_DATA. */
public class WriteTagActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_input_sdm);
        setTitle("Write EPC");
        EditText input = findViewById(R.id.edt_input_sdm);
        input.setHint("New EPC (hex)");
        findViewById(R.id.btn_input_ok_sdm).setOnClickListener(v -> {
            String epc = input.getText().toString().trim();
            // Only whole groups of four hex digits pass, so "3000ABCD" (8 digits) is accepted
            // while "300" or an empty string is rejected; letter case is kept as typed.
            if (!epc.matches("([0-9A-Fa-f]{4})+")) {
                ToastSdm.toastInfo(this, "EPC must be hex, a multiple of 4 digits", Toast.LENGTH_SHORT);
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(SendCommandActivity.EXTRA_MESSAGE_DATA, epc));
            finish();
        });
    }
}
