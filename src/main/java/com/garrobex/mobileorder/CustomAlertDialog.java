/*
 * Extends AlertDialog.Builder with a string and an int that callers can attach and read back,
 * defaulting to empty and zero; the dialog itself never uses them.
 */
package com.garrobex.mobileorder;

import android.app.AlertDialog;
import android.content.Context;

public class CustomAlertDialog extends AlertDialog.Builder
{
    private int m_iUserInfo = 0;
    private String m_strUserText = "";

    protected CustomAlertDialog(Context context)
    {
        super(context);
    }

    public void setUserText(String strUserText)
    {
        m_strUserText = strUserText;
    }

    public String getUserText()
    {
        return m_strUserText;
    }

    public void setUserInfo(int iUserInfo)
    {
        m_iUserInfo = iUserInfo;
    }

    public int getUserInfo()
    {
        return m_iUserInfo;
    }
}
