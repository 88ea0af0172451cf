/*
 * Lists, adds, toggles and deletes rows of the tag_filters SQLite table. Every edit goes through
 * change(), which runs one statement on a freshly opened database, closes it, calls SdmSingleton's
 * reopenDataFilter, and reloads the list. entries and rows are parallel lists refilled together,
 * so a list position indexes both.
 */
package com.garrobex.serialdevicemanager.settings.filtertablemanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.ArrayList;

/**
 * Edits the tag filter table (tag_filters in ConstantsSdm.TABLES_WITH_TAGS_DB): Add puts a tag with
 * its mode, a tap switches an entry on or off, a long press deletes it.
 */
public class FilterTableManagerActivity extends AppCompatActivity {
    /**
     * Each element is {tag, mode, enabled as text}, in the order the query returned.
     */
    final ArrayList<String[]> entries = new ArrayList<>();
    /**
     * Display strings backing the adapter, one per element of entries at the same index.
     */
    final ArrayList<String> rows = new ArrayList<>();
    ArrayAdapter<String> adapter;

    SQLiteDatabase open() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ConstantsSdm.TABLES_WITH_TAGS_DB, null);
        // Creating the table on each open lets the screen work before any filter exists; the table
        // has no key, so the same tag and mode can appear in several rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS tag_filters (tag TEXT, mode TEXT, enabled INTEGER)");
        return db;
    }

    void change(String sql, Object... args) {
        try (SQLiteDatabase db = open()) {
            db.execSQL(sql, args);
        }
        // Runs after the try block has closed the database, so the write is finished before the
        // data filter is reopened.
        SdmSingleton.getInstance().reopenDataFilter();
        reload();
    }

    void reload() {
        entries.clear();
        rows.clear();
        // No ORDER BY, so row order is whatever SQLite returns; entries and rows are filled in
        // step to keep positions aligned.
        try (SQLiteDatabase db = open(); Cursor c = db.rawQuery("SELECT tag, mode, enabled FROM tag_filters", null)) {
            while (c.moveToNext()) {
                String[] e = {c.getString(0), c.getString(1), c.getString(2)};
                entries.add(e);
                // For example "ABC  IGNORE" when enabled and "ABC  IGNORE  (off)" otherwise; only
                // the text "1" counts as on.
                rows.add(e[0] + "  " + e[1] + ("1".equals(e[2]) ? "" : "  (off)"));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_table_sdm);
        setTitle("Tag filters");
        Spinner mode = findViewById(R.id.sp_filter_mode_sdm);
        mode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, FilterMode.values()));
        EditText tag = findViewById(R.id.edt_filter_tag_sdm);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView list = findViewById(R.id.list_sdm);
        list.setAdapter(adapter);
        findViewById(R.id.btn_filter_add_sdm).setOnClickListener(v -> {
            String t = tag.getText().toString().trim();
            if (t.isEmpty()) {
                ToastSdm.toastInfo(this, "Enter a tag", Toast.LENGTH_SHORT);
                return;
            }
            // The mode is stored as the FilterMode constant's name, such as "ALLOW_START_WITH",
            // since the enum does not override toString; new rows start enabled.
            change("INSERT INTO tag_filters (tag, mode, enabled) VALUES (?, ?, 1)", t, mode.getSelectedItem().toString());
            tag.setText("");
        });
        list.setOnItemClickListener((p, v, pos, id) -> {
            String[] e = entries.get(pos);
            // Matching on tag and mode flips every duplicate row to the same value at once.
            change("UPDATE tag_filters SET enabled = ? WHERE tag = ? AND mode = ?", "1".equals(e[2]) ? 0 : 1, e[0], e[1]);
        });
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            String[] e = entries.get(pos);
            // Removes every row with this tag and mode, duplicates included.
            change("DELETE FROM tag_filters WHERE tag = ? AND mode = ?", e[0], e[1]);
            return true;
        });
        // Runs after the adapter is set, since reload calls notifyDataSetChanged on it.
        reload();
    }
}
