/*
 * Keeps scan values in an SQLite table so that each value is accepted only the first time it is
 * seen. shouldAccept looks for an exact match and, if none exists, inserts the scan with the
 * current time and accepts it. findTime and replace read and update a scan's stored timestamp.
 * clear empties the table, reset closes the database, and getSize counts rows while it is open.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.ContentValues;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SQLiteHelper;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;
import java.util.Calendar;

public class PersistentDataFilter extends DataFilterSDM {
    private SQLiteHelper database = null;

    public PersistentDataFilter() {
        SdmHandler.gLogger.putt("PersistentDataFilter\n");
        String[] columnName = new String[]{
                "N",
                "scan",
                "timestamp"};
        String[] columnType = new String[]{
                "INTEGER PRIMARY KEY AUTOINCREMENT",
                "VARCHAR",  // scan
                "int"}; // timestamp
        // The table is created only when the helper reports the database as not opened. Rows hold
        // an autoincrement key, the scan text and a timestamp in milliseconds.
        database = new SQLiteHelper(ConstantsSdm.PERSISTENT_FILTER_DB, false, true);
        if (!database.isOpened()) {
            database.createDB(ConstantsSdm.PERSISTENT_FILTER_DB);
            database.createTable("main", columnName, columnType);
        }
    }

    // Doubles single quotes so the value stays inside the SQL string literal.
    private static String escapeSql(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void clear() {
        SdmHandler.gLogger.putt("PersistentDataFilter.clearFilter\n");
        if (database.isOpened())
            database.emptyTable("main");
    }

    @Override
    public void reset() {
        SdmHandler.gLogger.putt("closeFilter\n");
        if (database.isOpened()) {
            database.closeDB();
        }
    }

    @Override
    public int getSize() {
        long dataCount = 0;
        if (database != null) {
            if (database.isOpened())
                dataCount = database.getRowCount("main");
        }
        return (int) dataCount;
    }

    @Override
    protected void replace(String serialNumber, long time) {
        SdmHandler.gLogger.putt("PersistentDataFilter updateFilterTime: %s\n", serialNumber);
        // Uses LIKE, so '%' and '_' in a serial number match as patterns, and every matching row
        // gets the new time.
        database.updateData("main", "timestamp", time, "scan LIKE '" + escapeSql(serialNumber) + "'");
    }


    @Override
    protected Long findTime(String scan) {
        SdmHandler.gLogger.putt("PersistentDataFilter getFilterTime for %s\n", scan);
        long result = 0;
        ArrayList<String[]> rows = database.select("main", "timestamp", "scan LIKE '" + escapeSql(scan) + "'", false);
        if (rows != null) {
            SdmHandler.gLogger.putt("found timestamp %s, %d\n", rows.get(0)[0], Long.decode(rows.get(0)[0]));
            result = Long.decode(rows.get(0)[0]);
            return result;
        }
        return null;
    }

    @Override
    public boolean shouldAccept(final String scan) {
        boolean result = false;
        ArrayList<String[]> rows = database.select("main", "*", "scan='" + escapeSql(scan) + "'", false);
        if (rows == null || rows.size() <= 0) {
            insert(scan, Calendar.getInstance().getTimeInMillis());
            result = true;
        }
        return result;
    }

    @Override
    protected void insert(String scan, long now ) {
        SdmHandler.gLogger.putt("PersistentDataFilter insertData\n");
        ContentValues values = new ContentValues();
        // The keys must match the column names created in the constructor.
        values.put("scan", scan);
        values.put("timestamp", now);
        database.insertData("main", values);
        SdmHandler.gLogger.putt("key is inserted\n");
    }
}
