/*
 * Runs LLRP readers, plain and direction-reporting, on loopback addresses through the SDM
 * singleton and checks the events the app would see. SdmTestHost starts the SDM before each test
 * and stops it after, collecting its callbacks as strings in events, which await polls. Reader
 * settings are saved with SioLLRP.updateLlrpParams before ConnectLLRP, and each reader is opened
 * in try-with-resources so it closes when its test ends. Each test uses its own loopback address,
 * and every state and scan event names that address.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.*;

import android.app.Application;
import android.preference.PreferenceManager;

import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.llrp.LLRP_OCTANE_TYPE;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.llrp.LlrpParams;

import java.util.List;
import java.util.function.BooleanSupplier;

import llrpreader.LlrpReaderStandIn;
import llrpreader.OctaneReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** LLRP readers on loopback stand-ins, driven through the SDM as the app drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SioLLRPTest {
    /**
     * The EPC the readers report, which must come back unchanged at the end of each scan event.
     */
    static final String EPC = "E28011606000020A7C3B1F42";
    final SdmTestHost host = new SdmTestHost();
    /**
     * The same list the host fills from the SDM callbacks; the tests only read it.
     */
    final List<String> events = host.events;

    @Before
    public void initSdm() {
        host.start();
    }

    @After
    public void deinitSdm() {
        host.stop();
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        host.await(condition);
    }

    @Test
    public void plainLlrpReaderConnectsDeliversTagsAndDisconnects() throws Exception {
        try (LlrpReaderStandIn reader = new LlrpReaderStandIn("127.0.0.21")) {
            assertEquals(0, SdmSingleton.getInstance().ConnectLLRP("127.0.0.21", "Dock door"));
            // Waits for state 3 before reading reader.received, so the whole ROSpec setup has been
            // sent by the time it is compared.
            await(() -> events.contains("state 127.0.0.21 3"));
            // An exact list, so order matters: the old ROSpec is deleted before the new one is
            // added, enabled and started, and no other message may reach the reader before state
            // 3.
            assertEquals(List.of("DELETE_ROSPEC", "ADD_ROSPEC", "ENABLE_ROSPEC", "START_ROSPEC"), reader.received);
            await(() -> events.containsAll(List.of("progress Connecting...", "progress Configured")));

            reader.tag(EPC, 2, -52);
            await(() -> events.contains("scan 127.0.0.21 -1 2 -52 " + EPC));

            SdmSingleton.getInstance().disconnect("127.0.0.21");
            await(() -> events.contains("state 127.0.0.21 0"));
            // containsAll rather than equals: after disconnect only the stop and close messages
            // are required, in any order, beside the earlier ones.
            assertTrue(reader.received.containsAll(List.of("STOP_ROSPEC", "CLOSE_CONNECTION")));
        }
    }

    @Test
    public void tagsBelowTheRssiThresholdOrFromDisabledAntennasAreDropped() throws Exception {
        LlrpParams saved = new LlrpParams();
        saved.sAddress = "127.0.0.22";
        // Sets threshold -60 on every antenna slot and switches off the slot at index 3, stored
        // for this address before the connect.
        java.util.Arrays.fill(saved.iRssiThreshold, -60);
        saved.bAntennaEnabled[3] = false;
        SioLLRP.getInstance().updateLlrpParams(saved);
        try (LlrpReaderStandIn reader = new LlrpReaderStandIn("127.0.0.22")) {
            SdmSingleton.getInstance().ConnectLLRP("127.0.0.22", "Gate");
            await(() -> events.contains("state 127.0.0.22 3"));
            // Of the three tags, the -70 one on antenna 1 is below -60 and the antenna 3 one comes
            // from the switched-off slot, so only the -50 tag on antenna 1 should pass.
            reader.tag("E20000000000000000000001", 1, -70);
            reader.tag("E20000000000000000000003", 3, -40);
            reader.tag("E20000000000000000000002", 1, -50);
            await(() -> !host.scans().isEmpty());
            // The test waits for the first scan, then requires the whole list to be exactly that
            // one entry, which shows the other two were dropped and not just late.
            host.settle();
            assertEquals(List.of("scan 127.0.0.22 -1 1 -50 E20000000000000000000002"), host.scans());
        }
    }

    @Test
    public void aRefusedConnectionFailsAndADroppedLinkIsLost() throws Exception {
        SdmSingleton.getInstance().ConnectLLRP("127.0.0.23", "Nobody");
        await(() -> events.contains("state 127.0.0.23 1"));

        try (LlrpReaderStandIn reader = new LlrpReaderStandIn("127.0.0.24")) {
            SdmSingleton.getInstance().ConnectLLRP("127.0.0.24", "Flaky");
            await(() -> events.contains("state 127.0.0.24 3"));
            // Cutting a link that was up gives state 4, not the state 1 of a failed connect.
            reader.dropLink();
            await(() -> events.contains("state 127.0.0.24 4"));
        }
    }

    @Test
    public void octaneDirectionReportsReachTheAppThroughTheDirectionEngine() throws Exception {
        LlrpParams saved = new LlrpParams();
        saved.sAddress = "127.0.0.25";
        saved.llrpType = LLRP_TYPE.XARRAY;
        saved.octaneLlrpType = LLRP_OCTANE_TYPE.Direction;
        SioLLRP.getInstance().updateLlrpParams(saved);
        try (OctaneReaderStandIn reader = new OctaneReaderStandIn("127.0.0.25", true)) {
            SdmSingleton.getInstance().ConnectLLRP("127.0.0.25", "xArray");
            await(() -> events.contains("state 127.0.0.25 3") && reader.commands.contains("START"));
            // The direction settings must reach the reader before any other command, START
            // included.
            assertEquals("SETTINGS Direction", reader.commands.get(0));
            long now = System.currentTimeMillis();
            reader.direction(EPC, 0, 2, now, 2, now);
            // The direction report reaches the app as a scan event with antenna and RSSI both 0.
            await(() -> events.contains("scan 127.0.0.25 -1 0 0 " + EPC));
        }
    }

    @Test
    public void anOctaneExitIsPostedWithItsExitSector() throws Exception {
        // With the EPC+Sector post mode, the posted data is text naming the EPC with its entry and
        // exit sectors; commit() stores it before the reader is connected.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_data_post_mode_llrp_octane", "EPC+Sector").commit();
        LlrpParams saved = new LlrpParams();
        saved.sAddress = "127.0.0.26";
        saved.llrpType = LLRP_TYPE.XARRAY;
        saved.octaneLlrpType = LLRP_OCTANE_TYPE.Direction;
        SioLLRP.getInstance().updateLlrpParams(saved);
        try (OctaneReaderStandIn reader = new OctaneReaderStandIn("127.0.0.26", true)) {
            SdmSingleton.getInstance().ConnectLLRP("127.0.0.26", "xArray");
            await(() -> events.contains("state 127.0.0.26 3") && reader.commands.contains("START"));
            long now = System.currentTimeMillis();
            reader.direction(EPC, 0, 2, now, 2, now);
            // A second report for the same tag a second later, with 6 where the first had 2, gives
            // the posted Entry:2 and Exit:6.
            reader.direction(EPC, 2, 2, now, 6, now + 1000);
            await(() -> events.contains("scan 127.0.0.26 -1 0 0 EPC:" + EPC + " Entry:2 Exit:6"));
        }
    }

    @Test
    public void subnetSearchFindsTheReaderOnLoopback() throws Exception {
        try (LlrpReaderStandIn reader = new LlrpReaderStandIn("127.0.0.253")) {
            // A start address that does not parse is rejected at once with 3.
            assertEquals(3, SioLLRP.getInstance().searchLLRP("not an address"));
            // Starting at .250, the search reaches the listening reader at .253 and connects to it
            // as ConnectLLRP would, up to START_ROSPEC.
            assertEquals(0, SioLLRP.getInstance().searchLLRP("127.0.0.250"));
            await(() -> events.contains("state 127.0.0.253 3"));
            assertTrue(reader.received.contains("START_ROSPEC"));
        }
    }
}
