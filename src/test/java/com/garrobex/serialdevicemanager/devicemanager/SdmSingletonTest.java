/*
 * Tests the SdmSingleton lifecycle and the stored device list. The first test listens for
 * MESSAGE_INIT_IS_FINISHED through LocalBroadcastManager, turns on the BLE feature, and runs init.
 * It then checks for the finished broadcast, two bound services and empty device lists, and checks
 * that deinit unbinds everything and that getInstance afterwards returns a new object. The second
 * test adds a device to DeviceListSingleton, changes its serial, calls deinit, and reloads the
 * list from DEVICE_DB_PATH to confirm that the device and its new serial were kept.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdmSingletonTest {

    // The host (Robolectric) creates and binds the services the manifest declares, as Android would
    @BeforeClass
    public static void bindRealServices() {
        // The property stays set for every test in the class and is cleared only in the
        // @AfterClass hook.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void bindNoServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void initStartsServicesReportsFinishedListsNoDevicesAndDeinitStops() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> messages = new ArrayList<>();
        // The receiver is registered before init, so a broadcast sent during init is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getAction());
            }
        }, new IntentFilter("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED"));
        // The BLE system feature is reported as present before init runs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        iSdmHandler sdm = SdmSingleton.getInstance();
        sdm.setLogging(app, true, new File(app.getFilesDir(), "sdm_log.txt").getPath());

        assertEquals(0, sdm.init(app, new iSdmCallbacks() {
            public void onReceiveData(String a, int t, int b, int ant, int rssi, Object d) { }
            public void onConnectionStatus(String a, int s) { }
            public void onDexDataResult(String a, DexStatus s, String m, byte[] d) { }
        }, null));
        // Idling the main looper runs the posted work, including the service binds and the
        // finished broadcast, before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(List.of("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED"), messages);
        assertTrue(SdmSingleton.getInstance().getDeviceHandler().isInit());
        // Exactly two service connections are bound once init completes.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(0, sdm.getConnectedDeviceList().size());
        assertEquals(0, sdm.getKnownDeviceList().size());

        sdm.deinit();
        // Idles again so the unbinds from deinit are processed before the check that none remain.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // A different object from getInstance shows that deinit dropped the old singleton.
        assertNotSame(sdm, SdmSingleton.getInstance());
    }

    @Test
    public void deviceListKeepsADeviceAcrossARestart() {
        Application app = RuntimeEnvironment.getApplication();
        SdmSingleton.getInstance().setLogging(app, true, new File(app.getFilesDir(), "sdm_log.txt").getPath());
        // The database path is set before the first getInstance(true), which is also the call used
        // to reload after deinit.
        ConstantsSdm.DEVICE_DB_PATH = new File(app.getFilesDir(), "devices.db").getPath();
        SioDevice device = new SioDevice("Scanfob-2006", "00:11:22:33:44:55", "SN42", 1, -1, false, -60);
        device.setActive(true);
        DeviceListSingleton.getInstance(true).addDevice(device);
        DeviceListSingleton.getInstance().setSN("00:11:22:33:44:55", "SN43");
        // deinit(app) is where the list is stored; the reloaded device is a new object carrying
        // the stored values, including "SN43" from setSN.
        DeviceListSingleton.getInstance().deinit(app);

        SioDevice stored = DeviceListSingleton.getInstance(true).getDevice("00:11:22:33:44:55");
        assertNotSame(device, stored);
        assertEquals("Scanfob-2006", stored.getDeviceName());
        assertEquals("SN43", stored.getDeviceSN());
        assertEquals(1, stored.getDeviceType());
        assertTrue(stored.getActive());
        // After the reload, the list holds only the one device that was added.
        assertEquals(1, DeviceListSingleton.getInstance().size());
    }
}
