/*
 * Runs the common scanner settings screen: it loads preferences from an XML resource and wires
 * listeners that open explanatory dialogs, the system ringtone picker, other settings activities
 * or the system notification-channel settings. onCreate binds the preference rows and caches the
 * two scan-sound URIs in fields, and saveSoundFileName keeps those fields matched to the stored
 * values so the "nothing chosen yet" checks in the checkbox listeners see current data. Ringtone
 * picks return through onActivityResult under the same request code that was passed to
 * openRingtonePicker, and each is saved as a URI string in the default SharedPreferences. onResume
 * registers the fragment as a preference listener, rebuilds the filter and scan-modification
 * summaries, and copies the out-of-range channel's sound and vibration into the screen; onStop
 * unregisters the listener.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.genuine.ScannerTypeDetector;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.util.ArrayList;

public class CommonSettingsFragmentSDM extends PreferenceFragment
    implements
        SharedPreferences.OnSharedPreferenceChangeListener
{

    // request codes for ringtone pickers and the filter settings screen
    private static final int ACTIVITY_SET_RINGTONE_FOR_SCAN = 1;
    /**
     * These values do two jobs: openRingtonePicker uses them to choose which stored URI to
     * preselect, and they are the request code that onActivityResult switches on. The literals 1,
     * 2 and 4 passed elsewhere in this class must stay equal to these constants.
     */
    private static final int ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE = 2;
    /**
     * Used only as the request code for the filter screen. Its result is ignored; the filter
     * summary is rebuilt in onResume when the fragment comes back.
     */
    private static final int ACTIVITY_EDIT_FILTERS = 3;
    private static final int ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT = 4;

    /**
     * SharedPreferences keys. findPreference looks rows up by these strings, so each must match a
     * key in R.xml.common_scanners_pref_sdm.
     */
    public static String soundOnScanPref = "pref_sound_on_scan";
    public static String soundFileOnScanPref = "pref_sound_file_on_scan_sdm";
    public static String soundOnScanPresentPref = "pref_sound_on_scan_present";
    public static String soundFileOnScanPresentPref = "pref_sound_file_on_scan_present_sdm";
    public static String alarmOutOfRangeSoundEnablePref = "pref_alarm_out_of_range_sound_enable";
    public static String alarmOutOfRangeSoundPref = "pref_alarm_out_of_range_sound";
    public static String alarmOutOfRangeVibratePref = "pref_alarm_out_of_range_vibrate";
    public static String alarmOutOfRangePref = "pref_alarm_out_of_range";
    public static String scanAndConnectLastDevicePref = "pref_scan_and_connect_last_device";
    public static String enableBattPref = "pref_enable_batt";

    /**
     * Bound in onCreate and dereferenced by later listeners and lifecycle methods without null
     * checks, so onCreate must run before any of them.
     */
    private CheckBoxPreference soundOnScanPreference;
    private Preference soundFileOnScanPreference;
    private CheckBoxPreference soundOnScanPresentPreference;
    private Preference soundFileOnScanPresentPreference;
    private CheckBoxPreference alarmOutOfRangeSoundPreference;
    private CheckBoxPreference alarmOutOfRangePreference;
    private CheckBoxPreference alarmOutOfRangeVibratePreference;
    private CheckBoxPreference scanAndConnectLastDevicePreference;
    private CheckBoxPreference enableBattPreference;
    /**
     * Taken from SdmSingleton in onCreate; showOutOfRangeDialog uses it to reach the out-of-range
     * notification channel.
     */
    SdmHandler sdmHandler;
    /**
     * Cached copy of the stored scan-sound URI. An empty string means no sound has been picked,
     * and onCreate guarantees the field is never null.
     */
    String soundFileOnScanUri;
    String soundFileOnScanPresentUri;
    /**
     * Summaries of these two rows are rewritten by refreshSummaries on every resume.
     */
    Preference filterPreference;
    Preference scanModificationPreference;


    public void onDataChanged() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findPreference call below depends on the rows this resource defines.
        addPreferencesFromResource(R.xml.common_scanners_pref_sdm);

        soundOnScanPreference = (CheckBoxPreference) findPreference(soundOnScanPref);
        soundFileOnScanPreference = findPreference(soundFileOnScanPref);
        soundOnScanPresentPreference = (CheckBoxPreference) findPreference(soundOnScanPresentPref);
        soundFileOnScanPresentPreference = findPreference(soundFileOnScanPresentPref);
        alarmOutOfRangeSoundPreference = (CheckBoxPreference) findPreference(alarmOutOfRangeSoundEnablePref);
        alarmOutOfRangePreference = (CheckBoxPreference) findPreference(alarmOutOfRangePref);
        alarmOutOfRangeVibratePreference = (CheckBoxPreference) findPreference(alarmOutOfRangeVibratePref);
        scanAndConnectLastDevicePreference = (CheckBoxPreference) findPreference(scanAndConnectLastDevicePref);
        enableBattPreference = (CheckBoxPreference) findPreference(enableBattPref);

        sdmHandler = SdmSingleton.getInstance();

        // This is the default SharedPreferences store, which saveSoundFileName and
        // openRingtonePicker also read and write.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The null checks turn a missing value into "", so the later length() tests never hit
        // null.
        soundFileOnScanUri = mSharedPreferences.getString(soundFileOnScanPref, "");
        if (soundFileOnScanUri == null)
            soundFileOnScanUri = "";

        soundFileOnScanPresentUri = mSharedPreferences.getString(soundFileOnScanPresentPref, "");
        if (soundFileOnScanPresentUri == null)
            soundFileOnScanPresentUri = "";

        // Clicking the scan-sound row always opens the choose-or-default dialog. The device model
        // is passed because it changes both the message and the default files.
        soundFileOnScanPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference changedPreference) {
                showSoundOnScanDialog(Build.MODEL);
                return true;
            }
        });
        // Unlike the scan-sound row, the scan-present row goes straight to the ringtone picker
        // with no dialog.
        soundFileOnScanPresentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                                           public boolean onPreferenceClick(Preference changedPreference) {
                                                                        openRingtonePicker(ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT);
                                                                               return true;
                                                                           }
                                                                       });
        // The listener returns true, so the new value is stored even when the warning dialog
        // opens. The dialog's Cancel button then unchecks the box again.
        scanAndConnectLastDevicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference changedPreference, Object value) {
                if (value instanceof Boolean) {
                    Boolean mBoolean = (Boolean) value;
                    if (mBoolean != null)
                        if (mBoolean.booleanValue() == true)
                            showScanAndConnectDialog();
                }
                return true;
            }

        });
        // Turning the sound on prompts for a file only when none is stored yet. If a URI is
        // already cached, the box is simply checked.
        soundOnScanPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference changedPreference, Object value) {
                if (value instanceof Boolean) {
                    Boolean mBoolean = (Boolean)value;
                    if (mBoolean != null)
                        if (mBoolean.booleanValue() == true)
                        {
                            if (soundFileOnScanUri.length() == 0)//ничего не выбрано
                            {
                                showSoundOnScanDialog(Build.MODEL);
                            }
                        }
                }
                return true;
            }

        });

        // When no sound is stored yet, the connected devices are checked first. If any connected
        // device's name is classed as a combo scanner by ScannerTypeDetector, the picker opens
        // directly with code 4 (ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT); otherwise the explanatory
        // dialog is shown first. Example: with two connected devices, one of them a combo, the
        // picker opens at once.
        soundOnScanPresentPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference changedPreference, Object value) {
                if (value instanceof Boolean) {
                    Boolean mBoolean = (Boolean)value;
                    if (mBoolean != null)
                        if (mBoolean.booleanValue() == true)
                        {
                            if (soundFileOnScanPresentUri.length() == 0)//ничего не выбрано
                            {
                                //проверить наличие комбо сканера
                                ArrayList<SioDevice> list = DeviceListSingleton.getInstance().getConnectedList();
                                boolean bExistComboScanner = false;
                                if (list != null && list.size() > 0)
                                {
                                    // The loop does not break early. Once one match sets the flag,
                                    // later devices cannot clear it.
                                    for (SioDevice mDevice : list)
                                    {
                                        if (mDevice.getDeviceName() != null && ScannerTypeDetector.isComboScanner(mDevice.getDeviceName()))
                                        {
                                            bExistComboScanner = true;
                                        }
                                    }
                                }
                                if (bExistComboScanner == false)
                                {
                                    showSoundOnScanPresentDialog();
                                }
                                else {
                                    openRingtonePicker(4);
                                }
                            }
                        }
                }
                return true;
            }

        });

        SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load pref_sound_file_on_scan_sdm=%s\n", soundFileOnScanUri);
        // The summary shows the ringtone title resolved from the stored URI; an empty URI clears
        // the summary.
        if (soundFileOnScanUri.length() > 0)
        {
            Uri soundUri = Uri.parse(soundFileOnScanUri);
            Ringtone ring = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundUri);
            String title = ring.getTitle(getActivity().getApplicationContext());
            soundFileOnScanPreference.setSummary(title);
        } else {
            soundFileOnScanPreference.setSummary("");
        }
        SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load strSoundOnScanPresentUri=%s\n", soundFileOnScanPresentUri);
        if (soundFileOnScanPresentUri.length() > 0)
        {
            Uri soundUri = Uri.parse(soundFileOnScanPresentUri);
            Ringtone ring = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundUri);
            String title = ring.getTitle(getActivity().getApplicationContext());
            soundFileOnScanPresentPreference.setSummary(title);
        } else {
            soundFileOnScanPresentPreference.setSummary("");
        }
        // Toggling the out-of-range alarm shows or hides its sound and vibrate rows at once,
        // before the new value is stored.
        alarmOutOfRangePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference changedPreference, Object value) {
                if (value instanceof Boolean) {
                    setOutOfRangeOptionsEnabled((Boolean) value);
                }
                return true;
            }

        });
        // Enabling the battery option opens the low-battery channel settings (type 5). Disabling
        // it does nothing beyond storing the value.
        enableBattPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference changedPreference, Object value) {
                if (value instanceof Boolean) {
                    if ((Boolean) value) {
                        openNotificationChannelSettings(5);//SDM_Channel_low_battery
                    }
                }
                return true;
            }

        });
        // Enabling vibration opens the out-of-range channel settings, where vibration is actually
        // controlled. onResume later reads shouldVibrate back into this checkbox.
        alarmOutOfRangeVibratePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference changedPreference, Object value) {
                if (value instanceof Boolean) {
                    if ((Boolean)value) {
                        openNotificationChannelSettings(2);//SDM_Channel_out_of_range
                    }
                }
                return true;
            }

        });

        // Initial visibility comes from the stored flag. The default false hides the sound and
        // vibrate rows on first launch.
        boolean is_out_of_range_enabled = mSharedPreferences.getBoolean(alarmOutOfRangePref, false);
        setOutOfRangeOptionsEnabled(is_out_of_range_enabled);
        boolean is_out_of_range_sound_enabled = mSharedPreferences.getBoolean(alarmOutOfRangeSoundEnablePref,false);
        String is_out_of_range_sound_file = mSharedPreferences.getString(alarmOutOfRangeSoundPref, "");
        // The stored sound file counts only while its enable flag is set; otherwise it is treated
        // as empty, which clears the summary below. onResume may still replace this summary with
        // the channel's sound title.
        if (!is_out_of_range_sound_enabled)
        {
            is_out_of_range_sound_file = "";
        }

        // Enabling the alarm sound opens the out-of-range channel settings (type 2), so the sound
        // is chosen on the channel rather than in this screen.
        alarmOutOfRangeSoundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference changedPreference, Object value) {
                if (value instanceof Boolean) {
                    if ((Boolean) value == true) {
                        openNotificationChannelSettings(2);
                    }
                }
                return true;
            }

        });

        SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load pref_alarm_out_of_range_sound=%s\n", is_out_of_range_sound_file);
        if (is_out_of_range_sound_file.length() > 0)
        {
            Uri soundUri = Uri.parse(is_out_of_range_sound_file);
            Ringtone ring = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundUri);
            String title = ring.getTitle(getActivity().getApplicationContext());
            alarmOutOfRangeSoundPreference.setSummary(title);
        } else {
            alarmOutOfRangeSoundPreference.setSummary("");
        }

        // These literal keys must match rows in the XML resource, or the next line dereferences
        // null.
        filterPreference = findPreference("pref_filter_sdm_btn");
        filterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference changedPreference) {
                openFilterSettings();
                return true;
            }
        });
        scanModificationPreference = findPreference("pref_scan_modification_sdm_btn");
        scanModificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference changedPreference) {
                openScanModificationSettings();
                return true;
            }
        });
        // The triggers row is wired only when the common params enable it. Otherwise it is removed
        // from the "mobile_device_options" screen, which therefore must be its direct parent.
        SdmCommonParams mSdmParams = DeviceListSingleton.getInstance().getCommonParams();
        Preference sdmTriggersPreference = findPreference("pref_triggers_sdm_btn");
        if (mSdmParams.bEnableTriggersOption)
        {
            sdmTriggersPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference changedPreference) {
                    openTriggerSettings();
                    return true;
                }
            });
        }
        else {
            PreferenceScreen preferenceScreen = (PreferenceScreen)this.findPreference("mobile_device_options");
            preferenceScreen.removePreference(sdmTriggersPreference);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onStop, so the listener also stays active while the
        // fragment is paused.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
            .registerOnSharedPreferenceChangeListener(this);
        // Because this runs on every resume, summaries pick up changes made in the filter and
        // scan-modification activities as soon as the user returns.
        refreshSummaries();

        // The out-of-range channel is treated as the source of truth: its sound title replaces the
        // summary set in onCreate.
        NotificationManager mManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mNotificationChannel = mManager.getNotificationChannel("SDM_Channel_out_of_range");

        Uri sound = mNotificationChannel.getSound();
        if (sound != null)
        {
            Ringtone mNewRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound);
            String sound_file_on_out_of_rangePref = mNewRingtone.getTitle(getActivity().getApplicationContext());
            alarmOutOfRangeSoundPreference.setSummary(sound_file_on_out_of_rangePref);
            if (sound_file_on_out_of_rangePref == null)
            {
                sound_file_on_out_of_rangePref = "";
            }
            SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.sound_file_on_out_of_rangePref= %s\n%s\n", sound_file_on_out_of_rangePref, sound.toString());
        }
        // The checkbox mirrors the channel's vibration setting and overrides any stored value on
        // each resume. setChecked does not call the change listener, so this sync does not reopen
        // the channel settings.
        boolean is_alarm_vibrate_enable = mNotificationChannel.shouldVibrate();
        if (alarmOutOfRangeVibratePreference != null)
        {
            alarmOutOfRangeVibratePreference.setChecked(is_alarm_vibrate_enable);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
            .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Has no body. Summaries are refreshed in onResume instead of per change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    }

    private void openTriggerSettings() {
        startActivity(new Intent(getActivity(), TriggerSettingsActivitySDM.class));
    }

    /**
     * The dialog cannot be dismissed by touching outside it, so the user must press a button. OK
     * keeps the already stored true value, and Cancel reverts the row through setChecked(false).
     */
    private void showScanAndConnectDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);
        alert.setTitle("Scan and connect last device");
        alert.setMessage("Note: Enabling this option will create use more battery on this device, since it constantly searches for previously a connected device when that device is not Bluetooth connected.");

        alert.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        scanAndConnectLastDevicePreference.setChecked(false);
                    }
                });
        alert.create().show();
    }

    /**
     * Detaches the sound and vibrate rows from the root screen or reattaches them, so both must be
     * direct children of it. Adding or removing a row here does not change its stored value.
     */
    private void setOutOfRangeOptionsEnabled(boolean is_enabled)
    {
        if (!is_enabled) {
            getPreferenceScreen().removePreference(alarmOutOfRangeSoundPreference);
            getPreferenceScreen().removePreference(alarmOutOfRangeVibratePreference);
        } else {
            getPreferenceScreen().addPreference(alarmOutOfRangeSoundPreference);
            getPreferenceScreen().addPreference(alarmOutOfRangeVibratePreference);
        }

    }

    private void openFilterSettings() {
        startActivityForResult(new Intent(getActivity(), DataFilterSettingsActivitySDM.class),
                ACTIVITY_EDIT_FILTERS);

    }


    /**
     * Routes results by request code. A cancelled pick or a null URI leaves the stored value and
     * the summary unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen URI as a parcelable extra. Its title becomes
                    // the summary, and the string form is saved, which also updates the cached
                    // field.
                    Uri sound_file_Iri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (sound_file_Iri != null)
                    {
                        SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT.sound_file_Iri=%s\n", sound_file_Iri.toString());
                        String strUri = sound_file_Iri.toString();
                        Ringtone ring = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
                        String title = ring.getTitle(getActivity().getApplicationContext());

                        soundFileOnScanPresentPreference.setSummary(title);
                        saveSoundFileName(soundFileOnScanPresentPref, strUri);
                    }
                }
                break;

            case ACTIVITY_SET_RINGTONE_FOR_SCAN:
                if (resultCode == Activity.RESULT_OK) {
                    Uri sound_file_Iri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (sound_file_Iri != null)
                    {
                        SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_SCAN.sound_file_Iri=%s\n", sound_file_Iri.toString());
                        String strUri = sound_file_Iri.toString();
                        Ringtone ring = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
                        String title = ring.getTitle(getActivity().getApplicationContext());

                        soundFileOnScanPreference.setSummary(title);
                        saveSoundFileName(soundFileOnScanPref, strUri);
                    }
                }
                break;
            // Only the preference and the summary are updated here. onResume replaces this summary
            // with the channel's sound title whenever the channel has a sound.
            case ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri sound_file_Iri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (sound_file_Iri != null)
                    {
                        SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE.sound_file_Iri=%s\n", sound_file_Iri.toString());
                        String strUri = sound_file_Iri.toString();
                        Ringtone ring = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
                        String title = ring.getTitle(getActivity().getApplicationContext());
                        alarmOutOfRangeSoundPreference.setSummary(title);
                        saveSoundFileName(alarmOutOfRangeSoundPref, strUri);

                    }

                }
                break;
            // Nothing is done on return from the filter screen; onResume's refreshSummaries
            // updates its summary.
            case ACTIVITY_EDIT_FILTERS:
                break;
        }
    }


    /**
     * Explains that the option needs a device that reports a card-present status. "Ok, Select
     * sound" opens the picker with code 4, while Cancel only closes the dialog and leaves the
     * checkbox checked.
     */
    private void showSoundOnScanPresentDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);//не закрывается по нажатию вне диалога

        alert.setTitle("Sound on scan present");
        alert.setMessage(String.format("This control works only for devices that provide '%s' status.\nFor example like the idChamp RS4-5127","Card Present"));
        alert.setPositiveButton("Ok, Select sound",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openRingtonePicker(4);
                    }
                });
        alert.setNegativeButton("Cancel", null);
        AlertDialog dialog = alert.create();
        dialog.show();

    }

    /**
     * The ePicker value selects which stored URI preselects the picker, and it is also passed back
     * as the request code. Example: 1 reads soundFileOnScanPref; if that is empty, the default
     * notification URI is preselected. An unknown code also falls back to the default.
     */
    private void openRingtonePicker(int ePicker) {
        String sound_file;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        switch (ePicker) {
            case ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT:
                sound_file = sharedPref.getString(soundFileOnScanPresentPref, "");
                break;
            case ACTIVITY_SET_RINGTONE_FOR_SCAN:
                sound_file = sharedPref.getString(soundFileOnScanPref, "");
                break;
            case ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE:
                sound_file = sharedPref.getString(alarmOutOfRangeSoundPref, "");
                break;
            default:
                sound_file = "";
        }

        SdmHandler.gLogger.putt("doShowSoundList[type:%d] = %s\n", ePicker, sound_file);


        // Adds a "Default" entry to the picker list.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        Uri ringtoneURI;

        if (sound_file != null && sound_file.length() > 0) {
            ringtoneURI = Uri.parse(sound_file);
        } else {
            ringtoneURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneURI);

        startActivityForResult(intent, ePicker);
    }

    /**
     * Builds the text shown under the filter and scan-modification rows from stored values.
     * Example: with clipping on (start "A", end "B") and collection on with a 10-second interval,
     * the scan summary becomes "Clip at start:A\nClip at end:B\nCollect Scan:10 sec".
     */
    private void refreshSummaries() {

        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        String strScanModification = "";
        String strFilters = "";
        String strTagFilters = "";

        boolean bClipScanData = sharedPreferences.getBoolean("pref_clip_scan_data_btn", false);
        int write_interval = 0;

        if (bClipScanData) {

            String clip_at_start_str = sharedPreferences.getString("clip_at_start_sdm", "");
            String clip_at_end_str = sharedPreferences.getString("clip_at_end_sdm", "");

            strScanModification += String.format("Clip at start:%s\nClip at end:%s", clip_at_start_str, clip_at_end_str);

        }
        else {
            strScanModification += "Disabled";
        }

        if (sharedPreferences.getBoolean("collect_scan_data_sdm", false))
        {
            // The interval is read with getInt, so it must be stored as an int; otherwise getInt
            // throws ClassCastException.
            write_interval = sharedPreferences.getInt("pref_collect_time",10);

            // The "Disabled" marker is dropped rather than joined. Example: clipping off and
            // collection on at 30 gives only "Collect Scan:30 sec".
            if (!strScanModification.equals("Disabled"))
            {
                if (strScanModification.length() > 0)
                {
                    strScanModification += "\n";
                }
            }
            else {
                strScanModification = "";
            }
            strScanModification += String.format("Collect Scan:%d sec", write_interval);
        }
        boolean is_filter_by_tag_type_enabled = sharedPreferences.getBoolean("pref_tag_type_filters_enable_sdm",false);

        boolean is_filter_by_length_enabled = sharedPreferences.getBoolean("pref_tag_enable_filter_by_length", false);
        String allowed_string_length = sharedPreferences.getString("pref_allow_length_equals", "0");
        // The block count adds enabled IGNORE and IGNORE_START_WITH filters, and the allow count
        // adds ALLOW and ALLOW_START_WITH. Example: 2 + 1 blocking and 3 + 0 allowing gives "Tag
        // Filters. Block: 3 Allow: 3".
        if (is_filter_by_tag_type_enabled)
        {
            DataFilterSingleton mFilter = DataFilterSingleton.getInstance(getActivity());
            long block_tags = mFilter.getFilterEnabledCount(FilterMode.IGNORE) + mFilter.getFilterEnabledCount((FilterMode.IGNORE_START_WITH));
            strTagFilters = String.format("Tag Filters. Block: %d", block_tags);
            long allow_tags = mFilter.getFilterEnabledCount(FilterMode.ALLOW) + mFilter.getFilterEnabledCount((FilterMode.ALLOW_START_WITH));
            strTagFilters = String.format("%s Allow: %d", strTagFilters, allow_tags);
        } else {
            strTagFilters = "Tag Filters: Disabled";
        }
        strFilters = strTagFilters + "\n";
        // "Never post duplicate" takes precedence, so at most one duplicate-handling line appears.
        if (sharedPreferences.getBoolean("pref_data_filter_no_dup_post_db_sdm", false)) {
            strFilters += "Never post duplicate\n";
        }
        else if (sharedPreferences.getBoolean("pref_data_filter_see_as_new_sdm", false)){

            String StrNSec = sharedPreferences.getString("pref_data_filter_see_as_new_value_sdm", "0");
            strFilters += "See as new after: "+StrNSec + "\n";
        }

        // A length of "0" or "-1" is shown as OFF even when filtering by length is switched on.
        if(is_filter_by_length_enabled && !allowed_string_length.equals("0") && !allowed_string_length.equals("-1")) {
            strFilters += "Allowed scan length: "+allowed_string_length;
        }
        else {
            strFilters += "Allowed scan length: OFF";
        }

        filterPreference.setSummary(strFilters);

        scanModificationPreference.setSummary(strScanModification);
        // Each refresh, and so each resume, also clears the location list held by the SioLLRP
        // singleton.
        SioLLRP.getInstance().clearLocationList();

    }

    private void openScanModificationSettings() {
        startActivity(new Intent(getActivity(), ScanModificationSettingsActivitySDM.class));
    }

    /**
     * "Set default" stores a built-in sound URI under soundFileOnScanPref. "Select" opens the
     * picker with code 1 (ACTIVITY_SET_RINGTONE_FOR_SCAN).
     */
    private void showSoundOnScanDialog(String model)
    {
        String strMessage = "Do you want to select ringtone or set default?\nDefault: will used default file from application resources";

        // Model strings containing "PDT-90P" get a message naming two replaceable files, one for
        // each scanner type.
        if (model.contains("PDT-90P"))//режим запуска от двух разных сканеров
        {
            strMessage = "Do you want to select ringtone or set default?\nDefault: substitute these files to change sounds:\nBarcode scanner - A9barcode.mp3\nUHF scanner - A9uhf.mp3";
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);//не закрывается по нажатию вне диалога
        alert.setTitle("Sound on scan");
        alert.setMessage(strMessage);

        alert.setPositiveButton("Set default",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String title="Default sound 'newscan'";

                        // The usual default is the app's raw "newscan" resource, shown under a
                        // fixed title instead of a resolved one.
                        Uri soundUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/newscan");
                        if (model.contains("PDT-90P"))//режим запуска от двух разных сканеров
                        {
                            // Both files are looked up with UtilsSDM.pathAlarmsFileToUri, and any
                            // missing one is copied from raw resources with saveas. Only the
                            // barcode URI is stored; the UHF file is just made to exist. If
                            // copying the barcode file fails, the raw resource URI is used
                            // instead.
                            soundUri = UtilsSDM.pathAlarmsFileToUri(getActivity(), "A9Barcode");
                            Uri soundUri2 = UtilsSDM.pathAlarmsFileToUri(getActivity(), "A9UHF");

                            if (soundUri2 == null)
                            {
                                soundUri2 = UtilsSDM.saveas(getActivity(), R.raw.a9uhf, "A9UHF");
                            }
                            if (soundUri == null)
                            {
                                soundUri = UtilsSDM.saveas(getActivity(), R.raw.a9barcode, "A9Barcode");
                                if (soundUri == null) {
                                    soundUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/a9barcode");
                                }
                            }

                            Ringtone ring = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundUri);
                            title = ring.getTitle(getActivity().getApplicationContext());
                        }

                        String strUri = soundUri.toString();

                        saveSoundFileName(soundFileOnScanPref, strUri);

                        soundFileOnScanPreference.setSummary(title);

                    }
                });
        alert.setNegativeButton("Select",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openRingtonePicker(1);
                    }
                });
        AlertDialog dialog = alert.create();
        dialog.show();

    }

    /**
     * "Use default sound" stores the app's raw "disconnect" URI and its title. If sdmHandler is
     * set, it also puts that URI on the handler's out-of-range channel object and opens that
     * channel's system settings. "Setup" opens the picker with code 2.
     */
    private void showOutOfRangeDialog()
    {
        String strMessage = "Do you want to select ringtone?";

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);//не закрывается по нажатию вне диалога
        alert.setTitle("Out of range notification");
        alert.setMessage(strMessage);

        alert.setPositiveButton("Use default sound",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String title="Default sound 'notification'";

                        Uri soundUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/disconnect");

                        String strUri = soundUri.toString();

                        Ringtone ring = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundUri);
                        title = ring.getTitle(getActivity().getApplicationContext());
                        alarmOutOfRangeSoundPreference.setSummary(title);
                        saveSoundFileName(alarmOutOfRangeSoundPref, strUri);

                        if (sdmHandler != null)
                        {
                            AudioAttributes audioAttributes = new AudioAttributes
                                    .Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                    .build();
                            sdmHandler.serviceChannel_out_of_range.setSound(soundUri, audioAttributes);
                            openNotificationChannelSettings(2);
                        }

                    }
                });
        alert.setNegativeButton("Setup",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openRingtonePicker(2);

                    }
                });
        AlertDialog dialog = alert.create();
        dialog.show();

    }

    /**
     * Maps a type to a channel ID: 2 opens "SDM_Channel_out_of_range" and 5 opens
     * "SDM_Channel_low_battery", while any other value does nothing. The activity starts only if
     * one resolves the intent, which avoids ActivityNotFoundException.
     */
    void openNotificationChannelSettings(int eType) {

        Intent notificationSettings = null;

        switch (eType)
        {
            case 2://SDM_Channel_out_of_range
                notificationSettings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "SDM_Channel_out_of_range");
                break;
            case 5:
                notificationSettings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "SDM_Channel_low_battery");
                break;
        }
        if (notificationSettings != null && notificationSettings.resolveActivity(getActivity().getPackageManager()) != null)
        {
            startActivity(notificationSettings);
        }

    }

    /**
     * Writes the URI with apply, which commits asynchronously. The two scan-sound keys also update
     * their cached fields so the checkbox listeners see the new value at once; other keys, such as
     * the out-of-range sound, go to preferences only.
     */
    private void saveSoundFileName(String prefKey, String name)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
        editor.putString(prefKey, name);
        if (prefKey.equals(soundFileOnScanPref))
            soundFileOnScanUri = name;
        else if (prefKey.equals(soundFileOnScanPresentPref))
            soundFileOnScanPresentUri = name;
        SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.save saveSoundFileName=%s\n", name);

        editor.apply();

    }

}
