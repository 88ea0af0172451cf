/*
 * A TimerTask base class that holds a string payload for subclasses and a lock flag that
 * subclasses raise and clear, which any caller can read.
 */
package com.garrobex.mobileorder;

import java.util.TimerTask;

public abstract class MOTimerTask extends TimerTask {

	protected String m_strData;
	
	private boolean m_bLock = false;
	
	public void setData(String strData) {
		
		m_strData = strData;
		
	}
	
	protected void lock() {
		
		m_bLock = true;
		
	}
	
	protected void unlock() {
		
		m_bLock = false;
		
	}
	
	public boolean isLocked() {
		
		return m_bLock;
		
	}
	
}
