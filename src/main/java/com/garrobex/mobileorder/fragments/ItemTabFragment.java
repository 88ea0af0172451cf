/*
 * Base class for item tab pages; its defaults (no data, always ready, no lock or overwrite, zero
 * locked quantity) apply until a subclass overrides them.
 */
package com.garrobex.mobileorder.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ItemTabFragment extends Fragment {
	
	public Bundle getData() {
		return null;
	}
	
	public boolean isDataReady() {
		return true;
	}

	public boolean isbAllowOverwrite() {
		return false;
	}

	public boolean isbLock() {
		return false;
	}
	
	public int getiLockedQty() {
		return 0;
	}
	
	public boolean isbAllowLock() {
		return false;
	}
}
