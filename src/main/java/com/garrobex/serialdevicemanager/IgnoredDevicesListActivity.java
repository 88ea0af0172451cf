/*
 * Shows the ignored device addresses kept in the default shared preferences as a count plus one
 * indexed key per entry, and a tap removes an entry. After each removal the whole remaining list
 * is written back from index 0 along with the new count.
 */
package com.garrobex.serialdevicemanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The addresses DeviceListActivity ignores (preferences ignore_size, ignore_addr_N); tapping one
 * takes it off the list.
 */
public class IgnoredDevicesListActivity extends AppCompatActivity {
    final ArrayList<String> ignored = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_sdm);
        setTitle(R.string.title_ignored_devices_list_sdm);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The count is read again on every loop test. A missing count gives an empty list, and a
        // missing indexed key shows as an empty string.
        for (int i = 0; i < prefs.getInt("ignore_size", 0); i++) ignored.add(prefs.getString("ignore_addr_" + i, ""));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ignored);
        ListView list = findViewById(R.id.list_sdm);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            ignored.remove(position);
            adapter.notifyDataSetChanged();
            // Only indices below the new size are rewritten, so the last old key stays stored but
            // is never read, since ignore_size bounds every read. For example, with 3 entries,
            // removing index 0 gives size 2; keys 0 and 1 get the former entries 1 and 2, and key
            // 2 is left unread.
            SharedPreferences.Editor editor = prefs.edit().putInt("ignore_size", ignored.size());
            for (int i = 0; i < ignored.size(); i++) editor.putString("ignore_addr_" + i, ignored.get(i));
            editor.apply();
        });
        Button done = findViewById(R.id.btn_list_action_sdm);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> finish());
    }
}
