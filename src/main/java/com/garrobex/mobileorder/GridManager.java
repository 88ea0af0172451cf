/*
 * Keeps a grid's rows in memory as string arrays and mirrors each change into a table named data
 * in the SQLite file DB_PATH/<name>.sql. Column 0 is an integer row index, which delete and update
 * conditions address as N; the other columns are VARCHAR text. Header names holding spaces or
 * hyphens are wrapped in double quotes so they can serve as SQL column names. A grid is opened
 * with openGrid. A new grid needs headers from setHeaders and then createTables before rows are
 * added, while an existing one reads its headers and rows from the file.
 */
package com.garrobex.mobileorder;

import android.content.ContentValues;

import java.util.ArrayList;

public class GridManager{
	/**
	 * Rebuilt from MobileOrderApp.DB_PATH on every openGrid.
	 */
	private static String GRID_DB_PATH ;
	private static String ROW_INDEX_COLUMN_NAME = "N";
	private static String DB_DATA_TABLE_NAME = "data";
	private SQLiteHelper mSqlHelper = null;
	private String mHeaders[]= null;
	private ArrayList<String[]> mData = null;
	private int mRowNumber = 0;
	private int mColNumber = 0;

	public boolean openGrid(String strListname,boolean bCreate){
		GRID_DB_PATH = MobileOrderApp.DB_PATH + "/" ;
		String strDB = GRID_DB_PATH+strListname+".sql";
		MobileOrderApp.gLogger.putt("GridManager.openGrid db: %s\n", strDB);
		// Only one database is open at a time; the previous one is closed first.
		if ( mSqlHelper != null && mSqlHelper.isOpened()){
			mSqlHelper.closeDB();
		}
		mSqlHelper = new SQLiteHelper(strDB,bCreate);
		if (bCreate == false){
			String strHeaders[] = mSqlHelper.getHeader(DB_DATA_TABLE_NAME);
			// A missing or unreadable data table returns false before any rows are loaded.
			if (strHeaders == null){
				MobileOrderApp.gLogger.putt("Grid is broken: headers not detected. loading interruped\n");
				return false;
			}
			for (int i=0;i<strHeaders.length;i++){
				// Same quoting as setHeader, e.g. Unit Price becomes "Unit Price", so SQL built
				// later from these names works.
				if (strHeaders[i].contains(" ") || strHeaders[i].contains("-") ){
					strHeaders[i] = "\"" + strHeaders[i] + "\"";
				}
			}
			mHeaders = strHeaders.clone();
			mColNumber = mHeaders.length;
			MobileOrderApp.gLogger.putt("detected %d columns\n", mColNumber);

			if (mHeaders == null){
				mSqlHelper.closeDB();	
			}else{
				if (loadAllData()){
					MobileOrderApp.gLogger.putt("data loaded\n");
				}
			}	
		}else{
			// A new grid starts with no rows but keeps the current headers for createTables.
			if (mData != null){
				mData.clear();
			}
			mRowNumber = 0;
		}
		// The result tells whether the database is open, not whether rows were read.
		return mSqlHelper.isOpened();
	}

	public boolean createTables(boolean bDataTable,boolean bImageTable){
		boolean bRes = false;
		if ( mSqlHelper != null && mSqlHelper.isOpened()){
			bRes = true;
			ArrayList<String> lstFieldVar = new ArrayList<String>();
			ArrayList<String> lstFieldNames = new ArrayList<String>();
			// The first column is the integer index and every other column is text; mHeaders must
			// already hold names, since each entry becomes a column name.
			lstFieldVar.add("int");
			lstFieldNames.add(mHeaders[0]);
			for (int t=1;t<mHeaders.length;t++){
				lstFieldVar.add("VARCHAR");
				lstFieldNames.add(mHeaders[t]);
			}
			if (bDataTable){
				bRes = mSqlHelper.createTable(DB_DATA_TABLE_NAME, lstFieldNames, lstFieldVar);
			}
		}
		return bRes;
	}

