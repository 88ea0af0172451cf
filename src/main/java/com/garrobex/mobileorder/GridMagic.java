/*
 * Couples a GridManager, which holds the rows and their SQLite copy, with a Scroll view that draws
 * them, and acts as that view's GridCallback. View row 0 is the header line, so view row r maps to
 * data row r-1, and methods that take data indices add 1 before telling the view. Two header
 * arrays are kept: mHeaders, with names holding spaces or hyphens wrapped in double quotes for use
 * as SQL column names, and mHeadersInGrid, without quotes for display and comparison. Headers must
 * be set with setHeaders before createGrid, since table creation reads them from GridManager.
 */
package com.garrobex.mobileorder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

public class GridMagic implements GridCallback{

	Context mContext = null;
	Scroll m_Scroll =null;
	GridManager mGridManager = new GridManager();
	String mHeaders[] = null;
	String mHeadersInGrid[] = null;
	/**
	 * Needed by getTop; stays null until setWindow is called.
	 */
	Window window = null;
	/**
	 * Column 0 holds the row index, so resets put the cursor on column 1, the first ordinary
	 * column.
	 */
	private int m_iCurrentCol = 1;
	/**
	 * After loading or adding, this holds the data row count. Because of the header offset, that
	 * is the view row of the last data row.
	 */
	private int m_iCurrentRow = 0;
	private String mGridName = "";

	public GridMagic(Context context, int iRowNum,int iColNum) {
		mGridManager.clearData();
		mGridManager.setColumnNumber(iColNum);
		// Blank header strings keep getCellText on row 0 from returning null before real headers
		// arrive.
		mHeaders = new String[iColNum];
		for (int i=0;i<iColNum;i++){
			mHeaders[i] = new String(); 
		}
		m_Scroll = new Scroll(context,iRowNum,iColNum,this);

	}	
	public boolean load(String strListname){
		boolean bRes =mGridManager.openGrid(strListname, false);
		if (bRes){
			mGridName = strListname;
			mHeaders = mGridManager.getHeaders();
			mHeadersInGrid = new String[mHeaders.length];
			for (int i=0;i<mHeaders.length;i++){
				// Headers from GridManager already carry SQL quotes; stripping them gives the
				// display copy, e.g. "Unit Price" becomes Unit Price.
				mHeadersInGrid[i] = new String(mHeaders[i].replace("\"", ""));
			}
			// One extra view row for the header line.
			m_Scroll.initGrid(mGridManager.getRowNumber()+1,mGridManager.getColumnNumber());
			m_iCurrentRow = mGridManager.getRowNumber();
		}
		// The view is repainted even when opening fails.
		m_Scroll.invalidate();
		return bRes;
	}

	private void prepareHeadersInGrid(){
		mHeadersInGrid = new String[mHeaders.length];
		for (int i=0;i<mHeaders.length;i++){
			mHeadersInGrid[i] = new String(mHeaders[i].replace("\"", ""));
		}
	}
	public boolean createGrid(String strListname){
		boolean bRes = false;
		bRes =mGridManager.openGrid(strListname,true);
		// The view is left with a single row, the same count initGrid gets elsewhere for an empty
		// grid (row count + 1).
		m_Scroll.removeRows();
		m_Scroll.addRow();
		m_iCurrentRow = mGridManager.getRowNumber();
		if (bRes){
			mGridName = strListname;
		}
		// Only table creation decides the result; after a failed open createTables returns false
		// because the database is not open.
		bRes =mGridManager.createTables(true, true);
		return bRes;
	}

	public void clearGrid(){
		mGridName ="";
		mGridManager.clearData();
		m_iCurrentCol = 1;
		m_iCurrentRow =  mGridManager.getRowNumber();
		m_Scroll.initGrid(mGridManager.getRowNumber()+1,mGridManager.getColumnNumber());
		m_Scroll.invalidate();
	}

