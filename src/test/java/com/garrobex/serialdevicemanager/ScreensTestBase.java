/*
 * Gives every screen test the same start: Bluetooth permissions and the BLE feature granted, one
 * bonded device at ADDR, and the SDM started through SdmTestHost. After each test the host is
 * stopped and the Bluetooth device shadows are reset. The wait helpers poll the host's events, and
 * tap() clicks a preference by key in the fragment's list.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The SDM started by the app's side (SdmTestHost), with one paired scanner. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class ScreensTestBase {
    static final String ADDR = "00:11:22:33:44:55";
    final SdmTestHost host = new SdmTestHost();
    final List<String> events = host.events;
    Application app;
    BluetoothDevice device;
    SdmHandler sdm;

    @Before
    public void startSdmWithAPairedScanner() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the host starts, so connecting and scanning run
        // without permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDR);
        // The device is both BOND_BONDED and the adapter's only bonded device, which gives the
        // device lists their single paired row.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // the out-of-range sound the common settings show, known to the host's media player
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/disconnect")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The host starts after the Bluetooth setup so the SDM sees the bonded device from the
        // start; SdmSingleton then returns that started SDM.
        host.start();
        sdm = SdmSingleton.getInstance();
    }

    @After
    public void stop() {
        host.stop();
        // Clears the static device shadow state, so names, types and bonds set in one test do not
        // reach the next.
        ShadowBluetoothDevice.reset();
    }

    static void idle() {
        // Advances the main looper's clock by 500 ms and runs what falls due, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    void waitForState(int state) throws InterruptedException {
        host.await(() -> events.contains("state " + ADDR + " " + state));
    }

    void waitForScan(String data) throws InterruptedException {
        // The match needs a space before the data, so waiting for "23456789" does not accept a
        // scan ending in "0123456789".
        host.await(() -> host.scans().stream().anyMatch(e -> e.endsWith(" " + data)));
    }

    /** Taps the preference with this key in the fragment's list, as a user does. */
    static Preference tap(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Walks the root adapter, whose positions are the rows the list shows.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // ListView positions count header views first, so the header count is added to the
                // adapter index.
                list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
                idle();
                return (Preference) item;
            }
        }
        // A key not shown in the list fails the test here rather than returning null.
        throw new AssertionError("no preference " + key);
    }
}
