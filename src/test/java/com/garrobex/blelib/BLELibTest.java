/*
 * Robolectric tests of the BLE library, driving LIBHandler through a real BLEService and a shadow
 * GATT link. setUp binds the service and records each callback into a list. Helpers then connect
 * to one fake device, fire connection changes and notifications directly on the GATT callback, and
 * read back the bytes last written. The main looper is paused, so nothing posted runs until idle()
 * or idleFor() runs it. Tests check callback arguments by position in the recorded events.
 */
package com.garrobex.blelib;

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
import android.content.ComponentName;
import android.os.Looper;

import com.garrobex.blelib.truconnect.TruconnectParser;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The plain Application keeps the app's own Application class out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BLELibTest {
    static final String ADDR = "00:11:22:33:44:55";
    static final String CH = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * Every test characteristic can be read, written and notify, so reads, writes and setNotify
     * all pass the library's property checks.
     */
    static final int RW_NOTIFY = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    /**
     * Each entry is {method name, arg1, arg2, ...}, so entry[3] is a callback's third argument.
     */
    final List<Object[]> events = new ArrayList<>();
    LIBHandler lib;
    BluetoothAdapter adapter;
    BluetoothDevice device;
    BluetoothGatt gatt;
    BLEService service;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so the library's permission checks pass on recent API
        // levels.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth must be on, or the library refuses to scan and connect.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDR);
        // The host binds LIBHandler to this BLEService instance.
        service = Robolectric.setupService(BLEService.class);
        // A bindService for BLEService is answered with this instance's binder, so the test can
        // read service.mConnList directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(null));
        // One proxy stands in for both callback interfaces and records every call into events.
        Object client = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LIBCallbacks.class, LIBCallbacksScanner.class}, (proxy, method, args) -> {
                    // Answers equals by identity, because returning null for its boolean result
                    // would throw when unboxed.
                    if (method.getName().equals("equals")) return proxy == args[0];
                    // Methods without arguments get args == null and are recorded with the name
                    // alone.
                    Object[] event = new Object[args == null ? 1 : args.length + 1];
                    event[0] = method.getName();
                    if (args != null) System.arraycopy(args, 0, event, 1, args.length);
                    events.add(event);
                    return null;
                });
        lib = new LIBHandler(new BLEDeviceList(new SearchableList<>()));
        lib.SetCallbacks((LIBCallbacks) client);
        lib.SetCallbacksScanner((LIBCallbacksScanner) client);
        assertEquals(0, lib.init(app));
        // Runs the posted bind so the library can register with the service before the assertion.
        idle();
        assertNotNull(last("RegistredInService"));
    }

    static void idle() {
        // Runs only tasks that are due now; delayed tasks wait until a test advances the clock
        // with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Object[] last(String name) {
        // Searches from the end, so the newest matching callback wins.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i)[0].equals(name)) return events.get(i);
        }
        return null;
    }

    int count(String name) {
        int n = 0;
        for (Object[] e : events) if (e[0].equals(name)) n++;
        return n;
    }

    /** Connects ADDR, whose one service holds these characteristics, and discovers them. */
    BluetoothGattService connect(int properties, String... uuids) {
        assertEquals(0, lib.connect(ADDR, false));
        // The library's connection for ADDR holds the shadow GATT, which is needed to fire
        // callbacks on it.
        gatt = service.mConnList.get(ADDR).getGatt();
        BluetoothGattService svc = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : uuids) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets the client configuration descriptor that setNotify writes
            // to.
            ch.addDescriptor(new BluetoothGattDescriptor(BLEConnection.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            svc.addCharacteristic(ch);
            shadowOf(gatt).allowCharacteristicNotification(ch);
        }
        // Registers the service so the discovery started after connecting finds it.
        shadowOf(gatt).addDiscoverableService(svc);
        linkChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return svc;
    }

    /** The device's side of the link changes. */
    void linkChange(int status, int state) {
        // Calls the library's GATT callback as if the device had changed state, then runs what it
        // posted.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, state);
        idle();
    }

    void notify(BluetoothGattService svc, String uuid, byte[] value) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, svc.getCharacteristic(UUID.fromString(uuid)), value);
        idle();
    }

    String written() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Returns null before any write; otherwise the bytes are read as a string, for example
        // "a".
        return bytes == null ? null : new String(bytes);
    }

    @Test
    public void scanReportsFoundDevicesToScannerCallbacksOncePerAddressWithFilter() {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Two advertisements from the same device with RSSI -60 and -70.
        scanner.addScanResult(new ScanResult(device, null, -60, 1));
        scanner.addScanResult(new ScanResult(device, null, -70, 2));

        // The argument is the scan length in milliseconds; the queued results are delivered at
        // once.
        assertTrue(lib.startBLEScan(1000));
        assertEquals(4, count("onFoundBLEDevice")); // two advertisements, each as device+rssi and as ScanResult
        assertTrue(events.stream().anyMatch(e -> e[0].equals("onFoundBLEDevice") && e[1] == device && e[2].equals(-60)));
        // Moving the clock by the 1000 ms scan length ends the scan and fires onScanFinished once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(lib.isScanning());
        assertEquals(1, count("onScanFinished"));

        lib.seScanFilter(true);
        assertTrue(lib.startBLEScan());
        // With the filter on, the two advertisements add only 2 reports (4 to 6) instead of 4, so
        // the same address is reported once, in both forms.
        assertEquals(6, count("onFoundBLEDevice"));
        // A scan started without a length is ended by stopBLEScan, which also reports
        // onScanFinished.
        assertTrue(lib.stopBLEScan());
        assertEquals(2, count("onScanFinished"));
    }

    @Test
    public void connectDiscoversServicesAndNotificationReachesOnDataRead() {
        BluetoothGattService svc = connect(RW_NOTIFY, CH);
        // Status 3 means connected, reached after the discovery started by the STATE_CONNECTED
        // change.
        assertEquals(3, last("onConnectionStatus")[3]);
        @SuppressWarnings("unchecked")
        ArrayList<ServiceCharacteristic> chars = (ArrayList<ServiceCharacteristic>) last("onCharacteristics")[2];
        assertEquals(CH, chars.get(0).getCharacteristic());

        assertEquals(0, lib.setNotify(ADDR, CH, true));
        idle();
        // Enabling notification writes ENABLE_NOTIFICATION_VALUE into CH's descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, svc.getCharacteristic(UUID.fromString(CH))
                .getDescriptor(BLEConnection.CLIENT_CHARACTERISTIC_CONFIG).getValue());
        notify(svc, CH, new byte[]{7, 8});
        // onDataRead passes the characteristic UUID as its second argument and the value as its
        // third.
        assertEquals(CH, last("onDataRead")[2]);
        assertArrayEquals(new byte[]{7, 8}, (byte[]) last("onDataRead")[3]);

        assertEquals(0, lib.disconnect(ADDR, false));
        linkChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // disconnect returns 0 at once, but status 0 is reported only after the device side
        // reports STATE_DISCONNECTED.
        assertEquals(0, last("onConnectionStatus")[3]);
    }

    @Test
    public void lostLinkReconnectsWhenAutoConnectIsOn() {
        connect(RW_NOTIFY, CH);
        // "all" turns on auto connect for every address.
        lib.setAutoConnect("all", true);
        linkChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(6, last("onConnectionStatus")[3]); // lost (4), then trying
        // The reconnect opens a new GATT, so later link changes must be fired on it.
        gatt = service.mConnList.get(ADDR).getGatt();
        linkChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(3, last("onConnectionStatus")[3]);
    }

    @Test
    public void queueSendsTheNextCommandOnlyAfterTheAnswerOrTheTimeout() {
        String silent = "0000fff2-0000-1000-8000-00805f9b34fb"; // holds no value: reads get no answer
        connect(RW_NOTIFY, CH, silent);
        lib.writeData(ADDR, CH, "a");
        lib.writeData(ADDR, CH, "b");
        // "b" stays queued until "a" is confirmed.
        assertEquals("a", written());
        idle(); // the device confirms "a"
        assertEquals("b", written());
        // Each confirmed write is reported once through onDataWrite.
        assertEquals(2, count("onDataWrite"));

        lib.readData(ADDR, silent);
        lib.writeData(ADDR, CH, "c");
        idle();
        // The read of silent gets no answer, so "c" waits behind it.
        assertEquals("b", written());
        // After OPERATION_TIMEOUT the unanswered read is given up and the queue moves on to "c".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEConnection.OPERATION_TIMEOUT));
        assertEquals("c", written());

        // the write delay ends while a read is unanswered: the next write still waits for the read
        lib.setWriteTimeout(ADDR, 500);
        lib.writeData(ADDR, CH, "d");
        lib.readData(ADDR, silent);
        lib.writeData(ADDR, CH, "e");
        idle();
        assertEquals("d", written());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 500 ms have passed, but "e" still waits for the unanswered read.
        assertEquals("d", written());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEConnection.OPERATION_TIMEOUT));
        // Only OPERATION_TIMEOUT releases the read, and then "e" is sent.
        assertEquals("e", written());
    }

    @Test
    public void failedWritesAreReportedAndWriteTimeoutSpacesWrites() {
        connect(RW_NOTIFY, CH);
        lib.writeData(ADDR, "0000ffff-0000-1000-8000-00805f9b34fb", "x"); // no such characteristic
        idle();
        BLECommand result = (BLECommand) last("onResultOfCommand")[3];
        // A write to a missing characteristic fails with status 10, and the report keeps its
        // WRITE_STRING type.
        assertEquals(10, result.getStatus());
        assertEquals(BLEcmdType.WRITE_STRING, result.getType());

        int reports = count("onResultOfCommand");
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE); // every write is refused
        lib.writeData(ADDR, CH, "y");
        idle();
        // A write refused by Android is reported with status 8.
        assertEquals(8, ((BLECommand) last("onResultOfCommand")[3]).getStatus());
        assertEquals(reports + 1, count("onResultOfCommand")); // reported once, on the second retry
        assertEquals(0, BLEQueueHandler.mRetryCount); // dropped after the third retry

        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        lib.setWriteTimeout(ADDR, 500);
        lib.writeData(ADDR, CH, "a");
        lib.writeData(ADDR, CH, "b");
        idle();
        // "a" is confirmed at once, but "b" waits for the 500 ms write timeout.
        assertEquals("a", written());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms the spacing has passed, so "b" is written.
        assertEquals("b", written());
    }

    @Test
    public void unknownAddressFailsAndWritesNeedAConnection() {
        // A malformed address is refused with 1 before any connection is made.
        assertEquals(1, lib.connect("00:11", false));
        // A write to an address with no connection returns 4.
        assertEquals(4, lib.writeData(ADDR, CH, "x"));

        assertEquals(0, lib.connect(ADDR, false)); // nobody answers: Android gives up with GATT_ERROR
        gatt = service.mConnList.get(ADDR).getGatt();
        linkChange(BLEConnection.GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
        // A failed first connection reports status 1 and onError with code 8.
        assertEquals(1, last("onConnectionStatus")[3]);
        assertEquals(8, last("onError")[2]);

        connect(RW_NOTIFY, CH);
        // Connecting an address that is already connected returns 6.
        assertEquals(6, lib.connect(ADDR, false));
        linkChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(4, last("onConnectionStatus")[3]); // link lost
        // After the link is lost, writes are refused with 4 again.
        assertEquals(4, lib.writeData(ADDR, CH, "x"));
    }

    @Test
    public void truconnectCommandModeParsesTheNameReply() {
        // The service holds TruConnect's mode, TX and RX characteristics, all with notification
        // allowed.
        BluetoothGattService svc = connect(RW_NOTIFY, BLEDevice.TRU_MODE, BLEDevice.TRU_TX, BLEDevice.TRU_RX);
        assertEquals(0, lib.getTruBleName(ADDR));
        idle();
        notify(svc, BLEDevice.TRU_MODE, new byte[]{3}); // remote command mode
        // Once the mode notification reports command mode, the first setup command is written.
        assertEquals("set sy c h 1\r\n", written());
        notify(svc, BLEDevice.TRU_RX, "set sy c h 1\r\nR000009\r\n".getBytes());
        notify(svc, BLEDevice.TRU_RX, "Success\r\n".getBytes()); // a reply may come in pieces
        // The next command is sent only after "Success" completes the split reply.
        assertEquals("set sy c e 1\r\n", written());
        notify(svc, BLEDevice.TRU_RX, "set sy c e 1\r\nR000009\r\nSuccess\r\n".getBytes());
        assertEquals("get us v\r\n", written());
        notify(svc, BLEDevice.TRU_RX, "get us v\r\nR000011\r\nMyScanner\r\n".getBytes());
        // The name reply reaches onTruBleName with the address, BLENAME_RECEIVED and the name.
        Object[] named = {"onTruBleName", ADDR, LIBHandler.BLENAME_RECEIVED, "MyScanner"};
        assertTrue(events.stream().anyMatch(e -> Arrays.equals(e, named)));
    }

    @Test
    public void parserSkipsPromptsAndReportsErrorCodes() {
        TruconnectParser parser = new TruconnectParser();
        // The trailing "> " prompt is skipped; the value line comes first and "Success" second.
        String[] answer = parser.parseResponse(4, "get us v\r\nR000011\r\nMyScanner\r\n> ");
        assertArrayEquals(new String[]{"MyScanner", "Success"}, answer);
        // A reply code starting with 3 is turned into the error text "Truconnect. Unknown command"
        // in the second slot.
        answer = parser.parseResponse(4, "get xx\r\nR300002\r\n\r\n");
        assertEquals("Truconnect. Unknown command", answer[1]);
        // A reply of length 0 gives an empty value with "Success".
        assertArrayEquals(new String[]{"", "Success"}, parser.parseResponse(4, "set sy h k 2\r\nR000000\r\n"));
        // A reply shorter than its announced length returns null, meaning more data must arrive
        // first.
        assertNull(parser.parseResponse(4, "get us v\r\nR000011\r\nMySca"));
    }
}