	public boolean isEmptyRow(int iRow){
		boolean bRes = true;
		if (mData != null && iRow < mRowNumber){
			String[] strRow = mData.get(iRow);
			// Column 0 is skipped, so a row holding only its index counts as empty; a row out of
			// range, or no data, also counts as empty.
			for(int i=1;i<strRow.length;i++){
				if (strRow[i].length()>0){
					return false;
				}
			}
		}
		return bRes;
	}
	public int getEmptyRow(){
		int iRow = -1;
		if (mHeaders != null && mSqlHelper != null){
			// Builds a condition like Name=''and Qty='' over every column but the index; needs at
			// least two headers.
			String strWhere = mHeaders[1] +"=''";
			for (int i=2;i<mHeaders.length;i++){
				strWhere+= ("and "+mHeaders[i]+"=''");
			}
			ArrayList<String[]> data = mSqlHelper.select(DB_DATA_TABLE_NAME, "*", strWhere,false);
			if (data != null){
				// Returns the stored index value of the first blank row from the database, not its
				// list position; -1 when the query gives null.
				String strN = data.get(0)[0];
				iRow = Integer.parseInt(strN);
			}
		}
		return iRow;
	}
	
	public int getRowNumber(){
		return mRowNumber;
	}
	public int getColumnNumber(){
		return mColNumber;
	}
	
	public void setColumnNumber(int iColNum){
		mColNumber = iColNum;
		// Changing the column count discards all rows and replaces the headers with an array of
		// nulls.
		mRowNumber = 0;
		mData = new ArrayList<String[]>();
		mHeaders = new String[iColNum]; 
	}

	public void setHeader(int iCol , String strColumn){
		// Only names that contain a hyphen or space and no double quote are quoted, so an already
		// quoted name is stored unchanged.
		if ((strColumn.contains("-") || strColumn.contains(" ")) && strColumn.contains("\"") == false){
			mHeaders[iCol] = "\""+strColumn+"\"";
		}else{	
			mHeaders[iCol] = strColumn;
		}	
	}

	public void setHeaders(String strColumns[]){
		setColumnNumber(strColumns.length);
		for(int i=0;i<strColumns.length;i++){
			setHeader(i,strColumns[i]);
		}
	}

	public void resetHeader(){
		mHeaders =null;	
	}

	public void closeGrid(){
		if (mSqlHelper != null && mSqlHelper.isOpened()){
			mSqlHelper.closeDB();
		}
	}
	public  void addRow(){
		MobileOrderApp.gLogger.putt("GridManager.addRow\n");
		MobileOrderApp.gLogger.putt("columns number: %d\n",mColNumber); 
		if (mColNumber > 0){
			String[] strNewDataRow = new String[mColNumber];
			ContentValues content = new ContentValues();
			// The count is raised first. With no rows the new index is 1; otherwise it is the last
			// row's stored index plus one, read at mRowNumber-2 after the increment, so stored
			// indexes 1, 2, 5 give 6. This relies on mRowNumber matching mData's size.
			String strNextIndex = String.valueOf(++mRowNumber);
			if (mData != null && mData.size() > 0){
				int iNextIndex = Integer.parseInt(mData.get(mRowNumber-2)[0])+1; 
				strNextIndex = String.valueOf(iNextIndex);
			}
			strNewDataRow[0] = new String(strNextIndex);
			content.put(mHeaders[0], Integer.parseInt(strNextIndex));
			for (int i=1;i<mColNumber;i++){
				strNewDataRow[i] = new String();
				content.put(mHeaders[i],strNewDataRow[i]);

			}
			// The row is kept in memory even when no database is open; in that case nothing is
			// inserted.
			mData.add(strNewDataRow);
			if ( mSqlHelper != null && mSqlHelper.isOpened()){	
				mSqlHelper.insertData(DB_DATA_TABLE_NAME, content);
			}
		}
	}
	public String[] getHeaders(){
		return mHeaders;
	}

