/*
 * Wraps one SQLite database handle in calls that report failures through MobileOrderApp.gLogger,
 * mostly by returning false, null or zero instead of throwing. A SQLiteHelper is built in one of
 * two ways, by opening an existing file or by creating it, and every later call works on the
 * shared myDB handle, which stays null until an open succeeds. Most methods first check that the
 * handle exists and is open, then build SQL text from table names, column lists and conditions
 * given by the caller. Writes of many rows are grouped into one transaction, either inside a
 * single call or around several calls between startBulkMode and stopBulkMode.
 */
package com.garrobex.mobileorder;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Map;

/**
 *  Wrapper class for database managment
 */
public class SQLiteHelper 
{
	/**
	 * Path given to the last open or create call, returned unchanged by getName.
	 */
	private String m_DatabaseName = "";
	
    /**
     * Stays null until openDB or createDB succeeds; closeDB closes it but keeps the reference, so
     * isOpened then reports false.
     */
    private SQLiteDatabase myDB = null;
     
    /**
     * fCreate picks createDB, which makes a missing file, over openDB, which needs the file to
     * exist; callers should check isOpened afterwards, because both failures are only logged.
     */
    public SQLiteHelper(String strDBName, boolean fCreate) 
    {

    	m_DatabaseName = strDBName;
    	if ( fCreate )
    	{
    		createDB(strDBName);
    	}
    	else
    	{
    		openDB(strDBName);
    	}
    }
    
    public boolean isOpened()
    {
    	return (myDB != null && myDB.isOpen() );
    }
 
