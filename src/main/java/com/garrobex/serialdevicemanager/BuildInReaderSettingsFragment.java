/*
 * Shows and edits the settings of one built-in reader, chosen by the scanner index of the hosting
 * activity, and keeps that reader's values in default shared preferences under keys ending in the
 * index. onCreate reads the stored values, takes the power from the reader manager, and removes
 * the preference categories that do not apply to the stored reader type. Static methods post
 * messages to a static handler, which passes them to the fragment instance last created here;
 * onCreate sets that instance and onDestroy clears it. To write an EPC, WriteTagActivity returns a
 * hex EPC, the fragment stores its bytes, starts a trigger scan and shows a spinner.
 * sendTagDetected then updates the spinner text, and sendWriteTagResult closes it and shows a
 * toast.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.utilssio.DataConverter;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

public class BuildInReaderSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    // handler message codes
    private static final int MSG_RESULT_WRITE_TAG = 1;
    /**
     * The handler switch matches only these four codes and has no default branch, so a message
     * with any other code does nothing.
     */
    private static final int MSG_RESULT_TAG_ARRIVED = 3;
    private static final int MSG_SHOW_CONSIRMATION_DIALOG = 4;
    private static final int MSG_CLOSE_PROGRESS = 5;

    // progress dialog actions
    private static final int MSG_WRITE_OPTIONS = 0;
    /**
     * These are values for the type argument of showProgressDialog, not handler codes, so
     * PROGRESS_CLOSE and MSG_RESULT_TAG_ARRIVED can share the value 3 without clashing.
     */
    private static final int MSG_WAITING_FOR_TAG_WRITE = 2;
    private static final int PROGRESS_CLOSE = 3;

    // activity request codes
    private static final int REQUEST_SCREEN_LOCK_SETTINGS = 1;
    /**
     * Each launched activity uses its own code, so onActivityResult can tell which screen a result
     * comes from.
     */
    private static final int REQUEST_WRITE_TAG = 45;
    private static final int REQUEST_SEND_COMMAND = 46;
    private static final int REQUEST_WRITE_TO_DX1_FDX_HDX = 58;

    // built-in reader types
    private static final int BARCODE_NEWLAND = 2;
    /**
     * Compared against readerType, which is read from "builtin_type" plus the suffix; onCreate
     * also matches types 9 and 14 as plain literals.
     */
    private static final int READER_B5 = 5;
    private static final int UR8_A = 6;
    private static final int T9002 = 18;

    /**
     * These fields are found in onCreate by keys without the index suffix, while savePreferences
     * writes its values under suffixed keys.
     */
    PowerSeekBarPreference powerPreference;
    CheckBoxPreference constantReadModePreference;
    CheckBoxPreference rawModePreference;
    ListPreferenceShowValueInSummary regionPreference;
    Preference temperaturePreference;
    Preference firmwarePreference;
    ListPreferenceShowValueInSummary triggerScanKeyPreference;
    CheckBoxPreference triggerWakeUpPreference;
    Preference writeEpcPreference;
    Preference sendCommandPreference;
    /**
     * A single dialog shared by every case of showProgressDialog: it is replaced, reused or
     * dismissed there, and dismissed and cleared in onDestroy.
     */
    ProgressDialog progressDialog;

    SdmHandler sdmHandler;

    BuiltInReaderManager builtInReaderManager ;
    /**
     * Static link from the static handler to the live fragment. Messages that arrive while it is
     * null are only logged.
     */
    private static BuildInReaderSettingsFragment instance;

    /**
     * Stays 0 when no type is stored, which falls into the default branch of the switch in
     * onCreate.
     */
    int readerType = 0;
    /**
     * The scanner index as text, added to per-reader keys; index 1 gives
     * "pref_buildin_reader_power1".
     */
    String prefSuffix ="0";

    /**
     * Kept in the range 0..30: onCreate resets an out-of-range value to 15, while savePreferences
     * resets it to 30.
     */
    int power = 15;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initializes
     * this class. The static senders below can therefore be called from another thread, and the
     * work still runs on that looper.
     */
    private static final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if(instance!=null) {
                switch (msg.what){
                    // The dialog closes before the toast; true shows "Success" and false shows
                    // "Failed".
                    case MSG_RESULT_WRITE_TAG:
                        boolean result = msg.getData().getBoolean("result");
                        LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment.Handler.[MSG_RESULT_WRITE_TAG] Result:%b\n",result);
                        instance.showProgressDialog(PROGRESS_CLOSE, "", "");
                        instance.showToast(result?"Success":"Failed");
                        break;

                    // Reuses the spinner if it is showing and only swaps in a message with the
                    // EPC; otherwise it opens a new spinner.
                    case MSG_RESULT_TAG_ARRIVED:
                        String tag_epc = msg.getData().getString("tag_epc");
                        LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment.Handler.[MSG_RESULT_TAG_ARRIVED] EPC= %s\n",tag_epc);
                        instance.showProgressDialog(MSG_WAITING_FOR_TAG_WRITE, "Trying to write EPC to tag: " + tag_epc, instance.getString(R.string.please_wait));
                        break;

                    case MSG_SHOW_CONSIRMATION_DIALOG:
                        String msg_str = msg.getData().getString("msg");
                        instance.showAlert(msg_str);
                        break;
                    // Sent by closeProgress; it goes through PROGRESS_CLOSE, which also clears
                    // waitingForTag.
                    case MSG_CLOSE_PROGRESS:
                        LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment.Handler.[MSG_CLOSE_PROGRESS]\n");
                        instance.showProgressDialog(PROGRESS_CLOSE, "", "");
                        break;



                }
            }else{
                LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment.m_instance NULL\n");

            }

        }
    };

    /**
     * Each launcher builds an explicit ACTION_VIEW intent for an activity in this app's package,
     * so the result comes back to onActivityResult under the given request code.
     */
    private void startSendCommandActivity(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ComponentName cn = new ComponentName(getActivity().getPackageName(),SendCommandActivity.class.getName());
        intent.setComponent(cn);
        startActivityForResult(intent, REQUEST_SEND_COMMAND);

    }

    private void startWriteForDX1FDXHDXActivity(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ComponentName cn = new ComponentName(getActivity().getPackageName(),WriteForDX1FDXHDXActivity.class.getName());
        intent.setComponent(cn);
        startActivityForResult(intent, REQUEST_WRITE_TO_DX1_FDX_HDX);

    }
    private void startWriteTagActivity(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ComponentName cn = new ComponentName(getActivity().getPackageName(),WriteTagActivity.class.getName());
        intent.setComponent(cn);
        startActivityForResult(intent, REQUEST_WRITE_TAG);

    }
    int scannerIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(SdmHandler.gLogger!=null){
            SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onCreate\n");
        }


        // The cast requires the host to be BuildInReaderSettingsActivity; any other host throws
        // ClassCastException here.
        scannerIndex = ((BuildInReaderSettingsActivity) getActivity()).scannerIndex;
        prefSuffix = String.valueOf(scannerIndex);

        addPreferencesFromResource(R.xml.build_in_pref_sdm);

        // Set only after the preference XML has loaded, so handler messages find the preference
        // objects ready.
        instance = this;
        sdmHandler = SdmSingleton.getInstance();
        builtInReaderManager = sdmHandler.getBuildInReaderManager();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // A missing "builtin_type" key gives 0, so the default branch below removes the
        // post-format, UHF and write-EPC entries.
        readerType = sharedPreferences.getInt("builtin_type" + prefSuffix,0);
        power =  sharedPreferences.getInt("pref_buildin_reader_power" + prefSuffix, 15);
        SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onCreate.iReader_power=%d. strIndex=%s\n",power,prefSuffix);

        // Overwrites the stored power with the manager's value for this scanner, so the stored
        // value only appears in the log line above.
        power = builtInReaderManager.getPower(scannerIndex);
        SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onCreate.iReader_power=%d ScannerIndex=%d\n",power,scannerIndex);

        // The constant read mode and trigger key are used only in the log below; region,
        // temperature and firmware are shown only in the UR8_A branch.
        boolean isConstantReadMode = sharedPreferences.getBoolean("pref_buildin_constant_read_mode" + prefSuffix, false);
        String region = sharedPreferences.getString("pref_buildin_region"+ prefSuffix, "");
        String temperature = sharedPreferences.getString("pref_buildin_temperature"+ prefSuffix, "");
        String firmware = sharedPreferences.getString("pref_buildin_firmware"+ prefSuffix, "");
        String strTriggerScanKey = sharedPreferences.getString("pref_trigger_scan_key_sdm"+ prefSuffix, "UNKNOWN");


        // find preferences
        powerPreference = (PowerSeekBarPreference) findPreference("pref_buildin_reader_power");
        constantReadModePreference = (CheckBoxPreference) findPreference("pref_buildin_constant_read_mode");
        rawModePreference = (CheckBoxPreference) findPreference("pref_raw_mode_builtin");
        regionPreference = (ListPreferenceShowValueInSummary) findPreference("pref_region_sdm");
        temperaturePreference = findPreference("pref_buildin_temperature_sdm");
        firmwarePreference = findPreference("pref_buildin_firmware_sdm");
        triggerScanKeyPreference = (ListPreferenceShowValueInSummary)findPreference("pref_trigger_scan_key_sdm");
        triggerWakeUpPreference = (CheckBoxPreference) findPreference("pref_buildin_trigger_wake_up_mode");
        writeEpcPreference = findPreference("pref_write_epc");
        sendCommandPreference = findPreference("pref_send_command");
        // Found by static keys and used without a null check in the UR8_A branch and in
        // onSharedPreferenceChanged.
        batteryLevelNotifyPreference = (CheckBoxPreference) findPreference(batteryLevelNotifyKey);
        batteryLevelNotifyValuePreference = (ListPreferenceShowValueInSummary) findPreference(batteryLevelNotifyValueListKey);

        // Only switching on while a secure lock is set is acted on: the box is unchecked and the
        // settings dialog is shown. Switching off is always accepted. The listener returns false
        // only in that case, so the change is not stored.
        triggerWakeUpPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if(newValue instanceof  Boolean){
                boolean state = (Boolean)newValue;
                // The rejection is reached only when state is true and the device has a secure
                // lock; unchecking, or checking with no lock, returns true.
                if(!state || !isScreenLockNone(getActivity())){
                    if(state && !isScreenLockNone(getActivity())) {
                        triggerWakeUpPreference.setChecked(false);
                        showScreenLockDialog("To use this feature, Android \"Screen lock\" setting must first be set to \"none\".");
                        return false;

                    }

                }
            }
            return true;
        });




        // The root screen; whole categories are removed from it, and single entries from their own
        // category.
        PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("builtin_settings");
        // When gLogger is null, this branch sets it to the LoggerSinglton instance instead of
        // writing the line.
        if(SdmHandler.gLogger!=null) {
            SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onCreate[%d] ReaderType=%d  constant_read_mode=%B strTriggerScanKey=%s\n", scannerIndex, readerType, isConstantReadMode,strTriggerScanKey);
        }else{
            SdmHandler.gLogger = LoggerSinglton.getInstance();
        }

        PreferenceCategory powerCat = (PreferenceCategory)findPreference("power_cat");
        PreferenceCategory a9_uhf_cat = (PreferenceCategory)findPreference("a9_uhf_cat");

        // B5 loses the power category; the wake-up category stays only for UR8_A and B5.
        if(readerType==READER_B5){
            preferenceScreen.removePreference(powerCat);
        }
        if(readerType!=UR8_A && readerType!=READER_B5)  {
            preferenceScreen.removePreference((PreferenceCategory)findPreference("a9_uhf_cat_wakeup"));
        }
        // Example: type 2 keeps the UHF category and write EPC but drops four post-format entries;
        // 9 and 14 drop the UHF category, write EPC and the id option; any unmatched type drops
        // all three groups.
        switch (readerType){
            case 9:
            case 14:
                preferenceScreen.removePreference(a9_uhf_cat);
                preferenceScreen.removePreference(writeEpcPreference) ;
                PreferenceCategory uhfPostFormatCat = (PreferenceCategory)findPreference("built_in_post_format_cat");
                uhfPostFormatCat.removePreference((CheckBoxPreference) findPreference("include_id_to_scan_data"));


                break;
            case BARCODE_NEWLAND:
                PreferenceCategory postFormatCat = (PreferenceCategory)findPreference("built_in_post_format_cat");
                postFormatCat.removePreference((CheckBoxPreference) findPreference("include_id_to_scan_data"));
                postFormatCat.removePreference((CheckBoxPreference) findPreference("drop_0_from_scan_data"));
                postFormatCat.removePreference((CheckBoxPreference) findPreference("is_post_certain_epc_length"));
                postFormatCat.removePreference((EditTextPreference) findPreference("pref_epc_data_length"));
                break;
            case UR8_A:
                // Only UR8_A fills in the stored region value and the temperature and firmware
                // summaries; the null checks skip entries missing from the XML.
                if(regionPreference !=null){
                    regionPreference.setValue(region);
                }
                if(temperaturePreference !=null){
                    temperaturePreference.setSummary(temperature);
                }
                if(firmwarePreference !=null){
                    firmwarePreference.setSummary(firmware);
                }

                // For UR8_A the trigger scan key list is removed from the UHF category, even
                // though its value is still read and saved.
                a9_uhf_cat.removePreference(triggerScanKeyPreference);

                // Sets the starting state only; later changes to the checkbox reach the value list
                // through onSharedPreferenceChanged.
                if(!batteryLevelNotifyPreference.isChecked()){
                    batteryLevelNotifyValuePreference.setEnabled(false);
                }

                break;
            default:
                preferenceScreen.removePreference((PreferenceCategory)findPreference("built_in_post_format_cat"));
                preferenceScreen.removePreference(a9_uhf_cat);
                preferenceScreen.removePreference(writeEpcPreference);

                break;
        }

        PreferenceCategory commonCat = (PreferenceCategory)findPreference("common_cat");

        // Only T9002 keeps the RS232, send-command, post-flag and common categories with raw mode,
        // and in exchange it loses the power category.
        if(readerType!=T9002) {
            preferenceScreen.removePreference((PreferenceCategory)findPreference("rs232_settings_cat"));
            preferenceScreen.removePreference(sendCommandPreference);
            preferenceScreen.removePreference((PreferenceCategory)findPreference("post_flags_cat_builtin"));
            commonCat.removePreference(rawModePreference);
            preferenceScreen.removePreference(commonCat);

        }else{
            preferenceScreen.removePreference(powerCat);
        }

        // Example: a manager power of -1 or 31 becomes 15 before the seek bar is set.
        if(power<0 || power>30) {
            power = 15;

        }
        powerPreference.setmCurrentValue(power);

        // Passing the power preference itself makes the instanceof check in updatePowerSummary
        // pass, so the summary shows the starting value.
        updatePowerSummary(powerPreference);
    }

    public void requestWriteForDx1(){

        startWriteForDX1FDXHDXActivity();
    }

    /**
     * The dialog can only close through its two buttons. "Go to Settings" returns through
     * REQUEST_SCREEN_LOCK_SETTINGS; "Cancel" leaves the wake-up box unchecked.
     */
    public void showScreenLockDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the message show for the Alert time
        builder.setMessage(message);

        // Set Cancelable false
        // for when the user clicks on the outside
        // the Dialog Box then it will remain show
        builder.setCancelable(false);


        builder.setPositiveButton(
              "Go to Settings",
              (DialogInterface.OnClickListener) (dialog, which) -> {

                  // When the user click yes button
                  // then screen lock settings will open
                  startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), REQUEST_SCREEN_LOCK_SETTINGS);
              });

        builder.setNegativeButton(
              "Cancel",
              (DialogInterface.OnClickListener) (dialog, which) -> {
                  // If user click no then state checkBox is false
                  triggerWakeUpPreference.setChecked(false);
              });

        builder.show();
    }

    /**
     * Public and not called from this fragment's lifecycle, so values reach storage only when a
     * caller invokes it. Example: a seek-bar value of 35 is saved as 30.
     */
    public void savePreferences(){
        // save preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        power = powerPreference.getCurrentProgress();
        if(power<0 || power>30) {
            power = 30;

        }
        editor.putInt("pref_buildin_reader_power" + prefSuffix, power);
        // A null region value makes putString act like remove, so the stored key is deleted. Power,
        // region and the trigger key are saved here; the constant read mode is only logged.
        editor.putString("pref_buildin_region"+ prefSuffix, regionPreference.getValue());
        // A null trigger key value leaves any earlier stored key in place, unlike the region,
        // which is overwritten or removed.
        if (triggerScanKeyPreference.getValue() != null)
            editor.putString("pref_trigger_scan_key_sdm" + prefSuffix, triggerScanKeyPreference.getValue());

        SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.savePreferences[%d] ReaderType=%d  constant_read_mode=%B \n",scannerIndex,readerType,constantReadModePreference.isChecked());

        // commit writes synchronously on the calling thread, and registered listeners, this
        // fragment included while resumed, receive each changed key.
        editor.commit();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; the keyguard is queried again, and the box is checked only
        // if no secure lock is left.
        if(requestCode == REQUEST_SCREEN_LOCK_SETTINGS){
            SdmHandler.gLogger.putt("BuildInReaderSettingsFragment REQUEST_SCREEN_LOCK_SETTINGS\n");
            if(isScreenLockNone(getActivity())){
                triggerWakeUpPreference.setChecked(true);
            }

        }else
        if(requestCode == REQUEST_WRITE_TAG){
            if ((resultCode == Activity.RESULT_OK)) {
                if (data != null) {
                    // The EPC arrives as a hex string. After conversion its bytes are kept in the
                    // public static tagData, and nothing happens when the manager is null.
                    String tagID = data.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
                    SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onActivityResult.  TagID = %s\n",tagID);
                    BuiltInReaderManager manager = sdmHandler.getBuildInReaderManager();
                    if(tagID!=null && tagID.length()>0){
                        tagData = DataConverter.hexStringToByteArray(tagID);
                        if(manager!=null){
                            SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onActivityResult.  manager != null\n");

                            // The flag is set before the scan starts, so a tag found at once is
                            // seen as awaited; spinner cancel, PROGRESS_CLOSE and onDestroy clear
                            // it.
                            waitingForTag = true;
                            manager.startTriggerScan(1);
                            showProgressDialog(MSG_WRITE_OPTIONS, getString(R.string.write_epc_options_sdm), getString(R.string.waiting_for_tag_sdm));


                        }

                    }else{
                        // A missing or empty EPC only shows a toast; a result code other than OK
                        // does nothing at all.
                        ToastSdm.toastInfo(getActivity().getApplicationContext(),getResources().getString(R.string.no_epc_defined_sdm),0);

                    }

                } else {
                    ToastSdm.toastInfo(getActivity().getApplicationContext(),getResources().getString(R.string.no_epc_defined_sdm),0);

                }
            }
        }else if(requestCode == REQUEST_SEND_COMMAND){
            if ((resultCode == Activity.RESULT_OK)) {
                if (data != null) {
                    String cmd = data.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
                    SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onActivityResult.  TagID = %s\n",cmd);
                    BuiltInReaderManager manager = sdmHandler.getBuildInReaderManager();
                    if(cmd!=null && cmd.length()>0) {
                        if (manager != null) {
                            SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.writeTagData: %s\n",cmd);

                            // The command text becomes bytes in the platform default charset and
                            // is sent with null as the second argument, for this scanner index.
                            manager.writeTagData(scannerIndex, null,  cmd.getBytes());

                        }

                    }
                }

            }
        }

    }

    @Override
    public void onDestroy() {
        // The instance is cleared only when it is still this fragment, so a newer fragment that
        // has already replaced it stays linked.
        waitingForTag = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The listener is active from onResume to onStop, so changes made while the fragment is
        // stopped do not update summaries.
        SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onResume()\n");
        super.onResume();
        // Set up a listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
              .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // findPreference gets the stored key, so a suffixed key written by savePreferences matches
        // no preference; both updates then do nothing, because null fails instanceof.
        Preference preference = findPreference(key);
        updateListPreferenceSummary(preference);
        updatePowerSummary(preference);
        // The value list follows the notify checkbox, and is taken as enabled when the key has
        // been removed.
        if (key.equals(batteryLevelNotifyKey))
             batteryLevelNotifyValuePreference.setEnabled(sharedPreferences.getBoolean(batteryLevelNotifyKey, true));
    }


    @Override
    public void onStop() {
        SdmHandler.gLogger.putt("BuildInReaderSettingsFragment.onStop()\n");
        super.onStop();
        // Unregister the listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
              .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Shows the label of the selected entry, not the raw value; with nothing selected getEntry
     * gives null, which clears the summary.
     */
    private void updateListPreferenceSummary(Preference preference) {
        if (preference instanceof ListPreferenceShowValueInSummary) {
            ListPreferenceShowValueInSummary listPref = (ListPreferenceShowValueInSummary) preference;
            preference.setSummary(listPref.getEntry());
        }
    }

    /**
     * May be called from any thread; the text goes in under "msg", and the alert is shown only if
     * the live fragment still has an activity.
     */
    public static void showConfirmationDialog(String text){
        if (handler != null) {
            Message completeMessage =
                  handler.obtainMessage(MSG_SHOW_CONSIRMATION_DIALOG);

            Bundle bundle = new Bundle();

            bundle.putString("msg", text);
            completeMessage.setData(bundle);
            completeMessage.sendToTarget();

        } else {
            LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment showConformationDialog.handler is null\n");

        }


    }

    private void showToast(String msg){
        ToastSdm.toastInfo(getActivity().getApplicationContext(),String.format("%s",msg),0);

    }

    public void requestWriteTag(){
        startWriteTagActivity();
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    private  void showAlert(String msg){
        if(getActivity()!=null) {
            LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment showAlert\n");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }else{
            LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment showAlert activity NULL!!!\n");

        }
    }

    /**
     * Takes no arguments; the handler closes the spinner through PROGRESS_CLOSE.
     */
    public static void closeProgress(){
        if (handler != null) {
            Message completeMessage =
                  handler.obtainMessage(MSG_CLOSE_PROGRESS);

            completeMessage.sendToTarget();

        } else {
            LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment closeProgress.handler is null\n");

        }

    }

    /**
     * Reads the progress from the passed preference but always sets the summary on the
     * powerPreference field, using the format string resource.
     */
    private void updatePowerSummary(Preference preference) {
        if (preference instanceof PowerSeekBarPreference) {
            int power = ((PowerSeekBarPreference) preference).getCurrentProgress();
            powerPreference.setSummary(String.format(getString(R.string.current_value_is__db_sdm),power));
        }
    }
    /**
     * isDeviceSecure is true when a PIN, pattern or password is set, so this returns true only
     * when no such lock exists.
     */
    private boolean isScreenLockNone(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(
              Context.KEYGUARD_SERVICE);
        return !keyguardManager.isDeviceSecure();
    }

    public void startSendCommandActivityRequest(){
        startSendCommandActivity();
    }

    /**
     * MSG_WRITE_OPTIONS always opens a fresh spinner, MSG_WAITING_FOR_TAG_WRITE reuses a showing
     * one, and PROGRESS_CLOSE dismisses it; any other type does nothing.
     */
    private void showProgressDialog(int type, String title , String msg){
        switch (type){
            case MSG_WRITE_OPTIONS:
                if(progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancelling with back clears waitingForTag, so a later tag is no longer treated
                // as awaited.
                progressDialog.setOnCancelListener(dialog -> {
                    SdmHandler.gLogger.putt("wait tag canceled\n");
                    waitingForTag = false;
                });
                progressDialog.setTitle(title);
                progressDialog.setMessage(msg);
                progressDialog.show();

                break;
            case MSG_WAITING_FOR_TAG_WRITE:
                // When reused, only the message changes and the title from MSG_WRITE_OPTIONS
                // stays; the new title is used only when a new dialog is created.
                if(progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.setMessage(msg);
                } else{
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setOnCancelListener(dialog -> {
                        SdmHandler.gLogger.putt("wait tag canceled\n");
                        waitingForTag = false;
                    });
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(msg);
                    progressDialog.show();
                }

                break;

            case PROGRESS_CLOSE:
                // The flag is cleared even when no dialog is showing, for example after a cancel.
                waitingForTag = false;
                if(progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
        }

    }
    /**
     * Carries the write result under "result"; the handler closes the spinner, then toasts.
     */
    public static void sendWriteTagResult(boolean res) {
        if (handler != null) {

            Message completeMessage =
                  handler.obtainMessage(MSG_RESULT_WRITE_TAG);

            Bundle bundle = new Bundle();

            bundle.putBoolean("result", res);
            completeMessage.setData(bundle);
            completeMessage.sendToTarget();

        } else {
            LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment sendResultWriteTag.handler is null\n");

        }


    }
    /**
     * Carries the EPC under "tag_epc"; the handler shows it in the spinner message.
     */
    public static void sendTagDetected(String tag_epc) {
        if (handler != null) {
            Message completeMessage =
                  handler.obtainMessage(MSG_RESULT_TAG_ARRIVED);

            Bundle bundle = new Bundle();

            bundle.putString("tag_epc", tag_epc);
            completeMessage.setData(bundle);
            completeMessage.sendToTarget();

        } else {
            LoggerSinglton.getInstance().putt("BuildInReaderSettingsFragment sendResultTagDetected.handler is null\n");

        }
    }
    /**
     * Public static state shared outside the fragment: the EPC bytes from the last write request
     * and whether a tag is still awaited.
     */
    public static byte[] tagData;
    public static boolean waitingForTag = false;
    private CheckBoxPreference batteryLevelNotifyPreference;
    private ListPreferenceShowValueInSummary batteryLevelNotifyValuePreference;
    /**
     * Public, non-final keys; the battery checkbox and value list are found by them, and
     * onSharedPreferenceChanged compares against batteryLevelNotifyKey.
     */
    public static String batteryLevelNotifyKey = "pref_buildin_a9_battery_level_notify";
    public static String batteryLevelNotifyValueListKey = "pref_buildin_a9_battery_level_notify_value_list";
}
