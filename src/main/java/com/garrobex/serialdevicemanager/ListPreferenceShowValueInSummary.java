/*
 * A list preference that shows the label of the chosen entry as its summary.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** A list preference whose summary is the chosen entry. */
public class ListPreferenceShowValueInSummary extends ListPreference {
    public ListPreferenceShowValueInSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        // getEntry is null when no value is set or the value matches no entry, and then the
        // ordinary summary is used.
        return entry != null ? entry : super.getSummary();
    }
}