    public boolean openDB(String strDBName)
    {
    	// An empty name returns early and leaves the current name and handle as they were.
    	if ( strDBName.length() == 0 )
    		return false;
    	
    	m_DatabaseName = strDBName;
    	MobileOrderApp.gLogger.putt("SQLiteHelper.openDB: %s\n",m_DatabaseName);
    	
        try 
        {
            // Without the CREATE_IF_NECESSARY flag this fails for a missing file; the exception is
            // logged and myDB keeps its previous value.
            myDB = SQLiteDatabase.openDatabase(m_DatabaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // synchronous=OFF lets SQLite return without waiting for the disk; this favours write
            // speed over durability if the device loses power.
            myDB.execSQL("PRAGMA synchronous=OFF");
            myDB.execSQL("PRAGMA count_changes=OFF");
        } 
        catch (SQLiteException se) 
        {
        	MobileOrderApp.gLogger.putt("Can't open DB: %s\n",se.toString());
        }
        
        return ( myDB != null && myDB.isOpen() );
    }
    
    /**
     * Work only when DB is opened
     */
    public boolean setDbSynchronous(boolean bSync)
    {
    	try
    	{
            myDB.execSQL("PRAGMA synchronous=" + (bSync?"ON":"OFF"));
            return true;
    	}
    	catch (SQLiteException se) 
    	{
    		MobileOrderApp.gLogger.putt("Can't execute PRAGMA sync: %s\n", se.toString());
    	}
    	return false;
    }
    
    public boolean createDB(String strDBName) 
    {
    	m_DatabaseName = strDBName;
    	MobileOrderApp.gLogger.putt("SQLiteHelper.createDB: %s\n",m_DatabaseName);
    	
        try 
        {
            myDB = SQLiteDatabase.openOrCreateDatabase(m_DatabaseName, null);
            myDB.execSQL("PRAGMA synchronous=OFF");
            myDB.execSQL("PRAGMA count_changes=OFF");
        } catch (SQLiteException se) {
        	MobileOrderApp.gLogger.putt("Can't open DB: %s\n",se.toString());
        }
        
        // Unlike openDB, success here only needs a non-null handle.
        return ( myDB != null );
    }
    
    /**
     * 
     * @param strTableName
     * @param fields - field names
     * @param dataTypes - data type for field (INTEGER PRIMARY KEY AUTOINCREMENT)
     * @return
     */
    public boolean createTable(String strTableName, ArrayList<String> fields, ArrayList<String> dataTypes)
    {
		MobileOrderApp.gLogger.putt("SQLiteHelper.createTable\n");
		boolean bRes = false;
		
		if ( myDB == null )
		{
			MobileOrderApp.gLogger.putt("Opps! DB not opened!\n");
			return bRes;
		}
		
		if ( myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return bRes;
		}
		
		// Both lists are required and must be the same length, since field i is paired with type
		// i.
		if ( fields == null || dataTypes == null )
		{
			return bRes;
		}
		
		if ( fields.size() != dataTypes.size() )
		{
			return bRes;
		}
		
		// For fields [id, name] and types [INTEGER PRIMARY KEY AUTOINCREMENT, TEXT] this builds
		// "(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)".
		String strFields = new String("(");
		
		for ( int i = 0; i < fields.size(); i++ )
		{
			strFields += (i==0?"":", ");
			strFields += fields.get(i) + " " + dataTypes.get(i);
		}
		strFields += ")";
		
		String strSQL = "CREATE TABLE " + strTableName + " " + strFields;
		MobileOrderApp.gLogger.putt("SQL: %s\n",strSQL);
			
        try
		{
        	myDB.execSQL(strSQL);
			bRes = true;
		}
        catch ( SQLiteException se )
        {
        	MobileOrderApp.gLogger.putt("Can't create table: %s\n",strSQL);
        }
        
        return bRes;
    }
    
    /**
     * Makes an fts3 full-text table with the columns scan, prodno and description; a
     * SQLiteException is not caught here and reaches the caller, and a null handle makes this do
     * nothing.
     */
    public void createTableFTS(String strTableName)
    {
        if ( myDB != null )
        {
            String strSQL = "CREATE VIRTUAL TABLE " + strTableName + " USING fts3(scan VARCHAR, prodno VARCHAR, description VARCHAR);";
            myDB.execSQL(strSQL);
        }
    }
    
    public void emptyTable(String strTableName) 
    {
		MobileOrderApp.gLogger.putt("SQLiteHelper.emptyTable\n");
		
		if ( myDB == null )
		{
			MobileOrderApp.gLogger.putt("Opps! DB not opened!\n");
			return;
		}
		
		if ( myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return;
		}
		
        try 
        {
            // A null where clause makes delete remove every row while the table itself stays.
            myDB.delete(strTableName, null, null);
        }
        catch (SQLiteException se)
        {
        	MobileOrderApp.gLogger.putt("Can't empty table: %s\n",se.toString());
        }
    }
    
    public boolean insertBulkData(String strTableName, ContentValues[] cvBulkData)
    {
    	MobileOrderApp.gLogger.putt("insertBulkData\n");
    	boolean bRes = false;
		
		if ( myDB == null )
		{
			MobileOrderApp.gLogger.putt("Opps! DB not opened!\n");
			return bRes;
		}
		
		if ( myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return bRes;
		}

        // All rows go into one transaction, so SQLite writes them together rather than one commit
        // per row.
        myDB.beginTransaction();
        try 
		{
			for ( int i = 0; i < cvBulkData.length; i++ )
			{
		        // A row that insert rejects (result -1) is logged and skipped; the batch still
		        // commits, and only a SQLiteException rolls everything back.
		        if ( myDB.insert( strTableName, null, cvBulkData[i]) == -1 )
		        {
		        	MobileOrderApp.gLogger.putt("Can't insert row\n");
		        }
			}
			myDB.setTransactionSuccessful(); // Marks it successful
			bRes = true;
		}
        catch ( SQLiteException se )
        {
        	MobileOrderApp.gLogger.putt("Can't create table: %s\n",se.toString());
        }
        finally 
        {
            myDB.endTransaction();           // If successful, commits, otherwise rolls back
        }
		
		return bRes;
    }

    public boolean insertBulkData(String strTableName, String[] names, ArrayList<String[]> values)
    {
    	MobileOrderApp.gLogger.putt("insertBulkData1\n");
    	boolean bRes = false;
		
		if ( myDB == null )
		{
			MobileOrderApp.gLogger.putt("Opps! DB not opened!\n");
			return bRes;
		}
		
		if ( myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return bRes;
		}

        myDB.beginTransaction();
        try 
		{
			for ( String[] str_array : values )
			{
				// Each row goes through insertData with explicit headers, which catches and logs
				// its own SQLiteException, so a bad row does not stop the loop or undo the other
				// rows.
				insertData(strTableName, names, str_array );
			}
			myDB.setTransactionSuccessful(); // Marks it successful
			bRes = true;
		}
        catch ( SQLiteException se )
        {
        	MobileOrderApp.gLogger.putt("Can't create table: %s\n",se.toString());
        }
        finally 
        {
            myDB.endTransaction();           // If successful, commits, otherwise rolls back
        }
		
		return bRes;
    }
    
    public boolean insertData(String strTableName, ContentValues cvData)
    {
    	MobileOrderApp.gLogger.putt("SQLiteHelper.insertData\n");
    	boolean bRes = true;
		
		if ( myDB == null )
		{
			MobileOrderApp.gLogger.putt("Opps! DB not opened!\n");
			return false;
		}
		
		if ( myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return false;
		}
		
        // When called between startBulkMode and stopBulkMode this becomes a nested transaction
        // inside the bulk one.
        myDB.beginTransaction();
		try 
		{
	        // insert returns -1 instead of throwing for many errors, so bRes can stay true while
	        // the log shows row ID -1.
	        long lRes = myDB.insert( strTableName, null, cvData );
	        MobileOrderApp.gLogger.putt("inserted row ID %d\n",lRes );
			myDB.setTransactionSuccessful();
		} 
		catch ( SQLiteException se ) 
		{
        	MobileOrderApp.gLogger.putt("Can't insert data: %s\n",se.toString());
        	bRes = false;
		} 
		finally
		{
            myDB.endTransaction();  // If successful, commit, otherwise rolls back
		}
		
		return bRes;
    }
    
    /**
     * Insert data to default schema
     * @param strTableName
     * @param strValues
     */
    public void insertData(String strTableName, String[] strValues)
    {
    	// Values must follow the table's column order and count, since the headers come from
    	// getHeader.
    	String[] strHeaders = getHeader( strTableName );
    	insertData( strTableName, strHeaders, strValues );
    }
    
    public void insertData( String strTableName, String[] strHeaders, String[] strValues  )
    {
    	// For headers [a, b, c] and three values this builds INSERT INTO t ("a","b","c")
    	// VALUES(?,?,?); headers must hold at least one name.
    	String strH = "\"" + strHeaders[0] + "\"";
    	// values are passed as bound arguments, so quotes inside them are safe
    	String strV = "?";
    	
    	for ( int i = 1; i < strHeaders.length; i++ )
    	{
    		strH += ",\"" + strHeaders[i] + "\"";
    	}

    	// The placeholder count follows strValues, not strHeaders, so the two arrays need the same
    	// length for the statement to run.
    	for ( int i = 1; i < strValues.length; i++ )
    	{
    		strV += ",?";
    	}

        String strSQL = "INSERT INTO " + strTableName + " (" + strH  + ") VALUES(" + strV + ")";

        try 
        {
            myDB.execSQL(strSQL, strValues);
        } 
        catch ( SQLiteException se ) 
        {
        	MobileOrderApp.gLogger.putt("Can't insert data: %s (%s)\n",strSQL, se.toString());
        }
    }
    
    public void updateData(String strTableName, String strColumnName, String strValue, String strCondition)
    {
    	MobileOrderApp.gLogger.putt("SQLiteHelper.updateData\n");
    	
		if ( myDB == null )
		{
			MobileOrderApp.gLogger.putt("Opps! DB not opened!\n");
			return;
		}
		
		if ( myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return;
		}
		
		// replace inner quotes
        String strSQL = "UPDATE " + strTableName + " SET " + strColumnName + " = \"" + strValue.replace("\"", "\"\"") + "\"";
        
        // With no condition every row in the table gets the new value.
        strSQL += (strCondition != null? " WHERE "+strCondition:";");
        MobileOrderApp.gLogger.putt("SQL: %s\n",strSQL);
        
        try 
        {
            myDB.execSQL(strSQL);
        } 
        catch ( SQLiteException se ) 
        {
        	MobileOrderApp.gLogger.putt("Can't update data: %s\n",se.toString());
        }
        MobileOrderApp.gLogger.putt("SQLiteHelper.updateData[END]\n");
    }
    
    /**
     * Unlike most methods here, errors are not caught: a SQLiteException reaches the caller; the
     * result is true when at least one row changed.
     */
    public boolean updateRow(String strTableName, ContentValues cvSet, String strWhere) throws SQLiteException
    {
    	MobileOrderApp.gLogger.putt("updateRow: WHERE %s\n",strWhere);
    	int iUpdatedRows = myDB.update(strTableName, cvSet, strWhere, null);
    	MobileOrderApp.gLogger.putt("updateRow: %d rows updated\n",iUpdatedRows);
    		
		return (iUpdatedRows > 0);
    }

    public boolean deleteRow(String strTableName, String strWhere)
    {
    	boolean bRes = false; 
    	try
    	{
    		// A null strWhere deletes all rows; the result is true only if at least one row went
    		// away.
    		int iRes = myDB.delete(strTableName, strWhere, null);
    		MobileOrderApp.gLogger.putt("Deletes %d rows\n", iRes );
    		bRes = (iRes > 0);
    	}
    	catch ( SQLiteException serr )
    	{
    		MobileOrderApp.gLogger.putt("Exception: %s\n",serr.toString());
    	}
    	
    	return bRes;
    }
    
    /**
     * 
     * @param strTableName
     * @param straWhere - array of strings (WHERE) for delete
     */
    public int deleteBulkRows( String strTableName, String[] straWhere  )
    {
    	// Sums the rows removed by each clause; for clauses that remove 2 and 3 rows the result is
    	// 5.
    	int iRes = 0;
    	MobileOrderApp.gLogger.putt("deleteBulkRows: %d\n",straWhere.length );
    	
        myDB.beginTransaction();
        try 
        {
        	final int iListSize = straWhere.length; 
        	// All clauses run in one transaction, so a SQLiteException from any clause rolls back
        	// the deletes of the earlier clauses too.
        	for ( int i = 0;  i < iListSize; i++ )
			{
        		String strWhere = straWhere[i];
	            MobileOrderApp.gLogger.putt("try to delete from %s:  %s\n", strTableName, strWhere );
				iRes += myDB.delete(strTableName, strWhere, null);
			}
            myDB.setTransactionSuccessful(); // Marks it successful
        }
        catch (SQLiteException se) 
        {
        	MobileOrderApp.gLogger.putt("Can't delete bulk data: %s\n",se.toString());
        }
        finally 
        {
            myDB.endTransaction();          // If successful, commits, otherwise rolls back
        }
        MobileOrderApp.gLogger.putt("deleteBulkRows: done\n" );    	
    	return iRes;
    }
    
    /**
     * Must be matched by exactly one stopBulkMode call on the same thread; calls made in between
     * join this transaction.
     */
    public void startBulkMode()
    {
    	MobileOrderApp.gLogger.putt("startBulkMode\n");
    	myDB.beginTransaction();
    }
    
    public void stopBulkMode(boolean bSuccess)
    {
        MobileOrderApp.gLogger.putt("stopBulkMode\n");
        // Passing false rolls back everything written since startBulkMode, including writes that
        // nested calls committed on their own.
        if ( bSuccess )
        	myDB.setTransactionSuccessful();
        
        myDB.endTransaction();
    }

    public void execute( String strSql )
    {
    	try
    	{
    		// Errors are logged and swallowed, so the caller cannot tell whether the statement
    		// ran.
    		myDB.execSQL(strSql);
    	}
    	catch (  SQLiteException serr )
    	{
    		MobileOrderApp.gLogger.putt("Exception: %s\n",serr.toString());
    	}
    }
    
    /** The statement with its values bound to its "?" parameters; an error is thrown to the caller. */
    public void execute( String strSql, Object[] bindArgs )
    {
    	myDB.execSQL(strSql, bindArgs);
    }

    public String[] getHeader(String strTableName)
    {
    	String[] lstFields = null;
    	
		if ( myDB != null )
		{
			// LIMIT 1 is enough because the column names come from the cursor even when the table
			// has no rows.
			String strSQL = "SELECT * FROM " + strTableName + " LIMIT 1";
			Cursor crs = null;
			
			try
			{
				crs = myDB.rawQuery(strSQL,null);
				lstFields = crs.getColumnNames();
				crs.close();
			}
			catch ( SQLiteException sle )
			{
				
			}
		}
		
		// Null when the handle is missing or the query fails, for example for an unknown table.
		return lstFields;
    }

    public String getName()
    {
    	return m_DatabaseName;
    }
    
    public ArrayList<String[]> select( String strTableName, String strValueName, String strCondition, boolean fDescOrder )
    {
		MobileOrderApp.gLogger.putt("SQLiteHelper.select\n");
		
    	ArrayList<String[]> lstValues = null;
		
		if ( myDB == null )
		{
			MobileOrderApp.gLogger.putt("Opps! DB not opened!\n");
			return null;
		}

		// strValueName may list several columns or expressions; each row becomes a String array in
		// that order.
		String strSQL = "SELECT " + strValueName + " FROM " + strTableName;			
		if ( strCondition != null )
		{
			strSQL += " WHERE " + strCondition;
		}
		
		if ( fDescOrder )
		{
			// Sorts by the first selected column, largest first.
			strSQL += " ORDER BY 1 DESC";
		}
		
		if ( myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return null;
		}
		 
		try
		{
			MobileOrderApp.gLogger.putt("SQL: %s\n",strSQL);
			Cursor crs = myDB.rawQuery(strSQL,null);
			final int iRowNum = crs.getCount();
			if ( iRowNum > 0 )
			{
				MobileOrderApp.gLogger.putt("found %d rows\n", iRowNum );
				lstValues = new ArrayList<String[]>();
				for ( int idx = 0; idx < iRowNum; idx++ )
				{
					if ( crs.moveToPosition(idx) )
					{
						String[] strRow = new String[crs.getColumnCount()];
						
						for ( int i = 0; i < crs.getColumnCount(); i++ )
						{
							String strT = crs.getString(i);
							if ( strT != null )
							{
								strRow[i] = strT;
							}
							else
							{
								// SQL NULL is stored as the text "NULL", so callers cannot tell it
								// apart from a real "NULL" string.
								strRow[i] = "NULL";
							}
						}
						lstValues.add(strRow);
					}
				}
			}
    		else
    		{
    			MobileOrderApp.gLogger.putt("Didn't find any row\n");
    		}
			crs.close();
		}
		catch ( SQLiteException se )
		{
			MobileOrderApp.gLogger.putt("Can't do selection: %s\n",se.toString());
		}
		
		// Null, not an empty list, when no row matches or the query fails.
		return lstValues;
    }
    
    /**
     * Select and return cursor to values from selected table
     * Developer is reponsible to close cursor
     * @param strTableName
     * @param strValueName
     * @param strCondition
     * @return
     */
    public Cursor selectColumnCursor( String strTableName, String strValueName, String strCondition )
    {
		MobileOrderApp.gLogger.putt("SQLiteHelper.selectColumnCursor\n");
		
    	Cursor crs = null;
		
		if ( myDB == null )
		{
			MobileOrderApp.gLogger.putt("Opps! DB not opened!\n");
			return null;
		}

		String strSQL = "SELECT " + strValueName + " FROM " + strTableName;			
		if ( strCondition != null )
		{
			strSQL += " WHERE " + strCondition;
		}
		
		if ( myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return null;
		}
		 
		try
		{
			MobileOrderApp.gLogger.putt("SQL: %s\n",strSQL);
			// The cursor is returned before any move, so the caller must move it to a row before
			// reading it.
			crs = myDB.rawQuery(strSQL,null);
		}
		catch ( SQLiteException se )
		{
			MobileOrderApp.gLogger.putt("Can't do selection: %s\n",strSQL);
		}
		
		return crs;
    }

    public Cursor query( String strTable, String strCondition, String[] strArgs, String[] strColumns
    		, Map<String,String> mapColNames )
    	{
		// set tables, where / args, columns and ..	
		SQLiteQueryBuilder sqlqb = new SQLiteQueryBuilder();
		sqlqb.setTables( strTable );
		// The projection map translates the column names the caller asks for into the SQL
		// expressions the builder writes into the query.
		sqlqb.setProjectionMap(mapColNames);

		Cursor cr = null;

		MobileOrderApp.gLogger.putt("query selection: %s\n", strCondition);

		try
		{
			cr = sqlqb.query(myDB, strColumns, strCondition, strArgs, null, null, null);
		}
		catch ( Exception e )
		{
			MobileOrderApp.gLogger.putt("query exception: %s\n", e.toString());
		}

		if ( cr == null )
		{
			MobileOrderApp.gLogger.putt("no rows\n");
			return null;
		}
		else
		{
			// Move to first row
			try
			{
				// An empty result is closed here and reported as null, so a non-null return always
				// has at least one row and is already on the first one; the caller must close it.
				if ( cr.moveToFirst() == false )
				{
					MobileOrderApp.gLogger.putt("can't move to first row\n");
					cr.close();
					return null;
				}
				
				MobileOrderApp.gLogger.putt("detected rows %d\n",cr.getCount());
			}
			catch ( Exception e )
			{
				MobileOrderApp.gLogger.putt("can't move to first row: %s\n", e.toString());
				
				cr.close();
				return null;
			}
		}
		
		return cr;
	}
    
    /**
     * Select and return array of values from selected column
     * @param strTableName
     * @param strValueName
     * @param strCondition
     * @return
     */
    public String[] selectColumn( String strTableName, String strValueName, String strCondition, String strOrderBy )
    {
		MobileOrderApp.gLogger.putt("SQLiteHelper.selectColumn\n");
		
    	String[] lstValues = null;
		
		if ( myDB == null )
		{
			MobileOrderApp.gLogger.putt("Opps! DB not opened!\n");
			return null;
		}

		String strSQL = "SELECT " + strValueName + " FROM " + strTableName;			
		if ( strCondition != null )
		{
			strSQL += " WHERE " + strCondition;
		}
		
		if ( strOrderBy != null )
		{
			// strOrderBy is appended word for word after a space, so it must carry its own ORDER
			// BY keyword.
			strSQL += " " + strOrderBy;
		}
		
		if ( myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return null;
		}
		 
		try
		{
			MobileOrderApp.gLogger.putt("SQL: %s\n",strSQL);
			Cursor crs = myDB.rawQuery(strSQL,null);
			final int iRowNum = crs.getCount();
			if ( iRowNum > 0 )
			{
				MobileOrderApp.gLogger.putt("found %d rows\n", iRowNum );
				lstValues = new String[iRowNum];
				for ( int i = 0; i < iRowNum; i++ )
				{
					if ( crs.moveToPosition(i) )
					{
						// Only the first selected column is read; a SQL NULL stays null in the
						// array, unlike select, which turns it into "NULL".
						lstValues[i] = crs.getString(0);
					}
				}
			}
    		else
    		{
    			MobileOrderApp.gLogger.putt("Didn't find any row\n");
    		}
			crs.close();
		}
		catch ( SQLiteException se )
		{
			MobileOrderApp.gLogger.putt("Can't do selection: %s\n",strSQL);
		}
		
		return lstValues;
    }
    
    public void closeDB()
    {
    	MobileOrderApp.gLogger.putt("SQLiteHelper.closeDB: %s\n",m_DatabaseName);
    	// The handle is kept after closing, so openDB can reopen the file later through the same
    	// object.
    	if ( myDB != null && myDB.isOpen() )
    	{
    		myDB.close();
    	}
    }
    
    public int getRowsNumber( String strTableName )
    {
		int iRes = 0;
		if ( myDB == null )
		{
			MobileOrderApp.gLogger.putt("Opps! DB not opened!\n");
			return 0;
		}

		// Reads the largest value of column N, not a count of rows; the result equals the row
		// count only if N numbers the rows 1, 2, 3 and so on.
		String strSQL = "SELECT max(N) from " + strTableName;			
		if ( myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return 0;
		}

		MobileOrderApp.gLogger.putt("SQL: %s\n",strSQL);
		Cursor crs = null;
		try
		{
			crs = myDB.rawQuery(strSQL,null);
			if ( crs != null && crs.getCount() != 0 )
			{
				if ( crs.moveToPosition( 0 ) )
				{
					String strValue = crs.getString( 0 );
					// max() over an empty table gives NULL, so the result stays 0.
					if ( strValue != null )
					{
						iRes = Integer.parseInt( strValue );
					}
				}
			}
			crs.close();
		}
		catch ( SQLiteException se )
		{
			MobileOrderApp.gLogger.putt("Can't do selection: %s\n",se.toString());
		}

		MobileOrderApp.gLogger.putt("detected %d rows in DB\n",iRes);
		return iRes;
	}

	public String getMappingValue(String strID)
	{
		String strRes = "";

		if ( myDB == null || myDB.isOpen() == false )
		{
			MobileOrderApp.gLogger.putt("database is not opened\n");
			return strRes;
		}

		Cursor crs = null;
		try
		{
			// The key is passed as a bound argument, so it is not inserted into the SQL text.
			crs = myDB.rawQuery( "SELECT \"value\" FROM mapping WHERE \"KEY\"=?", new String[] { String.valueOf(strID) } );
			if ( crs != null && crs.moveToFirst() )
			{
				String strT = crs.getString(0);
				// Double quotes are removed from the stored value; a NULL value gives "NULL", and
				// a missing key or closed database gives "".
				strRes = (strT != null ? strT : "NULL").replace("\"","");
			}
		}
		catch ( SQLiteException se )
		{
			MobileOrderApp.gLogger.putt("Can't do selection: %s\n",se.toString());
		}
		finally
		{
			if ( crs != null )
			{
				crs.close();
			}
		}
		
		return strRes;
	}
}
