/*
 * Hosts the data-filter settings screen and keeps its preferences in step with the filtering
 * engine, reached through SdmSingleton and DataFilterSingleton. onCreate loads the saved values,
 * inflates the preference XML and wires the checkboxes so that "see as new" and "never post
 * duplicates" exclude each other, each showing its own companion preference in the category. The
 * field values are written back by saveSettings when the host activity reports a back press. While
 * the fragment is resumed, onSharedPreferenceChanged refreshes summaries, and onStop asks the
 * engine to reopen its filter. The tag-filter button opens a manager activity, and the filter
 * summary is recounted when it returns.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManagerActivity;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.Locale;

public class DataFilterSettingsFragmentSDM extends PreferenceFragment implements
        DataFilterSettingsActivitySDM.OnBackPressedListener,
        SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * In-memory copies of the checkbox states; the listeners update them and saveSettings stores
     * them.
     */
    private boolean seeAsNew = true;
    private boolean noDupPostDb = false;
    private boolean ignoreAntennaSource = false;
    /**
     * Seconds before the same scan value is posted again; taken from the edit-text preference only
     * when saving.
     */
    private int seeAsNewValue = 0;

    /**
     * Kept as a string; "0" and "-1" both mean the length filter is off.
     */
    String allowLengthEquals = "0";

    Preference tagFiltersPref;
    CheckBoxPreference seeAsNewPref;
    CheckBoxPreference tagTypeFiltersPref;
    EditTextPreference seeAsNewValuePref;
    Preference clearCachePref;
    CheckBoxPreference ignoreAntennaPref;

    CheckBoxPreference noDupPostDbPref;


    /**
     * Each read uses the current field as its fallback, so missing keys keep the field defaults;
     * this must run before the fields set the checkboxes.
     */
    public void loadSettings() {
        SharedPreferences settings = getPreferenceManager().getSharedPreferences();
        noDupPostDb = settings.getBoolean("filter_never_post_dup_db_sdm", noDupPostDb);
        seeAsNew = settings.getBoolean("filter_see_as_new_sdm", seeAsNew);
        seeAsNewValue = settings.getInt("filter_see_as_new_value_sdm", seeAsNewValue);
        allowLengthEquals = settings.getString("pref_allow_length_equals", "0");
        ignoreAntennaSource = settings.getBoolean("pref_ignore_antenna_source_sdm", ignoreAntennaSource);
    }

    public void saveSettings() {
        SharedPreferences settings = getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("filter_see_as_new_sdm", seeAsNew);
        edit.putBoolean("filter_never_post_dup_db_sdm", noDupPostDb);
        edit.putBoolean("pref_ignore_antenna_source_sdm", ignoreAntennaSource);

        // The int goes under "filter_see_as_new_value_sdm", while the edit-text preference keeps
        // its text under its own key. Empty, null or non-numeric text saves 0: "abc" gives 0, "15"
        // gives 15.
        String value = seeAsNewValuePref.getText();
        if ((value != null) && (value.length() > 0)) {
            try {
                seeAsNewValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                seeAsNewValue = 0;
            }
        } else {
            seeAsNewValue = 0;
        }
        edit.putInt("filter_see_as_new_value_sdm", seeAsNewValue);
        // commit() writes synchronously, so the values are stored before onBackPressed finishes
        // the activity.
        edit.commit();
    }

    protected void showClearCacheDialog()
    {
        Integer size = getFilterSize2();
        // An empty list shows a toast instead of a dialog.
        if (size == 0 )
        {
            ToastSdm.toastInfo(getActivity(),"List is empty",Toast.LENGTH_SHORT);
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        
        alertDialogBuilder.setTitle("Clear cache");
        alertDialogBuilder.setMessage(String.format("Do you want to clear the list of duplicates tags filter (%d)?",size));
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog,which)-> {
            SdmSingleton.getInstance().clearDataInDataFilterEngine();
            // After clearing, the summary is rebuilt from a fresh count rather than set to zero.
            clearCachePref.setSummary(String.format("Clear list of Never post duplicate [%d]", getFilterSize2()));
        });

        alertDialogBuilder.setNegativeButton(android.R.string.no,(dialog,which)-> {});
        alertDialogBuilder.show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdmHandler.gLogger.putt("DataFilterSettingsFragment.onActivityResult:%d\n", requestCode);
        // Request code 1 is the one startTagFilterActivity uses; the filter counts may have
        // changed in that activity.
        if (requestCode == 1) {
            updateTagFiltersSummary(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before the XML, so the fields hold stored values when the checkboxes are set
        // below.
        loadSettings();

        addPreferencesFromResource(R.xml.preference_data_filter_sdm);

        PreferenceCategory pref = (PreferenceCategory) findPreference("filter_type_pref_category");

        noDupPostDbPref = (CheckBoxPreference) findPreference("pref_data_filter_no_dup_post_db_sdm");
        noDupPostDbPref.setChecked(noDupPostDb);

        // Checking "never post duplicates" clears "see as new", hides the seconds field, shows the
        // clear-cache entry and reopens the engine filter; unchecking only updates the field.
        // seeAsNewPref, seeAsNewValuePref and clearCachePref are assigned later in this method,
        // but before any user change can call this.
        noDupPostDbPref.setOnPreferenceChangeListener((pref1, value) -> {
            noDupPostDb = (boolean)value;
            if (noDupPostDb) {
                seeAsNew = false;
                seeAsNewPref.setChecked(false);
                pref.removePreference(seeAsNewValuePref);
                pref.addPreference(clearCachePref);
                SdmSingleton.getInstance().reopenDataFilter();
                clearCachePref.setSummary(String.format("Clear list of Never post duplicate [%d]", getFilterSize2()));
            }
            return true;
        });

        ignoreAntennaPref = (CheckBoxPreference) findPreference("pref_ignore_antenna_source_sdm");
        ignoreAntennaPref.setChecked(ignoreAntennaSource);
        ignoreAntennaPref.setOnPreferenceChangeListener((pref1, value) -> {
            ignoreAntennaSource = (boolean)value;
            return true;
        });

        seeAsNewPref = (CheckBoxPreference) findPreference("pref_data_filter_see_as_new_sdm");
        seeAsNewPref.setChecked(seeAsNew);

        // Mirror of the listener above: checking "see as new" clears "never post duplicates" and
        // shows the seconds field instead of the clear-cache entry.
        seeAsNewPref.setOnPreferenceChangeListener((pref1, value) -> {
            seeAsNew = (boolean)value;
            if (seeAsNew) {
                noDupPostDb = false;
                noDupPostDbPref.setChecked(false);
                pref.addPreference(seeAsNewValuePref);
                pref.removePreference(clearCachePref);
                SdmSingleton.getInstance().reopenDataFilter();
            }
            return true;
        });
        seeAsNewValuePref = (EditTextPreference) findPreference("pref_data_filter_see_as_new_value_sdm");
        // This summary uses the loaded int, not the text held by the edit-text preference.
        seeAsNewValuePref.setSummary("Post same scan value after: " + seeAsNewValue + " (sec)");


        EditTextPreference editTextPrefAllowScanLength = (EditTextPreference) findPreference("pref_allow_length_equals");

        // A stored value of 0 or -1 shows OFF; anything else, for example "12", shows "Allowed
        // scan length: 12".
        if (allowLengthEquals.equals("-1") || allowLengthEquals.equals("0")) {
            editTextPrefAllowScanLength.setSummary("Allowed scan length: OFF");
        } else {
            editTextPrefAllowScanLength.setSummary("Allowed scan length: " + allowLengthEquals);
        }

        clearCachePref = findPreference("pref_clear_cash_never_post_btn");
        clearCachePref.setOnPreferenceClickListener(preference -> {
            showClearCacheDialog();
            return true;
        });
        clearCachePref.setSummary(String.format(Locale.US, "Clear list of Never post duplicate [%d]", getFilterSize2()));
        // Initial visibility: with "see as new" on, the seconds field stays and clear-cache goes;
        // otherwise the seconds field goes, so clear-cache shows even when both checkboxes are
        // off.
        if (!seeAsNew)
            pref.removePreference(seeAsNewValuePref);
        else {
            pref.removePreference(clearCachePref);
        }
        tagFiltersPref = findPreference("pref_tag_filters_btn");
        tagFiltersPref.setOnPreferenceClickListener(preference -> {
            startTagFilterActivity();
            return true;
        });

        tagTypeFiltersPref = (CheckBoxPreference) findPreference("pref_tag_type_filters_enable_sdm");
        // The filter-table button is usable only while tag type filtering is checked; the same
        // rule is applied once at startup below.
        tagTypeFiltersPref.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean enable = (boolean) newValue;
            tagFiltersPref.setEnabled(enable);
            return true;
        });

        /**
         * Listener on Enable filter length to enable or disable the allowed scan length preference
         */
        CheckBoxPreference enableEditTextPrefAllowScanLength = (CheckBoxPreference) findPreference("pref_tag_enable_filter_by_length");
        enableEditTextPrefAllowScanLength.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean enableValueLengthFilter = (boolean) newValue;
            editTextPrefAllowScanLength.setEnabled(enableValueLengthFilter);
            return true;
        });


        tagFiltersPref.setEnabled(tagTypeFiltersPref.isChecked());
        
        updateTagFiltersSummary(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries react to changes only between this registration and the removal in onStop.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key without a preference on this screen gives null, which fails both instanceof
        // checks, so nothing changes.
        Preference pref = findPreference(key);
        showEntryInSummary(pref);
        if (pref instanceof EditTextPreference) {
            if (pref.getKey().equals("pref_data_filter_see_as_new_value_sdm")) {
                String newValue = ((EditTextPreference) pref).getText();
                // Unlike onCreate, this summary shows the raw text, including an empty string.
                pref.setSummary("Post same scan value after: " + newValue + " (sec)");
            } else if (pref.getKey().equals("pref_allow_length_equals")) {
                String newValue = ((EditTextPreference) pref).getText();
                if ("-1".equals(newValue) || "0".equals(newValue)) {
                    pref.setSummary("Allowed scan length: OFF");
                } else {
                    pref.setSummary("Allowed scan length: " + newValue);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // reopenDataFilter is called on every stop, whether or not any setting changed.
        SdmSingleton.getInstance().reopenDataFilter();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((DataFilterSettingsActivitySDM)getActivity()).setOnBackPressedListener(this);

    }
    
    
    int getFilterSize2()
    {
        // The engine's duplicate-list size, read through SdmSingleton on each call.
        return SdmSingleton.getInstance().getFilterSize();
    }
    
    
    private void showEntryInSummary(Preference pref) {
        if (pref instanceof ListPreferenceShowValueInSummary) {
            pref.setSummary(((ListPreferenceShowValueInSummary) pref).getEntry());
        }
    }

    void startTagFilterActivity()
    {
        Intent newIntent = new Intent(getActivity(), FilterTableManagerActivity.class);
        // Request code 1 brings control back to onActivityResult, which refreshes the tag filter
        // summary.
        startActivityForResult(newIntent, 1);
    }

    @Override
    public void onBackPressed() {
        // Saves the fields before finishing the host activity; saveSettings uses commit, so the
        // values are stored first.
        saveSettings();
        getActivity().finish();
    }

    /**
     * Each count adds the enabled exact filters to the enabled starts-with filters: 2 enabled
     * IGNORE plus 1 enabled IGNORE_START_WITH gives "Block:3".
     */
    void updateTagFiltersSummary(boolean readFilters) {
        DataFilterSingleton dataFilter = DataFilterSingleton.getInstance(getActivity());

        long ignMax = dataFilter.getFilterCount(FilterMode.IGNORE);
        long ignCur = dataFilter.getFilterEnabledCount(FilterMode.IGNORE);
        long allowMax = dataFilter.getFilterCount(FilterMode.ALLOW);
        long allowCur = dataFilter.getFilterEnabledCount(FilterMode.ALLOW);

        long ignInc = dataFilter.getFilterEnabledCount(FilterMode.IGNORE_START_WITH);
        long allowInc = dataFilter.getFilterEnabledCount(FilterMode.ALLOW_START_WITH);

        // The log line shows total and enabled counts for exact filters only; the summary below
        // uses enabled counts alone.
        String logMessage = String.format("Block:[%d]%d Allow:[%s]%d", ignMax, ignCur, allowMax, allowCur);
        SdmHandler.gLogger.putt("DataFilterSettingsFragment.updateTagFiltersSummary\n%s\n", logMessage);

        String entryValues;

        entryValues = String.format("Block:%d Allow:%d", ignCur + ignInc, allowCur + allowInc);
        tagFiltersPref.setSummary(entryValues);
    }
    
}
