package com.garrobex.serialdevicemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.garrobex.serialdevicemanager.devicemanager.DexStatus;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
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

/** Starts the SDM as the app does (services bound by the host), with one paired scanner; records its callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class ScreensTestBase {
    static final String ADDR = "00:11:22:33:44:55";
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    Application app;
    BluetoothDevice device;
    SdmHandler sdm;

    @Before
    public void startSdmWithAPairedScanner() {
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        sdm = SdmSingleton.getInstance();
        sdm.setLogging(app, true, new File(app.getFilesDir(), "sdm_log.txt").getPath());
        assertEquals(0, sdm.init(app, new iSdmCallbacks() {
            public void onReceiveData(String a, int type, int b, int ant, int rssi, Object data) { events.add("data " + data); }
            public void onConnectionStatus(String a, int state) { events.add("state " + state); }
            public void onDexDataResult(String a, DexStatus s, String m, byte[] d) { }
        }, null));
        // the out-of-range sound the common settings show, known to the host's media player
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/disconnect")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        idle();
    }

    @After
    public void stop() {
        sdm.deinit();
        ShadowBluetoothDevice.reset();
        System.clearProperty("robolectric.bindRealServices");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(events.toString(), events.contains(event));
    }

    /** Taps the preference with this key in the fragment's list, as a user does. */
    static Preference tap(PreferenceFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
                idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
