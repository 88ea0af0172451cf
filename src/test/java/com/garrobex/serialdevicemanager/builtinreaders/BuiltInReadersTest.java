/*
 * Tests built-in reader support by setting Build.MODEL through ShadowBuild, starting the shared
 * host, and then driving the SdmSingleton handler while checking the events and scans the host
 * records. Each test starts through start(model), and the @After hook stops the host once the test
 * ends. The settings tests go through BuildInReaderSettingsActivity and its fragment, then read
 * the values back from the handler. The Nomad 5 test attaches an EM connector device before
 * starting, so the handler starts with that device already present.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.widget.EditText;

import com.garrobex.serialdevicemanager.BuildInReaderSettingsActivity;
import com.garrobex.serialdevicemanager.BuildInReaderSettingsFragment;
import com.garrobex.serialdevicemanager.PowerSeekBarPreference;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SdmTestHost;
import com.garrobex.serialdevicemanager.WriteTagActivity;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.trimble.empower.uart.EmConnectorStandIn;
import com.trimble.empower.uart.UartDeviceInfo;


import device.sdk.ScanEngineStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** Built-in readers of handhelds (the model set as Build.MODEL) with their device stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuiltInReadersTest {
    /**
     * One host per test instance; start, await, settle, events, scans and stop are the only calls
     * these tests make on it.
     */
    final SdmTestHost host = new SdmTestHost();

    /**
     * The model is set before host.start() so that everything the start does already sees that
     * model; the handler returned is the singleton as it stands after starting.
     */
    SdmHandler start(String model) {
        ShadowBuild.setModel(model);
        host.start();
        return SdmSingleton.getInstance();
    }

    /**
     * Expects the activity to have put the fragment at android.R.id.content; the cast throws if a
     * different fragment sits there.
     */
    static BuildInReaderSettingsFragment settingsOf(Activity screen) {
        return (BuildInReaderSettingsFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void initFindsTheReaderAndReportsItReady() throws Exception {
        SdmHandler sdm = start("XG200");
        // The settings list and the reader count are read only after the initialised event shows
        // up in the host's event log.
        host.await(() -> host.events.contains("MESSAGE_BUILTIN_READER_INITIALISED"));
        // 13 is the same builtin_type value that the other tests pass to sendScanCommandBuiltIn.
        assertEquals(13, sdm.getBuiltInScannersSettingsList().get(0).builtin_type);
        assertEquals(1, sdm.getBuildInReaderManager().CountBuildInReaderPresent());
    }

    @Test
    public void aMadeUpRegistrationCodeIsRefusedAndTheReaderNeitherStartsNorScans() throws Exception {
        SdmHandler sdm = start("XG200");
        host.await(() -> host.events.contains("MESSAGE_BUILTIN_READER_INITIALISED"));
        // A barcode is queued on ScanEngineStandIn so that a started reader would produce a scan;
        // the empty scan list then shows that the refused code kept the reader from starting.
        ScanEngineStandIn.show(host.app, "4006381333931");

        // Both calls return 0 on this path, while the Pixel 8 test gets 1 from
        // sendScanCommandBuiltIn when there is no reader manager.
        assertEquals(0, sdm.checkRegistrationCode("not a registration code"));
        assertEquals(0, sdm.sendScanCommandBuiltIn(13));
        // settle lets pending work run, so a scan that was going to arrive would already be in
        // host.scans().
        host.settle();
        assertEquals(List.of(), host.scans());
        assertFalse(sdm.getBuildInReaderManager().isBuiltInReady(0));
    }

    @Test
    public void powerRegionAndTriggerKeyAreWrittenOnTheSettingsScreenAndRead() throws Exception {
        SdmHandler sdm = start("Juno_T41");
        host.await(() -> host.events.contains("MESSAGE_BUILTIN_READER_INITIALISED"));

        ActivityController<BuildInReaderSettingsActivity> screen = Robolectric.buildActivity(BuildInReaderSettingsActivity.class).setup();
        BuildInReaderSettingsFragment fragment = settingsOf(screen.get());
        ((PowerSeekBarPreference) fragment.findPreference("pref_buildin_reader_power")).setmCurrentValue(22);
        ((android.preference.ListPreference) fragment.findPreference("pref_region_sdm")).setValue("ETSI");
        ((android.preference.ListPreference) fragment.findPreference("pref_trigger_scan_key_sdm")).setValue("VOLUME_DOWN");
        // The values are read back only after pause(), which is the point where the screen is
        // expected to have stored them in the handler's settings.
        screen.pause();

        BuiltInScannerSettings settings = sdm.getBuiltInSettings(2);
        assertEquals(22, settings.reader_power);
        assertEquals("ETSI", settings.region);
        // The trigger key is set as the string "VOLUME_DOWN" in the list preference and comes back
        // as the KeyEvent key code.
        assertEquals(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, settings.triggerScanKeyCode);
    }

    @Test
    public void writeEpcTakesTheEpcFromWriteTagActivityAndWaitsForATag() throws Exception {
        start("Juno_T41");
        host.await(() -> host.events.contains("MESSAGE_BUILTIN_READER_INITIALISED"));
        BuildInReaderSettingsActivity screen = Robolectric.buildActivity(BuildInReaderSettingsActivity.class).setup().get();
        // requestWriteTag starts WriteTagActivity for a result; the captured intent is used both
        // to build that activity and to hand its result back.
        settingsOf(screen).requestWriteTag();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;

        WriteTagActivity writeTag = Robolectric.buildActivity(WriteTagActivity.class, request).setup().get();
        ((EditText) writeTag.findViewById(R.id.edt_input_sdm)).setText("12345");
        writeTag.findViewById(R.id.btn_input_ok_sdm).performClick();
        assertFalse(writeTag.isFinishing());
        ((EditText) writeTag.findViewById(R.id.edt_input_sdm)).setText("3000ABCD");
        writeTag.findViewById(R.id.btn_input_ok_sdm).performClick();
        assertTrue(writeTag.isFinishing());

        // The result is delivered to the settings screen by hand through its shadow, using the
        // same request intent and the intent that WriteTagActivity set.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(writeTag).getResultIntent());
        // waitingForTag and tagData are static fields on the fragment, so the test reads them from
        // the class and not from an instance.
        assertTrue(BuildInReaderSettingsFragment.waitingForTag);
        assertArrayEquals(new byte[]{0x30, 0x00, (byte) 0xAB, (byte) 0xCD}, BuildInReaderSettingsFragment.tagData);
    }

    @Test
    public void onANomad5TheEmConnectorDeviceIsOpenedAndItsBytesReachTheAppAsAScan() throws Exception {
        // The PID and VID in this address match the product 0x6FA0 and vendor 0x403 of the device
        // built on the next line.
        String rs3 = "PID:0x6FA0\nVID:0x403";
        UartDeviceInfo em = EmConnectorStandIn.attach(new UsbDevice.Builder("/dev/bus/usb/001/002", 0x403, 0x6FA0, 0, 0, 0,
                "idChamp", "EM-RS3", "1.0", new UsbConfiguration[0], "EM1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "EM1"; }
                }));
        SdmHandler sdm = start("Nomad 5");
        host.settle();
        // The connection is judged successful only once the host logs state 3 for this same
        // address.
        assertEquals(0, sdm.connect(rs3, "idChamp EM-RS3", 4));
        host.await(() -> host.events.contains("state " + rs3 + " 3"));
        // The trailing carriage return ends the scan; the scan line the test expects holds the
        // digits without it.
        assertTrue(EmConnectorStandIn.send(em, "0123456789\r".getBytes()));
        host.await(() -> host.scans().contains("scan " + rs3 + " -1 -1 0 0123456789"));
    }

    @Test
    public void aModelWithoutABuiltInReaderStartsNone() throws Exception {
        // With a model that has no built-in reader, there is no initialised event and no reader
        // manager, and sendScanCommandBuiltIn returns 1.
        SdmHandler sdm = start("Pixel 8");
        host.settle();
        assertFalse(host.events.contains("MESSAGE_BUILTIN_READER_INITIALISED"));
        assertNull(sdm.getBuildInReaderManager());
        assertEquals(1, sdm.sendScanCommandBuiltIn(13));
        assertTrue(host.scans().isEmpty());
    }
}
