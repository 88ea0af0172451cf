/*
 * Drives Bluetooth LE scanners through the SDM on Robolectric's shadow Bluetooth stack, playing
 * the scanner side by hand. startSdm enables a shadow adapter, clears the BLE library's cached
 * adapter and scanner, and initialises the SDM with callbacks that append "data" and "state"
 * strings to events; stop() deinitialises it and resets the shadow devices. After the SDM
 * connects, linkUp builds the GATT services on the newest shadow GATT and reports the link as up.
 * Each step then pairs written(), which shows only the last bytes the SDM wrote, with notify(),
 * which feeds the device's answer back through the SDM's own GATT callback, followed by idle() on
 * the main looper.
 */
package com.garrobex.serialdevicemanager.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DexStatus;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacksDiscoverBle;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleScannerTest {
    static final String ADDR = "00:11:22:33:44:66";
    /**
     * The standard client characteristic configuration descriptor, which BLE uses to switch
     * notifications on; every characteristic built in linkUp gets one.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Synchronized, since callbacks may come from SDM threads while the test thread reads it.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattService svc;
    SdmHandler sdm;

    @Before
    public void startSdm() {
        // Set before the application is fetched and cleared in stop(), so it holds for this test
        // only.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDR);
        // The library keeps the adapter of its first start, in an earlier test: it takes this test's one
        ReflectionHelpers.setField(BLEHandlerSingleton.getInstance(), "mBluetoothAdapter", null);
        // Cleared together with the adapter, so neither survives from an earlier test.
        ReflectionHelpers.setField(BLEHandlerSingleton.getInstance(), "mDeviceScanner", null);
        sdm = SdmSingleton.getInstance();
        sdm.setLogging(app, true, new File(app.getFilesDir(), "sdm_log.txt").getPath());
        // init must return 0; the callbacks leave out the address, since only ADDR is used, and
        // record the data type with the data.
        assertEquals(0, sdm.init(app, new iSdmCallbacks() {
            public void onReceiveData(String a, int type, int b, int ant, int rssi, Object data) { events.add("data " + type + " " + data); }
            public void onConnectionStatus(String a, int state) { events.add("state " + state); }
            public void onDexDataResult(String a, DexStatus s, String m, byte[] d) { }
        }, null));
        idle();
    }

    @After
    public void stop() {
        sdm.deinit();
        ShadowBluetoothDevice.reset();
        System.clearProperty("robolectric.bindRealServices");
    }

    static void idle() {
        // Runs the main looper's queued tasks while moving its clock forward 500 ms, so posts
        // delayed by up to that much also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 20 ms real sleep and one idle(): about 2 s of real time and 50 s
        // of looper time, after which the assert fails with the events so far as its message.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(events.toString(), done.getAsBoolean());
    }

    /** The scanner answers the connect: its serial service holds these characteristics, beside a battery at 87 %. */
    void linkUp(String... uuids) {
        idle();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect attempt makes a new shadow GATT, so the current attempt is the last in the
        // list.
        gatt = gatts.get(gatts.size() - 1);
        // The serial service gets a random UUID on every run, so the SDM can only be finding its
        // characteristics by their own UUIDs.
        svc = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString(LeDevice.BATTERY_SERVICE), 0);
        for (String uuid : uuids) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0x1A, 0x11);
            ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            (uuid.equals(LeDevice.BATTERY_LEVEL) ? battery : svc).addCharacteristic(ch);
            // Lets the SDM's request to enable notifications on this characteristic succeed on the
            // shadow GATT.
            shadowOf(gatt).allowCharacteristicNotification(ch);
        }
        // Only the battery characteristic holds a value: 87, read back later as the last battery
        // level.
        battery.getCharacteristics().forEach(ch -> ch.setValue(new byte[]{87}));
        shadowOf(gatt).addDiscoverableService(svc);
        shadowOf(gatt).addDiscoverableService(battery);
        // The services are registered before the connected callback, so a discovery started from
        // it already sees them.
        link(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    void link(int status, int state) {
        // Calls the SDM's own GATT callback as Android would, then idles so whatever it posts
        // runs.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, state);
        idle();
    }

    /** The device sends this on a characteristic (a notification, or the answer to a read). */
    void notify(String uuid, String value) {
        // The characteristic is looked up in svc only, so a battery UUID would give null here.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, svc.getCharacteristic(UUID.fromString(uuid)), value.getBytes());
        idle();
    }

    String written() {
        // Only the latest write is visible, so each expected command must be checked before the
        // SDM sends the next.
        return new String(shadowOf(gatt).getLatestWrittenBytes());
    }

    /** Connects a Truconnect scanner, which gives its name in remote command mode, and waits for its setup. */
    void connectTruconnectScanner() throws Exception {
        // Type 2 with a display name; the BLE name is then read from the scanner itself.
        assertEquals(0, sdm.connect(ADDR, "Pen Scanner", 2));
        linkUp(LeDevice.TRU_MODE, LeDevice.TRU_TX, LeDevice.TRU_RX, LeDevice.BATTERY_LEVEL);
        // The SDM's first write is \3 on the mode characteristic, the request for command mode,
        // and it goes on only once the device echoes it.
        assertEquals("\3", written());
        notify(LeDevice.TRU_MODE, "\3");
        assertEquals("set sy c h 1\r\n", written());
        // Each reply echoes the command, then gives R with the count of data bytes that follow: 9
        // for Success plus CR LF. The next reply answers set sy c e 1, whose write the test does
        // not check.
        notify(LeDevice.TRU_RX, "set sy c h 1\r\nR000009\r\nSuccess\r\n");
        notify(LeDevice.TRU_RX, "set sy c e 1\r\nR000009\r\nSuccess\r\n");
        assertEquals("get us v\r\n", written());
        // 11 data bytes: MyScanner plus CR LF, the name getBleName returns later.
        notify(LeDevice.TRU_RX, "get us v\r\nR000011\r\nMyScanner\r\n");
        assertEquals("\1", written()); // back to stream mode
        notify(LeDevice.TRU_MODE, "\1");
        // Setup is done only after the device confirms stream mode with \1.
        waitFor(() -> sdm.getConnectedDeviceList().get(ADDR).getSetupDone());
    }

    @Test
    public void discoveryReportsAdvertisingScannersUntilStopped() {
        List<String> found = new ArrayList<>();
        sdm.setCallbacksDiscoverBLE(new iSdmCallbacksDiscoverBle() {
            public void onFoundDeviceBLE(BluetoothDevice d, int rssi) { found.add(d.getAddress() + " " + rssi); }
            public void onScanFinishedBLE() { found.add("finished"); }
            public void onErrorDiscoverBLE(String error) { found.add(error); }
        });
        // Queued on the shadow LE scanner before start, so it is reported without any idling; the
        // exact list below shows stop adds only finished.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 1));
        assertTrue(sdm.startDiscoverBLE());
        assertTrue(sdm.isScanningBLE());
        assertTrue(sdm.stopDiscoverBLE());
        assertFalse(sdm.isScanningBLE());
        assertEquals(List.of(ADDR + " -60", "finished"), found);
    }

    @Test
    public void truconnectScannerReadsItsNamePostsAScanAndDisconnects() throws Exception {
        connectTruconnectScanner();
        assertEquals("MyScanner", sdm.getConnectedDeviceList().get(ADDR).getBleName());
        // Exactly two state events: 2 on connect and 3 once the link is up; the setup exchange
        // adds none.
        assertEquals(List.of("state 2", "state 3"), events);

        // The carriage return ends the scan and is not part of the delivered data, which comes as
        // type 1.
        notify(LeDevice.TRU_RX, "0123456789\r");
        waitFor(() -> events.contains("data 1 0123456789"));

        // disconnect returns 0 at once, but state 0 is reported only after the GATT callback says
        // the link is down.
        assertEquals(0, sdm.disconnect(ADDR));
        link(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        waitFor(() -> events.contains("state 0"));
        // 4 for an address no longer connected, the same code readHidMode gives before any
        // connect.
        assertEquals(4, sdm.setCmdMode(ADDR, 1));
    }

    @Test
    public void bb2eScannerGivesItsNameInAPacketAndItsBatteryLevel() throws Exception {
        assertEquals(0, sdm.connectBLE(ADDR));
        // Here the serial service holds the NUS characteristics instead of the TRU ones, and the
        // SDM's first write is a $-framed request instead of \3.
        linkUp(LeDevice.NUS_RX, LeDevice.NUS_TX, LeDevice.BATTERY_LEVEL);
        assertEquals("$:0A05040A00\r", written());
        notify(LeDevice.NUS_RX, "$:0C0500BB2e-7\r");
        waitFor(() -> sdm.getConnectedDeviceList().get(ADDR).getSetupDone());
        // The name comes from the reply frame.
        assertEquals("BB2e-7", sdm.getConnectedDeviceList().get(ADDR).getBleName());
        // 87 is the battery characteristic value set in linkUp.
        assertEquals(87, sdm.getConnectedDeviceList().get(ADDR).getLastBattLevel());
    }

    @Test
    public void commandModeSendsTextCommandsAndHidModeIsReadAndWritten() throws Exception {
        connectTruconnectScanner();
        assertEquals(0, sdm.sioConnStartCommandMode(ADDR));
        // \3 is written at once, while the next commands are awaited; in this mode they end with
        // \r alone, unlike the \r\n of the setup commands.
        assertEquals("\3", written());
        assertEquals(0, sdm.sioConnGetSystemVersion(ADDR));
        waitFor(() -> "get sy v\r".equals(written()));
        assertEquals(0, sdm.sioConnSetBtPin(ADDR, "1234"));
        waitFor(() -> "set sy pin 1234\r".equals(written()));
        assertEquals(0, sdm.sioConnEndCommandMode(ADDR));
        waitFor(() -> "\1".equals(written()));

        List<String> results = new ArrayList<>();
        iHidModeCallback callback = new iHidModeCallback() {
            public void onReadHidModeResult(String a, int mode) { results.add("read " + mode); }
            public void onWriteHidModeResult(String a, int result) { results.add("write " + result); }
        };
        // readHidMode starts by reading the mode characteristic; the \1 below is its answer.
        assertEquals(0, sdm.readHidMode(ADDR, callback));
        notify(LeDevice.TRU_MODE, "\1"); // the mode read: stream mode, so it asks for command mode
        assertEquals("\3", written());
        notify(LeDevice.TRU_MODE, "\3");
        // A bare line break before the reply must be skipped, not taken as the answer.
        notify(LeDevice.TRU_RX, "\r\n"); // a line break alone, before the reply
        notify(LeDevice.TRU_RX, "set sy c h 1\r\nR000009\r\nSuccess\r\n");
        assertEquals("set sy c e 1\r\n", written());
        notify(LeDevice.TRU_RX, "set sy c e 1\r\nR000009\r\nSuccess\r\n");
        assertEquals("get sy h k\r\n", written());
        // 3 data bytes: the digit 2 plus CR LF, reported as read 2.
        notify(LeDevice.TRU_RX, "get sy h k\r\nR000003\r\n2\r\n");
        notify(LeDevice.TRU_MODE, "\1");
        // The result is reported only after the device is back in stream mode.
        assertEquals(List.of("read 2"), results);

        // writeHidMode repeats the handshake and reads the current mode before writing the new
        // one.
        assertEquals(0, sdm.writeHidMode(ADDR, 0, false, callback));
        notify(LeDevice.TRU_MODE, "\3");
        notify(LeDevice.TRU_RX, "set sy c h 1\r\nR000009\r\nSuccess\r\n");
        notify(LeDevice.TRU_RX, "set sy c e 1\r\nR000009\r\nSuccess\r\n");
        notify(LeDevice.TRU_RX, "get sy h k\r\nR000003\r\n2\r\n");
        assertEquals("set sy h k 0\r\n", written());
        notify(LeDevice.TRU_RX, "set sy h k 0\r\nR000009\r\nSuccess\r\n");
        notify(LeDevice.TRU_MODE, "\1");
        assertEquals(List.of("read 2", "write 0"), results);

        assertEquals(0, sdm.writeHidMode(ADDR, 2, false, callback));
        notify(LeDevice.TRU_MODE, "\3");
        notify(LeDevice.TRU_RX, "set sy c h 1\r\nR000009\r\nSuccess\r\n");
        notify(LeDevice.TRU_RX, "set sy c e 1\r\nR000009\r\nSuccess\r\n");
        notify(LeDevice.TRU_RX, "get sy h k\r\nR000003\r\n0\r\n");
        assertEquals("set sy h k 2\r\n", written());
        notify(LeDevice.TRU_RX, "set sy h k 2\r\nR000000\r\n"); // a reply with no data bytes
        notify(LeDevice.TRU_MODE, "\1");
        // An empty reply still counts as success, giving write 0 again.
        assertEquals(List.of("read 2", "write 0", "write 0"), results);
    }

    @Test
    public void badAddressesAndScannersThatDoNotAnswerFail() throws Exception {
        // An address too short to parse is rejected with 1.
        assertEquals(1, sdm.connectBLE("00:11"));
        assertEquals(4, sdm.readHidMode(ADDR, null));
        // connect returns 0 even though no device will answer: the failure arrives later as state
        // events.
        assertEquals(0, sdm.connect(ADDR, "Pen Scanner", 2));
        // Nobody answers: Android gives up with GATT_ERROR, on the first try and on both retries
        for (int tries = 0; tries < 3; tries++) {
            int n = tries;
            // One new GATT per attempt; waiting for index n makes sure attempt n has started
            // before it is failed.
            waitFor(() -> shadowOf(device).getBluetoothGatts().size() > n);
            gatt = shadowOf(device).getBluetoothGatts().get(n);
            link(133, BluetoothProfile.STATE_DISCONNECTED);
        }
        waitFor(() -> Collections.frequency(events, "state 1") == 3);
        idle();
        // 2, 6, 1 for each of the two retried failures, then 2, 1 for the last, with no 6 since no
        // retry follows.
        assertEquals(List.of("state 2", "state 6", "state 1", "state 2", "state 6", "state 1", "state 2", "state 1"), events);
    }
}
