package com.garrobex.serialdevicemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DexStatus;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;
import com.garrobex.serialdevicemanager.llrp.LLRP_OCTANE_TYPE;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.llrp.LlrpParams;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import llrpreader.LlrpReaderStandIn;
import llrpreader.OctaneReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** LLRP readers on loopback stand-ins, driven through the SDM as the app drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SioLLRPTest {
    static final String EPC = "E28011606000020A7C3B1F42";
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void initSdm() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SdmSingleton.getInstance().setLogging(app, true, new File(app.getFilesDir(), "sdm_log.txt").getPath());
        System.setProperty("robolectric.bindRealServices", "true");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("progress " + intent.getStringExtra(CallbacksSender.EXTRA_TEXT));
            }
        }, new IntentFilter(CallbacksSender.PREFIX + "MESSAGE_PROGRESS_UI"));
        assertEquals(0, SdmSingleton.getInstance().init(app, new iSdmCallbacks() {
            public void onReceiveData(String a, int type, int builtIn, int ant, int rssi, Object d) { events.add("scan " + a + " " + ant + " " + rssi + " " + d); }
            public void onConnectionStatus(String a, int state) { events.add("state " + a + " " + state); }
            public void onDexDataResult(String a, DexStatus s, String m, byte[] d) { }
        }, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void deinitSdm() {
        SdmSingleton.getInstance().deinit();
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    @Test
    public void plainLlrpReaderConnectsDeliversTagsAndDisconnects() throws Exception {
        try (LlrpReaderStandIn reader = new LlrpReaderStandIn("127.0.0.21")) {
            assertEquals(0, SdmSingleton.getInstance().ConnectLLRP("127.0.0.21", "Dock door"));
            await(() -> events.contains("state 127.0.0.21 3"));
            assertEquals(List.of("DELETE_ROSPEC", "ADD_ROSPEC", "ENABLE_ROSPEC", "START_ROSPEC"), reader.received);
            await(() -> events.containsAll(List.of("progress Connecting...", "progress Configured")));

            reader.tag(EPC, 2, -52);
            await(() -> events.contains("scan 127.0.0.21 2 -52 " + EPC));

            SdmSingleton.getInstance().disconnect("127.0.0.21");
            await(() -> events.contains("state 127.0.0.21 0"));
            assertTrue(reader.received.containsAll(List.of("STOP_ROSPEC", "CLOSE_CONNECTION")));
        }
    }

    @Test
    public void tagsBelowTheRssiThresholdOrFromDisabledAntennasAreDropped() throws Exception {
        LlrpParams saved = new LlrpParams();
        saved.sAddress = "127.0.0.22";
        java.util.Arrays.fill(saved.iRssiThreshold, -60);
        saved.bAntennaEnabled[3] = false;
        SioLLRP.getInstance().updateLlrpParams(saved);
        try (LlrpReaderStandIn reader = new LlrpReaderStandIn("127.0.0.22")) {
            SdmSingleton.getInstance().ConnectLLRP("127.0.0.22", "Gate");
            await(() -> events.contains("state 127.0.0.22 3"));
            reader.tag("E20000000000000000000001", 1, -70);
            reader.tag("E20000000000000000000003", 3, -40);
            reader.tag("E20000000000000000000002", 1, -50);
            await(() -> events.stream().anyMatch(e -> e.startsWith("scan ")));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("scan 127.0.0.22 1 -50 E20000000000000000000002"), events.stream().filter(e -> e.startsWith("scan ")).toList());
        }
    }

    @Test
    public void aRefusedConnectionFailsAndADroppedLinkIsLost() throws Exception {
        SdmSingleton.getInstance().ConnectLLRP("127.0.0.23", "Nobody");
        await(() -> events.contains("state 127.0.0.23 1"));

        try (LlrpReaderStandIn reader = new LlrpReaderStandIn("127.0.0.24")) {
            SdmSingleton.getInstance().ConnectLLRP("127.0.0.24", "Flaky");
            await(() -> events.contains("state 127.0.0.24 3"));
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
            assertEquals("SETTINGS Direction", reader.commands.get(0));
            long now = System.currentTimeMillis();
            reader.direction(EPC, 0, 2, now, 2, now);
            await(() -> events.contains("scan 127.0.0.25 0 0 " + EPC));
        }
    }

    @Test
    public void subnetSearchFindsTheReaderOnLoopback() throws Exception {
        try (LlrpReaderStandIn reader = new LlrpReaderStandIn("127.0.0.253")) {
            assertEquals(3, SioLLRP.getInstance().searchLLRP("not an address"));
            assertEquals(0, SioLLRP.getInstance().searchLLRP("127.0.0.250"));
            await(() -> events.contains("state 127.0.0.253 3"));
            assertTrue(reader.received.contains("START_ROSPEC"));
        }
    }
}
