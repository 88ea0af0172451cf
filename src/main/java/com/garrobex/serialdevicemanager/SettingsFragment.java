/*
 * Builds a preference screen in code from the scanner settings of one address, with extra entries
 * for NF4 devices, device type 5 and DX1 devices. No preference is persisted. onPreferenceChange
 * copies each edit into the held ScannerParams and stores them through SdmSingleton, while llrp_
 * keys go to setLlrp and on to SioLLRP. The static show methods toast on the fragment kept between
 * onResume and onPause, and they log the text in every case.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.Toast;

import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.llrp.LLRP_OCTANE_TYPE;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.llrp.LlrpParams;
import com.garrobex.serialdevicemanager.settings.NF4PAcSettingsActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.Locale;

/**
 * Settings of one scanner (its ScannerParams, set with setScannerSettings), and the screen where
 * the results of tag writes and locks of that scanner are shown.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Set only while a fragment is resumed, so static reports toast only on a visible screen.
     */
    private static SettingsFragment instance;
    String address;
    ScannerParams params;

    public static SettingsFragment newInstance(String address) {
        SettingsFragment f = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("address", address);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The address is read from the arguments, which newInstance sets and the framework
        // restores when the fragment is recreated.
        address = getArguments().getString("address");
        SdmHandler sdm = SdmSingleton.getInstance();
        params = sdm.getScannerSettings(address);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(screen);
        // With no settings for the address, the screen stays empty apart from its title.
        if (params == null) {
            screen.setTitle("Unknown device");
            return;
        }
        list(screen, "epc_posting_format", "EPC posting format", Constants.DATA_POSTING_FORMAT_LIST, params.epc_posting_format);
        list(screen, "userdata_posting_format", "User data posting format", Constants.USER_DATA_POSTING_FORMAT_LIST, params.userdata_posting_format);
        check(screen, "show_batt", "Show battery level", params.show_batt);
        check(screen, "bBeep", "Beep", params.bBeep);
        check(screen, "rfid_constant_read", "Constant read", params.rfid_constant_read);
        // Power is edited as text; onPreferenceChange parses it and rejects anything that is not a
        // number.
        EditTextPreference power = add(screen, new EditTextPreference(getActivity()), "rfid_reader_power", "RFID reader power");
        power.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        power.setText(String.valueOf(params.rfid_reader_power));
        power.setSummary(String.valueOf(params.rfid_reader_power));
        // An unknown address gives no device and an empty name. The LLRP entries below are then
        // skipped.
        SioDevice dev = sdm.getKnownDeviceList().get(address);
        String name = dev != null ? dev.getDeviceName() : "";
        if (ScannerHandler.isDeviceNF4(name))
            add(screen, new Preference(getActivity()), "nf4_pacs", "NF4 PACS profile").setIntent(
                    new Intent(getActivity(), NF4PAcSettingsActivitySDM.class).putExtra("address", address));
        if (dev != null && dev.getDeviceType() == 5) {
            LlrpParams llrp = dev.getLlrpReaderParams();
            list(screen, "llrp_type", "LLRP reader", names(LLRP_TYPE.values()), llrp.llrpType.name());
            list(screen, "llrp_octane_type", "Octane reports", names(LLRP_OCTANE_TYPE.values()), llrp.octaneLlrpType.name());
            EditTextPreference rssi = add(screen, new EditTextPreference(getActivity()), "llrp_rssi", "Lowest RSSI (dBm)");
            // Only antenna 1's threshold is shown. setLlrp writes one value into every slot, so
            // edits made here keep all slots equal.
            rssi.setText(String.valueOf(llrp.iRssiThreshold[1]));
            rssi.setSummary(rssi.getText());
            StringBuilder enabled = new StringBuilder();
            // Index 0 is skipped, so antennas are numbered 1 to 31. For example, with 1 and 3
            // enabled the text is "1,3".
            for (int ant = 1; ant < 32; ant++) if (llrp.bAntennaEnabled[ant]) enabled.append(enabled.length() > 0 ? "," : "").append(ant);
            EditTextPreference antennas = add(screen, new EditTextPreference(getActivity()), "llrp_antennas", "Enabled antennas");
            antennas.setText(enabled.toString());
            antennas.setSummary(antennas.getText());
        }
        if (ScannerHandler.isDeviceDX1(name))
            add(screen, new Preference(getActivity()), "write_fdx_hdx", "Write FDX/HDX tag").setIntent(
                    new Intent(getActivity(), WriteForDX1FDXHDXActivity.class).putExtra("address", address));
    }

    /**
     * Enum constant names in declaration order. They serve as both entries and entry values, so
     * valueOf turns the chosen one back into the constant.
     */
    static String[] names(Enum<?>[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = values[i].name();
        return names;
    }

    <T extends Preference> T add(PreferenceScreen screen, T pref, String key, String title) {
        pref.setKey(key);
        pref.setTitle(title);
        // Not persistent: the values live in ScannerParams and LlrpParams, not in shared
        // preferences.
        pref.setPersistent(false);
        pref.setOnPreferenceChangeListener(this);
        screen.addPreference(pref);
        return pref;
    }

    void list(PreferenceScreen screen, String key, String title, String[] values, String value) {
        ListPreference pref = add(screen, new ListPreference(getActivity()), key, title);
        pref.setEntries(values);
        pref.setEntryValues(values);
        // The value must equal one of the entries for the list to preselect it.
        pref.setValue(value);
        pref.setSummary(value);
    }

    void check(PreferenceScreen screen, String key, String title, boolean value) {
        add(screen, new CheckBoxPreference(getActivity()), key, title).setChecked(value);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object value) {
        // llrp_ keys match no case here and fall through to setLlrp below.
        switch (pref.getKey()) {
            case "epc_posting_format": params.epc_posting_format = (String) value; break;
            case "userdata_posting_format": params.userdata_posting_format = (String) value; break;
            case "show_batt": params.show_batt = (Boolean) value; break;
            case "bBeep": params.bBeep = (Boolean) value; break;
            case "rfid_constant_read": params.rfid_constant_read = (Boolean) value; break;
            case "rfid_reader_power":
                try {
                    params.rfid_reader_power = Integer.parseInt(((String) value).trim());
                } catch (NumberFormatException e) {
                    ToastSdm.toastInfo(getActivity(), "Power must be a number", Toast.LENGTH_SHORT);
                    // Returning false rejects the edit, so the field keeps its old value and
                    // nothing is stored.
                    return false;
                }
                break;
        }
        // LLRP keys return here, so ScannerParams are not stored again for them.
        if (pref.getKey().startsWith("llrp_")) return setLlrp(pref, (String) value);
        // Checkbox summaries are left alone; list and text entries show the new value.
        if (!(value instanceof Boolean)) pref.setSummary(value.toString());
        SdmSingleton.getInstance().setScannerSettings(address, params);
        return true;
    }

    /** LLRP reader kind, RSSI threshold (all antennas) and enabled antennas ("1,2"), saved and applied. */
    boolean setLlrp(Preference pref, String value) {
        // Works on the known device's LlrpParams object. The llrp_ entries are only added when
        // that device was found, and the lookup is repeated at each edit.
        LlrpParams llrp = SdmSingleton.getInstance().getKnownDeviceList().get(address).getLlrpReaderParams();
        try {
            switch (pref.getKey()) {
                case "llrp_type": llrp.llrpType = LLRP_TYPE.valueOf(value); break;
                case "llrp_octane_type": llrp.octaneLlrpType = LLRP_OCTANE_TYPE.valueOf(value); break;
                case "llrp_rssi":
                    // One threshold fills every slot of the array, index 0 included.
                    java.util.Arrays.fill(llrp.iRssiThreshold, Integer.parseInt(value.trim()));
                    break;
                case "llrp_antennas":
                    boolean[] enabled = new boolean[32];
                    // For example, "1, 3" sets indices 1 and 3. A number outside 0..31, a
                    // non-number or an empty string throws, is caught, and rejects the whole edit,
                    // keeping the old mask.
                    for (String ant : value.split(",")) enabled[Integer.parseInt(ant.trim())] = true;
                    llrp.bAntennaEnabled = enabled;
                    break;
            }
        } catch (RuntimeException e) {
            ToastSdm.toastInfo(getActivity(), "Not a valid value: " + value, Toast.LENGTH_SHORT);
            return false;
        }
        pref.setSummary(value);
        // The params are registered, then written to storage, then their antenna enables and
        // thresholds are pushed to a running reader. A running reader keeps the clone it was
        // started with, so the reader type takes effect on the next connectLLRP.
        SioLLRP.getInstance().updateLlrpParams(llrp);
        SioLLRP.getInstance().saveLlrpParams();
        SioLLRP.getInstance().setThresholds(address);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so a report arriving afterwards does not toast on a paused
        // screen.
        instance = null;
        super.onPause();
    }

    static void show(String address, String text) {
        // A null address, as sent for lock results, matches whichever fragment is showing.
        if (instance != null && instance.getActivity() != null && (address == null || address.equals(instance.address)))
            ToastSdm.toastInfo(instance.getActivity(), text, Toast.LENGTH_LONG);
        SdmHandler.gLogger.putt("SettingsFragment[%s]: %s\n", address, text);
    }

    /** Result of a tag write (message what: 127 EPC, 129 user data, 130 user data checked). */
    public static void showWriteResult(String address, int what, int result, String message) {
        // Any what other than 127 is labeled as user data, and a nonzero result shows its code.
        // For example, what 129 with result 2 gives "Write user data failed (2)" followed by the
        // message.
        show(address, String.format(Locale.US, "%s %s %s", what == 127 ? "Write EPC" : "Write user data",
                result == 0 ? "done" : "failed (" + result + ")", message));
    }

    public static void showTagArrived(String address, int what, int valid) {
        show(address, valid != 0 ? "Tag found, writing…" : "Tag not valid for writing");
    }

    public static void showLockTagResult(int result) {
        show(null, result == 0 ? "Tag locked" : "Lock tag failed (" + result + ")");
    }

    /**
     * state and progress do not appear in the text.
     */
    public static void updateWriteTagState(String address, int state, int progress) {
        show(address, "Writing tag…");
    }
}
