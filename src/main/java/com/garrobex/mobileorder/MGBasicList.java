/*
 * Extends MGUniversalList with an upload status, a row number and a version. It also exposes the
 * list name and sequence number, which come from the parent class because they are not declared
 * here.
 */
package com.garrobex.mobileorder;

public class MGBasicList extends MGUniversalList
{
	private static final long serialVersionUID = 4958380551143672199L;
	
	public static final int STATUS_UNDEFINED	= 0;
	public static final int STATUS_NOTUPLOADED	= 1;
	public static final int STATUS_WAITING = 2;
	public static final int STATUS_UPLOADING = 3;
	public static final int STATUS_UPLOADED	= 4;
	public static final int STATUS_FAIL	= 5;
	public static final int STATUS_SERVER_ERROR	= 6;
	public static final int STATUS_DISCARDED = 7;
	public static final int STATUS_EDITING = 8;
	public static final int STATUS_CONNECTION_BROKEN = 9;

	private static final String[] STATUS_TEXT = 
		new String[] {"Undefined",
						"New",
						"Waiting for upload",
						"Uploading",
						"Uploaded",
						"Upload blocked",
						"Server error",
						"Discarded",
						"Editing",
						"Connection broken"};

	private int m_iListStatus = 0;
	private int m_iListRowNumber = 0;
	/**
	 * Only read in this class, through getListVersion.
	 */
	protected int m_iVersion = 0;
	
	public int getM_seqNumb ()
	{
		return m_seqNumb;
	}
	public void setM_seqNumb (int seqNumb) 
	{
		m_seqNumb = seqNumb;
	}
	
	/**
	 * iStatus must be 0 to 9, or the array access throws. For example, STATUS_FAIL (5) gives
	 * "Upload blocked".
	 */
	static public final String getStatusString (int iStatus)
	{
		return STATUS_TEXT[iStatus];
	}

	public void setListName (String strListName)
	{
		m_strListName = strListName;
	}
	public String getListName()
	{
		return m_strListName;
	}
	/**
	 * Both the setter and the getter log the status on every call.
	 */
	public void setListStatus (int iListStatus)
	{
		MobileOrderApp.gLogger.putt("setListStatus %d\n",iListStatus);
		m_iListStatus = iListStatus;
	}
	
	public int getListStatus ()
	{
		MobileOrderApp.gLogger.putt("getListStatus %d\n",m_iListStatus);
		return m_iListStatus;
	}
	
	public void setListRowNumber (int iListRowNumber)
	{
		m_iListRowNumber = iListRowNumber;
	}
	public int getListRowNumber ()
	{
		return m_iListRowNumber;
	}
	public int getListVersion ()
	{
		return m_iVersion;
	}
}