	public String[] getHeaders(){
		String strTemp[] = null;
		// Column 0, the index column, is skipped, e.g. N, Name, Qty gives Name, Qty; null when
		// there is no column besides the index.
		if (mHeaders != null && mHeaders.length >= 2){
			strTemp = new String[mHeaders.length-1];
			for (int i=0;i<mHeaders.length-1;i++){
				strTemp[i] = new String(mHeaders[i+1]); 
			}
			return strTemp.clone();  
		}	
		return null;
	}

	public boolean isFieldPresent(String strFieldName){
		for (int i=0;mHeaders != null && i<mHeaders.length;i++){
			if (strFieldName.equalsIgnoreCase(mHeaders[i])){
				return true;
			}
		}
		return false;
	}
	public void setColCount(int nNewColumnCnt){

		// GridManager.setColumnNumber also discards every row, so the view is rebuilt with only
		// the header row.
		mHeaders = new String[nNewColumnCnt];
		mHeadersInGrid = new String[nNewColumnCnt];
		for (int i=0;i<nNewColumnCnt;i++){
			mHeaders[i] = new String();
			mHeadersInGrid[i] = new String();
		}
		mGridManager.setColumnNumber(nNewColumnCnt);
		m_Scroll.initGrid(mGridManager.getRowNumber()+1,nNewColumnCnt);
		m_iCurrentCol = 1;	
	}

	public void scrollToLastRow(){
		m_Scroll.scrollToRow(getRowCount()-1);
		m_Scroll.invalidate();
	}
	public void setColumnsAutosize(Boolean bAutosize){
		
	}
	public void setHeader(int iCol, String strText){
		MobileOrderApp.gLogger.putt("setHeader: %d (%s)\n", iCol,strText);
		mHeaders[iCol] = new String(strText);
		prepareHeadersInGrid();
		mGridManager.setHeader(iCol, strText);
	}

	public void setHeaders(String strHeaders[],boolean bClear){
		// Comparison is case-insensitive against the unquoted copy, so a change in case alone does
		// not reapply headers.
		if (isHeaderDifferent(strHeaders)==false){
			return;
		}
		MobileOrderApp.gLogger.putt("setHeaders\n");
		for (String column:strHeaders){
			MobileOrderApp.gLogger.putt("column: %s\n", column);
		}
		mHeaders = strHeaders.clone();    
		// Quoting makes the names usable as SQL identifiers, e.g. Unit Price is stored as "Unit
		// Price".
		for (int i=0;i<mHeaders.length;i++){
			if (mHeaders[i].contains(" ") || mHeaders[i].contains("-")){
				mHeaders[i] = "\"" + mHeaders[i] + "\"";
			}
		}
		mHeadersInGrid = strHeaders.clone();    
		int iOldColNum = mGridManager.getColumnNumber();
		// Both calls reset GridManager's rows to none whatever bClear says; bClear only forces the
		// view to be rebuilt when the column count is unchanged.
		mGridManager.setColumnNumber(strHeaders.length);
		mGridManager.setHeaders(strHeaders);
		if (bClear || iOldColNum != strHeaders.length ){
			m_Scroll.initGrid(mGridManager.getRowNumber()+1,strHeaders.length);
			m_iCurrentCol = 1;
		}
	}

	public boolean isHeaderDifferent(String[] strHeaders){
		if (mHeadersInGrid == null){
			return true;
		}
		if (strHeaders.length != mHeadersInGrid.length){
			return true;
		}
		for (int i=0;i<mHeadersInGrid.length;i++){
			if (mHeadersInGrid[i].equalsIgnoreCase(strHeaders[i]) == false){
				return true;
			}
		}
		return false;
	}

	public void resetHeader(){
		mHeaders = null;    
		mHeadersInGrid = null;
		mGridManager.resetHeader();
	}

	public void setColumnHidden(String strColumnName,boolean bHidden){
		// Unknown names are ignored.
		int iPos = getColumnByName(strColumnName);
		if(iPos != -1){
			m_Scroll.setColumnHidden(iPos,bHidden);
		}
	}

	public void setColumnsHidden(String strColumnsNames[]){
		if (strColumnsNames != null){
			for(String column:strColumnsNames){
				setColumnHidden(column,true);
			}
		}
	}

