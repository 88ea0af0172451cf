/*
 * Reads a tag ID typed by the user and hands it to the DeviceHandler held by SdmSingleton, to be
 * written through the reader whose address arrived in the intent. The activity then finishes with
 * RESULT_OK.
 */
package com.garrobex.serialdevicemanager;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

/** Writes an ID to an FDX/HDX animal tag through the DX1 reader given as "address". */
public class WriteForDX1FDXHDXActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_input_sdm);
        setTitle("Write FDX/HDX tag");
        String address = getIntent().getStringExtra("address");
        EditText input = findViewById(R.id.edt_input_sdm);
        input.setHint("Tag ID");
        findViewById(R.id.btn_input_ok_sdm).setOnClickListener(v -> {
            String id = input.getText().toString().trim();
            DeviceHandler dh = SdmSingleton.getInstance().getDeviceHandler();
            // An empty ID, a missing address extra or no DeviceHandler keeps the screen open with
            // a hint instead of writing.
            if (id.isEmpty() || address == null || dh == null) {
                ToastSdm.toastInfo(this, "Enter the tag ID of a connected DX1 reader", Toast.LENGTH_SHORT);
                return;
            }
            // RESULT_OK is set as soon as writeNDX returns; no reply from the tag is checked here.
            dh.writeNDX(address, id);
            setResult(RESULT_OK);
            finish();
        });
    }
}
