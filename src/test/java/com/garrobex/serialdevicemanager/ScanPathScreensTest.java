/*
 * Checks screens that change how a connected scanner's data is handled, or that send it commands.
 * connect() opens a socket on the paired device and has the SDM connect by name. It waits for
 * state 3 and for setup to finish, then drains the setup output. scan() plays the scanner's side
 * by feeding bytes into the socket's input, and sent() reads what the SDM wrote back. message()
 * hands a numbered message with address and text straight to the device handler's interface, as if
 * it came from the scanner. dialog() then opens the activity that the message started.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.scanners.Constants;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.settings.DataFilterSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.ScanModificationSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManagerActivity;
import com.garrobex.serialdevicemanager.utilssio.DisableUserDataPostDialogActivity;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogActivityToStartSearchTagByOkTapSDM;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogSwitchToKeyboardMode;

import java.io.InputStream;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Screens whose settings and buttons act on a connected scanner's scans and commands. */
public class ScanPathScreensTest extends ScreensTestBase {
    /**
     * Shared by scan() and sent(); set by connect(), so both need connect() to run first.
     */
    BluetoothSocket socket;

    /** Connects the paired scanner under this name; a "2Di" is a Scanfob that takes commands. */
    void connect(String name) throws Exception {
        // The socket is created before sdm.connect, so its shadow streams exist when the SDM
        // connects.
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        assertEquals(0, sdm.connect(ADDR, name, 1));
        waitForState(3);
        // Polls for at most 100 rounds of 20 ms, idling the main looper each time, until the
        // connected record reports setup done; the loop ends quietly if it never does.
        for (int i = 0; i < 100 && !sdm.getConnectedDeviceList().get(ADDR).getSetupDone(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Draining here means the first sent() in a test returns only bytes written after connect.
        sent();
    }

    void scan(String data) throws Exception {
        // Each scan ends with a carriage return, so "0123456789" reaches the scanner stream as
        // eleven bytes.
        shadowOf(socket).getInputStreamFeeder().write((data + "\r").getBytes());
    }

    /** What was sent to the scanner since the last call. */
    String sent() throws Exception {
        // The sleep gives the writer time to reach the sink; only bytes available at that moment
        // are read, and an empty string comes back when none are.
        Thread.sleep(100);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] b = new byte[sink.available()];
        sink.read(b);
        return new String(b);
    }

    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // idle() runs 500 ms of main looper time after setup, so posted work of the screen has run
        // before the caller looks at it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    /**
     * Settings screens here hold a PreferenceFragment in android.R.id.content; any other fragment
     * there makes the cast fail.
     */
    static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aFilterTableEntryDropsThatScan() throws Exception {
        connect("Scanfob-2006");
        ActivityController<DataFilterSettingsActivitySDM> filters = open(DataFilterSettingsActivitySDM.class, new Intent(app, DataFilterSettingsActivitySDM.class));
        PreferenceFragment settings = fragment(filters.get());
        // Filters are enabled before opening the filter table, and the table is started for a
        // result from the filter screen.
        tap(settings, "pref_tag_type_filters_enable_sdm");
        tap(settings, "pref_tag_filters_btn");
        FilterTableManagerActivity table = open(FilterTableManagerActivity.class,
                shadowOf(filters.get()).getNextStartedActivityForResult().intent).get();
        table.findViewById(R.id.btn_filter_add_sdm).performClick();
        // Adding with an empty tag is refused with a toast and adds nothing.
        assertEquals("Enter a tag", ShadowToast.getTextOfLatestToast());
        ((EditText) table.findViewById(R.id.edt_filter_tag_sdm)).setText("0123456789");
        ((Spinner) table.findViewById(R.id.sp_filter_mode_sdm)).setSelection(FilterMode.IGNORE.ordinal());
        // With tag 0123456789 and IGNORE mode set, the add leaves one row in the table.
        table.findViewById(R.id.btn_filter_add_sdm).performClick();
        assertEquals(1, ((ListView) table.findViewById(R.id.list_sdm)).getAdapter().getCount());
        // Back and pause/stop take the screens down before scanning, so the table entry is in use
        // when the scans arrive.
        filters.get().onBackPressed();
        filters.pause().stop();

        // The ignored tag is sent first and a different one after it.
        scan("0123456789");
        scan("0000011111");
        waitForScan("0000011111");
        // Waiting for the second scan gives the first time to arrive too, had it not been dropped;
        // so one scan in all means it was dropped.
        assertEquals(events.toString(), 1, host.scans().size());
    }

    @Test
    public void scanModificationClipsTheScans() throws Exception {
        connect("Scanfob-2006");
        PreferenceFragment common = fragment(open(DeviceSettingsActivity.class, new Intent(app, DeviceSettingsActivity.class)).get());
        tap(common, "pref_scan_modification_sdm_btn");
        ActivityController<ScanModificationSettingsActivitySDM> c = open(ScanModificationSettingsActivitySDM.class,
                shadowOf(common.getActivity()).getNextStartedActivity());
        PreferenceFragment settings = fragment(c.get());
        tap(settings, "pref_clip_scan_data_btn");
        // Enables clipping and sets two characters to clip at the start, confirmed through the
        // preference dialog's OK button.
        EditTextPreference start = (EditTextPreference) tap(settings, "clip_at_start_sdm");
        start.getEditText().setText("2");
        ((AlertDialog) start.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        c.pause().stop();

        scan("0123456789");
        // Clipping 2 from the start turns "0123456789" into "23456789"; waitForScan matches on "
        // 23456789", so the unclipped scan would not pass.
        waitForScan("23456789");
    }

    void message(int what, String text) {
        // Message.obtain with a null target only builds the message; it is given to the handler
        // interface by hand below.
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString("address", ADDR);
        data.putString("string", text);
        msg.setData(data);
        // Calls the device handler's processing directly, skipping the Bluetooth read path, so no
        // connection is needed for most messages.
        sdm.getDeviceHandler().mDHInterface.BtCmdProcData(msg);
        // Idling lets any activity or dialog started by the message be recorded before the test
        // looks for it.
        idle();
    }

    <T extends Activity> T dialog(Class<T> type) {
        // The message must have started exactly this activity; its recorded intent is then used to
        // build it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return open(type, started).get();
    }

    @Test
    public void keyboardModeDialogSendsTheCommand() throws Exception {
        connect("Scanfob-2Di");
        // The 2Di name is connected because that scanner takes commands, which the switch button
        // then sends.
        message(215, "Scanfob-2Di can switch to keyboard mode");
        MessageDialogSwitchToKeyboardMode dialog = dialog(MessageDialogSwitchToKeyboardMode.class);
        assertEquals("Scanfob-2Di can switch to keyboard mode", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        dialog.findViewById(R.id.btnSwitch).performClick();
        assertTrue(dialog.isFinishing());
        // Only the tail of the output is checked, since sent() returns everything written since
        // connect drained it.
        assertTrue(sent().endsWith("\033KB1\r"));
    }

    @Test
    public void messageDialogsShowTheMessageAndDoTheirAction() {
        // The device is added to the list without connecting; these dialogs only need the record
        // for ADDR.
        DeviceListSingleton.getInstance().addDevice(new SioDevice("Scanfob-2006", ADDR, "", 1, -1, true, -60));
        message(161, "Card present");
        ActivityController<MessageDialogActivitySDM> confirm = open(MessageDialogActivitySDM.class, shadowOf(app).getNextStartedActivity());
        assertEquals("Card present", ((TextView) confirm.get().findViewById(R.id.dialog_message_sdm)).getText().toString());
        assertTrue(MessageDialogActivitySDM.isActive);
        // Message 167 with no text starts a new intent; delivering it to the open confirm dialog
        // through newIntent makes it finish.
        message(167, null);
        confirm.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(confirm.get().isFinishing());

        message(204, "Tap OK to search the tag");
        Activity search = dialog(MessageDialogActivityToStartSearchTagByOkTapSDM.class);
        search.findViewById(R.id.btn_dialog_ok_sdm).performClick();
        assertTrue(search.isFinishing());

        com.garrobex.scanners.ScannerParams params = sdm.getScannerSettings(ADDR);
        // Setting a posting format other than item 0 is what makes message 169 offer to turn
        // posting off; the other button puts item 0 back.
        params.userdata_posting_format = Constants.USER_DATA_POSTING_FORMAT_LIST[1];
        sdm.setScannerSettings(ADDR, params);
        message(169, "Turn user data posting off?");
        // The dialog's other button changes the stored scanner settings, read back through
        // getScannerSettings.
        dialog(DisableUserDataPostDialogActivity.class).findViewById(R.id.btn_dialog_other_sdm).performClick();
        assertEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[0], sdm.getScannerSettings(ADDR).userdata_posting_format);

        message(206, "Check the settings");
        dialog(com.garrobex.serialdevicemanager.utilssio.MessageDialogWithOpenSettingsActivitySDM.class)
                .findViewById(R.id.btn_dialog_other_sdm).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(ADDR, settings.getStringExtra("address"));
    }
}
