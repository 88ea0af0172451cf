/*
 * Tests the per-scanner and common settings screens, the data filter, trigger and NF4 PACS
 * screens, the PAC wizard and the settings password. Screens are opened from the intents that the
 * SDM or a previous screen started, and preferences are clicked through tap() from the base class.
 * Results are checked where the rest of the code reads them: SDM getters, shared preferences, the
 * PACS profile engine and the device handler's trigger check. nf4Settings() chains
 * scannerSettings(), a tap and open() to reach the NF4 screen that three tests share.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;
import com.garrobex.serialdevicemanager.settings.CommonSettingsFragmentSDM;
import com.garrobex.serialdevicemanager.settings.DataFilterSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4PAcSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4PacWizardActivity;
import com.garrobex.serialdevicemanager.settings.TriggerSettingsActivitySDM;

import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Per-scanner, common, data filter and NF4 PACS settings, the PAC wizard and the settings password. */
public class SettingsScreensTest extends ScreensTestBase {
    /**
     * A second address, so the NF4 reader's record is kept apart from the paired scanner at ADDR.
     */
    static final String NF4 = "00:11:22:33:44:66";

    <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Depth-first search of the view tree; returns the first EditText found, or null when there is
     * none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    DeviceSettingsActivity scannerSettings(String address) {
        // showScannerSettings must return 0; the screen it started is then opened and idled.
        assertEquals(0, sdm.showScannerSettings(address));
        return open(DeviceSettingsActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void scannerSettingsScreenSetsWhatGetScannerSettingsReturns() {
        DeviceListSingleton.getInstance().addDevice(new SioDevice("Scanfob-2006", ADDR, "", 1, -1, true, -60));
        // The starting values are read first, so the checks hold whatever the defaults are.
        boolean beep = sdm.getScannerSettings(ADDR).bBeep;
        int power = sdm.getScannerSettings(ADDR).rfid_reader_power;
        PreferenceFragment settings = fragment(scannerSettings(ADDR));
        tap(settings, "bBeep");
        assertEquals(!beep, sdm.getScannerSettings(ADDR).bBeep);

        EditTextPreference powerPref = (EditTextPreference) tap(settings, "rfid_reader_power");
        // "high" is not a number, so the power stays as read at the start and a toast explains
        // why.
        powerPref.getEditText().setText("high");
        ((AlertDialog) powerPref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(power, sdm.getScannerSettings(ADDR).rfid_reader_power);
        assertEquals("Power must be a number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsPasswordLetsOnlyTheRightPhraseIn() {
        DeviceListSingleton.getInstance().addDevice(new SioDevice("Scanfob-2006", ADDR, "", 1, -1, true, -60));
        sdm.setSDMSettingsPassword(true, "1234");
        // A wrong phrase, an empty one and the right one; each round opens the screen again and
        // answers its password dialog.
        for (String phrase : new String[]{"12", "", "1234"}) {
            DeviceSettingsActivity settings = scannerSettings(ADDR);
            Dialog ask = ShadowDialog.getLatestDialog();
            // The dialog's input field is found by searching its window's views.
            editText(ask.getWindow().getDecorView()).setText(phrase);
            ((androidx.appcompat.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // A wrong or empty phrase finishes the screen, while the right one shows the
            // SettingsFragment.
            assertEquals(phrase, !phrase.equals("1234"), settings.isFinishing());
            assertEquals(phrase.equals("1234"), fragment(settings) instanceof SettingsFragment);
        }
    }

    @Test
    public void commonSettingsFromTheManagerMenuChangeWhatTheManagerUses() {
        // Set before the screen opens, so the filter summary's second line reads "Never post
        // duplicate".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_data_filter_no_dup_post_db_sdm", true).commit();
        DeviceManagerActivity manager = open(DeviceManagerActivity.class, new Intent(app, DeviceManagerActivity.class));
        shadowOf(manager).clickMenuItem(DeviceManagerActivity.MENU_COMMON_SETTINGS);
        ActivityController<DeviceSettingsActivity> common = Robolectric.buildActivity(DeviceSettingsActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup();
        idle();
        PreferenceFragment settings = fragment(common.get());
        assertTrue(settings instanceof CommonSettingsFragmentSDM);
        assertEquals("Tag Filters: Disabled\nNever post duplicate\nAllowed scan length: OFF",
                settings.findPreference("pref_filter_sdm_btn").getSummary().toString());

        // the alarm's own rows show once while the out-of-range alarm is on, and not while it is off
        tap(settings, "pref_alarm_out_of_range");
        // rows() counts list entries with the key: 1 after the first tap turns the alarm on, 0
        // after the second turns it off.
        assertEquals(1, rows(settings, "pref_alarm_out_of_range_vibrate"));
        tap(settings, "pref_alarm_out_of_range");
        assertEquals(0, rows(settings, "pref_alarm_out_of_range_vibrate"));

        assertTrue(sdm.getScannerCommonSettings().bSowBatt);
        tap(settings, "pref_enable_batt");
        common.pause().stop();
        // The battery setting is checked after the screen is paused and stopped, the point by
        // which the test expects the change to be applied.
        assertFalse(sdm.getScannerCommonSettings().bSowBatt);
    }

    /**
     * Counts only rows the screen lists, so hidden preferences count as 0.
     */
    static long rows(PreferenceFragment fragment, String key) {
        ListAdapter rows = fragment.getPreferenceScreen().getRootAdapter();
        return IntStream.range(0, rows.getCount())
                .filter(i -> rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())).count();
    }

    @Test
    public void dataFilterScreenNeverPostsADuplicateAgain() {
        PreferenceFragment common = fragment(open(DeviceSettingsActivity.class, new Intent(app, DeviceSettingsActivity.class)));
        tap(common, "pref_filter_sdm_btn");
        ShadowActivity.IntentForResult filters = shadowOf(common.getActivity()).getNextStartedActivityForResult();
        ActivityController<DataFilterSettingsActivitySDM> c = Robolectric.buildActivity(DataFilterSettingsActivitySDM.class, filters.intent).setup();
        idle();
        // Checked before the option is turned on; this call should not filter the scan.
        assertFalse(sdm.isScanFiltered("0123456789"));
        tap(fragment(c.get()), "pref_data_filter_no_dup_post_db_sdm");
        c.get().onBackPressed();
        c.pause().stop();

        assertTrue(c.get().isFinishing());
        // The first call after enabling passes the scan and keeps it, and the same data a second
        // time is filtered as a duplicate.
        assertFalse(sdm.isScanFiltered("0123456789"));
        assertTrue(sdm.isScanFiltered("0123456789"));
        // The one scan kept gives a filter size of 1.
        assertEquals(1, sdm.getFilterSize());
    }

    /** The NF4 PACS screen of an NF4 reader, as its scanner settings open it. */
    NF4PAcSettingsActivitySDM nf4Settings() {
        // The record's name marks it as an NF4 reader, so its scanner settings offer the nf4_pacs
        // entry.
        DeviceListSingleton.getInstance().addDevice(new SioDevice("NF4-1234", NF4, "", 1, -1, true, -60));
        PreferenceFragment settings = fragment(scannerSettings(NF4));
        tap(settings, "nf4_pacs");
        return open(NF4PAcSettingsActivitySDM.class, shadowOf(settings.getActivity()).getNextStartedActivity());
    }

    @Test
    public void pacWizardLearnsStartBitAndCountFromARawPacAndSavesTheProfile() {
        NF4PAcSettingsActivitySDM nf4 = nf4Settings();
        tap(fragment(nf4), "pref_nf4_pac_wizard");
        ShadowActivity.IntentForResult launch = shadowOf(nf4).getNextStartedActivityForResult();
        NF4PacWizardActivity wizard = open(NF4PacWizardActivity.class, launch.intent);
        // the reader's raw PAC, as DeviceHandler hands it on: 26-bit Wiegand, facility 18, card 12345
        Message raw = Message.obtain(null, 183);
        Bundle data = new Bundle();
        data.putString("address", NF4);
        data.putString("string", "26-bit,0246073");
        raw.setData(data);
        // Message 183 is handed to the device handler as the reader's raw PAC, and the open wizard
        // shows its hex in the raw field.
        sdm.getDeviceHandler().mDHInterface.BtCmdProcData(raw);
        idle();
        assertEquals("0246073", ((TextView) wizard.findViewById(R.id.edt_raw_pac)).getText().toString());

        ((TextView) wizard.findViewById(R.id.edt_dec_value)).setText("12345");
        // 12345 is 11000000111001 in binary, 14 bits; the 28 bits of 0246073 contain it starting
        // at bit 13.
        wizard.findViewById(R.id.btnCalculate).performClick();
        assertEquals("Start bit: 13, bit length: 14", ((TextView) wizard.findViewById(R.id.result)).getText().toString());
        // the three zero bits before the match are offered as part of the number; declined
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Saving works here because the raw PAC brought a card type (26-bit); the wizard then
        // finishes.
        wizard.findViewById(R.id.btnSetSettings).performClick();
        assertTrue(wizard.isFinishing());

        PACSProfileEngine engine = PACSProfileEngine.getInstance(app);
        // The profile is reloaded from storage, so the check sees what the wizard saved.
        engine.loadProfile();
        BaseFormat pac26 = engine.m_profile.getFormats().get(0);
        assertEquals(26, pac26.getBitType());
        assertEquals(13, pac26.getStartBit());
        assertEquals(14, pac26.getBitCount());
        assertEquals(0, sdm.setNF4PacProfile(app, 26, 9, 16));
    }

    @Test
    public void pacWizardRules() {
        NF4PacWizardActivity wizard = open(NF4PacWizardActivity.class, new Intent(app, NF4PacWizardActivity.class));
        TextView raw = wizard.findViewById(R.id.edt_raw_pac), badge = wizard.findViewById(R.id.edt_dec_value);
        TextView result = wizard.findViewById(R.id.result);
        // Each row gives raw hex, badge number and the expected result text.
        String[][] cases = {
                {"", "5", "Please enter correct data"},
                {"0A", "", "Please enter correct data"},
                {"XYZ", "5", "Please enter correct hex data"},
                {"0A", "five", "Please enter correct dec data"},
                {"0A", "255", "Please enter correct data (hex data is less then dec data)"},
                {"0A", "3", "Match not found. Verify badge number entered"},
                {"E0", "7", "Start bit: 0, bit length: 3"}};
        // The cases run in order on one wizard, each overwriting both fields before Calculate.
        for (String[] c : cases) {
            raw.setText(c[0]);
            badge.setText(c[1]);
            wizard.findViewById(R.id.btnCalculate).performClick();
            assertEquals(c[2], result.getText().toString());
        }
        // without a card type from the reader the profile cannot be saved
        assertEquals(View.GONE, wizard.findViewById(R.id.btnSetSettings).getVisibility());
    }

    @Test
    public void facDelimiterDialogSavesTheChosenCharacter() {
        PreferenceFragment nf4 = fragment(nf4Settings());
        tap(nf4, "nf4_fac_id_delimiter");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spKey)).setSelection('#' - 32);
        idle();
        assertEquals("#", ((TextView) dialog.findViewById(R.id.tvCurrentKey)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        // OK stores the character under the preference's key, and the preference summary shows it.
        assertEquals("#", PreferenceManager.getDefaultSharedPreferences(app).getString("nf4_fac_id_delimiter", null));
        assertEquals("#", nf4.findPreference("nf4_fac_id_delimiter").getSummary().toString());
    }

    @Test
    public void triggerScreenSetsTheKeyThatTriggers() {
        DeviceManagerActivity manager = open(DeviceManagerActivity.class, new Intent(app, DeviceManagerActivity.class));
        shadowOf(manager).clickMenuItem(DeviceManagerActivity.MENU_COMMON_SETTINGS);
        tap(fragment(open(DeviceSettingsActivity.class, shadowOf(manager).getNextStartedActivity())), "pref_triggers_sdm_btn");
        PreferenceFragment triggers = fragment(open(TriggerSettingsActivitySDM.class, shadowOf(app).getNextStartedActivity()));
        // Before the triggers are enabled and a key chosen, volume up does not trigger.
        assertFalse(sdm.getDeviceHandler().checkTriggerKeyCode(0, KeyEvent.KEYCODE_VOLUME_UP, 0));
        tap(triggers, "pref_enable_triggers_btn");
        tap(triggers, "pref_trigger_command_mode_key_sdm");
        AlertDialog keys = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking list item 1 makes volume up the trigger key, and volume down still does not
        // trigger.
        keys.getListView().performItemClick(null, 1, 1);
        idle();
        assertTrue(sdm.getDeviceHandler().checkTriggerKeyCode(0, KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertFalse(sdm.getDeviceHandler().checkTriggerKeyCode(0, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
    }
}
