/*
 * Shows the bonded Bluetooth devices as a multiple-choice list and, when the button is pressed,
 * calls the hidden removeBond method by reflection on each checked device, then finishes with
 * RESULT_OK. The rows of names and the entries of paired are added in the same order, so a checked
 * list position is also an index into paired.
 */
package com.garrobex.serialdevicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.util.ArrayList;

/** Lists the paired Bluetooth devices; the checked ones are unpaired. */
public class UnpairActivity extends AppCompatActivity {
    /**
     * Filled once in onCreate; its order must match the list rows, because the click handler maps
     * row positions straight to indexes here.
     */
    final ArrayList<BluetoothDevice> paired = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_sdm);
        setTitle("Unpair devices");
        ArrayList<String> names = new ArrayList<>();
        BluetoothAdapter adapter = UtilsSDM.getBluetoothAdapter(this);
        try {
            // With no adapter both lists stay empty, so the screen has no rows and the button only
            // finishes.
            if (adapter != null) paired.addAll(adapter.getBondedDevices());
            for (BluetoothDevice d : paired) names.add(d.getName() + "\n" + d.getAddress());
        } catch (SecurityException e) {
            // A missing Bluetooth permission is only logged; names may then hold fewer rows than
            // paired, and only rows that are shown can be checked.
            SdmHandler.gLogger.putt("UnpairActivity: %s\n", e.getMessage());
        }
        ListView list = findViewById(R.id.list_sdm);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button unpair = findViewById(R.id.btn_list_action_sdm);
        unpair.setText("Unpair");
        unpair.setOnClickListener(v -> {
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < paired.size(); i++) {
                if (!checked.get(i)) continue;
                try {
                    // removeBond is called by reflection; a failure for one device is logged and
                    // the loop goes on with the next.
                    paired.get(i).getClass().getMethod("removeBond").invoke(paired.get(i));
                } catch (ReflectiveOperationException e) {
                    SdmHandler.gLogger.putt("UnpairActivity.removeBond: %s\n", e.toString());
                }
            }
            // RESULT_OK is returned whether or not any removeBond call succeeded.
            setResult(RESULT_OK);
            finish();
        });
    }
}
