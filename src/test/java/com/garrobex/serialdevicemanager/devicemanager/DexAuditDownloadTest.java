/*
 * Drives DEX audit downloads through DEXDB9AuditDownloadHandler against a DexVendingMachine that
 * answers the commands the handler sends, and collects onDexDataResult callbacks in a synchronized
 * list. Three audits run in turn on the same handler: the plain audit, one with a different G85
 * value, and a fourfold repeat with a delay added before one-character '0' or '1' commands. Each
 * run polls for up to 60 s for a DOWNLOADED or ERROR result, then checks that the bytes received
 * equal the audit text.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DexAuditDownloadTest {
    static final String ADDR = "00:11:22:33:44:88";
    static final String AUDIT = "DXS*9252131001*VA*V0/6*1\r\nST*001*0001\r\nID1*123456789012*VMC1**0\r\n"
            + "VA1*11450*229*11450*229\r\nG85*1A2B\r\nSE*6*0001\r\nDXE*1*1\r\n";

    @Test
    public void auditDownloadFromADexDevice() throws Exception {
        // The property makes Robolectric bind the services the app declares; it is cleared at the
        // end of the test.
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        List<Object[]> results = Collections.synchronizedList(new ArrayList<>());
        SdmSingleton sdm = SdmSingleton.getInstance();
        sdm.setLogging(app, true, new File(app.getFilesDir(), "sdm_log.txt").getPath());
        assertEquals(0, sdm.init(app, new iSdmCallbacks() {
            public void onReceiveData(String a, int t, int b, int ant, int rssi, Object d) { }
            public void onConnectionStatus(String a, int s) { }
            public void onDexDataResult(String a, DexStatus s, String m, byte[] d) { results.add(new Object[]{a, s, d}); }
        }, null));
        assertEquals(36, sdm.dexDownload(ADDR)); // switched off in the manager's own API

        // One-element arrays let the send lambda see a new machine and a new delay on each run,
        // because captured locals must be effectively final.
        DexVendingMachine[] machine = new DexVendingMachine[1];
        long[] ackDelay = {0};
        // For a one-byte '0' or '1' command, the lambda spin-waits ackDelay milliseconds in 1 ms
        // parks before passing the command on to the current machine.
        DEXDB9AuditDownloadHandler dex = DEXDB9AuditDownloadHandler.getInstance(ADDR, null, sdm.dexCallbac, (a, cmd) -> {
            if (cmd.length == 1 && (cmd[0] == '0' || cmd[0] == '1'))
                for (long end = System.currentTimeMillis() + ackDelay[0]; System.currentTimeMillis() < end; )
                    LockSupport.parkNanos(1000000);
            machine[0].onSendCmd(a, cmd);
        });
        // the second audit's last block has the CRC 0x00EC, so its second checksum byte is 0x00;
        // the third comes from a slow machine, so its 8 blocks take longer than the 25 s watchdog
        for (String audit : new String[] {AUDIT, AUDIT.replace("G85*1A2B", "G85*0006"), AUDIT.repeat(4)}) {
            results.clear();
            // Each audit gets a new machine, connected to the same handler instance.
            machine[0] = new DexVendingMachine(audit, 64);
            machine[0].connect(dex);
            // Only the repeated audit is longer than AUDIT, so only it gets the 2500 ms delay; the
            // other two answer at once.
            ackDelay[0] = audit.length() > AUDIT.length() ? 2500 : 0;
            dex.startGetDex();
            // Polls every 50 ms and stops at the first terminal result or after 60 s, whichever
            // comes first.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && done(results) == null; ) {
                Thread.sleep(50);
            }
            Object[] last = done(results);
            assertNotNull(last);
            assertEquals(DexStatus.DOWNLOADED, last[1]);
            assertEquals(audit, new String((byte[]) last[2]));
        }
        // Runs the work posted to the main looper for a second before deinit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sdm.deinit();
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Walks a copy of the list because callbacks may add to it while it is being read; returns the
     * first DOWNLOADED or ERROR entry, or null if there is none yet.
     */
    static Object[] done(List<Object[]> results) {
        for (Object[] r : new ArrayList<>(results)) {
            if (r[1] == DexStatus.DOWNLOADED || r[1] == DexStatus.ERROR) return r;
        }
        return null;
    }
}