	private int getColumnByName(String strName){
		String strTemp = strName;
		// headers containing spaces or hyphens are stored quoted
		if (strName.contains(" ") || strName.contains("-") ){
			strTemp = "\"" + strTemp + "\"";
		}
		if (mHeaders != null){
			for (int i=0;i<mHeaders.length;i++){
				// The match is exact and case-sensitive, unlike isHeaderDifferent.
				if (mHeaders[i].contentEquals(strTemp)){
					return i;
				}
			}	
		}
		return -1;
	}
	public int getRowCount(){
		return mGridManager.getRowNumber();	
	}
	public boolean isEmpty(){
		return (mGridManager.getRowNumber() > 0) ? false : true;
	}

	public int getColCount(){
		return mGridManager.getColumnNumber();	
	}

	public  String getText(int iRow, int iCol){
		return mGridManager.getData(iRow,iCol);
	}
	public void setText(int iRow, int iCol, String strText){
			mGridManager.setData(iRow, iCol, strText);
			// iRow is a data index; the view row is iRow+1 because of the header line.
			m_Scroll.recalculateColumn(iRow+1, iCol);
			m_Scroll.invalidate();
	}
	public void setImage(int iRow, int iCol, String strImagename){
		// GridManager.setImage only logs, and no repaint is requested here.
		mGridManager.setImage(iRow, iCol, strImagename);
		m_Scroll.recalculateColumn(iRow+1, iCol);
	}
	public int	getSelectedRow(){
		return m_Scroll.getSelectedRow();
	}
	public int	getSelectedCol(){
		return m_Scroll.getSelectedCol();
	}
	public void	setSelectedRow(int iRow){
		m_Scroll.setSelectedRow(iRow);
		m_Scroll.invalidate();
	}

	public String getImage(int iRow, int iCol){
		return mGridManager.getImage(iRow, iCol);
	}
	public String getCurrentListname(){
		return mGridName;	
	}
	public void	setCurrentListname(String strNewListName){
		mGridName = strNewListName;
	}
	public void	setTextSize(int iTextSize){
		m_Scroll.setTextSize(iTextSize);
	}
	
	public int getEmptyRow(){
		// GridManager returns the stored index value of the first blank row. When there is none,
		// the data row count is returned, the position a new row would take.
		int iRow = mGridManager.getEmptyRow();
		if (iRow == -1){
			iRow = mGridManager.getRowNumber();
		}
		return iRow;
	}
	public  void addRow(boolean bScroll){
		MobileOrderApp.gLogger.putt("addRow\n");
		mGridManager.addRow();
		m_Scroll.addRow();
		m_iCurrentCol = 1;
		// With the header offset, the row count equals the view row of the row just added, e.g.
		// three rows means view row 3 holds data row 2.
		m_iCurrentRow = mGridManager.getRowNumber();
		MobileOrderApp.gLogger.putt("currentRow: %d\n",m_iCurrentRow);
		m_Scroll.setFocusedCol(m_iCurrentCol);
		m_Scroll.setFocusedRow(m_iCurrentRow);
		if (bScroll){
			scrollToLastRow();
		}
	}

	public  void addColumn(String strColumn){
		MobileOrderApp.gLogger.putt("addColumn\n");
		// Only the view gains a column; GridManager's column count and headers stay as they are.
		m_Scroll.addColumn();
		m_Scroll.setFocusedCol(m_iCurrentCol);
		m_Scroll.setFocusedRow(m_iCurrentRow);
		scrollToLastRow();
	}
	

