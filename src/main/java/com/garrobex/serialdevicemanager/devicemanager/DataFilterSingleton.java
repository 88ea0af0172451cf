package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.garrobex.serialdevicemanager.settings.DataFilterSDM;
import com.garrobex.serialdevicemanager.settings.PersistentDataFilter;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides which scans are dropped, as the data filter settings say: scans of another length than
 * the allowed one, duplicates (never posted again, kept in a database, or seen as new after N
 * seconds), and the tag filter table (table tag_filters(tag, mode = FilterMode name, enabled) in
 * ConstantsSdm.TABLES_WITH_TAGS_DB).
 */
public class DataFilterSingleton {
    private static DataFilterSingleton instance;
    private final Context context;
    private DataFilterSDM duplicateFilter;
    private boolean neverPostDupDb;
    private boolean ignoreAntenna;
    private int allowedLength;
    private boolean tableEnabled;
    private final List<String[]> tableFilters = new ArrayList<>();
    private final Map<String, Set<String>> antennaKeys = new HashMap<>();

    public static synchronized DataFilterSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new DataFilterSingleton(context.getApplicationContext());
        }
        return instance;
    }

    private DataFilterSingleton(Context context) {
        this.context = context;
        UpdateFilters();
    }

    // Reads the filter settings and the tag filter table again
    public void UpdateFilters() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        neverPostDupDb = pref.getBoolean("filter_never_post_dup_db_sdm", false);
        ignoreAntenna = pref.getBoolean("pref_ignore_antenna_source_sdm", false);
        allowedLength = 0;
        if (pref.getBoolean("pref_tag_enable_filter_by_length", false)) {
            try {
                allowedLength = Integer.parseInt(pref.getString("pref_allow_length_equals", "0").trim());
            } catch (NumberFormatException ignored) {
            }
        }
        if (duplicateFilter != null) {
            duplicateFilter.reset();
        }
        duplicateFilter = null;
        antennaKeys.clear();
        if (neverPostDupDb) {
            duplicateFilter = new PersistentDataFilter();
        } else if (pref.getBoolean("filter_see_as_new_sdm", false)) {
            duplicateFilter = new DataFilterSDM();
            duplicateFilter.setMode(2);
            duplicateFilter.setTimeoutSec(pref.getInt("filter_see_as_new_value_sdm", 0));
        }
        tableEnabled = pref.getBoolean("pref_tag_type_filters_enable_sdm", false);
        tableFilters.clear();
        if (new File(ConstantsSdm.TABLES_WITH_TAGS_DB).exists()) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ConstantsSdm.TABLES_WITH_TAGS_DB, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT tag, mode, enabled FROM tag_filters", null)) {
                while (c.moveToNext()) {
                    tableFilters.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
                }
            } catch (Exception e) {
                SdmHandler.gLogger.putt("DataFilterSingleton: no tag filter table: %s\n", e.toString());
            }
        }
    }

    public void deinit() {
        if (duplicateFilter != null) {
            duplicateFilter.reset();
        }
        instance = null;
    }

    // True when the scan is to be dropped; the antenna is part of a duplicate unless it is ignored
    public boolean isScanDataFiltered(String data, int antenna) {
        if (allowedLength > 0 && data.length() != allowedLength) {
            return true;
        }
        String key = (ignoreAntenna || antenna < 0) ? data : data + "\u0001" + antenna;
        if (duplicateFilter != null && !key.equals(data)) {
            Set<String> keys = antennaKeys.get(data);
            if (keys == null) {
                keys = new HashSet<>();
                antennaKeys.put(data, keys);
            }
            keys.add(key);
        }
        return duplicateFilter != null && !duplicateFilter.shouldAccept(key);
    }

    // Dropped when an ignore filter matches, or when allow filters exist and none matches
    public boolean isDataFilteredByFilterTable(String data) {
        if (!tableEnabled) {
            return false;
        }
        boolean hasAllow = false;
        boolean allowed = false;
        for (String[] f : tableFilters) {
            if (!"1".equals(f[2])) {
                continue;
            }
            FilterMode mode = FilterMode.valueOf(f[1]);
            boolean match = (mode == FilterMode.ALLOW || mode == FilterMode.IGNORE) ? data.equals(f[0]) : data.startsWith(f[0]);
            if (mode == FilterMode.ALLOW || mode == FilterMode.ALLOW_START_WITH) {
                hasAllow = true;
                allowed |= match;
            } else if (match) {
                return true;
            }
        }
        return hasAllow && !allowed;
    }

    public long getFilterCount(FilterMode mode) {
        return countFilters(mode, false);
    }

    public long getFilterEnabledCount(FilterMode mode) {
        return countFilters(mode, true);
    }

    private long countFilters(FilterMode mode, boolean enabledOnly) {
        long n = 0;
        for (String[] f : tableFilters) {
            if (mode.name().equals(f[1]) && (!enabledOnly || "1".equals(f[2]))) {
                n++;
            }
        }
        return n;
    }

    public int getFilterSize() {
        return (duplicateFilter != null) ? duplicateFilter.getSize() : 0;
    }

    public void clearDataFilter() {
        if (duplicateFilter != null) {
            duplicateFilter.clear();
        }
        antennaKeys.clear();
    }

    public void removeData(String data) {
        if (duplicateFilter != null) {
            duplicateFilter.remove(data);
            Set<String> keys = antennaKeys.remove(data);
            if (keys != null) {
                for (String k : keys) {
                    duplicateFilter.remove(k);
                }
            }
        }
    }

    public boolean isNeverPostDupDBActive() {
        return neverPostDupDb;
    }
}
