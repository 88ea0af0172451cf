/*
 * Shows a device picker listing stored and bonded Bluetooth devices, then adds devices found by a
 * Bluetooth/BLE scan or reported as attached over USB, and returns the picked device to the caller
 * as an activity result. The paired list is built by fillPairedBtDevices from the device store
 * singleton plus the adapter's bonded set, minus an ignore list kept in shared preferences.
 * Discovery is a toggle in doDiscovery2; each time a scan finishes, onScanBluetoothFinished calls
 * it again until the user stops. Scan callbacks feed handleFoundBluetooth and onFoundUSBDevice,
 * which update both lists and a per-address last-seen table. A one-second timer redraws rows so
 * their highlight fades, and an optional device-type filter hides new devices whose names map to
 * unchecked types.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DiscoveringComparator;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbackDiscoverBluetooth;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.siousblib.ConstantsUSB;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that is also the USB and Bluetooth discovery callback target and the permission-check
 * listener, so the scan handler and the permission helper call back into this instance directly.
 */
public class DeviceListActivity extends MainBroadcastActivity implements AdapterView.OnItemLongClickListener, iSDMCallbackDiscoverUSB, iSdmCallbackDiscoverBluetooth, CheckPermissionsBluetooth.iCheckPermission {
    /**
     * Receives connection-state broadcasts sent through LocalBroadcastManager; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    class SdmBcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This action string must match the one in the IntentFilter built in onCreate, or the
            // receiver is registered but this branch never runs.
            if (action.equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE")) {
                String deviceAddress = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
                int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                onDeviceStateChanged(deviceAddress, state);
            }
        }
    } // SdmBcastReceiver

    /**
     * Result-intent key for the picked device's address, set by every path that finishes with
     * RESULT_OK.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    public static String EXTRA_DEVICE_NAME = "device_name";

    /**
     * Caller-supplied int read in onCreate into mReasonAction (default -1); it is echoed back in
     * every result and in the onDestroy callback.
     */
    public static String EXTRA_REASON = "reason";

    public static String EXTRA_STATUS = "status";

    public static String EXTRA_TITLE = "title";

    /**
     * Optional address from the launching intent; rows with this exact address are drawn in blue
     * by DeviceAdapter.
     */
    public static String EXTRA_BLUESNAP_REMOTE_ADDRESS = "bluesnap_remote_address";

    // showDiscoverListActivity's type is the reason the list reports back with the picked device
    public static String EXTRA_DISCOVER_TYPE = EXTRA_REASON;

    public static String EXTRA_CUSTOM_SCANNER_NAME = "custom_scanner_name";

    /**
     * Request codes routed by onActivityResult; PERMISSION_REQUEST_CODE and
     * CHECK_PERMISSIONS_REQUEST_CODE take the same path there.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    private static final int UNPAIR_REQUEST_CODE = 3;

    private static final int IGNORE_REQUEST_CODE = 4;

    private static final int REQUEST_ENABLE_BT = 30;

    private static final int CHECK_PERMISSIONS_REQUEST_CODE = 157157;

    /**
     * Device type codes compared with SioDevice.getDeviceType(); handleFoundBluetooth stores the
     * int from UtilsSDM.isBLEDevice in that same field, so both sets of values share one space.
     */
    private static final int DEVTYPE_BT = 1;

    private static final int DEVTYPE_BLE = 2;

    private static final int DEVTYPE_USB = 4;

    private static final int DEVTYPE_LLRP = 5;

    private static final int DEVTYPE_HID = 11;

    /**
     * Sentinel RSSI for devices not seen in a scan; rows with it show no RSSI text, and scan
     * results carrying it leave stored RSSI untouched.
     */
    private static final int RSSI_UNKNOWN = -1;

    /**
     * Values for mTapActionMode: 0 and 1 follow the filter switch, and 2 is set for 1.5 s after a
     * device is filtered out. updateFilterIcon only tells 0 apart from the rest.
     */
    private static final int FILTER_MODE_OFF = 0;

    private static final int FILTER_MODE_ON = 1;

    private static final int FILTER_MODE_DETECTED = 2;

    /**
     * Null when the platform has no adapter; most discovery steps are skipped then, and the scan
     * button only records a pending setup.
     */
    private BluetoothAdapter mBtAdapter = null;

    /**
     * Shared store of known devices; rows prefer its copy over the list's own copy, and selections
     * are written back into it.
     */
    DeviceListSingleton mDeviceList = null;

    /**
     * Set when permissions or a scan request arrive while Bluetooth is off; the REQUEST_ENABLE_BT
     * result uses it to start discovery once Bluetooth comes on.
     */
    boolean mPendingBtSetup;

    /**
     * Last tapped row; onDestroy reports its address and name to CallbacksSender when a reason
     * code was given.
     */
    SioDevice mSelectedDevice = null;

    private ArrayAdapter<SioDevice> mPairedDevicesAdapter;

    private ArrayAdapter<SioDevice> mNewDevicesAdapter;

    DiscoveringComparator mDeviceComparator = new DiscoveringComparator();

    /**
     * Last-seen timestamps for addresses reported during the current scan; DeviceAdapter reads
     * them for green highlighting, and they are cleared at each scan start and when a scan ends.
     */
    private SearchableList<SioDeviceExt> mExtendedDevicesList = new SearchableList<>();

    /**
     * Backing list of the paired adapter: stored devices (cloned) plus bonded ones, looked up by
     * address through SearchableList.get(String).
     */
    private SearchableList<SioDevice> mPairedDeviceList = new SearchableList<>();

    /**
     * Backing list of the discovered-devices adapter; it is cleared when a scan starts and filled
     * by handleFoundBluetooth and onFoundUSBDevice.
     */
    private SearchableList<SioDevice> mNewDeviceList = new SearchableList<>();

    Button mScanButton = null;

    TextView mEmptyView = null;

    CheckBox mChBoxScanAll = null;

    /**
     * Holds the scan-all checkbox value across onConfigurationChanged and from preferences in
     * loadFilterSettings.
     */
    boolean mChBoxScanAllValue = false;

    SioDeviceAccessorMain mDeviceAccessor;

    /**
     * Increased only when doDiscovery2 finds a scan running, so it counts stops rather than
     * starts; updateDiscoverButton shows the discovered-devices section once it is positive.
     */
    int mDiscoveryAttempts = 0;

    /**
     * Counts named devices seen; the no-devices timer offers the alternate scan dialog when it is
     * still 0 after 15 s.
     */
    int mLoggedDisoveredCount = 0;

    boolean mUnnamedDeviceSeen;

    /**
     * Makes sure the no-devices timer is started on the first doDiscovery2 call only.
     */
    boolean mFirstDiscovery = true;

    TimerTask mNoDevicesFoundTask = null;

    Timer mNoDevicesFoundTimer = null;

    ProgressBar mSpinner;

    /**
     * Either DISCOVERING_STATUS_STOP or DISCOVERING_STATUS_START; doDiscovery2 flips it and
     * onScanBluetoothFinished resets it to STOP.
     */
    int mDiscoveringStatus = DISCOVERING_STATUS_STOP;

    static final int DISCOVERING_STATUS_STOP = 0;

    static final int DISCOVERING_STATUS_START = 1;

    /**
     * Filter dialog labels; its length of 46 equals the number of entries loadDeviceTypeNames
     * writes and sets the size of mDeviceTypeArray.
     */
    String[] mDeviceNamesArray = new String[46];

    /**
     * Checked state per filter label, indexed the same as mDeviceNamesArray; the multi-choice
     * dialog edits it in place and it is persisted as filter_itemN.
     */
    private boolean[] mDeviceTypeArray;

    /**
     * Filter switch; when false passesDeviceFilter accepts every device.
     */
    boolean mUseRestrictiontoDeviceNames = false;

    /**
     * Addresses hidden from the paired list and skipped during scans, persisted by
     * save/loadIgnoredDevices.
     */
    ArrayList<String> mIgnoreMacList;

    TextView mPairedDevicesTitle;
    TextView mNewDevicesTitle;
    TextView mIgnoredDevicesTitle;

    /**
     * Current filter mode (see FILTER_MODE_*); drives the toolbar icon and whether the badge can
     * show.
     */
    int mTapActionMode = 0;

    CheckPermissionsBluetooth mCheckPermissionsBluetooth;

    /**
     * Set when the user stops a scan so onScanBluetoothFinished ends the cycle instead of
     * restarting; cleared again by onDiscoveryFinished.
     */
    boolean mUserSearchStop = false;

    /**
     * -1 means no reason was given: the title falls back to the default and onDeviceItemClick runs
     * its full type checks; values above 0 skip those checks.
     */
    int mReasonAction = -1;

    String mTitle = "";

    String mBlueSnapRemoteAddress = "";

    private AlertDialog mShowMultiChoiceDialog;

    /**
     * Set once a selection is underway or the activity is destroyed, so a finished scan is not
     * restarted.
     */
    boolean mFinishing = false;

    IntentFilter mFilter;

    SdmBcastReceiver mSdmBcastReceiver = null;

    SdmHandler mSdmHandler;

    TimerTask mTimerTask_Discover = null;

    Timer mTimer_Discover = null;

    /**
     * Distinct addresses rejected by the filter in the current scan; its size is the badge number.
     */
    ArrayList<String> mFilteredList;

    ImageView mFilterIcon;

    TextView mFilterBadge;

    TimerTask mTimerTask_Filter;

    Timer mTimer_Filter = null;

    /**
     * Created on the main thread when the activity is built, so filter-timer work posted here runs
     * on the UI thread.
     */
    final Handler mTaskHandler = new Handler();

    /**
     * Guards against scheduling a second filter-reset task while one is pending.
     */
    boolean mTimerTaskScheduled = false;

    boolean mPendingDiscover = false;

    /**
     * Index last tapped in the USB type dialog; it is only written by the dialog's item listener.
     */
    int mUSBDeviceTypeChoice;

    /**
     * Working choice of the BLE type dialog; it starts as the shifted current type and holds the
     * raw item index after a tap.
     */
    int mBLEDeviceTypeChoice;

    /**
     * Sends an empty message from a worker thread to mHandlerMessage, whose handler runs
     * animateFilterHint on the thread that created it; callers use it just before starting a scan.
     */
    private void pollBluetoothState() {
        Runnable r = new Runnable() {
            public void run() {
                Message msg = mHandlerMessage.obtainMessage();
                mHandlerMessage.sendMessage(msg);
            }
        };

        Thread mythread = new Thread(r);
        mythread.start();
    }

    /**
     * Runs the filter hint animation on the main thread.
     */
    Handler mHandlerMessage = new Handler() {
        // Any message triggers the animation; message contents are ignored.
        @Override
        public void handleMessage(Message msg) {
            animateFilterHint();
        }
    };