	public  void deleteRow(int iRow){
		MobileOrderApp.gLogger.putt("deleteRow %d\n" ,iRow);
		mGridManager.removeRow(iRow);
		// Keeps the current view row within the smaller grid.
		if (m_iCurrentRow > mGridManager.getRowNumber()){
			m_iCurrentRow = mGridManager.getRowNumber();
		}
		m_Scroll.removeRow(iRow);
		m_Scroll.invalidate();
	}
	public  int getCurrentRow(){
		return m_iCurrentRow;
	}
	public  void setCurrentRow(int iCurrentRow){
		m_iCurrentRow  = iCurrentRow;
		MobileOrderApp.gLogger.putt("setCurrentRow:%d\n", iCurrentRow);
		m_Scroll.setFocusedRow(m_iCurrentRow);
		
	}
	public  void setCurrentCol(int iCurrentCol){
		m_iCurrentCol = iCurrentCol;
		m_Scroll.setFocusedCol(m_iCurrentCol);
	}
	public  int getCurrentCol(){
		return m_iCurrentCol;
	}
	public int findText(String strText, int iCol){
		int iRow = -1;
		// Returns the first exact match from the top, or -1 if none.
		for (int i=0;i<mGridManager.getRowNumber();i++){
			if (i>=0 && strText.contentEquals(mGridManager.getData(i, iCol))){
				iRow = i;
				break;
			}
		}
		return iRow;
	}

	public int findTextLast(String strText, int iCol){
		int iRow = -1;
		// Searches bottom-up and returns the last match; a negative column gives -1 without
		// searching.
		if (iCol >= 0){
			for (int i=mGridManager.getRowNumber()-1;i>=0;i--){
				if (strText.contentEquals(mGridManager.getData(i, iCol))){
					iRow = i;
					break;
				}
			}
		}
		return iRow;
	}

	public void close(){
		mGridName ="";
		mGridManager.closeGrid();
	}
	public  void  refresh(){
		m_Scroll.recalculateGrid();
	}
	public  void  allowEditing(boolean bAllow){
		m_Scroll.allowEditing(bAllow);
	}
	public  void  setFreezeHeaderLine(boolean bFreeze){
		m_Scroll.setFreezeHeaderLine(bFreeze);
	}
	public boolean isInEditMode(){
		return m_Scroll.isInEditMode();
	}
	public  void insertIntoEditCell(String strText){
		m_Scroll.insertIntoEditCell(strText);
	}
	public void stopEdit(){
	}
	public void setIM(InputMethodManager iMGR){
		m_Scroll.iMgr = iMGR;
	}

	public  View getView(){
		return m_Scroll;
	}

	public void setTitleHeight(int iHeight){
		m_Scroll.setTitleHeight(iHeight);	
	}

	public void setWindow(Window wnd){
		window = wnd;
	}

	@Override
	public String getCellText(int iRow, int iCol) {
		// View row 0 shows the quoted header names. Other rows come from data row iRow-1, whose
		// column 0 GridManager replaces with the 1-based position, so stored indexes 1, 3 show as
		// 1, 2.
		if (iRow == 0 && mHeaders != null){
			return mHeaders[iCol];		
		}

		String Row[] = mGridManager.getRow(iRow-1);
		// Rows past the data, or no data at all, read as empty text.
		if (Row == null){
			return "";
		}
		return Row[iCol];
	}

	@Override
	public String[] getRow(int iRow) {
		// Row 0 gives the unquoted headers for drawing; a negative row, or row 0 before headers
		// are set, gives null.
		if (iRow == 0 && mHeadersInGrid != null){
			return mHeadersInGrid;		
		}
		if (iRow > 0){
			String strRow[] = mGridManager.getRow(iRow-1);
			return strRow;
		}
		return null;
	}
	@Override
	public void setCellText(String strText, int iRow, int iCol) {
		// Converts the view row to a data row; GridManager also writes the value to the database.
		mGridManager.setData(iRow-1, iCol, strText);
		
	}
	@Override
	public Drawable getCellImage(int iRow, int iCol) {
		
		return null;
	}
	@Override
	public int getTop() {
		// Throws unless setWindow has been called first; the value is the top of the window's
		// content area.
		int contentViewTop=
		    window.findViewById(android.R.id.content).getTop();
		return contentViewTop;
	}
	public String[] selectRow(String strWhere){
		String strRes[] = null;
		// strWhere is passed on as SQL condition text; only the first matching row is returned, or
		// null when select gives null.
		ArrayList<String[]> listRes = mGridManager.selectRows("*", strWhere);
		if (listRes != null){
			strRes =listRes.get(0);
		}
		return strRes;
	}

}
