/*
 * Builds a settings screen that shows one PAC bar preference per format stored in the PAC profile,
 * and opens the wizard activity that edits those formats. addProfilePreferences reads the profile
 * through PACSProfileEngine and fills the "nf4_pac_profile" category. launchPacWizard starts the
 * wizard with request code 55 and the device address set through setConnectedDeviceAddress. When
 * that request returns, onActivityResult empties the category and rebuilds it, so the list shows
 * what the wizard saved.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.util.Xml;

import com.garrobex.serialdevicemanager.PacsBitStartAndCountBarPreference;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;

import java.util.ArrayList;

public class NF4PacSettingsFragmentSDM extends PreferenceFragment implements NF4PAcSettingsActivitySDM.OnBackPressedListener {
    public static String wizardPrefKey = "pref_nf4_pac_wizard";
    private Preference wizardPref;
    PreferenceCategory pacCategory;
    String connectedDeviceAddress;

    /**
     * Reloads the profile before reading it, so formats saved by the wizard are picked up. Each
     * format gets a fresh XML attribute set, which is closed once its preference is built. A
     * 26-bit format, for example, is titled "PAC 26-bit" and starts with that format's start bit
     * and bit count. An empty or null format list adds nothing and is only logged.
     */
    private void addProfilePreferences() {
        PACSProfileEngine pe = PACSProfileEngine.getInstance(getActivity());
        pe.loadProfile();
        ArrayList<BaseFormat> pf = pe.m_profile.getFormats();
        if (pf != null && pf.size() > 0) {
            for (BaseFormat pr : pf) {
                XmlResourceParser parser = getResources().getXml(R.xml.start_bit_bit_count_attr);
                AttributeSet attrs = Xml.asAttributeSet(parser);
                PacsBitStartAndCountBarPreference pacsPref = new PacsBitStartAndCountBarPreference(getActivity(), attrs, pr.getBitType());
                parser.close();
                SdmHandler.gLogger.putt("SettingsFragment.initNF4PacsPref %d\n", pr.getBitType());
                pacsPref.setStartBit(pr.getStartBit());
                pacsPref.setBitCount(pr.getBitCount());
                SdmHandler.gLogger.putt("SettingsFragment.Start_bit %d\n", pr.getStartBit());
                SdmHandler.gLogger.putt("SettingsFragment.BitCount %d\n", pr.getBitCount());
                pacsPref.setTitle("PAC " + pr.getBitType() + "-bit");
                pacCategory.addPreference(pacsPref);
            }
        } else {
            SdmHandler.gLogger.putt("SettingsFragment.initNF4PacsPref no profiles!!!\n");
        }
    }
    /**
     * Must be called before launchPacWizard, or the wizard receives a null address and skips its
     * user-data posting check.
     */
    public void setConnectedDeviceAddress(String connectedDeviceAddress) {
        this.connectedDeviceAddress = connectedDeviceAddress;
    }

    public void launchPacWizard() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("connected_device_address", connectedDeviceAddress);
        intent.setComponent(new ComponentName(getActivity().getPackageName(),
                NF4PacWizardActivity.class.getName()));
        // Request code 55 must match the check in onActivityResult, or the list is not rebuilt
        // after the wizard closes.
        startActivityForResult(intent, 55);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 55) {
            if (pacCategory != null)
                pacCategory.removeAll();
            addProfilePreferences();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.nf4_pac_profile);
        // Looked up after addPreferencesFromResource because the category only exists once the XML
        // is inflated.
        pacCategory = (PreferenceCategory) findPreference("nf4_pac_profile");
        wizardPref = findPreference(wizardPrefKey);
        addProfilePreferences();

    }
    @Override
    public void onBackPressed() {
        getActivity().finish();
    }
}
