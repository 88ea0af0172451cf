/*
 * Drives the device screens through Robolectric and checks what each leaves behind. The screens
 * covered are the device manager, the paired and found device lists, the ignore list and the
 * unpair screen. Each test opens a screen from an intent that the SDM or an earlier screen
 * started. It acts on the screen's views or menus as a user would, then hands any result back to
 * the screen that asked for it. Connection state and picked addresses are read from what the base
 * class's host records, from a local broadcast, or from DeviceListSingleton.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The device manager, the device list and its ignore and unpair screens. */
public class DeviceScreensTest extends ScreensTestBase {
    @Before
    public void nameTheScanner() {
        shadowOf(device).setName("Scanfob-2006");
    }

    /**
     * setup() takes the list through create, start and resume, so its adapters are filled before
     * the caller reads them.
     */
    DeviceListActivity openList(Intent intent) {
        return Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
    }

    @Test
    public void deviceManagerAddsThePickedPairedScannerAndConnectsIt() throws Exception {
        // Zero is the success code; the manager is then built from the intent the SDM started on
        // the application.
        assertEquals(0, sdm.showDeviceManager());
        DeviceManagerActivity manager = Robolectric.buildActivity(DeviceManagerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        manager.findViewById(R.id.btnAddDevice).performClick();
        // The add button starts the device list for a result, so the list is built from that
        // recorded intent and its answer is later routed back with receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(manager).getNextStartedActivityForResult();
        DeviceListActivity list = openList(pick.intent);
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals(1, paired.getAdapter().getCount());
        // The single paired row is position 0; clicking it should finish the list with RESULT_OK
        // and the scanner's address.
        shadowOf(paired).performItemClick(0);

        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(ADDR, result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        // Handing the list's result back is what makes the manager add the address and connect to
        // it, so the device row and state 3 only appear after this.
        shadowOf(manager).receiveResult(pick.intent, Activity.RESULT_OK, result);
        waitForState(3);
        ListView active = manager.findViewById(R.id.device_list);
        assertEquals(1, active.getAdapter().getCount());
        android.view.View row = active.getAdapter().getView(0, null, active);
        assertEquals("Scanfob-2006", ((TextView) row.findViewById(R.id.txtName)).getText().toString());

        // The row's settings button opens the per-scanner settings for this address, passed as the
        // "address" extra.
        row.findViewById(R.id.btnSettings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(ADDR, settings.getStringExtra("address"));
        // The same row's button then disconnects, which the host sees as state 0 for ADDR.
        row.findViewById(R.id.btnConnectDisconnect).performClick();
        waitForState(0);
    }

    @Test
    public void discoverListFromTheApiReportsThePickedDevice() {
        List<String> picked = new ArrayList<>();
        // Records every address the SDM reports as selected, so the test can check there is
        // exactly one report.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                picked.add(intent.getStringExtra(CallbacksSender.EXTRA_ADDRESS));
            }
        }, new IntentFilter(CallbacksSender.PREFIX + "MESSAGE_SELECTED_DEVICE"));
        assertEquals(0, sdm.showDiscoverListActivity(0, null));
        ActivityController<DeviceListActivity> c =
                Robolectric.buildActivity(DeviceListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // turning the phone rebuilds the list in place: nothing is reported yet
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change destroys and recreates the list inside the same controller, so
        // a report sent on teardown would show up here.
        c.configurationChange(landscape);
        idle();
        assertTrue(picked.isEmpty());
        shadowOf((ListView) c.get().findViewById(R.id.paired_devices)).performItemClick(0);
        // The report is expected only once the picked list is torn down, so the controller is
        // taken through pause, stop and destroy before checking.
        c.pause().stop().destroy();
        idle();
        // Exactly one entry: the rotation reported nothing and the pick reported ADDR once.
        assertEquals(List.of(ADDR), picked);
    }

    @Test
    public void anIgnoredDeviceLeavesTheListUntilTakenOffTheIgnoreList() {
        DeviceListActivity list = openList(new Intent(app, DeviceListActivity.class));
        ListView paired = list.findViewById(R.id.paired_devices);
        // RoboMenuItem is given menu info for adapter position 0, because the handler reads the
        // row position from the context menu info.
        list.onContextItemSelected(new RoboMenuItem(R.id.addtoignore) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        // Ignoring the only paired device empties the paired list.
        assertEquals(0, paired.getAdapter().getCount());

        ((TextView) list.findViewById(R.id.ignored_devices)).performClick();
        // Tapping the ignored-devices label starts the ignore list for a result; its single row is
        // the address ignored above.
        ShadowActivity.IntentForResult ignoreList = shadowOf(list).getNextStartedActivityForResult();
        IgnoredDevicesListActivity ignored = Robolectric.buildActivity(IgnoredDevicesListActivity.class, ignoreList.intent).setup().get();
        ListView addresses = ignored.findViewById(R.id.list_sdm);
        assertEquals(1, addresses.getAdapter().getCount());
        shadowOf(addresses).performItemClick(0);
        // The list refills when the ignore list's result comes back, so the row reappears only
        // after receiveResult, with no intent data needed.
        shadowOf(list).receiveResult(ignoreList.intent, Activity.RESULT_OK, null);
        assertEquals(1, paired.getAdapter().getCount());
    }

    @Test
    public void unpairScreenUnpairsTheCheckedDevice() {
        DeviceListActivity list = openList(new Intent(app, DeviceListActivity.class));
        shadowOf(list).clickMenuItem(R.id.unpair_devices);
        ShadowActivity.IntentForResult unpairIntent = shadowOf(list).getNextStartedActivityForResult();
        UnpairActivity unpair = Robolectric.buildActivity(UnpairActivity.class, unpairIntent.intent).setup().get();
        // Set on the shadow before the unpair click, which should leave the device at BOND_NONE.
        shadowOf(device).setCreatedBond(true);
        shadowOf((ListView) unpair.findViewById(R.id.list_sdm)).performItemClick(0);
        unpair.findViewById(R.id.btn_list_action_sdm).performClick();
        assertTrue(unpair.isFinishing());
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    @Test
    public void rowsShowTheSerialNumberOfTheStoredRecord() {
        // The stored record starts with SN42; the serial number is changed after the list is
        // built.
        DeviceListSingleton.getInstance().addDevice(new SioDevice("Scanfob-2006", ADDR, "SN42", 1, -1, false, -60));
        ListView paired = openList(new Intent(app, DeviceListActivity.class)).findViewById(R.id.paired_devices);
        DeviceListSingleton.getInstance().setSN(ADDR, "SN43");
        // The row is built after setSN, so it shows SN43, read from the singleton when the view is
        // made and not when the list opened.
        TextView sn = paired.getAdapter().getView(0, null, paired).findViewById(R.id.device_sn);
        assertEquals("SN43", sn.getText().toString());
    }

    @Test
    public void typeFilterKeepsOutOtherTypesAndAFoundBleDeviceGetsItsTypeChosen() {
        DeviceListActivity list = openList(new Intent(app, DeviceListActivity.class));
        BluetoothDevice[] tags = new BluetoothDevice[2];
        for (int i = 0; i < 2; i++) {
            // Two LE devices, ending in :70 and :71, so the filtered one and the one later found
            // can be told apart.
            tags[i] = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:7" + i);
            shadowOf(tags[i]).setName("Tag-" + i);
            shadowOf(tags[i]).setType(BluetoothDevice.DEVICE_TYPE_LE);
        }
        ListView found = list.findViewById(R.id.new_devices);
        // The first click turns the type filter on, so tags[0] reported straight to the list is
        // kept out of the found list.
        shadowOf(list).clickMenuItem(R.id.action_filter);
        list.onFoundBluetoothDevice(tags[0], -50);
        assertEquals(0, found.getAdapter().getCount());

        // The second click turns the filter off again for the broadcast that follows.
        shadowOf(list).clickMenuItem(R.id.action_filter);
        // found by the discovery the list started at its opening, the default one (BLE devices)
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, tags[1]).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        // EXTRA_RSSI is put as a short, as Android sends it; idle lets the receiver add the row.
        idle();
        assertEquals(1, found.getAdapter().getCount());
        shadowOf(found).performItemClick(0);
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the found BLE device asks for its type; picking item 2 and confirming finishes
        // the list with the :71 address.
        types.getListView().performItemClick(null, 2, 2);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("00:11:22:33:44:71", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        // Both the BLE type and the device type of the stored record become 2, the item picked in
        // the dialog.
        assertEquals(2, DeviceListSingleton.getInstance().getDevice("00:11:22:33:44:71").getBLEtype());
        assertEquals(2, DeviceListSingleton.getInstance().getDevice("00:11:22:33:44:71").getDeviceType());
    }
}
