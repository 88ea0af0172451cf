/*
 * Callbacks a grid view uses to read and write cells, fetch images and find its top offset.
 */
package com.garrobex.mobileorder;

import android.graphics.drawable.Drawable;

public interface GridCallback {
	String getCellText(int iRow, int iCol);
	String[] getRow(int iRow);
	void setCellText(String strText, int iRow, int iCol);
	Drawable getCellImage(int iRow,int iCol);
	int getTop();
}