	public int getColumnPos(String strColumnName){
		int i=0;
		if (strColumnName == null){
			return -1;
		}
		// Matches the name as given or wrapped in quotes; -1 when the name is null or absent.
		for (i=0;i<mHeaders.length;i++){
			if (mHeaders[i].contentEquals(strColumnName)){
				break;
			}
			if (mHeaders[i].contentEquals("\""+strColumnName+"\"")){
				break;
			}
		}
		return i<mHeaders.length ? i : -1;
	}

	public String[] getRow(int iRow){
		String row[] = null;
		if (mData != null && iRow < mData.size()){
			// A copy is returned, so replacing column 0 with the 1-based position leaves the
			// stored index intact.
			row	= mData.get(iRow).clone();
			row[0] = String.valueOf(iRow+1);	
		}
		return row;
	}

	public void removeRow(int iRow){
		if (mData != null && iRow < mData.size() && mSqlHelper != null){
			// Deletes by the stored index value, then drops the list entry, shifting later rows
			// down by one; nothing happens before openGrid has created a helper.
			mSqlHelper.deleteRow(DB_DATA_TABLE_NAME, ROW_INDEX_COLUMN_NAME+"="+mData.get(iRow)[0]);
			mData.remove(iRow);
			mRowNumber--;
		}	
	}	
	public  void setData(int iRow, int iCol, String strData){
		// The memory copy changes first; an out-of-range row throws before the database is
		// touched.
		mData.get(iRow)[iCol] = strData;
		updateData(DB_DATA_TABLE_NAME, iRow, iCol, strData);
	}
	public String getData(int iRow, int iCol){
		return mData.get(iRow)[iCol];
	}
	public  void setImage(int iRow, int iCol, String strImage){
		MobileOrderApp.gLogger.putt("GridManager.setImage (%d,%d):%s\n", iRow,iCol,strImage);
	}
	public String getImage(int iRow, int iCol){
		return null;
	}
	/**
	 * Headers and column count survive; only the open database and the rows are dropped.
	 */
	public void clearData(){
		if ( mSqlHelper != null && mSqlHelper.isOpened()){
			mSqlHelper.closeDB();
		}
		if (mData != null){
			mData.clear();
		}
		mRowNumber = 0;
	}
	public boolean loadAllData(){
		boolean bRead = false;
		if ( mSqlHelper != null && mSqlHelper.isOpened()){
			// The select result replaces mData outright; null becomes an empty list so later calls
			// can index it.
			mData = mSqlHelper.select(DB_DATA_TABLE_NAME, "*", null,false);
			if (mData != null ){
				mRowNumber = mData.size(); 	
			}
			bRead = true;
			if (mData != null ){
				createTables(false, true);
			}
			if (mData == null){
				mData = new ArrayList<String[]>();
			}
		}
	
		return bRead;
	}

	public void updateData(String strTablename, int iRow, int iCol, String strData){
		MobileOrderApp.gLogger.putt("update table %s (%d:%d) data: %s\n",strTablename,iRow,iCol, strData);
		if ( mSqlHelper != null && mSqlHelper.isOpened()){
			// Rows are located by their stored index in column 0, not by list position; nothing is
			// written when the database is closed.
			String condition = ROW_INDEX_COLUMN_NAME +" = " +mData.get(iRow)[0];
			if (strData.startsWith("\"") && strData.endsWith("\"")){
				mSqlHelper.updateData(strTablename, mHeaders[iCol], strData, condition);	
			}else{
				mSqlHelper.updateData(strTablename, mHeaders[iCol], strData, condition);	
			}
		}	
	}
	public ArrayList<String[]> selectRows(String strWhat, String strWhere){
		ArrayList<String[]> listRows = null;
		// Needs openGrid first, since mSqlHelper is used without a null check.
		listRows = mSqlHelper.select(DB_DATA_TABLE_NAME, strWhat, strWhere,false);
		return listRows;
	}
	
}
