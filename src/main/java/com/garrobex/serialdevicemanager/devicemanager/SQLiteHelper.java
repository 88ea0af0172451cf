/*
 * Wraps one Android SQLiteDatabase handle, opened or created from a file path, with helpers that
 * build SQL text from table names, column lists and where fragments and report failures through
 * the shared gLogger instead of throwing. The constructor chooses between createDB and openDB, and
 * every other method works on the handle they store in myDB, so one of them has to succeed first.
 * Reads come back either as live Cursors the caller must close, or as copied String and int
 * arrays. Writes return a boolean, a row id, a row count or nothing. beginTransaction and
 * endTransaction group several calls into one commit, and the array form of updateData uses that
 * pair itself.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SQLiteHelper {
    /**
     * The handle every method works on; null until createDB or openDB assigns it, and isOpened
     * reports whether it is non-null and still open.
     */
    private SQLiteDatabase myDB = null;
    /**
     * Path as last passed to the constructor, createDB or openDB; getName returns it and
     * reopenLastDB opens it again.
     */
    private String m_DatabaseName;
    /**
     * Public switch for the extra SQL and entry/exit log lines; error lines and several other
     * trace lines are written whatever its value.
     */
    public boolean bSqlLog = true;

    public SQLiteHelper(String DatabaseName, boolean create, boolean bOptimize) {
        m_DatabaseName = DatabaseName;
        gLogger.putt("sdm.devicemanager.SQLiteHelper: %s\n", DatabaseName);

        if (create) {
            createDB(DatabaseName);
        } else {
            openDB(DatabaseName, bOptimize);
        }
    }

    /**
     * Builds the ALTER TABLE text from the raw arguments, e.g. ("dev","baud","INTEGER") gives
     * ALTER TABLE dev ADD baud INTEGER. Returns false when the handle is closed or SQLite rejects
     * the statement, for instance when the column already exists.
     */
    public boolean addColumn(String sTable, String sColumn, String sDataType) {
        gLogger.putt("SQLiteHelper.addCOlumn\n");

        String sInsert = "ALTER TABLE " + sTable + " ADD " + sColumn + " " + sDataType;

        // check if DB is open
        if (!myDB.isOpen()) return false;
        try {
            gLogger.putt("SQL: %s\n", sInsert);
            myDB.execSQL(sInsert);
        } catch (SQLiteException se) {
            gLogger.putt("Can't add column: %s\n", se.toString());
            return false;
        }

        return true;
    }

    /**
     * Appends NOT NULL DEFAULT and sValue in single quotes directly after sDataType. Unlike
     * addColumn, it also returns false when myDB is null.
     */
    public boolean addColumnWithDefaultValue(String sTable, String sColumn, String sDataType, String sValue) {
        gLogger.putt("SQLiteHelper.addColumnWithDefaultValue\n");

        String sInsert = "ALTER TABLE " + sTable + " ADD " + sColumn + " " + sDataType + "NOT NULL DEFAULT '" + sValue + "'";

        // check if DB is open
        if ((myDB == null) || !myDB.isOpen()) return false;
        try {
            gLogger.putt("SQL: %s\n", sInsert);
            myDB.execSQL(sInsert);
        } catch (SQLiteException se) {
            gLogger.putt("Can't add column: %s\n", se.toString());
            return false;
        }

        return true;
    }

    /**
     * insertOrThrow makes constraint violations arrive as SQLiteException, which turns into false.
     * On success the new rowid is only logged; callers that need it use insertData instead.
     */
    public boolean addRow(String sTable, ContentValues v) {
        long rowCount = 0;
        try {
            rowCount = myDB.insertOrThrow(sTable, null, v);
            gLogger.putt("inserted rowID=%d\n", rowCount);
        } catch (SQLiteException sqle) {
            gLogger.putt("ERROR: Can't insert data: %s\n", sqle.toString());
            return false;
        }

        return true;
    }

    /**
     * Attaches another database file under the fixed schema name userdb, with the path passed as a
     * bound argument, so its tables are reachable as userdb.table in later statements on this
     * handle. Returns false when SQLite refuses, such as when that alias is already in use.
     */
    public boolean attachDB(String sDatabase) {
        try {
            myDB.execSQL("attach database ? as userdb", new String[]{sDatabase});
        } catch (SQLiteException se) {
            gLogger.putt("Can't attach DB: %s\n", se.toString());
            return false;
        }

        return true;
    }

    /**
     * Like attachDB but with a caller-chosen schema name; the path is bound while sUserDBName is
     * concatenated into the statement. sInsert is built only for the log line and is not what gets
     * executed.
     */
    public boolean attachDatabase(String sDatabase, String sUserDBName) {
        gLogger.putt("SQLiteHelper.attachDatabase\n");

        String sInsert = "ATTACH DATABASE \"" + sDatabase + "\" AS " + sUserDBName;

        // check if DB is open
        if (!myDB.isOpen()) return false;
        try {
            if (bSqlLog)  gLogger.putt("SQL: %s\n", sInsert);
            myDB.execSQL("attach database ? as " + sUserDBName, new String[]{sDatabase});
        } catch (SQLiteException se) {
            gLogger.putt("Can't attach DB: %s\n", se.toString());
            return false;
        }

        return true;
    }

    /**
     * Pair each call with endTransaction on the same thread, since Android ties a transaction to
     * the thread that began it.
     */
    public void beginTransaction() {
        myDB.beginTransaction();
    }

    /**
     * Closes only when a handle exists and is open, so repeated calls or a call before any open do
     * nothing. myDB keeps its reference, so isOpened turns false and reopenLastDB can open the
     * same path again.
     */
    public void closeDB() {
        gLogger.putt("SQLiteHelper.closeDB: %s\n", m_DatabaseName);

        if ((myDB != null) && myDB.isOpen()) {
            myDB.close();
        }
    }

    /**
     * Runs INSERT INTO dest SELECT sHeader FROM source, adding WHERE only when sWhereArgument is
     * non-null. sHeader must yield as many columns as the destination has, in its column order,
     * e.g. "N, name" for a two-column destination. Returns false on a closed handle or any SQLite
     * error.
     */
    public boolean copyTable(String sSourceTable, String sDestinationTable, String sHeader, String sWhereArgument) {
        gLogger.putt("SQLiteHelper.copyTable\n");

        String sInsert = "INSERT INTO " + sDestinationTable + " SELECT " + sHeader + " FROM " + sSourceTable;

        if (sWhereArgument != null) sInsert += " WHERE " + sWhereArgument;

        // check if DB is open
        if (!myDB.isOpen()) return false;
        try {
            gLogger.putt("SQL: %s\n", sInsert);
            myDB.execSQL(sInsert);
        } catch (SQLiteException se) {
            gLogger.putt("Can't do selection: %s\n", se.toString());
            return false;
        }

        return true;
    }

    public boolean createDB(String szDatabase) {
        m_DatabaseName = szDatabase;
        gLogger.putt("SQLiteHelper.createDB: %s\n", szDatabase);

        try {
            myDB = SQLiteDatabase.openOrCreateDatabase(m_DatabaseName, null);
            gLogger.putt("database created successfully\n");
        } catch (SQLiteException se) {
            gLogger.putt("Can't create DB: %s\n", se.toString());
            return false;
        }

        // Encoding has to be set before anything is written, since SQLite fixes a database's text
        // encoding once content exists; synchronous=OFF skips waiting for disk syncs on commit.
        try {
            // setup encoding first
            myDB.execSQL("PRAGMA encoding=\"UTF-16\";");
            // optimisation
            myDB.execSQL("PRAGMA synchronous=OFF;");
            myDB.execSQL("PRAGMA count_changes=OFF;");
            // DELETE journal mode removes the rollback journal file at the end of each
            // transaction.
            myDB.execSQL("PRAGMA journal_mode=DELETE;");
        } catch (SQLiteException se) {
            gLogger.putt("Can't setup one or more PRAGMA: %s\n", se.toString());
        }

        return myDB != null;
    }

    /**
     * Builds CREATE TABLE from parallel lists, e.g. columns [N, serial-no] with types [INTEGER,
     * TEXT] gives CREATE TABLE t (N INTEGER, "serial-no" TEXT). Returns false with nothing
     * executed when the handle is closed, the lists are null or differ in length, or any column
     * name is null or empty.
     */
    public boolean createTable(String szTableName, ArrayList<String> columns, ArrayList<String> types) {
        gLogger.putt("SQLiteHelper.createTable\n");

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return false;
        } else if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return false;
        }

        // check if column names exist at all
        if ((columns == null) || (types == null) || (columns.size() != types.size())) {
            gLogger.putt("fields not detected. quit\n");
            return false;
        }

        String sColumns = new String("(");
        String key;
        String type;
        for (int i = 0; i < columns.size(); i++) {
            key = columns.get(i);
            type = types.get(i);
            gLogger.putt("%s:%s\n", key, type);
            // check for null or empty string
            if ((key == null) || (key.length() == 0)) {
                return false;
            }

            if (i != 0) sColumns += ", ";

            // Names with a hyphen are wrapped in double quotes unless they already contain one,
            // since an unquoted hyphen would be read as a minus sign.
            if (key.contains("-") && !key.contains("\"")) {
                sColumns += "\"" + key + "\"";
            } else {
                sColumns += key;
            }
            sColumns += " " + type;
        }

        sColumns += ")";

        String sql = "CREATE TABLE " + szTableName + " " + sColumns;
        gLogger.putt("SQL: %s\n", sql);
        try {
            myDB.execSQL(sql);
        } catch (SQLiteException se) {
            gLogger.putt("Can't create table: %s\n", se.toString());
            return false;
        }

        return true;
    }

    /**
     * Creates an FTS3 full-text virtual table with a fixed three-column layout. A null handle
     * makes it do nothing, and SQLite exceptions are not caught here, so they reach the caller.
     */
    public void createTableFTS(String szTableName) {
        if (myDB != null) {
            String sql = "CREATE VIRTUAL TABLE " + szTableName + " USING fts3(scan VARCHAR, prodno VARCHAR, description VARCHAR);";
            myDB.execSQL(sql);
        }
    }

    /**
     * Runs the caller's SQL text as given; exceptions are not caught and propagate to the caller.
     */
    public void createTableFromExecSQL(String sSQL) {
        if (myDB != null) {
            myDB.execSQL(sSQL);
        } else {
            gLogger.putt("Can't createTableFromExecSQL\n");
        }
    }

    /**
     * Runs one DELETE per where fragment inside a single transaction. bRet ANDs "deleted at least
     * one row" over all fragments, so ["N=1","N=99"] where nothing has N=99 yields false. An
     * exception stops the loop and is logged, and bRet keeps what it had accumulated.
     */
    public boolean deleteBulkRows(String sTable, String[] sWhere) {
        gLogger.putt("deleteBulkRows: %d\n", sWhere.length);
        myDB.beginTransaction();
        boolean bRet = true;
        try {
            for (String nextWhere : sWhere) {
                bRet &= myDB.delete(sTable, nextWhere, null) > 0;
            }
        } catch (SQLiteException se) {
            gLogger.putt("Can't delete bulk data: %s\n", se.toString());
        } finally {
            myDB.endTransaction();
        }
        gLogger.putt("deleteBulkRows: done\n");

        return bRet;
    }

    /**
     * True only when the DELETE removed at least one row; a null sWhere targets every row. Any
     * exception, not just SQLiteException, is logged and yields false.
     */
    public boolean deleteRow(String sTable, String sWhere) {
        boolean bRet = false;
        gLogger.putt("DeleteRow: %s\n", sWhere);

        try {
            int iRet = myDB.delete(sTable, sWhere, null);
            gLogger.putt("Deletes %d rows\n", iRet);
            bRet = iRet > 0;
        } catch (Exception e) {
            gLogger.putt("Delete rows exception: %s\n", e.toString());
        }

        return bRet;
    }

    /**
     * IF EXISTS makes a missing table a no-op rather than an error; other SQLite errors propagate.
     */
    public void deleteTable(String szTableName) {
        if (myDB != null) {
            myDB.execSQL("DROP TABLE IF EXISTS " + szTableName);
        }
    }

    /**
     * A DELETE with no where clause removes every row but keeps the table and its schema; failures
     * are only logged.
     */
    public void emptyTable(String tableName) {
        gLogger.putt("SQLiteHelper.emptyTable\n");

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return;
        } else if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return;
        }

        try {
            myDB.delete(tableName, null, null);
        } catch (SQLiteException se) {
            gLogger.putt("Can't empty table: %s\n", se.toString());
        }
    }

    public void enableFK() {
        if (myDB != null) {
            myDB.execSQL("PRAGMA foreign_keys=ON;");
        } else {
            gLogger.putt("Can't enableFK\n");
        }
    }

    /**
     * Marks the transaction successful before ending it, so everything since beginTransaction
     * commits.
     */
    public void endTransaction() {
        myDB.setTransactionSuccessful();
        myDB.endTransaction();
    }

    /**
     * Reads sColumn from the first row whose column sWhere equals value, with value bound as a
     * parameter. Here sWhere is a column name, not a clause: ("dev","baud","name","usb0") runs
     * SELECT baud FROM dev WHERE name = ?. Returns -1 when the handle is closed, no row matches,
     * the value is NULL or the query throws, so that cannot be told apart from a stored -1.
     */
    public int getColumnValue(String sTable, String sColumn, String sWhere, String value) {
        if (bSqlLog)
            gLogger.putt("SQLiteHelper. setColumnValue table =%s, column =%s where%s\n", sTable, sColumn, value);
        int int_data = -1;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return int_data;
        } else if (!myDB.isOpen()) {
            return int_data;
        }

        try {
            String[] args = new String[]{value};
            // always 1 rows or 0. see number of rows
            Cursor c = myDB.rawQuery("SELECT " + sColumn + " FROM " + sTable + " WHERE " + sWhere + " = ?", args);
            // data is integer, bit can be simply null
            if (c.moveToFirst()) {
                if (!c.isNull(0)) {
                    int_data = c.getInt(0);
                    gLogger.putt("SQLiteHelper. getColumnValue value = %d\n", int_data);
                }
            }
        } catch (Exception exception) {
            gLogger.putt("Can't read getColumnValue: %s\n", exception.toString());
        }

        return int_data;
    }

    /**
     * Counts rows whose sColumn is non-NULL and parses the count from its text form. Returns 0 for
     * an empty table, and -1 when the handle is closed or the query fails.
     */
    public int getFilledRowsNumber(String sTable, String sColumn) {
        gLogger.putt("SQLiteHelper.getFilledRowsNumber\n");
        int iRet = -1;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return iRet;
        }

        String sql = "SELECT Count(*) FROM " + sTable + " WHERE " + sColumn + " NOT NULL";

        if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return iRet;
        }

        if (bSqlLog)
            gLogger.putt("SQL: %s\n", sql);

        try {
            Cursor c = myDB.rawQuery(sql, null);
            if (c != null && c.getCount() != 0 && c.moveToPosition(0)) {
                String tmp = c.getString(0);
                if (tmp != null) {
                    iRet = Integer.parseInt(tmp);
                }
            }
            c.close();
        } catch (SQLiteException se) {
            gLogger.putt("Can't do selection: %s\n", se.toString());
        }

        gLogger.putt("detected %d rows in DB\n", iRet);

        return iRet;
    }

    /**
     * Returns the column names of sTable, or null when the handle is null or the query fails, such
     * as for a missing table; isTablePresent relies on that null.
     */
    public String[] getHeader(String sTable) {
        // check if DB is open
        if (myDB == null)
            return null;

        String[] columnNames = null;
        String query;
        // Names already containing a double quote are used as given, and others are wrapped so
        // names with spaces or hyphens parse. Column names come from the statement, so an empty
        // table still yields its header.
        if (sTable.contains("\"")) {
            query = "SELECT * FROM " + sTable + " LIMIT 1";
        } else {
            query = "SELECT * FROM \"" + sTable + "\" LIMIT 1";
        }

        try {
            Cursor c = myDB.rawQuery(query, null);
            // Cloning copies the names out so the array outlives the closed cursor.
            columnNames = c.getColumnNames().clone();
            c.close();
        } catch (SQLiteException se) {
            gLogger.putt("Can't get headers: %s\n", se.toString());
        }

        return columnNames;
    }

    public String getName() {
        return m_DatabaseName;
    }

    /**
     * Counts every row with DatabaseUtils.queryNumEntries; unlike getRowsNumber, it does not look
     * at column N.
     */
    public long getRowCount(String sTable) {
        return DatabaseUtils.queryNumEntries(myDB, sTable);
    }

    /**
     * Returns the largest value in column N rather than a row count, e.g. N values 1, 2 and 5 give
     * 5. Returns 0 for an empty table (max yields NULL), a closed handle or a failed query.
     */
    public int getRowsNumber(String sTable) {
        if (bSqlLog)
            gLogger.putt("SQLiteHelper.getRowsNumber\n");
        int iRet = 0;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return iRet;
        }

        String sql = "SELECT max(N) from " + sTable;

        if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return iRet;
        }

        if (bSqlLog)
            gLogger.putt("SQL: %s\n", sql);

        try {
            Cursor c = myDB.rawQuery(sql, null);
            // The max comes back as text and is parsed only when not NULL, which keeps the
            // empty-table result at 0.
            if (c != null && c.getCount() != 0 && c.moveToPosition(0)) {
                String tmp = c.getString(0);
                if (tmp != null) {
                    iRet = Integer.parseInt(tmp);
                }
            }
            c.close();
        } catch (SQLiteException se) {
            gLogger.putt("Can't do selection: %s\n", se.toString());
        }

        gLogger.putt("detected %d rows in DB\n", iRet);

        return iRet;
    }

    /**
     * Lists the name of every sqlite_master entry of type table, in the order SQLite returns them;
     * views and indexes are left out.
     */
    public List<String> getTablesName() {
        List<String> listOfTables = new ArrayList<>();
        Cursor c =  myDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        if (c.moveToFirst()) {
            while ( !c.isAfterLast() ) {
                listOfTables.add(c.getString(c.getColumnIndex("name")));
                c.moveToNext();
            }
        }

        return listOfTables;
    }

    /**
     * Reads the user_version number SQLite keeps in the file header; a new database reports 0.
     */
    public int getVersion() {
        return myDB.getVersion();
    }

    /**
     * Inserts all values in one transaction so the batch commits once. insert returns -1 for a
     * failed row instead of throwing, so such rows are skipped and the method still returns true.
     * False comes only from a closed handle or an escaping SQLiteException, in which case
     * setTransactionSuccessful is not reached and the batch rolls back.
     */
    public boolean insertBulkData(String tableName, ContentValues values[]) {
        gLogger.putt("try to insert %d values\n", values.length);
        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return false;
        } else if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return false;
        }

        myDB.beginTransaction();

        try {
            for (int i = 0; i < values.length; i++) {
                myDB.insert(tableName, null, values[i]);
            }
            myDB.setTransactionSuccessful();
        } catch (SQLiteException se) {
            gLogger.putt("Can't insert bulk data: %s\n", se.toString());
            return false;
        } finally {
            myDB.endTransaction();
        }

        return true;
    }

    /**
     * Returns the new rowid, -1 when the handle is null or closed, and 0 when insertOrThrow
     * throws; callers treat both -1 and 0 as no insert.
     */
    public long insertData(String sTable, ContentValues data) {
        long rowCount = -1;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return rowCount;
        }

        if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return rowCount;
        }

        try {
            rowCount = myDB.insertOrThrow(sTable, null, data);
        } catch (SQLiteException se) {
            gLogger.putt("Can't insert data: %s\n", se.toString());
            rowCount = 0;
        }

        return rowCount;
    }

    public boolean isColumnExist(String szTableName, String ColumnName) {
        boolean bIsExists = false;
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return false;
        }

        if (!myDB.isOpen()) {
            // database is not opened
            return bIsExists;
        }

        String selectQuery = "PRAGMA table_info(" + szTableName + ")";
        Cursor c = null;
        try {
            c = myDB.rawQuery(selectQuery, null);

            int rows = c.getCount();

            if (rows > 0) {
                for (int i = 0; i < rows; i++) {
                    if (c.moveToPosition(i)) {
                        String name = c.getString(1);
                        if (name.equals(ColumnName)) {
                            bIsExists = true;
                            break;
                        }
                    }
                }
            }
        } catch (SQLiteException se) {
            gLogger.putt("Can't read is Column Exist: %s\n", se.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return bIsExists;
    }

    public boolean isOpened() {
        return (myDB != null) && myDB.isOpen();
    }

    /**
     * A table counts as present when getHeader can run a SELECT on it.
     */
    public boolean isTablePresent(String sCfgName) {
        return (myDB != null) && myDB.isOpen() && (getHeader(sCfgName) != null);
    }

    /**
     * Opens an existing file only; a missing file returns false before any SQLite call.
     * NO_LOCALIZED_COLLATORS skips setting up Android's locale collator. The result reads the
     * handle's state, so when opening throws it reflects whatever handle myDB held before.
     */
    public boolean openDB(String DB, boolean bOptimize) {
        m_DatabaseName = DB;

        gLogger.putt("SQLiteHelper.openDB: %s\n", DB);

        // check if file exists
        File file = new File(m_DatabaseName);
        if (!file.exists()) {
            gLogger.putt("SQLiteHelper.openDB. File not exists\n");
            return false;
        }

        try {
            myDB = SQLiteDatabase.openDatabase(m_DatabaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // optimisation
            if (bOptimize) {
                myDB.execSQL("PRAGMA synchronous=OFF");
                myDB.execSQL("PRAGMA count_changes=OFF");
            }
        } catch (SQLiteException se) {
            gLogger.putt("Can't open DB: %s\n", se.toString());
        }


        return myDB != null && myDB.isOpen();
    }

    /**
     * Runs a SELECT through SQLiteQueryBuilder, whose projection map maps requested column names
     * to the SQL used for them, e.g. {"name":"dev_name AS name"} with columns ["name"]. Returns a
     * cursor already on its first row, or null when the query throws or yields no rows; the caller
     * closes a returned cursor.
     */
    public Cursor query(String table, String selection, String[] selectionArgs, String[] columns, Map<String, String> aliases) {
        Cursor c = null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        builder.setTables(table);
        builder.setProjectionMap(aliases);

        try {
            c = builder.query(myDB, columns, selection, selectionArgs, null, null, null);
        } catch (Exception e) {
            gLogger.putt("query exception: %s\n", e.toString());
        }

        if (c == null)
            return null;

        // An empty result is closed here, so callers see either null or a cursor with data.
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        return c;
    }

    public boolean reopenLastDB() {
        return openDB(m_DatabaseName, true);
    }

    /**
     * Copies the whole result into a list of String rows. Returns null, not an empty list, when
     * nothing matches, the handle is closed or the query fails. bDescending sorts on the column
     * named N, so the table needs one.
     */
    public ArrayList<String[]> select(String szTableName, String szHeader, String sWhereArgument, boolean bDescending) {
        ArrayList<String[]> Values = null;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return Values;
        }

        String sql = "SELECT " + szHeader + " FROM " + szTableName;

        if (sWhereArgument != null) sql += " WHERE " + sWhereArgument;

        if (bDescending) sql += " ORDER BY \"N\" DESC";

        if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return Values;
        }

        try {
            if (bSqlLog)
                gLogger.putt("SQL: %s\n", sql);

            Cursor c = myDB.rawQuery(sql, null);
            int rows = c.getCount();
            if (rows > 0) {
                Values = new ArrayList<>();
                for (int i = 0; i < rows; i++) {
                    if (c.moveToPosition(i)) {
                        String row[] = new String[c.getColumnCount()];
                        for (int j = 0; j < c.getColumnCount(); j++) {
                            String tmp = c.getString(j);
                            if (tmp != null) {
                                row[j] = tmp;
                            } else {
                                // SQL NULL becomes the text NULL, so every slot of a returned row
                                // is non-null.
                                row[j] = "NULL";
                            }
                        }
                        Values.add(row);
                    }
                }
            } else {
                gLogger.putt("Didn't find any row\n");
            }
            c.close();
        } catch (SQLiteException se) {
            gLogger.putt("Can't do selection: %s\n", se.toString());
        }

        return Values;
    }

    /**
     * Collects the first column of each row through the three-argument selectColumnCursor and
     * closes the cursor. Returns null when there are no rows or the query fails. Entries are null
     * where the stored value is NULL.
     */
    public String[] selectColumn(String szTableName, String szHeader, String sWhereArgument) {
        String[] Values = null;

        if (bSqlLog)
            gLogger.putt("SQLiteHelper.selectColumn\n");

        Cursor c = selectColumnCursor(szTableName, szHeader, sWhereArgument);
        if (c != null) {
            int rows = c.getCount();
            if (rows > 0) {
                Values = new String[rows];
                for (int i = 0; i < rows; i++) {
                    if (c.moveToPosition(i)) {
                        Values[i] = c.getString(0);
                    }
                }
            } else {
                gLogger.putt("Didn't find any row\n");
            }
            c.close();
        }

        return Values;
    }

    /**
     * Table names containing a space and no double quote are wrapped in quotes. sDirection is
     * appended after ORDER BY as given, and only when bDescending is true, so it carries both
     * column and direction, e.g. "N DESC". The cursor comes back unpositioned and possibly empty,
     * and the caller closes it; null on a closed handle or query error.
     */
    public Cursor selectColumnCursor(String szTableName, String szHeader, String sWhereArgument, boolean bDescending, String sDirection) {
        Cursor c = null;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return null;
        }

        String sql;
        if (szTableName.contains(" ") && !szTableName.contains("\"")) {
            sql = "SELECT " + szHeader + " FROM \"" + szTableName + "\"";
        } else {
            sql = "SELECT " + szHeader + " FROM " + szTableName;
        }

        if (sWhereArgument != null) sql += " WHERE " + sWhereArgument;

        if (bDescending) sql += " ORDER BY " + sDirection;

        if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return null;
        }

        try {
            gLogger.putt("SQL: %s\n", sql);

            c = myDB.rawQuery(sql, null);
        } catch (SQLiteException se) {
            gLogger.putt("Can't do selection: %s exception = %s\n", sql, se.toString());
        }

        return c;
    }

    /**
     * Distinct non-NULL values go into a TreeSet, so duplicates collapse and the result is in
     * String order whatever ORDER BY was requested. For example b, a, b and NULL give [a, b], and
     * "10" sorts before "9". Returns an empty array, never null.
     */
    public String[] selectColumnUniqueValues(String szTableName, String column, String sWhereArgument, boolean bDescending, String sDirection) {
        Set<String> valuesSet = new TreeSet<>();

        Cursor c = selectColumnCursor(szTableName, column, sWhereArgument, bDescending, sDirection);
        if (c != null) {
            int rows = c.getCount();
            if (rows > 0) {
                gLogger.putt("found %d rows\n", rows);
                for (int i = 0; i < rows; i++) {
                    if (c.moveToPosition(i)) {
                        String key = c.getString(0); // get column value
                        if (key == null) continue;
                        valuesSet.add(c.getString(0));
                    }
                }
            } else {
                gLogger.putt("Didn't find any row\n");
            }
            c.close();
        }

        // convert set to array
        String values[] = new String[valuesSet.size()];
        valuesSet.toArray(values);

        return values;
    }

    /**
     * Always wraps the table name in double quotes; ORDER BY 1 sorts on the first selected column.
     * Returns null for no rows, a closed handle or a query error, since c is still null then; a
     * returned cursor is the caller's to close.
     */
    public Cursor selectCursor(String szTableName, String szHeader, String sWhereArgument, boolean bDescending) {
        if (bSqlLog)
            gLogger.putt("SQLiteHelper.selectCursor\n");

        Cursor c = null;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return null;
        }

        String sql = "SELECT " + szHeader + " FROM \"" + szTableName + "\"";

        if (sWhereArgument != null) sql += " WHERE " + sWhereArgument;

        if (bDescending) sql += " ORDER BY 1 DESC";

        if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return null;
        }

        try {
            if (bSqlLog)
                gLogger.putt("SQL: %s\n", sql);

            if (myDB != null) {
                c = myDB.rawQuery(sql, null);
                if (c != null) {
                    if (c.getCount() == 0) {
                        gLogger.putt("Didn't find any row\n");
                        c.close();
                        return null;
                    }
                }
            }
        } catch (SQLiteException se) {
            gLogger.putt("Can't do selection: %s\n", se.toString());
        }

        return c;
    }

    /**
     * Same as selectCursor, but the table name goes in unchanged, so the caller quotes it when
     * needed; it also logs whatever bSqlLog is.
     */
    public Cursor selectCursorV2(String szTableName, String szHeader, String sWhereArgument, boolean bDescending) {
        gLogger.putt("SQLiteHelper.selectCursor\n");

        Cursor c = null;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return null;
        }

        String sql = "SELECT " + szHeader + " FROM " + szTableName;

        if (sWhereArgument != null) sql += " WHERE " + sWhereArgument;

        if (bDescending) sql += " ORDER BY 1 DESC";

        if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return null;
        }

        try {
            gLogger.putt("SQL: %s\n", sql);
            c = myDB.rawQuery(sql, null);
            if (c.getCount() == 0) {
                gLogger.putt("Didn't find any row\n");
                c.close();
                return null;
            }
        } catch (SQLiteException se) {
            gLogger.putt("Can't do selection: %s\n", se.toString());
        }

        return c;
    }

    /**
     * Like select but reads each cell with getInt, and ORDER BY 1 sorts on the first selected
     * column rather than N. Returns null for no rows, a closed handle or a failed query.
     */
    public ArrayList<int[]> selectInt(String szTableName, String szHeader, String sWhereArgument, boolean bDescending) {
        ArrayList<int[]> Values = null;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return Values;
        }

        String sql = "SELECT " + szHeader + " FROM " + szTableName;

        if (sWhereArgument != null) sql += " WHERE " + sWhereArgument;

        if (bDescending) sql += " ORDER BY 1 DESC";

        if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return Values;
        }

        try {
            if (bSqlLog)
                gLogger.putt("SQL: %s\n", sql);

            Cursor c = myDB.rawQuery(sql, null);
            int rows = c.getCount();
            if (rows > 0) {
                Values = new ArrayList<>();
                for (int i = 0; i < rows; i++) {
                    if (c.moveToPosition(i)) {
                        int row[] = new int[c.getColumnCount()];
                        for (int j = 0; j < c.getColumnCount(); j++) {
                            row[j] = c.getInt(j);
                        }
                        Values.add(row);
                    }
                }
            } else {
                gLogger.putt("Didn't find any row\n");
            }
            c.close();
        } catch (SQLiteException se) {
            gLogger.putt("Can't do selection: %s\n", se.toString());
        }

        return Values;
    }

    /**
     * Writes new_value as a numeric literal into sColumn for rows matching sWhere, which here is a
     * full condition, unlike in getColumnValue. Errors of any kind are only logged.
     */
    public void setColumnValue(String sTable, String sColumn, int new_value, String sWhere) {
        if (bSqlLog)
            gLogger.putt("SQLiteHelper. setColumnValue table =%s, column =%s where =%s value =%d\n",
                    sTable, sColumn, sWhere, new_value);

        // check if DB is open
        if (myDB == null) {
           gLogger.putt("Opps! DB not opened!\n");
            return;
        } else if (!myDB.isOpen()) {
            return;
        }

        try {
            myDB.execSQL("UPDATE " + sTable +
                    " SET " + sColumn + " = " + new_value +
                    " WHERE " + sWhere);

        } catch (SQLiteException se) {
            gLogger.putt("Can't setColumnValue SQLiteException: %s\n", se.toString());
        } catch (Exception e) {
            gLogger.putt("Can't setColumnValue Exception: %s\n", e.toString());
        }
    }

    /**
     * Runs ".output " plus the destination through execSQL; returns false when the handle is
     * closed or execSQL throws, true otherwise.
     */
    public boolean setOutputDest(String sOutputDestination ) {
        gLogger.putt("SQLiteHelper.setOutputDest\n");

        String sInsert = ".output " + sOutputDestination;

        // check if DB is open
        if (!myDB.isOpen()) return false;
        try {
            gLogger.putt("SQL: %s\n", sInsert);
            myDB.execSQL(sInsert);
        } catch (SQLiteException se) {
            gLogger.putt("Can't set output destination: %s\n", se.toString());
            return false;
        }

        return true;
    }

    /**
     * Stores iVersion in the file's user_version, which getVersion reads back; does nothing while
     * no handle exists.
     */
    public void setVersion(int iVersion) {
        if(myDB != null) {
            myDB.setVersion(iVersion);
        }
    }

    /**
     * Issues one UPDATE per non-null value, pairing values[i] with szHeader[i], all inside one
     * transaction that commits through endTransaction. A failing column is logged and the others
     * still commit. szHeader must be at least as long as values, and a null sWhereArgument applies
     * each update to all rows.
     */
    public void updateData(String szTableName, String[] szHeader, String[] values, String sWhereArgument) {
        if (bSqlLog)
            gLogger.putt("SQLiteHelper.updateData (row)\n");

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return;
        } else if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return;
        }

        String key;
        beginTransaction();
        for (int i = 0; i < values.length; i++) {
            String tmp = values[i];
            String sColName = szHeader[i];
            // A null entry leaves that column unchanged.
            if (tmp == null)
                continue;

            // check for quotes
            if (tmp.contains("'") && (tmp.charAt(0) != '"') && (tmp.charAt(tmp.length() - 1) != '"')) {
                gLogger.putt("bound data with quotes\n");
                tmp = "\"" + tmp + "\"";
            }

            Object[] bindArgs;
            // The text null, in any letter case, sets SQL NULL rather than the four-letter string;
            // any other value is bound as a parameter.
            if (tmp.equalsIgnoreCase("null")) {
                // update data without quotes
                key = "UPDATE " + szTableName + " SET " +
                        sColName + " = " + tmp;
                bindArgs = new Object[0];
            } else {
                // update data as bound value
                key = "UPDATE " + szTableName + " SET " +
                        sColName + " = ?";
                bindArgs = new Object[]{tmp};
            }

            if (sWhereArgument != null) key += " WHERE " + sWhereArgument;
            else key += ";";

            try {
                myDB.execSQL(key, bindArgs);
            } catch (SQLiteException se) {
                gLogger.putt("Can't update data: %s\n", se.toString());
            }
        }

        endTransaction();

        if (bSqlLog)
            gLogger.putt("SQLiteHelper.updateData - row [END]\n");
    }

    /**
     * Sets one column from sValue for rows matching sWhere, which needs exactly one ? for
     * szWhereArgument, e.g. ("dev","baud","9600","name = ?","usb0"). Returns the number of updated
     * rows; 0 when none matched, the handle is closed or SQLite threw. sValue goes through the
     * same apostrophe quoting as updateData.
     */
    public int updateValue(String szTableName, String szHeader, String sValue, String sWhere, String szWhereArgument) {
        int rows = 0;

        if (bSqlLog)
            gLogger.putt("SQLiteHelper.updateValue\n");

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return rows;
        }

        if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return rows;
        }

        // check for quotes
        String tmp = sValue;
        if (tmp.contains("'") && (tmp.charAt(0) != '"') && (tmp.charAt(tmp.length() - 1) != '"')) {
            gLogger.putt("bound data with quotes\n");
            tmp = "\"" + tmp + "\"";
        }

        ContentValues values = new ContentValues();
        values.put(szHeader, tmp);

        try {
            rows = myDB.update(szTableName, values, sWhere, new String[]{szWhereArgument});
        } catch (SQLiteException se) {
            gLogger.putt("Can't update value: %s\n", se.toString());
        }

        if (bSqlLog) {
            gLogger.putt("SQLiteHelper.updateValue rows = %d\n", rows);
            gLogger.putt("SQLiteHelper.updateValue[END]\n");
        }

        return rows;
    }

    // this is safe version static queries
    public void updateValues(String szTableName, ContentValues values, String whereClause, String WhereArgument) {
        // Updates from ContentValues with one bound where argument, so whereClause needs exactly
        // one ?. A zero-row update is only logged, and the caller gets no result back.
        gLogger.putt("SQLiteHelper.updateValues\n");

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return;
        } else if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return;
        }

        try {
            int rows = myDB.update(szTableName, values, whereClause, new String[]{WhereArgument});
            if (rows == 0) {
                gLogger.putt("Row not updated!!!!!!!!! %d\n", rows);
            }
            gLogger.putt("Updated row %d\n", rows);
        } catch (SQLiteException se) {
            gLogger.putt("Can't update data: %s\n", se.toString());
        }
    }

    /**
     * Same update without bound arguments, so whereClause must contain no ? placeholder; a null
     * whereClause updates every row.
     */
    public void updateValues(String szTableName, ContentValues values, String whereClause) {
        if (bSqlLog)
            gLogger.putt("SQLiteHelper.updateValues\n");

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return;
        } else if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return;
        }

        try {
            myDB.update(szTableName, values, whereClause, null);
        } catch (SQLiteException se) {
            gLogger.putt("Can't update data: %s\n", se.toString());
        }

        if (bSqlLog)
            gLogger.putt("SQLiteHelper.updateData[END]\n");
    }

    /**
     * Maps parallel header and record arrays into ContentValues and inserts them. With bStripN set
     * and a header that starts with N (any case), that column is skipped and record indexes shift
     * by one: header [N, port, baud] with record [usb0, 9600] gives port=usb0 and baud=9600.
     * Otherwise the record needs as many entries as the header. Returns the rowid, or -1 on a
     * closed handle or a failed insert.
     */
    public long insertData(String sTable, String[] sHeader, String[] sRecord, boolean bStripN) {
        long rowCount = -1;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return rowCount;
        } else if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return rowCount;
        }

        ContentValues values = new ContentValues();

        int inc = 0;
        // skip the leading N column of the header only when asked to
        if (sHeader[0].equalsIgnoreCase("N") && bStripN) {
            inc = 1;
        }

        gLogger.putt("strip column N - %s\n", (bStripN ? "yes" : "no"));
        gLogger.putt("Header has %d columns\n", sHeader.length);
        gLogger.putt("record has %d columns\n", sRecord.length);
        // Header names containing / or # get double quotes, written back into the caller's sHeader
        // array, so the caller sees the quoted names afterwards.
        for (int i = inc; i < sHeader.length; i++) {
            // check for quotes
            if ((sHeader[i].contains("/") || sHeader[i].contains("#")) &&
                    !sHeader[i].startsWith("\""))
                sHeader[i] = "\"" + sHeader[i] + "\"";

            values.put(sHeader[i], sRecord[i - inc]);
        }

        try {
            rowCount = myDB.insertOrThrow(sTable, null, values);
        } catch (SQLiteException se) {
            gLogger.putt("Can't insert data: %s\n", se.toString());
        }

        return rowCount;
    }

    /**
     * Three-argument form without ORDER BY; table-name quoting and result rules match the
     * five-argument version, and selectColumn uses it.
     */
    public Cursor selectColumnCursor(String szTableName, String szHeader, String sWhereArgument) {
        if (bSqlLog)
            gLogger.putt("SQLiteHelper.selectColumnCursor\n");

        Cursor c = null;

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return null;
        }

        String sql;
        if (szTableName.contains(" ") && !szTableName.contains("\"")) {
            sql = "SELECT " + szHeader + " FROM \"" + szTableName + "\"";
        } else {
            sql = "SELECT " + szHeader + " FROM " + szTableName;
        }

        if (sWhereArgument != null) sql += " WHERE " + sWhereArgument;

        if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return null;
        }

        try {
            if (bSqlLog)
                gLogger.putt("SQL: %s\n", sql);
            c = myDB.rawQuery(sql, null);
        } catch (SQLiteException se) {
            gLogger.putt("Can't do selection: %s exception = %s\n", sql, se.toString());
        }

        return c;
    }

    /**
     * Single-column form of the array updateData, without a transaction. It uses the same
     * apostrophe quoting and null handling and binds the value as a parameter. value must be
     * non-null, because the quoting check reads it directly.
     */
    public void updateData(String szTableName, String szHeader, String value, String sWhereArgument) {
        if (bSqlLog)
            gLogger.putt("SQLiteHelper.updateData\n");

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return;
        } else if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return;
        }

        // check for quotes
        String tmp = value;
        if (tmp.contains("'") && (tmp.charAt(0) != '"') && (tmp.charAt(tmp.length() - 1) != '"')) {
            gLogger.putt("bound data with quotes\n");
            tmp = "\"" + tmp + "\"";
        }

        String key;
        Object[] bindArgs;
        if (tmp.equalsIgnoreCase("null")) {
            // update data without quotes
            key = "UPDATE " + szTableName + " SET " + szHeader + " = " + tmp;
            bindArgs = new Object[0];
        } else {
            // update data as bound value
            key = "UPDATE " + szTableName + " SET " + szHeader + " = ?";
            bindArgs = new Object[]{tmp};
        }

        if (sWhereArgument != null) key += " WHERE " + sWhereArgument;
        else key += ";";

        if (bSqlLog)
            gLogger.putt("SQL: %s\n", key);

        try {
            myDB.execSQL(key, bindArgs);
        } catch (SQLiteException se) {
            gLogger.putt("Can't update data: %s\n", se.toString());
        }
    }

    /**
     * Array form of createTable, with the same hyphen quoting and length check; it does not stop
     * on a null or empty column name before building the SQL.
     */
    public boolean createTable(String szTableName, String columns[], String types[]) {
        gLogger.putt("SQLiteHelper.createTable1\n");

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return false;
        } else if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return false;
        }

        // check if column names exist at all
        if ((columns == null) || (types == null) || (columns.length != types.length)) {
            gLogger.putt("fields not detected. quit\n");
            return false;
        }

        String sColumns = new String("(");
        String key;
        String type;
        for (int i = 0; i < columns.length; i++) {
            key = columns[i];
            type = types[i];
            gLogger.putt("%s:%s\n", key, type);
            if (i != 0) sColumns += ", ";

            if (key.contains("-") && !key.contains("\"")) {
                sColumns += "\"" + key + "\"";
            } else {
                sColumns += key;
            }
            sColumns += " " + type;
        }

        sColumns += ")";

        String sql = "CREATE TABLE " + szTableName + " " + sColumns;
        gLogger.putt("SQL: %s\n", sql);

        try {
            myDB.execSQL(sql);
        } catch (SQLiteException se) {
            gLogger.putt("Can't create table: %s\n", se.toString());
            return false;
        }

        return true;
    }

    /**
     * Writes the long as a numeric literal into the UPDATE, so no quoting or binding is involved.
     * A null sWhereArgument updates the column in every row, and errors are only logged.
     */
    public void updateData(String szTableName, String szHeader, long value, String sWhereArgument) {
        if (bSqlLog)
            gLogger.putt("SQLiteHelper.updateData - long value\n");

        // check if DB is open
        if (myDB == null) {
            gLogger.putt("Opps! DB not opened!\n");
            return;
        } else if (!myDB.isOpen()) {
            gLogger.putt("database is not opened\n");
            return;
        }

        String key = "UPDATE " + szTableName + " SET " + szHeader + " = " + value;

        if (sWhereArgument != null) key += " WHERE " + sWhereArgument;
        else key += ";";

        if (bSqlLog)
            gLogger.putt("SQL: %s\n", key);

        try {
            myDB.execSQL(key);
        } catch (SQLiteException se) {
            gLogger.putt("Can't update data: %s\n", se.toString());
        }

        if (bSqlLog)
            gLogger.putt("SQLiteHelper.updateData[END]\n");
    }
}