    /**
     * Binds the paired list to its adapter and tap listener; the empty view is added only on first
     * setup, since onConfigurationChanged passes false.
     */
    private void showPairedDevices(boolean addEmptyView) {
        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesAdapter);
        pairedListView.setOnItemClickListener(this.mPairedDeviceListener);
        // The empty view is inserted into the list's parent before setEmptyView, because
        // setEmptyView only toggles visibility and needs the view to be in the layout.
        if (addEmptyView) {
            ((ViewGroup) pairedListView.getParent()).addView(mEmptyView);
            pairedListView.setEmptyView(mEmptyView);
        }
        registerForContextMenu(pairedListView);
    }

    /**
     * State 0 from UtilsSDM.getBluetoothState leads to the enable prompts; any other value only
     * refreshes the title and section visibility.
     */
    private void setBluetoothState() {
        registerForContextMenu(findViewById(R.id.paired_devices));

        int stateBluetooth = UtilsSDM.getBluetoothState(this.getApplicationContext());
        if (stateBluetooth == 0) {
            askToEnableBluetooth();
        } else {
            updateDiscoverButton();
        }
    }

    /**
     * With no adapter only a toast is shown; with an adapter that is off, the scanner prompt is
     * used when the device has a built-in scanner, otherwise the system enable request goes out
     * directly.
     */
    private void askToEnableBluetooth() {
        SdmHandler.gLogger.putt("askToEnableBluetooth\n");
        mBtAdapter = UtilsSDM.getBluetoothAdapter(this);
        if (mBtAdapter == null) {
            ToastSdm.toastInfo(this, R.string.bluetooth_is_not_available_sdm, Toast.LENGTH_SHORT);
        } else {
            if (!mBtAdapter.isEnabled()) {
                if (mSdmHandler.isCurrentDeviceHasBuiltInScanner()) {
                    askEnableBluetoothForScanner();
                } else {
                    requestEnableBluetooth();
                }
            }
        }
    }

    /**
     * Toggles discovery: when running it stops the Bluetooth scan and timers; when stopped it
     * clears per-scan state, starts the scan, asks for attached USB devices and starts the refresh
     * timer. Every caller that wants a fresh scan relies on the status being STOP first, so
     * calling it during a scan stops that scan.
     */
    private void doDiscovery2() {

        Log.d("DeviceListActivity", "doDiscovery(): m_iDiscoveryNum" + mDiscoveryAttempts);

        mPendingDiscover = false;
        // The discovered-devices section is made visible on the first call, before any count
        // exists, so results have somewhere to show.
        if (mDiscoveryAttempts == 0) {
            View viewNewDevicesLayout = findViewById(R.id.lt_new_devices);
            if (viewNewDevicesLayout != null) {
                viewNewDevicesLayout.setVisibility(View.VISIBLE);
            }
        }

        // The 15 s no-devices check is armed once per activity, not once per scan cycle.
        if (mFirstDiscovery) {
            mFirstDiscovery = false;
            startNoDevicesFoundTimer();
        }

        // Counted before the switch flips the status, so only calls that stop a running scan
        // increase it.
        if (mDiscoveringStatus == DISCOVERING_STATUS_START) {
            mDiscoveryAttempts++;
        }
        SdmHandler.gLogger.putt("DeviceListActivity:doDiscovery[Status %d]: %d\n", mDiscoveringStatus, mDiscoveryAttempts);

        // Only a toast is shown when permissions are missing; the scan is still attempted below.
        if (!CheckPermissionsBluetooth.hasBluetoothPermissions(this)) {
            SdmHandler.gLogger.putt("DeviceListActivity: No Permissions to discovering BLE devices\n");
            ToastSdm.toastInfo(this.getApplicationContext(), R.string.no_permission_to_discovering_ble_dev_sdm, Toast.LENGTH_LONG);
        }

        if (mBtAdapter != null) {
            // A null adapter skips both branches, so the status stays unchanged and the spinner
            // below reflects the current state.
            switch (mDiscoveringStatus) {
                // mUserSearchStop tells onScanBluetoothFinished to finish the cycle instead of
                // calling back into this method.
                case DISCOVERING_STATUS_START:
                    stopDiscoverTimer();
                    mUserSearchStop = true;
                    mDiscoveringStatus = DISCOVERING_STATUS_STOP;
                    mSdmHandler.stopDiscoverBluetooth();
                    break;
                case DISCOVERING_STATUS_STOP:
                    // The last-seen table is cleared before the new scan so green highlights from
                    // the previous scan don't carry over.
                    mExtendedDevicesList.clear();

                    SdmHandler.gLogger.putt("DeviceListActivity: chBoxScanAll: %B\n", mChBoxScanAll.isChecked());
                    // Mode 0 is passed when scan-all is checked and 3 otherwise, which pairs with
                    // the BLE-only title set below; the checkbox is read only here, so a change
                    // applies from the next start.
                    if (mChBoxScanAll.isChecked()) {
                        mSdmHandler.startDiscoverBluetooth(this, 0, this);
                    } else {
                        mSdmHandler.startDiscoverBluetooth(this, 3, this);
                    }

                    // The discovered list is emptied on every start, including automatic restarts
                    // after a scan finishes, so it holds only what the current scan reports.
                    mNewDevicesAdapter.clear();
                    mNewDevicesAdapter.notifyDataSetChanged();
                    mNewDevicesTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), mNewDeviceList.size()));

                    // Set after startDiscoverBluetooth so that results arriving for this scan are
                    // not dropped by handleFoundBluetooth's STOP check.
                    mDiscoveringStatus = DISCOVERING_STATUS_START;

                    if (!mChBoxScanAll.isChecked()) {
                        setTitle(getResources().getString(R.string.scanning_ble_sdm));
                    } else {
                        setTitle(getResources().getString(R.string.scanning_sdm));
                    }
                    mScanButton.setText(getResources().getString(R.string.stop_scanning_sdm));

                    // USB devices are re-reported on each scan start and come back through
                    // onFoundUSBDevice.
                    mSdmHandler.postListOfAttachedUSBDevices();
                    // The one-second redraw timer runs only while scanning and is stopped by the
                    // stop branch.
                    startDiscoverTimer();
                    break;
                default:
                    break;
            }
            // The discovered-devices header appears only when scan permission is held and the
            // platform reports classic discovery or the handler reports a BLE scan.
            if (CheckPermissionsBluetooth.hasBluetoothScanPermissions(this) &&
                    (mBtAdapter.isDiscovering() || mSdmHandler.isScanningBLE())) {
                findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
            }
        }
        // The spinner follows the final status, so it also updates when the adapter is null and
        // nothing changed.
        if (mDiscoveringStatus == DISCOVERING_STATUS_START) {
            mSpinner.setVisibility(View.VISIBLE);
        } else {
            mSpinner.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Sets the empty-list text and the title (default when no reason code, caller's title
     * otherwise), and shows the discovered-devices section only after at least one stopped scan.
     */
    private void updateDiscoverButton() {
        mEmptyView.setText(R.string.none_paired_sdm);
        if (mReasonAction == -1) {
            setTitle(getResources().getString(R.string.select_device_sdm));
        } else {
            setTitle(mTitle);
        }
        if (mDiscoveryAttempts > 0) {
            View viewNewDevicesLayout = findViewById(R.id.lt_new_devices);
            if (viewNewDevicesLayout != null) {
                viewNewDevicesLayout.setVisibility(View.VISIBLE);
            }
        } else {
            View viewNewDevicesLayout = findViewById(R.id.lt_new_devices);
            if (viewNewDevicesLayout != null) {
                viewNewDevicesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the paired list from scratch in three steps: stored devices, then bonded devices
     * unknown to both, then removal of ignored addresses. It sorts and notifies only if something
     * was added, and always refreshes the section titles.
     */
    private void fillPairedBtDevices() {
        // Clearing first means duplicates can't pile up across calls; mBModified then becomes true
        // whenever any device was added back.
        mPairedDeviceList.clear();
        Set<BluetoothDevice> pairedDevices = null;

        // Without connect permission the bonded set stays null and only stored devices are listed.
        if (mBtAdapter != null) {
            if (CheckPermissionsBluetooth.hasBluetoothConnectPermissions(this))
                pairedDevices = mBtAdapter.getBondedDevices();
        }
        if (pairedDevices != null) {
            SdmHandler.gLogger.putt("DeviceListActivity: BT getBondedDevices:\n");
            int count = 0;
            // This first pass over the bonded set only logs class information; the list is filled
            // in the later loops.
            for (BluetoothDevice device : pairedDevices) {
                int deviceType = -1;
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass != null) {
                    deviceType = bluetoothClass.getDeviceClass();
                }
                SdmHandler.gLogger.putt("DeviceListActivity: BluetoothDeviceClass: %d\n", deviceType);

                SdmHandler.gLogger.putt("#%d  deviceType = %d %s  %s BluetoothDeviceClass: %d\n",
                        count, UtilsSDM.isBLEDevice(device), device.getAddress(),
                        device.getName(), deviceType);
                count++;
            }
        }

        // Stored devices go first as clones, so edits to list entries during a scan don't change
        // the store's objects directly.
        boolean mBModified = false;
        SdmHandler.gLogger.putt("DeviceListActivity: db main:\n");
        SioDevice device;
        for (int i = 0; i < mDeviceList.size(); i++) {
            device = mDeviceList.getDevice(i);
            if (device != null) {
                SioDevice retValue = mPairedDeviceList.get(device.getDeviceAddr());
                // Skips an address already present, which guards against the same address
                // appearing twice in the store.
                if (retValue == null) {
                    SdmHandler.gLogger.putt("#%d  addr:%s  active:%B bt_type:%d type:%d  ble_type:%d  state:%d  sn:%s  name:%s  ble_name:%s\n",
                            i, device.getDeviceAddr(), mDeviceAccessor.getActive(device), device.getBtDeviceType(), device.getDeviceType(),
                            device.getBLEtype(), device.getDeviceState(), device.getDeviceSN(), device.getDeviceName(), device.getBleName());
                    try {
                        mPairedDeviceList.add(device.clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    mBModified = true;
                }
            }
        }

        // A bonded device is added as a new entry only when neither the store nor the list already
        // knows its address; it gets no serial and RSSI_UNKNOWN.
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device2 : pairedDevices) {
                // get a device class
                int deviceType = -1;
                BluetoothClass bluetoothClass = device2.getBluetoothClass();
                if (bluetoothClass != null) {
                    deviceType = bluetoothClass.getMajorDeviceClass();
                }
                SdmHandler.gLogger.putt("DeviceListActivity: ########PairedDevice. [%s] DeviceType =%s #########\n"
                        , device2.getAddress(), getMajorClassName(deviceType));
                String address = device2.getAddress();
                SioDevice retValue = mDeviceList.getDevice(address);
                SioDevice pairDevObj = mPairedDeviceList.get(address);
                if (retValue == null && pairDevObj == null) {
                    // device is not known yet, add it
                    SioDevice mDevice = new SioDevice(device2.getName(), address, "", UtilsSDM.isBLEDevice(device2), -1, true, RSSI_UNKNOWN);
                    mPairedDeviceList.add(mDevice);
                    mBModified = true;
                }
            }
        }

        // Ignored addresses are removed after both sources are merged, so they stay hidden whether
        // they came from the store or the bonded set.
        for (int i = 0; i < mIgnoreMacList.size(); i++) {
            String mac = mIgnoreMacList.get(i);
            SioDevice deviceToRemove = mPairedDeviceList.get(mac);
            if (deviceToRemove != null) {
                mPairedDeviceList.remove(deviceToRemove);
            }
        }

        // The adapter is null on the first call from onCreate, which runs before the adapters
        // exist; the later setAdapter call shows the filled list.
        if (mBModified && mPairedDevicesAdapter != null) {

            SdmHandler.gLogger.putt("DeviceListActivity: fillPairedBtDevices.ListChanged\n");
            Collections.sort(mPairedDeviceList, mDeviceComparator);
            mPairedDevicesAdapter.notifyDataSetChanged();
        }
        updateTitles();
    }

    /**
     * Caches a row's five text views so recycled rows skip findViewById.
     */
    static class ViewHolderDL {
        TextView nameView;
        TextView addrView;
        TextView typeView;
        TextView rssiView;
        TextView snView;
    }

    /**
     * Renders rows for both lists; m_viewMode 0 is used for the paired list and 1 for the
     * discovered list, which changes the highlight rules.
     */
    class DeviceAdapter extends ArrayAdapter<SioDevice> {
        SearchableList<SioDevice> m_objects;
        Activity m_activity;
        /**
         * 0 gives the paired-list highlighting (7 s green, bold, red), 1 the discovered-list
         * highlighting (5 s green only).
         */
        int m_viewMode = 0;

        DeviceAdapter(Activity activity, SearchableList<SioDevice> devices,
                      int viewMode) {
            super(activity, R.layout.device_field_sdm, devices);
            this.m_objects = devices;
            this.m_activity = activity;
            this.m_viewMode = viewMode;
        }

        /**
         * Text comes from the store's copy of the device when one exists, otherwise from the
         * list's own copy; colors depend on the last-seen table, Bluetooth being on and the
         * current time.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderDL holder;
            View rowView = null;
            // A new row is inflated only when there is no view to reuse; a reused row keeps its
            // holder in the tag.
            if (convertView == null) {
                LayoutInflater inflater = m_activity.getLayoutInflater();
                holder = new ViewHolderDL();
                rowView = inflater.inflate(R.layout.device_field_sdm, null);

                holder.nameView = rowView.findViewById(R.id.device_name);
                holder.addrView = rowView.findViewById(R.id.device_addr);
                holder.typeView = rowView.findViewById(R.id.device_type);
                holder.rssiView = rowView.findViewById(R.id.device_rssi);
                holder.snView = rowView.findViewById(R.id.device_sn);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolderDL) convertView.getTag();
                rowView = convertView;
            }


            // The list entry only supplies the address; stored data wins so that renames, RSSI and
            // active flags written to the store show up at once.
            SioDevice deviceMain = m_objects.get(position);
            String addr = deviceMain.getDeviceAddr();
            SioDevice deviceMainInDB = mDeviceList.getDevice(addr);

            SioDevice device;
            if (deviceMainInDB != null) {
                device = deviceMainInDB;
            } else {
                device = deviceMain;
            }

            String deviceName = device.getDeviceName();
            String deviceSn = device.getDeviceSN();
            boolean deviceActive = mDeviceAccessor.getActive(device);
            int deviceState = device.getDeviceState();
            int deviceType = device.getDeviceType();
            int deviceRssi = device.getRSSI();

            if (deviceType == DEVTYPE_BLE) {
                holder.typeView.setText(R.string.ble_sdm);
            } else if (deviceType == DEVTYPE_BT) {
                holder.typeView.setText(R.string.spp_sdm);
            } else if (deviceType == DEVTYPE_HID) {
                holder.typeView.setText(R.string.hid_sdm);
            } else if (deviceType == DEVTYPE_USB) {
                holder.typeView.setText(R.string.usb_sdm);
            } else if (deviceType == DEVTYPE_LLRP) {
                holder.typeView.setText(R.string.llrp_sdm);
            } else {
                holder.typeView.setText("");
            }

            // RSSI text is set only for known values.
            if (deviceRssi != RSSI_UNKNOWN) {
                holder.rssiView.setText(String.format(getString(R.string.rssi__db_sdm), deviceRssi));
            }

            if (deviceName == null) {
                holder.nameView.setText(R.string.name_not_detected_sdm);
            } else {
                holder.nameView.setText(deviceName);
            }

            holder.addrView.setText(addr);

            // Bluetooth state above 0 counts as on; when off, no green or red highlighting is
            // applied.
            int bluetoothState = UtilsSDM.getBluetoothState(DeviceListActivity.this);
            boolean isBluetoothOn = (bluetoothState > 0);

            // Null when the address hasn't been reported in the current scan, which keeps the row
            // uncolored.
            SioDeviceExt ext = mExtendedDevicesList.get(addr);

            // Highlights fade by time alone; the one-second discover timer redraws rows so they
            // lose green once the window passes.
            final int fiveSeconds = 5 * 1000;
            final int sevenSeconds = 7 * 1000;
            if (addr != null) {
                // Later color settings override earlier ones: red beats green in mode 0, and blue
                // beats both.
                switch (m_viewMode) {
                    // Example: last seen at 10 000 ms and now 16 000 ms gives 16 000 < 17 000, so
                    // the row is green here, while mode 1's 5 s window (15 000) would leave it
                    // uncolored.
                    case 0:

                        if (ext != null && isBluetoothOn &&
                                System.currentTimeMillis() < ext.mLastSeen + sevenSeconds) {
                            //green
                            holder.nameView.setTextColor(0xFF00FF00);
                            holder.typeView.setTextColor(0xFF00FF00);
                        }

                        if (deviceActive) {
                            //bold
                            holder.nameView.setTypeface(null, Typeface.BOLD);
                            holder.typeView.setTypeface(null, Typeface.BOLD);
                        }

                        // Device state 3 turns the row red, but only while Bluetooth is on.
                        if (deviceState == 3 && isBluetoothOn) {
                            //red
                            holder.nameView.setTextColor(0xFFFF0000);
                            holder.typeView.setTextColor(0xFFFF0000);
                        }
                        break;
                    // Discovered rows only get the 5 s green highlight; active and state styling
                    // are not applied to them.
                    case 1:
                        if (ext != null && isBluetoothOn &&
                                System.currentTimeMillis() < ext.mLastSeen + fiveSeconds) {
                            //green
                            holder.nameView.setTextColor(0xFF00FF00);
                            holder.typeView.setTextColor(0xFF00FF00);
                        }
                        break;
                    default:
                        break;
                }

                // An exact match with the address passed in by the caller turns the row blue; the
                // field is set to an empty string when absent, so it never matches a real address.
                if (addr.equals(mBlueSnapRemoteAddress)) {
                    holder.nameView.setTextColor(0xFF0000FF);//blue
                    holder.typeView.setTextColor(0xFF0000FF);
                }

                holder.addrView.setText(addr);
            } else {
                holder.addrView.setText(R.string.address_not_detected_sdm);
            }

            // A null serial clears the field so the row does not show empty text from another
            // device.
            if (deviceSn != null) {
                holder.snView.setText(deviceSn);
            } else {
                holder.snView.setText("");
            }


            return rowView;
        }
    }

    /**
     * The ignore list screen edits the same preferences; its result reloads the list and rebuilds
     * the paired list in onActivityResult.
     */
    private void showIgnoredList() {
        Intent ignorelistIntent = new Intent(this, IgnoredDevicesListActivity.class);
        startActivityForResult(ignorelistIntent, IGNORE_REQUEST_CODE);
    }

    /**
     * Taps on discovered rows go to onDeviceItemClick with listType 1, which is the only path to
     * the BLE type selection.
     */
    private void setupNewDevicesList() {
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesAdapter);
        newDevicesListView.setOnItemClickListener(mNewDeviceListener);
    }

    /**
     * Reads ignore_size, then that many ignore_addr_N keys; a missing entry becomes an empty
     * string, and the list is cleared first so reloading does not duplicate entries.
     */
    private void loadIgnoredDevices() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only keys below the stored count are read, so stale higher-numbered keys left by a
        // shorter list are ignored.
        int size = sharedPreferences.getInt("ignore_size", 0);
        mIgnoreMacList.clear();
        for (int i = 0; i < size; i++) {
            mIgnoreMacList.add(sharedPreferences.getString("ignore_addr_" + i, ""));
        }
    }

    /**
     * Writes the count and every address under its index; apply() saves asynchronously.
     */
    private void saveIgnoredDevices() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("ignore_size", mIgnoreMacList.size());
        // remove followed by putString in the same editor leaves the new value, because the editor
        // applies removals before puts on commit.
        for (int i = 0; i < mIgnoreMacList.size(); i++) {
            editor.remove("ignore_addr_" + i);
            editor.putString("ignore_addr_" + i, mIgnoreMacList.get(i));
        }
        editor.apply();
    }

    /**
     * Stores the filter switch, one boolean per type index, and the scan-all checkbox;
     * loadFilterSettings reads the same keys back.
     */
    private void saveFilterSettings() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int listSize = mDeviceTypeArray.length;
        editor.putBoolean("enable_device_filter", this.mUseRestrictiontoDeviceNames);
        editor.putInt("device_filter_count", listSize);
        for (int i = 0; i < listSize; i++) {
            editor.putBoolean(String.format("filter_item%d", i), mDeviceTypeArray[i]);
        }
        // Reads the live checkbox, so mChBoxScanAll must already be bound before this runs.
        editor.putBoolean("scan_all", this.mChBoxScanAll.isChecked());
        editor.apply();
    }

    /**
     * The system enable dialog is started only after the permission helper reports all permissions
     * held; its answer comes back as REQUEST_ENABLE_BT.
     */
    private void requestEnableBluetooth() {
        if (this.mCheckPermissionsBluetooth != null) {
            if (this.mCheckPermissionsBluetooth.checkListOfPermissions()) {
                try {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, REQUEST_ENABLE_BT);
                } catch (ActivityNotFoundException e) {
                    SdmHandler.gLogger.putt("unable to enable bluetooth: %s\n", e.toString());
                    ToastSdm.toastInfo(this, R.string.unable_to_turn_bluetooth_on_sdm, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * The badge is null until onCreateOptionsMenu binds it, so calls made before the menu exists
     * do nothing.
     */
    private void updateFilterBadge() {
        if (mFilterBadge != null) {
            // If no filter is applied, or filter is empty, hide the badge
            if (mTapActionMode == 0 || mFilteredList.size() == 0) {
                if (mFilterBadge.getVisibility() != View.GONE)
                    mFilterBadge.setVisibility(View.GONE);
            } else {
                mFilterBadge.setText(String.valueOf(mFilteredList.size()));
                if (mFilterBadge.getVisibility() != View.VISIBLE)
                    mFilterBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shown from the no-devices timer; Enable only ticks the scan-all checkbox, which doDiscovery2
     * reads at the next scan start.
     */
    private void showAlternateDiscoveringDialog() {
        ScannerHandler.gLogger.putt("DeviceListActivity.showDialogAlternateDiscovering\n");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("No devices found");
        dialog.setMessage("Confirm the desired Bluetooth device is on and in range.\nTry alternate discovering method: \"BLE+SPP+HID\".");

        // dismiss is called explicitly, although the builder's buttons already dismiss the dialog.
        dialog.setPositiveButton("Enable", (dialogInterface, which) -> {
            ScannerHandler.gLogger.putt("DeviceListActivity.showDialogAlternateDiscovering.True\n");
            mChBoxScanAll.setChecked(true);
            dialogInterface.dismiss();
        });

        dialog.setNegativeButton("Close", (dialogInterface, which) -> {
        });
        dialog.show();
    }

    /**
     * Explains the steps, then opens the system settings page of the Bluetooth app package, where
     * its stored data can be cleared.
     */
    private void showBluetoothAppInfoDialog() {
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
        alert.setTitle("Bluetooth System App Next");

        alert.setMessage("Bluetooth system app will display when OK tapped.\n" +
                "1) Tap \"Storage\"\n" +
                "2) Tap \"Clear data\"\n" +
                "When Bluetooth device is showing in wrong mode e.g. shows as HID instead of BLE, this option should fix the issue.");

        alert.setPositiveButton("OK", (dialog, which) -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI tells the settings screen which app's details to show.
            intent.setData(Uri.parse("package:com.android.bluetooth"));
            startActivity(intent);
        });

        alert.setNegativeButton("Cancel", null);

        alert.create().show();
    }

    /**
     * Not cancelable, so the user must choose; only the positive button goes on to the
     * permission-checked enable request.
     */
    private void askEnableBluetoothForScanner() {

        androidx.appcompat.app.AlertDialog.Builder alertDialogObj = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogObj.setCancelable(false);
        alertDialogObj.setMessage("Device has built-in scanner. Do you want to enable Bluetooth to connect another Bluetooth scanner?");
        alertDialogObj.setPositiveButton("Enable bluetooth", (dialog, which) -> {
            requestEnableBluetooth();
        });

        alertDialogObj.setNegativeButton(android.R.string.cancel, null);
        androidx.appcompat.app.AlertDialog alert = alertDialogObj.create();
        alert.show();
    }

    /**
     * Flies the filter on/off label from its place toward the screen center, growing from 10 %,
     * holds it for about 2.3 s, then flies it back shrinking; the label is visible only while the
     * set runs.
     */
    private void animateFilterHint() {
        final TextView textView = findViewById(R.id.title_filter_on);
        if (mUseRestrictiontoDeviceNames)
            textView.setText(R.string.filtering_on_sdm);
        else
            textView.setText(R.string.filtering_off_sdm);

        // Kept invisible until onAnimationStart, so the label never flashes at its resting spot.
        textView.setVisibility(View.INVISIBLE);

        FrameLayout parentLayout = findViewById(R.id.parent_frame_layout);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Splits the space outside the frame into a top part (minus the status bar) and the rest.
        // Example: 2000 px screen, 1700 px frame, 100 px status bar gives top (2000-1700-100)/2 =
        // 100 and bottom 2000-1700-100 = 200.
        int margin_torigin_y = (displayMetrics.heightPixels - parentLayout.getMeasuredHeight() - getStatusBarHeight()) / 2;
        int margin_borigin_y = displayMetrics.heightPixels - parentLayout.getMeasuredHeight() - margin_torigin_y;

        // Example: 1080 px wide screen and frame with a 200 px label gives 540 - 0 - 100 = 440;
        // with a 50 px tall label the y target is 1000 - 25 + 200 = 1175.
        int margin_tdestination_x = displayMetrics.widthPixels / 2 - (displayMetrics.widthPixels - parentLayout.getMeasuredWidth()) / 2 - textView.getMeasuredWidth() / 2;
        int margin_tdestination_y = displayMetrics.heightPixels / 2 - textView.getMeasuredHeight() / 2 + margin_borigin_y;

        int[] textViewLocationOnScreen = new int[2];

        textView.getLocationOnScreen(textViewLocationOnScreen);

        textView.getWidth();
        // Translations are measured from the label's current screen position, so the same code
        // works in either orientation.
        int translateDistance_x = margin_tdestination_x - textViewLocationOnScreen[0];
        int translateDistance_y = margin_tdestination_y - textViewLocationOnScreen[1];

        // The outward move and the return use opposite distances, so the label ends where it
        // started.
        Animation translateAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, translateDistance_x,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, translateDistance_y);
        Animation translateBackAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -translateDistance_x,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -translateDistance_y);
        // Both scales pivot at the view's top-left corner, since the four-argument constructor
        // leaves the pivot at 0,0.
        Animation scale = new ScaleAnimation(0.10f, 1.0f, 0.10f, 1.0f);
        Animation backscale = new ScaleAnimation(1.0f, 0.10f, 1.0f, 0.10f);

        // true makes the four animations share one interpolator; the return pair starts at 3000
        // ms, after the 700 ms outward pair has finished.
        AnimationSet animationSet = new AnimationSet(true);
        translateAnim.setDuration(700);
        scale.setDuration(700);
        // The return steps start 3000 ms into the set, so the label rests at the center from 700
        // ms to 3000 ms before returning over 700 ms.
        translateBackAnim.setStartOffset(3000);
        backscale.setStartOffset(3000);
        translateBackAnim.setDuration(700);
        backscale.setDuration(700);

        animationSet.addAnimation(translateAnim);
        translateAnim.setFillAfter(true);
        animationSet.addAnimation(scale);
        scale.setFillAfter(true);
        animationSet.addAnimation(translateBackAnim);
        translateBackAnim.setFillAfter(true);
        animationSet.addAnimation(backscale);
        translateBackAnim.setFillAfter(true);

        // Visibility is switched on and off around the set because the label is kept invisible
        // outside the animation.
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                textView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        textView.startAnimation(animationSet);

    }

    /**
     * Arms the 15 s check once; the null test keeps repeated calls from stacking timers.
     */
    protected void startNoDevicesFoundTimer() {
        // The timer field is null only before first use or after stopNoDevicesFoundTimer2 has run.
        if (mNoDevicesFoundTimer == null) {
            ScannerHandler.gLogger.putt("DeviceListActivity.startNoDevicesFoundTimer\n");
            mNoDevicesFoundTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d("DeviceListActivity", String.format("startNoDevicesFoundTimer.run() [checkBox:%b, CountFound:%d]", mChBoxScanAll.isChecked(), mLoggedDisoveredCount));
                    ScannerHandler.gLogger.putt("DeviceListActivity.startNoDevicesFoundTimer.run() [checkBox:%b, CountFound:%d]\n", mChBoxScanAll.isChecked(), mLoggedDisoveredCount);

                    // The task cancels its own timer on its first run, so the 15 s period never
                    // produces a second run.
                    stopNoDevicesFoundTimer2();
                    // The dialog is offered only for a non-scan-all scan that found no named
                    // device in 15 s; scan-all mode gets no hint.
                    if (!mChBoxScanAll.isChecked()) {
                        if (mLoggedDisoveredCount == 0) {
                            // TimerTask runs on the timer's background thread, so the dialog is
                            // posted to the main looper to be built on the UI thread.
                            new Handler(Looper.getMainLooper()).post(() -> showAlternateDiscoveringDialog());
                        }
                    }
                }
            };
            mNoDevicesFoundTimer = new Timer();
            // Both delay and period are 15 000 ms.
            mNoDevicesFoundTimer.schedule(mNoDevicesFoundTask, 15_000, 15_000);
        }
    }

    /**
     * Called back by CheckPermissionsBluetooth once permissions are granted; it fills the paired
     * list and starts a scan if Bluetooth is on, otherwise marks setup as pending.
     */
    @Override
    public void BluetoothPermissionsGranted() {
        SdmHandler.gLogger.putt("DeviceListActivity: CheckPermissionsBluetooth.BluetoothPermissionsGranted\n");
        // Only state 1 starts work here; states 0 and -1 both defer to the enable flow.
        if (UtilsSDM.getBluetoothState(this.getApplicationContext()) == 1) {
            fillPairedBtDevices();
            doDiscovery2();
        } else {
            this.mPendingBtSetup = true;
        }
    }

    /**
     * Replaces any running redraw timer with one that re-sorts the paired list and refreshes both
     * adapters every second while scanning.
     */
    protected void startDiscoverTimer() {
        
        final int oneSecond = 1000;
        ScannerHandler.gLogger.putt("DeviceListActivity.startDiscoverTimer\n");
        stopDiscoverTimer();
        // The previous timer is stopped first, so repeated starts never leave two redraw loops
        // running.
        mTimerTask_Discover = new TimerTask() {
            @Override
            public void run() {
                // Sorting and adapter notifications touch the UI-bound lists, so they are moved
                // from the timer thread to the UI thread.
                runOnUiThread(() -> {
                    Collections.sort(mPairedDeviceList, mDeviceComparator);
                    mPairedDevicesAdapter.notifyDataSetChanged();
                    mNewDevicesAdapter.notifyDataSetChanged();
                });
            }
        };
        mTimer_Discover = new Timer();
        // Fixed rate: first run after 1 s, then every second, which is how the 5 s and 7 s green
        // windows visibly expire.
        mTimer_Discover.scheduleAtFixedRate(mTimerTask_Discover, oneSecond, oneSecond);
    }

    /**
     * Cancels and drops both task and timer; safe to call when nothing is running because of the
     * null checks.
     */
    protected void stopDiscoverTimer() {
        ScannerHandler.gLogger.putt("DeviceListActivity.stopDiscoverTimer\n");
        if (mTimerTask_Discover != null) {
            mTimerTask_Discover.cancel();
            mTimerTask_Discover = null;
        }
        if (mTimer_Discover != null) {
            mTimer_Discover.cancel();
            mTimer_Discover = null;
        }
    }

    /**
     * Same pattern as stopDiscoverTimer for the no-devices check; called by the task itself and
     * from onDestroy.
     */
    protected void stopNoDevicesFoundTimer2() {
        Log.d("DeviceListActivity", "stopNoDevicesFoundTimer()");
        if (mNoDevicesFoundTask != null) {
            mNoDevicesFoundTask.cancel();
            mNoDevicesFoundTask = null;
        }
        if (mNoDevicesFoundTimer != null) {
            mNoDevicesFoundTimer.cancel();
            mNoDevicesFoundTimer = null;
        }
    }

    /**
     * Clears the scheduled flag before cancelling, so addToFilterList can schedule again; the
     * timer itself is cancelled separately by callers.
     */
    public void cancelFilterTask() {
        mTimerTaskScheduled = false;
        if (mTimerTask_Filter != null) {
            mTimerTask_Filter.cancel();
        }
    }

    /**
     * Maps an advertised name to a BLE type index: first the index of the first entry in
     * ConstantsSdm.BlE_DEVICE_NAME_READ that prefixes the name, then a fixed chain of prefixes
     * that overrides it. Null, empty or unmatched names give -1, which makes onDeviceItemClick ask
     * the user.
     */
    public int getDeviceTypeByName(String deviceName) {

        int deviceType = -1;
        if (deviceName != null && deviceName.length() > 0) {
            // break keeps the first table match, so table order decides between overlapping
            // prefixes.
            for (int i = 0; i < ConstantsSdm.BlE_DEVICE_NAME_READ.length; i++) {
                String name = ConstantsSdm.BlE_DEVICE_NAME_READ[i];
                if (deviceName.startsWith(name)) {
                    deviceType = i;
                    break;
                }
            }
            // These hard-coded prefixes are checked after the table and override its result; e.g.
            // a name that matched table index 3 but also starts with the third prefix here ends as
            // 16.
            if (deviceName.startsWith("OPN2006")) {
                deviceType = 5;
            } else if (deviceName.startsWith("1862ULE") ||
                    deviceName.startsWith("idChamp-1862") ||
                    deviceName.startsWith("idC-1862")) {
                deviceType = 8;
            } else if (deviceName.startsWith("EUB")) {
                deviceType = 16;
            } else if (deviceName.startsWith("WiEx") || deviceName.startsWith("PosiTector")) {
                deviceType = 20;
            } else if (deviceName.indexOf("BUL") == 0) {
                deviceType = 1;
            } else if (deviceName.indexOf("BBN") == 0) {
                deviceType = 0;
            }
        }

        return deviceType;
    }

    /**
     * Installs the toolbar as the action bar with a back arrow and binds the spinner;
     * onConfigurationChanged calls it again after re-inflating the layout.
     */
    void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
        mSpinner = findViewById(R.id.progress_spinner);
    }

    /**
     * Schedules a task that, 1.5 s later, restores the filter mode from the switch (1 or 0),
     * replacing the "detected" mode set by addToFilterList, then cancels and purges the timer.
     */
    public void scheduleFilterTask() {
        mTimerTaskScheduled = true;
        mTimerTask_Filter = new TimerTask() {
            @Override
            public void run() {
                mTaskHandler.post(() -> {
                    // Runs through mTaskHandler so mode and menu changes happen on the UI thread.
                    setFilterMode(mUseRestrictiontoDeviceNames ? 1 : 0);
                    cancelFilterTask();
                    mTimer_Filter.cancel();
                    mTimer_Filter.purge();
                });
            }
        };
        try {
            SdmHandler.gLogger.putt("DeviceListActivity: schedule timer\n");
            // mTimer_Filter must already exist; addToFilterList creates a fresh Timer just before
            // calling this, and a cancelled timer throws, which is logged here.
            mTimer_Filter.schedule(mTimerTask_Filter, 1_500, 1);
        } catch (Exception e) {
            SdmHandler.gLogger.putt("DeviceListActivity: doTimerTask_check: Exception: %s\n", e.getMessage());
        }
    }

    /**
     * Returns the platform's status bar dimension in pixels, or 0 when the resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the resource is missing, which the check below treats as
        // "no status bar height".
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Dispatches returns from the permission, unpair, enable and ignore screens; every code falls
     * through to super afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Both permission codes lead to a scan if Bluetooth state is 1, otherwise to a pending
            // setup.
            case PERMISSION_REQUEST_CODE:
                SdmHandler.gLogger.putt("DeviceListActivity: onActivityResult.PERMISSION_REQUEST_CODE\n");
                if (UtilsSDM.getBluetoothState(this.getApplicationContext()) == 1) {
                    doDiscovery2();
                } else {
                    this.mPendingBtSetup = true;
                }
                break;
            case CHECK_PERMISSIONS_REQUEST_CODE:
                if (SdmHandler.gLogger != null)
                    SdmHandler.gLogger.putt("DeviceListActivity: onActivityResult.CheckPermissionsBluetooth.PERMISSION_REQUEST_CODE\n");
                if (UtilsSDM.getBluetoothState(this.getApplicationContext()) == 1) {
                    doDiscovery2();
                } else {
                    this.mPendingBtSetup = true;
                }
                break;
            // Unpairing changes the bonded set, so the paired list is rebuilt.
            case UNPAIR_REQUEST_CODE:
                SdmHandler.gLogger.putt("DeviceListActivity.onActivityResult.UNPAIR_REQUEST_CODE\n");
                fillPairedBtDevices();
                break;
            // Only RESULT_OK is handled; declining leaves mPendingBtSetup set.
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    SdmHandler.gLogger.putt("DeviceListActivity.REQUEST_ENABLE_BT\n");
                    mBtAdapter = UtilsSDM.getBluetoothAdapter(this);
                    setBluetoothState();
                    // The hint animation is polled only when no scan is running; doDiscovery2 is
                    // called in both cases, so a running scan would be stopped.
                    if (mPendingBtSetup) {

                        if (mDiscoveringStatus == DISCOVERING_STATUS_STOP) {
                            pollBluetoothState();
                        }
                        doDiscovery2();
                    }
                }
                break;

            // The ignore screen may have changed the saved list, so it is reloaded before the
            // paired list is rebuilt.
            case IGNORE_REQUEST_CODE:
                SdmHandler.gLogger.putt("DeviceListActivity.onActivityResult.IGNORE_REQUEST_CODE\n");
                loadIgnoredDevices();
                fillPairedBtDevices();
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Re-inflates the layout for the new configuration and rebinds lists, buttons and titles,
     * keeping the scan button text, title and scan-all state captured before the swap.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Hold on to the current state of the scan button
        String btnScanContent = mScanButton.getText().toString();
        String title = (String) getTitle();
        mChBoxScanAllValue = mChBoxScanAll.isChecked();

        // setContentView replaces every view, so each cached view field that is used afterwards
        // must be looked up again.
        setContentView(R.layout.device_list_sdm);

        setupToolbar();

        // The empty view was already added to the old hierarchy in onCreate, so it is not added
        // again here.
        showPairedDevices(false);
        setupNewDevicesList();

        mScanButton = findViewById(R.id.button_scan);
        mScanButton.setText(btnScanContent);
        // Unlike onCreate's listener, state -1 shows a toast and any other non-1 state only
        // records a pending setup without prompting.
        mScanButton.setOnClickListener(view -> {
            int mStatusBluetooth = UtilsSDM.getBluetoothState(this.getApplicationContext());
            if (mStatusBluetooth == 1) {
                if (mDiscoveringStatus == DISCOVERING_STATUS_STOP) {
                    pollBluetoothState();
                }
                doDiscovery2();
            } else if (mStatusBluetooth == -1) {
                SdmHandler.gLogger.putt("DeviceListActivity:scanButton.unable to get default bluetooth adapter\n");
                ToastSdm.toastInfo(getApplicationContext(), getResources().getString(R.string.unable_to_get_default_bluetooth_adapter_sdm), Toast.LENGTH_SHORT);
            } else {
                // No enable prompt is shown from this listener.
                mPendingBtSetup = true;
            }
        });

        mChBoxScanAll = findViewById(R.id.chBoxScanAll);
        mChBoxScanAll.setChecked(mChBoxScanAllValue);

        setBluetoothState();

        mIgnoredDevicesTitle = findViewById(R.id.ignored_devices);
        mIgnoredDevicesTitle.setOnClickListener(v -> showIgnoredList());
        updateTitles();

        // Shows the discovered-devices section after the rebuild.
        if (mDiscoveryAttempts >= 0) {
            View viewNewDevicesLayout = findViewById(R.id.lt_new_devices);
            if (viewNewDevicesLayout != null) {
                viewNewDevicesLayout.setVisibility(View.VISIBLE);
            }
        }

        // Restores the title read before setContentView, keeping "scanning" titles while a scan
        // runs.
        setTitle(title);
        invalidateOptionsMenu();
        // The spinner is rebound by setupToolbar and starts at its layout default, so it is set
        // from the current status.
        if (mDiscoveringStatus == DISCOVERING_STATUS_START) {
            mSpinner.setVisibility(View.VISIBLE);
        } else {
            mSpinner.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Handles the paired-list context menu: forget, ignore, or open the ignore list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        // Removal is asynchronous: removeDeviceAt only shows a dialog, so this updateTitles call
        // sees the list unchanged.
        if (id == R.id.delete) {
            removeDeviceAt(info.position);
            updateTitles();
        } else if (id == R.id.addtoignore) {
            SioDevice ignoreDeviceObj = mPairedDevicesAdapter.getItem(info.position);
            String devAddr = ignoreDeviceObj.getDeviceAddr();
            mIgnoreMacList.add(devAddr);
            saveIgnoredDevices();
            fillPairedBtDevices();
        } else if (id == R.id.showignorelist) {
            showIgnoredList();
        }
        // Returns true for every item, so no further handlers run.
        return true;
    }

    /**
     * onCreate Method.
     *
     * @param savedInstanceState object of savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: intent extras, filter names and arrays, then singletons, views, the
        // ignore list, permissions, adapters, receiver and the scan button; doDiscovery2 runs last
        // because it needs the button, checkbox, spinner and adapters bound.
        super.onCreate(savedInstanceState);
        SdmHandler.gLogger.putt("DeviceListActivity: onCreate1\n");

        setContentView(R.layout.device_list_sdm);

        // The title falls back to the default string when absent or empty, and the remote address
        // falls back to an empty string so equals checks never see null.
        Intent intent = getIntent();
        mReasonAction = intent.getIntExtra(DeviceListActivity.EXTRA_REASON, -1);
        mBlueSnapRemoteAddress = intent.getStringExtra(DeviceListActivity.EXTRA_BLUESNAP_REMOTE_ADDRESS);
        mTitle = intent.getStringExtra(DeviceListActivity.EXTRA_TITLE);
        if (mTitle == null || mTitle.length() == 0) {
            mTitle = getResources().getString(R.string.select_device_sdm);
        }
        if (mBlueSnapRemoteAddress == null) mBlueSnapRemoteAddress = "";

        SdmHandler.gLogger.putt("DeviceListActivity: Intent: iReason=%d sTitle=%s BlueSnapRemoteAddr=%s\n", mReasonAction, mTitle, mBlueSnapRemoteAddress);
        setupToolbar();

        // Device fields are changed through this accessor rather than on SioDevice directly.
        mDeviceAccessor = SioDeviceAccessorMain.getDevice();

        mFilteredList = new ArrayList<>();
        // Labels must exist before the checked-state array is sized to match them, and that array
        // must exist before loadFilterSettings fills it.
        loadDeviceTypeNames();

        mDeviceTypeArray = new boolean[mDeviceNamesArray.length];
        loadFilterSettings(true);

        mDeviceList = DeviceListSingleton.getInstance();
        mSdmHandler = SdmSingleton.getInstance();
        mSdmHandler.setCallbacksDiscoverUSB(this);

        // mBtAdapter is null here on a fresh activity; it stays null on platforms reported without
        // Bluetooth.
        if (mBtAdapter == null) {
            if (UtilsSDM.isBluetoothPresent()) {
                mBtAdapter = UtilsSDM.getBluetoothAdapter(this);
            }
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            SdmHandler.gLogger.putt("DeviceListActivity: Toast: %s\n", getResources().getString(R.string.ble_not_supported_sdm));
            ToastSdm.toastInfo(this.getApplicationContext(), getResources().getString(R.string.ble_not_supported_sdm), Toast.LENGTH_SHORT);
        }

        // setResult with RESULT_CANCELED makes a back press report cancel; success paths replace
        // it with RESULT_OK.
        intent.putExtra(EXTRA_REASON, mReasonAction);
        setResult(Activity.RESULT_CANCELED);

        if (mBtAdapter == null) {
            SdmHandler.gLogger.putt("DeviceListActivity: unable to get default bluetooth adapter\n");
            ToastSdm.toastInfo(this.getApplicationContext(), getResources().getString(R.string.unable_to_get_default_bluetooth_adapter_sdm), Toast.LENGTH_SHORT);
        }
        // Built in code and added to the layout by showPairedDevices(true).
        mEmptyView = new TextView(this);
        mEmptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        mEmptyView.setVisibility(View.GONE);

        // Add and display title text views
        mPairedDevicesTitle = findViewById(R.id.title_paired_devices);
        mNewDevicesTitle = findViewById(R.id.title_new_devices);

        mIgnoredDevicesTitle = findViewById(R.id.ignored_devices);
        mIgnoredDevicesTitle.setOnClickListener(v -> showIgnoredList());

        // Must be loaded before fillPairedBtDevices, which iterates it.
        mIgnoreMacList = new ArrayList<>();
        loadIgnoredDevices();

        View permissionAnchorView = findViewById(R.id.paired_devices);
        // checkListOfPermissions checks and requests permissions; when it returns false,
        // BluetoothPermissionsGranted or onActivityResult later resumes setup.
        mCheckPermissionsBluetooth = new CheckPermissionsBluetooth(this, permissionAnchorView, this);
        boolean bIsOk = mCheckPermissionsBluetooth.checkListOfPermissions(); //check and ask permissions

        // Runs before the adapters exist; fillPairedBtDevices tolerates the null adapter, and its
        // updateTitles needs the title views found above.
        if (bIsOk) {
            setBluetoothState();
            fillPairedBtDevices();
        }
        // The adapters wrap the same list objects that are filled and mutated elsewhere, so
        // notifyDataSetChanged is enough to show changes.
        mPairedDevicesAdapter = new DeviceAdapter(this, mPairedDeviceList, 0);
        mNewDevicesAdapter = new DeviceAdapter(this, mNewDeviceList, 1);
        // Gives the device store a reference to this activity's paired list.
        mDeviceList.setPairedAndKnownList(mPairedDeviceList);
        showPairedDevices(true);
        setupNewDevicesList();

        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
        // within the app arrive.
        mFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
        mSdmBcastReceiver = new SdmBcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mSdmBcastReceiver, mFilter);


        // "scan for devices" button
        mScanButton = findViewById(R.id.button_scan);
        // State 1 starts or stops a scan (polling the hint animation only when starting); any
        // other state marks setup pending and runs the enable prompts.
        mScanButton.setOnClickListener(view -> {
            SdmHandler.gLogger.putt("DeviceListActivity: TAP on button_scan\n");
            int mStatusBluetooth = UtilsSDM.getBluetoothState(this.getApplicationContext());
            if (mStatusBluetooth == 1) {
                if (mDiscoveringStatus == DISCOVERING_STATUS_STOP) {
                    pollBluetoothState();
                }
                doDiscovery2();
            } else {
                this.mPendingBtSetup = true;
                askToEnableBluetooth();
            }
        });

        // The checkbox is bound before the first doDiscovery2, which reads it, and takes the value
        // loaded by loadFilterSettings.
        mChBoxScanAll = findViewById(R.id.chBoxScanAll);
        mChBoxScanAll.setChecked(mChBoxScanAllValue);

        UtilsSDM.bShowLocationDialog = false;
        UtilsSDM.checkisLocationEnabled(this, true);

        // The first scan starts automatically only when permissions were already held and
        // Bluetooth is on.
        if (bIsOk) {
            if (UtilsSDM.getBluetoothState(this.getApplicationContext()) == 1) {
                doDiscovery2();
            } else {
                this.mPendingBtSetup = true;
            }
        }
        // Paired with onShowActivity(2, 0) in onDestroy.
        CallbacksSender.getInstance().onShowActivity(2, 1);
        SdmHandler.gLogger.putt("DeviceListActivity: onCreate2\n");
    }

    /**
     * The menu is inflated only for devices present in the device store; bonded-only devices get
     * no context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String devName = (mPairedDevicesAdapter.getItem(info.position)).getDeviceName();
        String devAddr = (mPairedDevicesAdapter.getItem(info.position)).getDeviceAddr();

        SioDevice tempObj = mDeviceList.getDevice(devAddr);
        if (tempObj != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.device_list_context_sdm, menu);
            menu.setHeaderTitle(mPairedDevicesAdapter.getItem(info.position).getDeviceName());
        }
    }

    /**
     * Binds the filter action view's badge and icon each time the menu is rebuilt; setFilterMode
     * and others call invalidateOptionsMenu to trigger this.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.device_list_menu_sdm, menu);

        MenuItem item = menu.findItem(R.id.action_filter);
        // The filter item uses a custom action view, so the badge and icon live inside it.
        View actionView = item.getActionView();
        mFilterBadge = actionView.findViewById(R.id.filtered_badge);
        mFilterIcon = actionView.findViewById(R.id.icon_filter);
        updateFilterIcon();
        updateFilterBadge();

        // Clicks on a custom action view don't reach onOptionsItemSelected by themselves, so they
        // are forwarded by hand.
        actionView.setOnClickListener(view -> onOptionsItemSelected(item));
        return true;
    }

    /**
     * Reports the outcome to CallbacksSender when a reason code was given, then stops discovery
     * and all timers and unregisters the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mFinishing = true;
        // With a reason code and no selection the callback still fires, with empty address and
        // name.
        int reasonCode = mReasonAction;
        String devAddr = "";
        String devName = "";
        if (mSelectedDevice != null) {
            devAddr = mSelectedDevice.getDeviceAddr();
            devName = mSelectedDevice.getDeviceName();
        }
        // 0 counts as a valid reason here, unlike onDeviceItemClick, which needs values above 0 to
        // skip its checks.
        if (reasonCode >= 0) {
            SdmHandler.gLogger.putt("DeviceListActivity: onDestroy. reason=%d address=%s name=%s\n"
                    , reasonCode, devAddr, devName);
            CallbacksSender.getInstance().onDiscoverListActivity(devAddr, devName, mReasonAction);
        }

        SdmHandler.gLogger.putt("DeviceListActivity: onDestroy1\n");
        // Stopping discovery and the timers here keeps callbacks and timer tasks from touching
        // views after the activity is gone.
        unregisterForContextMenu(findViewById(R.id.paired_devices));
        if (mSdmHandler != null)
            mSdmHandler.stopDiscoverBluetooth();
        cancelFilterTask();
        stopNoDevicesFoundTimer2();
        stopDiscoverTimer();

        // Mirrors the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSdmBcastReceiver);
        CallbacksSender.getInstance().onShowActivity(2, 0);

        SdmHandler.gLogger.putt("DeviceListActivity: onDestroy2\n");
    }

    @Override
    public void onErrorBluetoothDiscover(String message) {

    }

    /**
     * Scan results from the Bluetooth handler are all processed in handleFoundBluetooth.
     */
    @Override
    public void onFoundBluetoothDevice(BluetoothDevice device, int rssi) {
        handleFoundBluetooth(device, rssi);
    }

    /**
     * Adds an attached USB device to the discovered list unless its address is already in the
     * paired list or the model/address exclusion below applies.
     */
    @Override
    public void onFoundUSBDevice(UsbDevice usbDevice) {
        // The address is built before the null check below, so the lookup runs even when usbDevice
        // is null.
        SioDevice tmpDeviceMain = mPairedDeviceList.get(SioUSBUtils.getUSBDeviceAddress(usbDevice));
        if (tmpDeviceMain != null) {
            SdmHandler.gLogger.putt("USB Device already in paired list: (%s)\n", usbDevice.getDeviceName());
        } else {
            if (usbDevice != null) {
                String usbName = SioUSBUtils.getUSBDeviceName(usbDevice);
                String usbAddress = SioUSBUtils.getUSBDeviceAddress(usbDevice);
                SdmHandler.gLogger.putt("Add USB device to new device list: (%s)\n", usbName);
                boolean hasPermission = true;

                // From API 29 the serial number is read only when the app holds USB permission for
                // the device; without it the serial stays empty.
                if (Build.VERSION.SDK_INT >= 29) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    hasPermission = false;
                    if (usbManager != null) {
                        hasPermission = usbManager.hasPermission(usbDevice);
                    }
                }

                String serialNumber = "";
                if (hasPermission) {
                    serialNumber = usbDevice.getSerialNumber();
                }

                // When the build model matches the hard-coded model and the handler flags the
                // address, the device is logged and left out of the list.
                if (Build.MODEL.contains("Nomad 5") && mSdmHandler.isTrimbleDevice(usbAddress)) {
                    String type = usbName + "\n" + usbName;
                    SdmHandler.gLogger.putt("***** Found device %s. return *****\n", type);
                    return;
                }

                // USB devices use DEVTYPE_USB and RSSI_UNKNOWN, so their rows show no RSSI.
                SioDevice tempDevice = new SioDevice(usbName, usbAddress, serialNumber, DEVTYPE_USB, -1, true, RSSI_UNKNOWN);
                tempDevice.setUsbDevice(usbDevice);
                mNewDeviceList.add(tempDevice);

                mNewDevicesAdapter.notifyDataSetChanged();
                mNewDevicesTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), mNewDeviceList.size()));
                // For a stored device, the stored BLE name is replaced by the current USB name
                // whenever they differ.
                SioDevice mainObj = mDeviceList.getDevice(usbAddress);
                if (mainObj != null) {
                    String bleName = mainObj.getBleName();
                    if (!bleName.equals(usbName)) {
                        SdmHandler.gLogger.putt("DeviceList.Update device UsbName[%s]:\nold:%s\nnew:%s \n", usbAddress, bleName, usbName);
                        mDeviceAccessor.setBleName(mainObj, usbName);
                    }
                }
            }
        }
    }

    @Override
    public void onLostUSBDevice(UsbDevice usbDevice) {

    }

    /**
     * The arguments are unused; a redraw is enough because rows read state from the device store.
     */
    private void onDeviceStateChanged(String devAddress, int devState) {
        mPairedDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * Resets per-scan state: filtered count and badge, scan button text, the stop flag and the
     * last-seen table, so highlights end with the scan.
     */
    private void onDiscoveryFinished(boolean userStop) {

        SdmHandler.gLogger.putt("DeviceListActivity: Discovery finished, number of discovery attempts: %d\n", mDiscoveryAttempts);

        // The filtered list is per scan, so the badge drops back to hidden.
        mFilteredList.clear();
        updateFilterBadge();

        mScanButton.setText(R.string.button_scan_sdm);

        mUserSearchStop = false;
        mExtendedDevicesList.clear();
        mPairedDevicesAdapter.notifyDataSetChanged();
        mNewDevicesAdapter.notifyDataSetChanged();
        mNewDevicesTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), mNewDeviceList.size()));
        mSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Merges one scan result into the lists. Results while stopped, ignored addresses and devices
     * with no name or address are dropped. Paired devices get RSSI, name and type updates; new
     * devices are de-duplicated, filtered and appended.
     */
    private void handleFoundBluetooth(BluetoothDevice device, int rssi) {

        String address = device.getAddress();

        // Late results after a stop are discarded so the discovered list cleared on restart isn't
        // refilled with stale entries.
        if (mDiscoveringStatus == DISCOVERING_STATUS_STOP) {
            SdmHandler.gLogger.putt("DeviceListActivity: --- We are in Stop. Not need the device: %s ---\n", address);
            return;
        }

        if (mIgnoreMacList.indexOf(address) != -1) {
            SdmHandler.gLogger.putt("DeviceListActivity: --- Device in ignore list: %s ---\n", address);
            return;
        }

        String name = device.getName();

        // get a device class
        int deviceType = -1;
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        if (bluetoothClass != null) {
            deviceType = bluetoothClass.getMajorDeviceClass();
        }
        SdmHandler.gLogger.putt("########FoundBluetoothDevice. DeviceType =%s #########\n", getMajorClassName(deviceType));

        // When the scan reports no name, the adapter's record for the same address is asked, which
        // may already know it.
        if (address != null && name == null) {
            if (this.mBtAdapter != null) {
                BluetoothDevice tempBD = this.mBtAdapter.getRemoteDevice(address);
                name = tempBD.getName();
                if (name != null && name.length() != 0) {
                    SdmHandler.gLogger.putt("DeviceListActivity: Oh eee! we have found name of device[%s]: %s\n", address, name);
                }
            }
        }

        long discoverTime = System.currentTimeMillis();

        // A device needs both a non-empty address and name to be listed; anything else only sets
        // mUnnamedDeviceSeen.
        if (address != null && address.length() > 0 && name != null && name.length() > 0) {
            // Counted before any de-duplication, so repeated sightings of one device all add to
            // it.
            mLoggedDisoveredCount++;
            SioDevice tempDevice, tempDevice2;

            tempDevice = mPairedDeviceList.get(address);
            // On a paired device's first sighting its discover time is stamped in both copies and
            // the list re-sorted, which moves it according to DiscoveringComparator.
            if (tempDevice != null) {
                int numTimes = tempDevice.getNumFound();
                if (numTimes == 0) {
                    mDeviceAccessor.setDiscoverTime(tempDevice, discoverTime);
                    mDeviceList.updateDiscoverTime(address, discoverTime);
                    Collections.sort(mPairedDeviceList, mDeviceComparator);
                }
                // Counted on every sighting, so later ones skip the stamp and re-sort above.
                tempDevice.IncrementNumFound();
            }

            SioDeviceExt extendedDeviceObj = mExtendedDevicesList.get(address);

            // The first sighting in this scan creates the last-seen entry, reusing the paired
            // object when there is one.
            if (extendedDeviceObj == null) {
                if (tempDevice != null) {
                    mExtendedDevicesList.add(new SioDeviceExt(tempDevice, discoverTime));
                    SdmHandler.gLogger.putt("DeviceListActivity: Update mPairedDeviceList with discovered device\n");
                } else {
                    tempDevice2 = new SioDevice(device.getName(), device.getAddress(), "", -1, -1, true, rssi);
                    mExtendedDevicesList.add(new SioDeviceExt(tempDevice2, discoverTime));
                }
            } else {
                // Sightings within 500 ms of the previous one only move the timestamp and return.
                // Example: seen at 10 000, then 10 300 (returns), then 10 600, which is below 10
                // 800 and also returns, so reports under 500 ms apart keep being skipped after the
                // first.
                if (discoverTime < extendedDeviceObj.mLastSeen + 500) {
                    extendedDeviceObj.mLastSeen = discoverTime;
                    return;
                }
                extendedDeviceObj.mLastSeen = discoverTime;

            }

            // Paired devices are updated in place and never added to the discovered list.
            if (tempDevice != null) {

                SdmHandler.gLogger.putt("DeviceListActivity: Device already in paired list: (%s)%s rssi:%d\n"
                        , name, address, rssi);
                SioDevice tempDeviceInDB = mDeviceList.getDevice(address);
                // RSSI is written to both the list copy and the store copy, because rows render
                // the store copy when it exists.
                if (rssi != RSSI_UNKNOWN) {
                    mDeviceAccessor.setRSSI(tempDevice, rssi);
                    if (tempDeviceInDB != null) {
                        mDeviceAccessor.setRSSI(tempDeviceInDB, rssi);
                    }
                }

                // A missing stored name is filled from the scan through setBleName.
                if (tempDeviceInDB != null) {
                    if (tempDeviceInDB.getDeviceName() == null || tempDeviceInDB.getDeviceName().length() == 0) {
                        SdmHandler.gLogger.putt("DeviceListActivity: DeviceList.Update device BleName[%s]: %s\n", address, name);
                        mDeviceAccessor.setBleName(tempDeviceInDB, name);
                    }
                }

                // When the reported type differs from the list's type, both copies get the new
                // type, and the name is updated in both if it also differs.
                int isBLE = UtilsSDM.isBLEDevice(device);
                if (isBLE != tempDevice.getDeviceType()) {
                    SdmHandler.gLogger.putt("DeviceListActivity: DeviceList.Update device type[%s]: %d -> %d\n"
                            , address, tempDevice.getDeviceType(), isBLE);
                    mDeviceAccessor.setDeviceType(tempDevice, isBLE);
                    if (tempDeviceInDB != null) {
                        mDeviceAccessor.setDeviceType(tempDeviceInDB, isBLE);
                    }
                    String deviceName = name;
                    String tmpName = tempDevice.getDeviceName();
                    if (!deviceName.equals(tmpName)) {
                        SdmHandler.gLogger.putt("DeviceListActivity: DeviceList.Update device name[%s]: %s -> %s\n"
                                , address, tmpName, deviceName);
                        mDeviceAccessor.setDeviceName(tempDevice, deviceName);
                        if (tempDeviceInDB != null) {
                            mDeviceAccessor.setDeviceName(tempDeviceInDB, deviceName);
                        }
                    }
                }
                // Refreshes the paired list; the discovered list is untouched in this branch.
                mPairedDevicesAdapter.notifyDataSetChanged();
                return;
            }

            // get a device class
            int deviceClassType = -1;
            int majorDeviceClass = -1;
            BluetoothClass bluetoothClass2 = device.getBluetoothClass();
            if (bluetoothClass != null) {
                majorDeviceClass = bluetoothClass2.getMajorDeviceClass();
                deviceClassType = bluetoothClass2.getDeviceClass();
            }

            // Keyboard-class devices are recorded as HID whatever isBLEDevice reports, so
            // filtering and the row label use DEVTYPE_HID.
            int mBCurrentDeviceType = UtilsSDM.isBLEDevice(device);
            // keyboard-class devices are listed as HID
            if (deviceClassType == BluetoothClass.Device.PERIPHERAL_KEYBOARD) {
                mBCurrentDeviceType = DEVTYPE_HID;
            }

            // Devices already listed (isDeviceDiscovered also fills a missing name) or of the
            // audio/video major class only get time and RSSI updates; audio/video devices not yet
            // listed are never added.
            boolean bListChanged = false;
            if (isDeviceDiscovered(mNewDeviceList, address, name) ||
                    majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
            ) {
                // Updates happen only with a known RSSI and when the address is actually in the
                // discovered list.
                if (rssi != RSSI_UNKNOWN) {
                    tempDevice2 = mNewDeviceList.get(address);
                    if (tempDevice2 != null) {
                        mDeviceAccessor.setDiscoverTime(tempDevice2, discoverTime);
                        mDeviceAccessor.setRSSI(tempDevice2, rssi);
                        bListChanged = true;
                    }
                }
            } else {

                SdmHandler.gLogger.putt("DeviceListActivity: Discovered device: (%s)%s DeviceType=%d [device class: %d]\n"
                        , name, address, mBCurrentDeviceType, deviceClassType);

                // Filtered-out devices are recorded for the badge and are not listed; they are
                // checked again on their next report.
                boolean passesFilter = passesDeviceFilter(name, mBCurrentDeviceType);
                if (!passesFilter) {
                    SdmHandler.gLogger.putt("DeviceListActivity: --- Filter return ---\n");
                    addToFilterList(address);
                    return;
                }
                // New entries keep the device's address and the resolved name, type and RSSI, with
                // their discover time set for sorting.
                tempDevice2 = new SioDevice(name, device.getAddress(), "", mBCurrentDeviceType, -1, true, rssi);
                mDeviceAccessor.setDiscoverTime(tempDevice2, discoverTime);
                mNewDeviceList.add(tempDevice2);
                bListChanged = true;
            }
            // The title here uses square brackets, unlike the parentheses used by the other title
            // updates.
            if (bListChanged) {
                mNewDevicesAdapter.notifyDataSetChanged();
                mNewDevicesTitle.setText(String.format("%s [%d]",
                        getResources().getString(R.string.title_other_devices_sdm),
                        mNewDeviceList.size()));
            }
        } else {
            // Placeholders only affect the log text.
            mUnnamedDeviceSeen = true;
            if (name == null) name = "null";
            if (address == null) address = "null";
            SdmHandler.gLogger.putt("***** DeviceListActivity:found device without Name or Address: Addr:%s  Name:%s  *****\n",
                    address, name);
        }

    }

    /**
     * Linear search by exact address; on a match it fills an empty stored name from prefBTname and
     * returns true. A null or empty address or a null list returns false, as does any exception
     * thrown during the scan.
     */
    boolean isDeviceDiscovered(ArrayList<SioDevice> objectsList, String strMAC, String prefBTname) {
        SdmHandler.gLogger.putt("isDeviceDiscovered. strMAC:%s Name:%s\n", strMAC, prefBTname);
        if (strMAC == null || strMAC.length() < 1 || objectsList == null)
            return false;
        try {
            for (int i = 0; i < objectsList.size(); i++) {
                SioDevice tmpDevice = objectsList.get(i);
                // contentEquals compares text exactly, so addresses that differ only in case don't
                // match.
                if (tmpDevice.getDeviceAddr().contentEquals(strMAC)) {
                    if (prefBTname != null && prefBTname.length() != 0) {
                        String localName = objectsList.get(i).getDeviceName();
                        if (localName == null || localName.length() == 0) {
                            SdmHandler.gLogger.putt("isDeviceDiscovered. Update device name:%s\n", prefBTname);
                            tmpDevice = objectsList.get(i);
                            mDeviceAccessor.setDeviceName(tmpDevice, prefBTname);
                            objectsList.set(i, tmpDevice);
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            SdmHandler.gLogger.putt("isDeviceDiscovered. Exception:%s\n", e.getMessage());
        }
        return false;
    }

    /**
     * Single-choice dialog for a BLE device's type; items come from a copy of BlE_DEVICE_NAME, and
     * the device's current type is preselected one row below it. OK stores the choice, counts a
     * changed selection, saves the device and finishes with RESULT_OK.
     */
    private void showBleTypeChoice(String title, String[] listItemsArray, int selected, SioDevice device) {

        // The preselected row is the current type plus one, and -1 stays -1 (no row checked).
        // Example: current type 2 preselects row 3.
        int okSelect = selected;
        if (okSelect >= 0) {
            okSelect++;
        }
        mBLEDeviceTypeChoice = okSelect;

        String[] typesNames = listItemsArray.clone();

        SdmHandler.gLogger.putt("DeviceListActivity: doshowchoice has %d records\n", listItemsArray.length);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        // The handler works on mSelectedDevice, which onDeviceItemClick set before opening this
        // dialog, not on the device parameter.
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            SdmHandler.gLogger.putt("DeviceListActivity: doshowchoice OK\n");
            int newSelect = mBLEDeviceTypeChoice;
            int okSelect1 = newSelect - 1;
            boolean bUpdateConnectCounter = false;

            // Example with current type 2: OK without tapping gives newSelect 3 and okSelect1 2,
            // equal to the current type, so the type stays 2 and nothing is counted. Tapping row 5
            // gives okSelect1 4, so the change is counted.
            if ((okSelect1 != selected && newSelect != -1) ||
                    selected == -1) {
                bUpdateConnectCounter = true;
            } else {
                mBLEDeviceTypeChoice = selected;
            }

            // A counted change raises the device's need-BLE-name counter in memory and in the
            // store.
            if (bUpdateConnectCounter) {
                // Continuing the example, 5 > 2 stores 4, one below the tapped row. With no
                // previous type (-1) the tapped row index is stored as is.
                if (newSelect > selected && selected != -1) {
                    mBLEDeviceTypeChoice = okSelect1;
                }
                int numTaps = mDeviceAccessor.getNeedBleName(mSelectedDevice);
                numTaps++;
                mDeviceAccessor.setNeedBleName(mSelectedDevice, numTaps);
                mDeviceList.updateNeedToReadBleNameInDB(mSelectedDevice.getDeviceAddr(), numTaps);
            }
            // Written before the add/update below so the stored record carries the new type.
            mDeviceAccessor.setBLEtype(mSelectedDevice, mBLEDeviceTypeChoice);

            saveFilterSettings();
            mDeviceAccessor.setActive(mSelectedDevice, true);
            String address = mSelectedDevice.getDeviceAddr();

            // New devices are added to the store, known ones updated in place.
            if (mDeviceList.getDevice(address) == null) {
                mDeviceList.addDevice(mSelectedDevice);
            } else {
                mDeviceList.updateDeviceMainValue(mSelectedDevice);
            }
            Intent intent = new Intent();
            intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mSelectedDevice.getDeviceAddr());
            intent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, mSelectedDevice.getDeviceName());
            intent.putExtra(EXTRA_REASON, mReasonAction);
            // The caller receives the address, name and reason, then the activity closes.
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        alertDialog.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> SdmHandler.gLogger.putt("DeviceListActivity: doshowchoice Cancel\n"));

        try {
            // Encoding to UTF-8 and decoding back gives the same string; the checked exception
            // comes from the charset-name decode.
            String TitleText = new String(title.getBytes(StandardCharsets.UTF_8), "UTF8");
            alertDialog.setTitle(TitleText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A tap stores the raw row index, not shifted, which the OK handler then corrects.
        alertDialog.setSingleChoiceItems(typesNames, okSelect, (dialog, item) -> {
            SdmHandler.gLogger.putt("DeviceListActivity: user BLE type: %s\n", ConstantsSdm.BlE_DEVICE_NAME[item]);
            mBLEDeviceTypeChoice = item;
        });

        AlertDialog alert = alertDialog.create();
        alert.show();

    }

    /**
     * Single-choice dialog naming a USB device; OK keeps the device's original name as its BLE
     * name, renames it to the chosen entry, saves it and finishes with RESULT_OK.
     */
    private void showUsbChoice(String title, String[] listItemsArray, SioDevice device) {
        String[] typesNames = listItemsArray.clone();
        SdmHandler.gLogger.putt("DeviceListActivity: doshowchoice USB has %d records\n", listItemsArray.length);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        // mFinishing is set so a scan ending during the close does not restart.
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            SdmHandler.gLogger.putt("DeviceListActivity: USB doshowchoice OK\n");
            mFinishing = true;
            saveFilterSettings();
            mDeviceAccessor.setActive(mSelectedDevice, true);
            // The original name is kept as the BLE name before the display name is replaced.
            String name = device.getDeviceName();
            mDeviceAccessor.setBleName(device, name);
            // Indexes the array with the last tapped row; the dialog shows row 0 checked, and the
            // field keeps its earlier value until the user taps.
            mDeviceAccessor.setDeviceName(device, listItemsArray[mUSBDeviceTypeChoice]);

            String address = device.getDeviceAddr();
            // The device parameter is what gets stored, while the result extras below are read
            // from mSelectedDevice.
            if (mDeviceList.getDevice(address) == null) {
                mDeviceList.addDevice(device);
            } else {
                mDeviceList.updateDeviceMainValue(device);
            }
            Intent intent = new Intent();
            intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mSelectedDevice.getDeviceAddr());
            intent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, mSelectedDevice.getDeviceName());
            intent.putExtra(EXTRA_REASON, mReasonAction);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SdmHandler.gLogger.putt("DeviceListActivity: USB doshowchoice Cancel\n");
            }
        });
        alertDialog.setTitle(new String(title.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        // Row 0 is shown preselected.
        alertDialog.setSingleChoiceItems(typesNames, 0, (dialog, item) -> {
            SdmHandler.gLogger.putt("DeviceListActivity: user USB type: %s\n", listItemsArray[item]);
            mUSBDeviceTypeChoice = item;
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Delegates to removeDeviceAt, which returns true for in-range positions whether or not the
     * user confirms.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long itemId) {
        return removeDeviceAt(position);
    }

    /**
     * Handles the toolbar menu actions.
     *
     * @param item selected menu item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the picker, which then reports RESULT_CANCELED unless a result was already
        // set.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.action_filter) {
            // Toggle the device type filter
            mUseRestrictiontoDeviceNames = !mUseRestrictiontoDeviceNames;
            // Switching the filter on opens the type checklist; switching off only changes the
            // mode and menu.
            setFilterMode(mUseRestrictiontoDeviceNames ? 1 : 0);
            // The checklist is shown only when enabling, so the stored choices persist across
            // off/on toggles.
            if (mUseRestrictiontoDeviceNames) {
                showDeviceTypeFilter();
            }
            updateFilterBadge();
            invalidateOptionsMenu();
            return true;
        } else if (itemId == R.id.unpair_devices) {
            SdmHandler.gLogger.putt("DeviceListActivity: unpair_devices\n");
            openUnpairScreen();
            return true;
        } else if (itemId == R.id.open_bluetoot_info) {
            SdmHandler.gLogger.putt("DeviceListActivity: open_bluetooth_info\n");
            showBluetoothAppInfoDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves filter settings and stops the pending filter-reset task and its timer before the
     * activity leaves the foreground.
     */
    @Override
    public void onPause() {
        SdmHandler.gLogger.putt("DeviceListActivity: onPause\n");
        saveFilterSettings();
        cancelFilterTask();
        // The timer is null until the first device is filtered out.
        if (mTimer_Filter != null) {
            mTimer_Filter.cancel();
            mTimer_Filter.purge();
        }
        super.onPause();
    }

    /**
     * Passes the result to the permission helper, which owns the request; the base class is then
     * called as usual.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mCheckPermissionsBluetooth.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reloads the filter switch, type checks and scan-all flag, so edits saved by a previous
     * instance are picked up.
     */
    @Override
    public void onResume() {
        SdmHandler.gLogger.putt("DeviceListActivity: onResume\n");
        loadFilterSettings(false);
        super.onResume();
    }

    /**
     * Called when a scan ends. Unless the user stopped it or the activity is finishing,
     * doDiscovery2 runs again with status STOP and starts a new scan, so discovery keeps cycling.
     */
    @Override
    public void onScanBluetoothFinished() {
        mDiscoveringStatus = DISCOVERING_STATUS_STOP;
        // Either flag ends the cycle; the title goes back to the default or caller-supplied one.
        if (mFinishing || mUserSearchStop) {
            if (mReasonAction == -1) {
                setTitle(getResources().getString(R.string.select_device_sdm));
            } else {
                setTitle(mTitle);
            }
            mScanButton.setText(getResources().getString(R.string.button_scan_sdm));

            onDiscoveryFinished(true);
        } else {
            // Status is already STOP here, so doDiscovery2 takes its start branch and clears the
            // discovered list for the next scan.
            doDiscovery2();
        }
    }

    /**
     * The result comes back as UNPAIR_REQUEST_CODE and rebuilds the paired list.
     */
    private void openUnpairScreen() {
        Intent intent = new Intent(this, UnpairActivity.class);
        startActivityForResult(intent, UNPAIR_REQUEST_CODE);
    }

    /**
     * Reports the message through CallbacksSender with 3000 as its second argument, then offers to
     * open the Bluetooth app info dialog.
     */
    private void showHidModeDialog(String deviceName) {
        String errorMessage = String.format("%s is in HID (keyboard) mode.\n" +
                "Bluetooth stack on this device may need to be reset, please restart this device.", deviceName);

        CallbacksSender.getInstance().onShowDialog(errorMessage, 3000);
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);

        alert.setTitle("HID mode");

        alert.setMessage(errorMessage + "\n\nDo you want to clear Bluetooth cache?");

        alert.setPositiveButton("OK", (dialog, which) -> showBluetoothAppInfoDialog());

        alert.setNegativeButton("Cancel", null);

        alert.create().show();
    }

    /**
     * Asks for confirmation before forgetting a paired-list entry; devices whose stored state is 2
     * or 3 only get a toast. Returns true for any in-range position and false otherwise, with no
     * dialog.
     */
    boolean removeDeviceAt(int position) {

        // Negative positions are not checked here.
        if (position < mPairedDeviceList.size()) {
            final SioDevice deviceToDelete = mPairedDeviceList.get(position);
            String devAddr = deviceToDelete.getDeviceAddr();
            String devName = deviceToDelete.getDeviceName();
            SioDevice currentObj = mDeviceList.getDevice(devAddr);

            // Only the store's copy is checked; bonded-only devices are never blocked.
            if (currentObj != null &&
                    (currentObj.getDeviceState() == 3 || currentObj.getDeviceState() == 2)) {
                ToastSdm.toastInfo(this, R.string.please_disc_dev_to_remove_it_from_list_sdm, Toast.LENGTH_LONG);
            } else {
                AlertDialog.Builder alertDialogObj = new AlertDialog.Builder(this);
                alertDialogObj.setTitle(R.string.remove_device_from_db_sdm);
                String textdiag = String.format(getString(R.string.forget_this_device_sdm), devName, devAddr);
                alertDialogObj.setMessage(textdiag);

                // Deletes the entry from the paired list, the discovered list and the store, then
                // refreshes both adapters and the titles.
                alertDialogObj.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    SdmHandler.gLogger.putt("DeviceListActivity: %s = %B\n",
                            textdiag, true);

                    String addr = deviceToDelete.getDeviceAddr();
                    // Removes by the position captured when the dialog opened; the timer re-sorts
                    // the list every second during a scan, so the entry at that index may have
                    // moved.
                    mPairedDeviceList.remove(position);
                    mNewDeviceList.remove(addr);
                    mDeviceList.deleteDevice(addr);
                    mPairedDevicesAdapter.notifyDataSetChanged();
                    mNewDevicesAdapter.notifyDataSetChanged();
                    updateTitles();
                });
                alertDialogObj.setNegativeButton(android.R.string.no, (dialog, which) -> SdmHandler.gLogger.putt("DeviceListActivity. %s = %B\n"
                        , textdiag, false));
                alertDialogObj.show();
            }
            return true;
        }
        return false;
    }

    /**
     * Turns a BluetoothClass major value into a label for log lines, returning "unknown!" for -1
     * or unlisted values.
     */
    private String getMajorClassName(int deviceClass) {
        String className = "unknown!";

        switch (deviceClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                className = "AUDIO_VIDEO";
                break;

            case BluetoothClass.Device.Major.WEARABLE:
                className = "WEARABLE";
                break;

            case BluetoothClass.Device.Major.COMPUTER:
                className = "COMPUTER";
                break;

            case BluetoothClass.Device.Major.HEALTH:
                className = "HEALTH";
                break;

            case BluetoothClass.Device.Major.IMAGING:
                className = "IMAGING";
                break;

            case BluetoothClass.Device.Major.MISC:
                className = "MISC";
                break;

            case BluetoothClass.Device.Major.NETWORKING:
                className = "NETWORKING";
                break;

            case BluetoothClass.Device.Major.PERIPHERAL:
                className = "PERIPHERAL";
                break;

            case BluetoothClass.Device.Major.PHONE:
                className = "PHONE";
                break;

            case BluetoothClass.Device.Major.TOY:
                className = "TOY";
                break;

            case BluetoothClass.Device.Major.UNCATEGORIZED:
                className = "UNCATEGORIZED";
                break;

            default:
                break;
        }

        return className;
    }

    /**
     * Handles taps on either list. A running scan is stopped first. With a reason above 0 the
     * device is returned as is; otherwise the device type is refreshed, already-active and
     * HID-mode cases are handled, BLE or USB type dialogs may be shown, and the device is saved
     * before RESULT_OK. listType is 0 for paired and 1 for discovered rows.
     */
    public void onDeviceItemClick(AdapterView<?> av, View view, int position, long id, int listType) {
        // Cancel discovery because it's costly and we're about to connect
        if (mBtAdapter != null && mDiscoveringStatus == DISCOVERING_STATUS_START) {
            SdmHandler.gLogger.putt("DeviceListActivity: Stop Discovering.\n");
            doDiscovery2();
        }

        SdmHandler.gLogger.putt("DeviceListActivity: Device item click.\n");
        String deviceName;

        // Remembered for the dialogs' OK handlers and for the onDestroy report.
        mSelectedDevice = (SioDevice) av.getItemAtPosition(position);

        // Create the result Intent and include the MAC address
        Intent intent = new Intent();
        // Reason values 0 and -1 both take the full path below.
        int reasonPlusExtraInfo = mReasonAction;
        // With a caller reason above 0 nothing is stored; the extras are filled and the activity
        // finishes directly.
        if (reasonPlusExtraInfo > 0) {
            SdmHandler.gLogger.putt("DeviceListActivity: Device onItemClick_custom reason=%d\n", reasonPlusExtraInfo);
        } else {
            // Bluetooth-type devices get their platform object, whose type is copied back when
            // above 0.
            int deviceType = mSelectedDevice.getDeviceType();

            String address = mSelectedDevice.getDeviceAddr();
            BluetoothDevice btObject = null;
            // USB and LLRP devices never get a platform object, so the HID check further down is
            // skipped for them.
            if (deviceType == DEVTYPE_BLE ||
                    deviceType == DEVTYPE_BT ||
                    deviceType == DEVTYPE_HID
            ) {
                btObject = UtilsSDM.getBluetoothAdapter(this).getRemoteDevice(address);
            }
            if (btObject != null) {
                int deviceDeviceType = btObject.getType();
                if (deviceDeviceType > 0) {
                    SdmHandler.gLogger.putt("DeviceListActivity: onItemClick_custom. UpdateBluetoth Device Type: %d->%d\n"
                            , mSelectedDevice.getBtDeviceType(), deviceDeviceType);
                    mDeviceAccessor.setBtDeviceType(mSelectedDevice, deviceDeviceType);
                }
            }

            // A device already active in the store is returned immediately, without dialogs or
            // re-saving.
            boolean bActive = mDeviceList.isDeviceActive(address);
            if (bActive) {
                ToastSdm.toastInfo(this, getResources().getString(R.string.device_is_already_in_list_sdm), Toast.LENGTH_SHORT);

                intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mSelectedDevice.getDeviceAddr());
                intent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, mSelectedDevice.getDeviceName());
                intent.putExtra(EXTRA_REASON, mReasonAction);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            } else if (mSelectedDevice.getDeviceType() == DEVTYPE_USB) {
                SdmHandler.gLogger.putt("DeviceListActivity: Device onItemClick_custom USB\n");
                boolean hasPermission = true;
                int bluetoothSDK = Build.VERSION.SDK_INT;
                UsbDevice mUsbDevice = mSelectedDevice.getUsbDevice();

                if (bluetoothSDK >= 29) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    hasPermission = false;
                    if (usbManager != null) {
                        hasPermission = usbManager.hasPermission(mUsbDevice);
                    }
                }
                if (hasPermission) {
                    mDeviceAccessor.setDeviceSN(mSelectedDevice, mUsbDevice.getSerialNumber());
                }
            } else if (btObject != null) {
                // get a device class
                int deviceType2 = -1;
                // Keyboard-class devices are blocked with a toast and the HID dialog unless their
                // names pass one of the two ScannerHandler name checks; no result is set.
                BluetoothClass bluetoothClass = btObject.getBluetoothClass();
                if (bluetoothClass != null) {
                    deviceType2 = bluetoothClass.getDeviceClass();
                }
                SdmHandler.gLogger.putt("DeviceListActivity: BluetoothDeviceClass: %d\n", deviceType2);
                if (deviceType2 == BluetoothClass.Device.PERIPHERAL_KEYBOARD) {
                    if (!ScannerHandler.isDeviceITAG(btObject.getName()) && !ScannerHandler.isDeviceScanfob2Di(btObject.getName())) {
                        ToastSdm.toastInfo(this, String.format(getString(R.string._is_in_hid_mode_please_change_bluetooth_mode_to_connect_to_sdm), btObject.getName()), Toast.LENGTH_LONG);
                        showHidModeDialog(btObject.getName());
                        return;
                    }
                }
            }

            // Only BLE devices tapped in the discovered list are typed; a recognised name is
            // stored directly and counted, an unknown one opens the type dialog, which finishes on
            // its own.
            if (mSelectedDevice.getDeviceType() == DEVTYPE_BLE && listType == 1) {
                // select BLE device type
                int bleDeviceType = getDeviceTypeByName(mSelectedDevice.getDeviceName());
                if (bleDeviceType == -1) {
                    showBleTypeDialog(mSelectedDevice);
                    return;
                } else {
                    // Mirrors the counter update done in showBleTypeChoice when the user changes
                    // the type.
                    int numTaps = mDeviceAccessor.getNeedBleName(mSelectedDevice);
                    numTaps++;
                    mDeviceAccessor.setNeedBleName(mSelectedDevice, numTaps);
                    mDeviceList.updateNeedToReadBleNameInDB(address, numTaps);
                    mDeviceAccessor.setBLEtype(mSelectedDevice, bleDeviceType);
                }
            } else if (mSelectedDevice.getDeviceType() == DEVTYPE_USB) {
                // USB devices always go through the naming dialog, which saves and finishes on OK.
                showUsbTypeChoice(mSelectedDevice);
                return;
            }

            // Set before saving so a scan finishing during close is not restarted.
            mFinishing = true;

            deviceName = mSelectedDevice.getDeviceName();
            SdmHandler.gLogger.putt("DeviceListActivity: user selected device '%s' with MAC: %s\n", deviceName, mSelectedDevice.getDeviceAddr());

            saveFilterSettings();
            mDeviceAccessor.setActive(mSelectedDevice, true);
            String devAddr = mSelectedDevice.getDeviceAddr();
            // New devices are added to the store, known ones updated, marked active just before.
            if (mDeviceList.getDevice(devAddr) == null) {
                mDeviceList.addDevice(mSelectedDevice);
            } else {
                mDeviceList.updateDeviceMainValue(mSelectedDevice);
            }
        }

        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mSelectedDevice.getDeviceAddr());
        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, mSelectedDevice.getDeviceName());
        intent.putExtra(EXTRA_REASON, mReasonAction);
        // Set result and finish this Activity

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Paired and discovered lists share one handler and differ only in the listType passed.
     */
    private AdapterView.OnItemClickListener mPairedDeviceListener = (av, v, position, id)
            -> onDeviceItemClick(av, v, position, id, 0);

    /**
     * The on-click listener for the newly discovered devices list
     */
    private AdapterView.OnItemClickListener mNewDeviceListener = (av, v, position, id) ->
            onDeviceItemClick(av, v, position, id, 1);

    /**
     * Uses ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES as the choices; the chosen entry becomes the
     * device name.
     */
    protected void showUsbTypeChoice(SioDevice device) {
        String title = getString(R.string.select_the_type_of_usb_device_sdm);
        showUsbChoice(title, ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES, device);
    }

    /**
     * Opens the multi-choice filter with all labels; its checks edit mDeviceTypeArray directly.
     */
    protected void showDeviceTypeFilter() {
        String title = getString(R.string.device_type_filter_sdm);
        showMultiChoice(title, mDeviceNamesArray);
    }

    /**
     * Rebuilding the menu is how a mode change reaches the filter icon and badge.
     */
    void setFilterMode(int mode) {
        mTapActionMode = mode;
        invalidateOptionsMenu();
    }

    /**
     * Returns true when the filter is off. Otherwise the name is mapped to a checklist index,
     * first by fixed ScannerHandler name checks for BLE and SPP devices, then by detectScannerType
     * and mapScannerType; the index's checked flag decides. Unmapped or out-of-range indices are
     * rejected.
     */
    boolean passesDeviceFilter(String deviceName, int deviceType) {

        boolean result = true;
        // HID, USB and other types skip the fixed checks and go straight to the detectScannerType
        // fallback below.
        if (mUseRestrictiontoDeviceNames) {
            int deviceTypeSmart = -1;
            int nDeviceTypeChoiceList = -1;
            // The first matching check wins, so a name matching two checks gets the earlier index.
            if (deviceType == DEVTYPE_BLE) {

                if (ScannerHandler.isDeviceSUH(deviceName)) {
                    nDeviceTypeChoiceList = 0;
                } else if (ScannerHandler.isDeviceSNF(deviceName)) {
                    nDeviceTypeChoiceList = 1;
                } else if (ScannerHandler.isDeviceRS4(deviceName)) {
                    nDeviceTypeChoiceList = 13;
                } else if (ScannerHandler.isDeviceRS3(deviceName)) {
                    nDeviceTypeChoiceList = 14;
                } else if (ScannerHandler.isDeviceEUA(deviceName)) {
                    nDeviceTypeChoiceList = 16;
                } else if (ScannerHandler.isDeviceEUB4(deviceName)) {
                    nDeviceTypeChoiceList = 17;
                } else if (ScannerHandler.isDeviceDB9(deviceName) ||
                        ScannerHandler.isDeviceBlueSnapRTS(deviceName) ||
                        ScannerHandler.isDeviceCfRu5103(deviceName)) {
                    nDeviceTypeChoiceList = 18;
                } else if (ScannerHandler.isDeviceNF2(deviceName)) {
                    nDeviceTypeChoiceList = 20;
                } else if (ScannerHandler.isDeviceDX1(deviceName)) {
                    nDeviceTypeChoiceList = 21;
                } else if (ScannerHandler.isDeviceCfRu5103(deviceName)) {
                    nDeviceTypeChoiceList = 22;
                } else if (ScannerHandler.isDeviceBlueSnapRTS(deviceName)) {
                    nDeviceTypeChoiceList = 23;
                } else if (ScannerHandler.isDeviceITAG(deviceName)) {
                    nDeviceTypeChoiceList = 24;
                } else if (ScannerHandler.isDeviceCfRu5106(deviceName)) {
                    nDeviceTypeChoiceList = 36;
                } else if (ScannerHandler.isDeviceCfRu5109(deviceName)) {
                    nDeviceTypeChoiceList = 37;
                } else if (ScannerHandler.isDeviceCfRu5000(deviceName)) {
                    nDeviceTypeChoiceList = 38;
                } else if (ScannerHandler.isDeviceCfRu5102(deviceName)) {
                    nDeviceTypeChoiceList = 39;
                } else if (ScannerHandler.isDeviceCfRu5202(deviceName)) {
                    nDeviceTypeChoiceList = 40;
                } else if (ScannerHandler.isDeviceNF4(deviceName)) {
                    nDeviceTypeChoiceList = 41;
                }

            } else if (deviceType == DEVTYPE_BT) {
                if (ScannerHandler.isDeviceRS3_SPP(deviceName)) {
                    nDeviceTypeChoiceList = 15;
                }
            }

            // detectScannerType is consulted only when no fixed check matched; deviceTypeSmart
            // stays -1 in the log otherwise.
            if (nDeviceTypeChoiceList == -1) {
                boolean isBLEDevice = (deviceType == DEVTYPE_BLE);
                deviceTypeSmart = ScannerHandler.detectScannerType(deviceName, isBLEDevice);
                nDeviceTypeChoiceList = mapScannerType(deviceTypeSmart);
            }

            // Example: index 45 (the last label) is read from the array, while -1 or 46 and above
            // return false.
            if (nDeviceTypeChoiceList >= 0 &&
                    nDeviceTypeChoiceList < mDeviceTypeArray.length)
                result = mDeviceTypeArray[nDeviceTypeChoiceList];
            else
                result = false;
            SdmHandler.gLogger.putt("DeviceListActivity: CheckDeviceFilter.[%s] detectScannerType:%d ListType:%d result:%B\n",
                    deviceName, deviceTypeSmart, nDeviceTypeChoiceList, result);
        }
        return result;
    }

    /**
     * Records a filtered-out address once per scan and updates the badge. The first new address
     * while no reset is pending switches the mode to 2 and starts a fresh 1.5 s timer that
     * switches it back.
     */
    private void addToFilterList(String mac) {
        boolean bChanged = false;
        int index = mFilteredList.indexOf(mac);
        // Already-recorded addresses change nothing, so repeated reports don't inflate the badge
        // or restart the timer.
        if (index == -1) {
            mFilteredList.add(mac);
            bChanged = true;
            SdmHandler.gLogger.putt("DeviceListActivity: Add device to filter(%d): %s\n", mFilteredList.size(), mac);
            updateFilterBadge();
        }
        // A new Timer is created each time because scheduleFilterTask's run cancels the previous
        // one, and a cancelled Timer can't schedule again.
        if (!mTimerTaskScheduled && bChanged) {
            setFilterMode(FILTER_MODE_DETECTED);

            mTimer_Filter = new Timer();
            scheduleFilterTask();
        }
    }

    /**
     * Reads the filter switch, per-type checks and scan-all flag from preferences;
     * mDeviceTypeArray must already be sized, so onCreate calls this only after allocating it. The
     * dbgOut argument is not read.
     */
    private void loadFilterSettings(boolean dbgOut) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mUseRestrictiontoDeviceNames = sharedPreferences.getBoolean("enable_device_filter", false);
        if (mUseRestrictiontoDeviceNames) {
            mTapActionMode = FILTER_MODE_ON;
        } else {
            mTapActionMode = FILTER_MODE_OFF;
        }
        setFilterMode(mTapActionMode);
        int i;
        for (i = 0; i < mDeviceTypeArray.length; i++) {
            boolean defval = false;
            // Unsaved types default to checked for indices 0–10 and 12–17; e.g. index 11 and
            // indices 18–45 default to unchecked.
            if (i <= 10 || (i >= 12 && i <= 17)) {
                defval = true;
            }
            mDeviceTypeArray[i] = sharedPreferences.getBoolean(String.format("filter_item%d", i), defval);
        }
        // Only the held value changes here; onCreate applies it to the checkbox after binding.
        mChBoxScanAllValue = sharedPreferences.getBoolean("scan_all", false);
    }

    /**
     * Drops discovered devices that no longer pass the filter after the checklist changes, then
     * refreshes the list and its count.
     */
    void removeFilteredDevices() {
        if (mNewDeviceList.size() > 0) {
            // Iterating from the end keeps removals from shifting entries not yet visited; e.g.
            // with three entries, removing index 2 leaves indices 0 and 1 in place.
            for (int i = mNewDeviceList.size() - 1; i >= 0; i--) {
                String deviceName = mNewDeviceList.get(i).getDeviceName();
                if (!passesDeviceFilter(deviceName, mNewDeviceList.get(i).getDeviceType())) {
                    SdmHandler.gLogger.putt("DeviceListActivity: ClearFilterDevice.Remove:%s\n", deviceName);
                    mNewDeviceList.remove(i);
                }
            }
        }
        mNewDevicesAdapter.notifyDataSetChanged();
        mNewDevicesTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), mNewDeviceList.size()));
    }

    /**
     * Paired count goes in brackets and the ignored count after a colon; both read the lists
     * directly, so this must run after any change to them.
     */
    void updateTitles() {

        int count = mPairedDeviceList.size();
        mPairedDevicesTitle.setText(String.format("%s [%d]", getResources().getString(R.string.title_paired_devices_sdm), count));

        count = mIgnoreMacList.size();
        mIgnoredDevicesTitle.setText(String.format("%s: %d", getResources().getString(R.string.title_ignored_devices_list_sdm), count));
    }

    /**
     * Mode 0 shows the off icon, and both 1 and 2 show the filter icon; the icon is null until
     * onCreateOptionsMenu.
     */
    void updateFilterIcon() {
        if (mFilterIcon != null) {
            if (mTapActionMode == 0) {
                mFilterIcon.setImageResource(R.drawable.ic_filter_off);
            } else {
                mFilterIcon.setImageResource(R.drawable.ic_filter);
            }
        }
    }

    /**
     * Fills exactly 46 labels in filter-index order; passesDeviceFilter and mapScannerType use
     * these positions, so inserting or reordering entries changes which checkbox each device type
     * reads.
     */
    void loadDeviceTypeNames() {
        int i = 0;
        // Positions 0 and 1 take table entries 1 and 0, in swapped order.
        mDeviceNamesArray[i++] = ConstantsSdm.BlE_DEVICE_NAME[1];
        mDeviceNamesArray[i++] = ConstantsSdm.BlE_DEVICE_NAME[0];
        mDeviceNamesArray[i++] = "Scanfob\u00AE qid (aka qID-mini)";
        mDeviceNamesArray[i++] = "Scanfob\u00AE 2006-LE";
        mDeviceNamesArray[i++] = "Scanfob\u00AE 2006-SPP";
        mDeviceNamesArray[i++] = "Scanfob\u00AE BB2 HF/Ni/UHF/Ui";
        mDeviceNamesArray[i++] = "Scanfob\u00AE 4000i";
        mDeviceNamesArray[i++] = "Scanfob\u00AE 2002i";
        mDeviceNamesArray[i++] = "Scanfob\u00AE CS3070";
        mDeviceNamesArray[i++] = "Scanfob\u00AE 3002i (OPN-3002i)";
        mDeviceNamesArray[i++] = "idChamp\u00AE 1128";
        mDeviceNamesArray[i++] = "idChamp\u00AE 1153";
        mDeviceNamesArray[i++] = "idChamp\u00AE 1862";
        mDeviceNamesArray[i++] = ConstantsSdm.BlE_DEVICE_NAME[6];
        mDeviceNamesArray[i++] = ConstantsSdm.BlE_DEVICE_NAME[2];
        mDeviceNamesArray[i++] = "idChamp\u00AE RS3 SPP";
        mDeviceNamesArray[i++] = ConstantsSdm.BlE_DEVICE_NAME[5];
        mDeviceNamesArray[i++] = ConstantsSdm.BlE_DEVICE_NAME[15];
        mDeviceNamesArray[i++] = ConstantsSdm.BlE_DEVICE_NAME[3] + " or RTS or RSA";
        mDeviceNamesArray[i++] = "Leica DISTO";
        mDeviceNamesArray[i++] = "idChamp\u00AE NF2 BLE";
        mDeviceNamesArray[i++] = "idChamp\u00AE DX1";
        mDeviceNamesArray[i++] = "idChamp\u00AE Ultra-RSA";
        mDeviceNamesArray[i++] = "BlueSnap BLE RTS";
        mDeviceNamesArray[i++] = "iTag beacon";
        mDeviceNamesArray[i++] = "BlueSnap GPS";
        mDeviceNamesArray[i++] = "WiSnap bridge";
        mDeviceNamesArray[i++] = "Remote BlueSnap bridge";
        mDeviceNamesArray[i++] = "CHS7";
        mDeviceNamesArray[i++] = "KDC200/KDC300";
        mDeviceNamesArray[i++] = "Restock";
        mDeviceNamesArray[i++] = "vWand";
        mDeviceNamesArray[i++] = "IP30";
        mDeviceNamesArray[i++] = "Digiweigh DWP 101";
        mDeviceNamesArray[i++] = "Digiweigh DWP 102";
        mDeviceNamesArray[i++] = "Prime Scales PS-IN101";
        mDeviceNamesArray[i++] = "idChamp\u00AE IDC-U5106";
        mDeviceNamesArray[i++] = "idChamp\u00AE IDC-U5109";
        mDeviceNamesArray[i++] = "idChamp\u00AE IDC-U5000";
        mDeviceNamesArray[i++] = "idChamp\u00AE IDC-U5102";
        mDeviceNamesArray[i++] = "idChamp\u00AE IDC-U5202";
        mDeviceNamesArray[i++] = "idChamp\u00AE NF4";
        mDeviceNamesArray[i++] = "EziWeight Scales";
        mDeviceNamesArray[i++] = "PosiTector";
        mDeviceNamesArray[i++] = "Scanfob\u00AE PX-20";
        mDeviceNamesArray[i++] = "Show unknown device types";
    }

    /**
     * Preselects the device's stored BLE type; the copy keeps the dialog from altering the shared
     * constant array.
     */
    protected void showBleTypeDialog(SioDevice device) {
        int bleType = device.getBLEtype();
        // System.arraycopy and the clone inside showBleTypeChoice both copy, so the dialog works
        // on its own array.
        String[] bleArray = new String[ConstantsSdm.BlE_DEVICE_NAME.length];
        System.arraycopy(ConstantsSdm.BlE_DEVICE_NAME, 0, bleArray, 0, ConstantsSdm.BlE_DEVICE_NAME.length);
        String title = getString(R.string.select_the_type_of_ble_device_sdm);
        showBleTypeChoice(title, bleArray, bleType, device);
    }

    /**
     * The dialog shares mDeviceTypeArray as its checked state and the listener writes each tap
     * into it straight away, so choices stick even when the dialog is cancelled; OK also
     * re-filters the discovered list.
     */
    private void showMultiChoice(String title, String[] listItemsArray) {

        String[] typesNames = listItemsArray.clone();
        SdmHandler.gLogger.putt("DeviceListActivity: doShowMultiChoice has %d records\n", listItemsArray.length);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(new String(title.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        // The flag is written on every tap, so the array always matches the checkboxes.
        DialogInterface.OnMultiChoiceClickListener mItemsArrayListener = (dialog, which, isChecked) -> {
            if (isChecked) {
                mDeviceTypeArray[which] = true;
            } else if (mDeviceTypeArray[which]) {
                mDeviceTypeArray[which] = false;
            }
        };
        // Passing the field array shows the current saved choices as checked.
        alertDialog.setMultiChoiceItems(typesNames, mDeviceTypeArray, mItemsArrayListener);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {

            ListView checkedList = ((AlertDialog) dialog).getListView();
            SparseBooleanArray checkedItemPositions = checkedList.getCheckedItemPositions();

            // Re-filtering runs only when the list reports at least one entry in its
            // checked-positions array.
            int count = checkedItemPositions.size();
            if (count > 0) {
                removeFilteredDevices();
            }
        });

        alertDialog.setCancelable(true);

        mShowMultiChoiceDialog = alertDialog.create();
        mShowMultiChoiceDialog.show();

    }

    // maps a detected scanner type to its index in mDeviceNamesArray
    int mapScannerType(int detectScannerType) {
        int result;
        // Each handled detected type yields a label index below 46; e.g. detected type 0 maps to
        // 45, the last label, and 3 maps to 4. Several detected types (6 and 7) share index 5.
        switch (detectScannerType) {
            case 0:
                result = 45;
                break;
            case 1:
                result = 29;
                break;
            case 2:
                result = 30;
                break;
            case 3:
                result = 4;
                break;
            case 6:
            case 7:
                result = 5;
                break;
            case 8:
                result = 32;
                break;
            case 10:
                result = 33;
                break;
            case 11:
                result = 34;
                break;
            case 12:
                result = 35;
                break;
            case 15:
                result = 28;
                break;
            case 16:
                result = 9;
                break;
            case 17:
                result = 10;
                break;
            case 18:
                result = 11;
                break;
            case 19:
                result = 31;
                break;
            case 20:
                result = 2;
                break;
            case 21:
                result = 3;
                break;
            case 22:
                result = 12;
                break;
            case 25:
                result = 8;
                break;
            case 26:
                result = 6;
                break;
            case 27:
                result = 7;
                break;
            case 29:
                result = 19;
                break;
            case 30:
                result = 25;
                break;
            case 37:
                result = 41;
                break;
            case 39:
                result = 42;
                break;
            case 40:
                result = 43;
                break;
            case 41:
                result = 44;
                break;
            case 100:
                result = 26;
                break;
            case 101:
                result = 27;
                break;
            case 103:
                result = 36;
                break;
            case 105:
                result = 37;
                break;
            case 106:
                result = 38;
                break;
            case 107:
                result = 39;
                break;
            case 108:
                result = 40;
                break;
            // Unlisted detected types give -1, which passesDeviceFilter rejects whenever the
            // filter is on.
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * Pairs a device with its last sighting time; it is stored in a SearchableList and looked up
     * by address.
     */
    class SioDeviceExt {
        public SioDevice device;
        /**
         * Milliseconds from System.currentTimeMillis(); DeviceAdapter compares it with the current
         * time for the 5 s and 7 s highlight windows, and handleFoundBluetooth for the 500 ms
         * repeat window.
         */
        public long mLastSeen;

        SioDeviceExt(SioDevice tempDevice2, long currentTimeMillis) {
            this.device = tempDevice2;
            this.mLastSeen = currentTimeMillis;
        }

        /**
         * Returns the device address, or an empty string when there is no device.
         */
        @Override
        public String toString() {
            String result = "";
            if (this.device != null) {
                result = this.device.getDeviceAddr();
            }
            return result;
        }
    }

}
