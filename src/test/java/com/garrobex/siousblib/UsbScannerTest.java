/*
 * Tests USB scanner handling from start to end with a built UsbDevice. Before each test, a scanner
 * with one serial interface is added to the shadow UsbManager without permission, and SdmSingleton
 * is initialised with callbacks that record data, state, found and lost events as strings. The
 * tests grant or refuse permission by updating the shadow and sending ACTION_USB_PERMISSION,
 * connect by address, feed bytes through the shadow connection, and detach the device. waitFor
 * alternates sleeping and idling the main looper, so work on background threads and work posted to
 * the main thread both get to run.
 */
package com.garrobex.siousblib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.garrobex.serialdevicemanager.devicemanager.DexStatus;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbScannerTest {
    /**
     * Synchronized because callbacks may come from other threads; some assertions compare the
     * whole list in order.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    Application app;
    UsbManager usb;
    UsbDevice scanner;
    String addr;
    SdmHandler sdm;

    @Before
    public void startSdmWithAnAttachedScanner() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(true);
        usb = app.getSystemService(UsbManager.class);
        // A USB-serial scanner: one interface with a bulk IN endpoint of 8-byte packets and a bulk OUT endpoint
        UsbInterface serial = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
        // 0x81 has the direction bit set, so it is an IN endpoint, and 0x02 is an OUT endpoint;
        // type 2 is bulk, with 8-byte packets.
        serial.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 8, 0), new UsbEndpoint(0x02, 2, 8, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{serial});
        scanner = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x403, 0x6FA0, 0, 0, 0, "maker", "scanner", "1.0",
                new UsbConfiguration[]{configuration}, "SN7", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "SN7"; }
                });
        // The address is derived from the device, and the tests connect with it.
        addr = SioUSBUtils.getUSBDeviceAddress(scanner);
        // false adds the scanner with no permission granted yet.
        shadowOf(usb).addOrUpdateUsbDevice(scanner, false);
        sdm = SdmSingleton.getInstance();
        sdm.setLogging(app, true, new File(app.getFilesDir(), "sdm_log.txt").getPath());
        assertEquals(0, sdm.init(app, new iSdmCallbacks() {
            public void onReceiveData(String a, int type, int b, int ant, int rssi, Object data) { events.add("data " + type + " " + data); }
            public void onConnectionStatus(String a, int state) { events.add("state " + state); }
            public void onDexDataResult(String a, DexStatus s, String m, byte[] d) { }
        }, null));
        sdm.setCallbacksDiscoverUSB(new iSDMCallbackDiscoverUSB() {
            public void onFoundUSBDevice(UsbDevice device) { events.add("found " + device.getDeviceName()); }
            public void onLostUSBDevice(UsbDevice device) { events.add("lost " + device.getDeviceName()); }
        });
        // Idles so the work that init posted is done before any test starts.
        idle();
    }

    @After
    public void stop() {
        sdm.deinit();
        System.clearProperty("robolectric.bindRealServices");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Runs up to 100 rounds of a 20 ms sleep plus a 500 ms looper idle; if the condition still
     * fails, the event log becomes the assertion message.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(events.toString(), done.getAsBoolean());
    }

    /** The system's answer to the permission request. */
    void answerPermission(boolean granted) {
        // The shadow's permission is updated before the broadcast, so the receiver sees the same
        // answer in both places.
        shadowOf(usb).addOrUpdateUsbDevice(scanner, granted);
        app.sendBroadcast(new Intent(SioUSB.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, scanner)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    @Test
    public void attachedScannerIsListedOpenedPostsAScanAndIsLostWhenDetached() throws Exception {
        sdm.postListOfAttachedUSBDevices();
        // The found event is expected right after the call returns, with no idling in between.
        assertEquals(List.of("found /dev/bus/usb/001/002"), events);
        answerPermission(true);
        assertEquals(0, sdm.connect(addr, "USB Scanner", 4));
        waitFor(() -> events.contains("state 3"));
        // Setup completion is awaited on its own after state 3.
        waitFor(() -> sdm.getConnectedDeviceList().get(addr).getSetupDone());

        // Reflection reaches the links map inside SioUSB and takes the connection of its first
        // link, which assumes this scanner's link is the only one.
        Map<String, ?> links = ReflectionHelpers.getField(SioUSB.getInstance(app), "links");
        UsbDeviceConnection connection = ReflectionHelpers.getField(links.values().iterator().next(), "connection");
        // The 16 bytes fill two 8-byte packets; the single data event expected afterwards holds
        // both packets joined, without the carriage return.
        shadowOf(connection).writeIncomingData("0123456789ABCDE\r".getBytes()); // two packets
        waitFor(() -> events.contains("data 1 0123456789ABCDE"));

        // The device is removed from the shadow first and then the detach broadcast is sent; the
        // test expects state 4 and a lost event.
        shadowOf(usb).removeUsbDevice(scanner);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, scanner));
        waitFor(() -> events.contains("state 4"));
        assertTrue(events.contains("lost /dev/bus/usb/001/002"));
    }

    @Test
    public void scannerWithoutPermissionFailsToOpenAndARefusalLosesIt() throws Exception {
        // connect returns 0 even without permission; the failure arrives later as state 1.
        assertEquals(0, sdm.connect(addr, "USB Scanner", 4));
        waitFor(() -> events.contains("state 1"));
        assertFalse(events.contains("state 3"));
        // Refusing permission produces a lost event for the scanner.
        answerPermission(false);
        assertTrue(events.contains("lost /dev/bus/usb/001/002"));
    }
}
