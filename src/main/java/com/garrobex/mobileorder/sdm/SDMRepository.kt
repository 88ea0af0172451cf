/*
 * Connects the app to the serial device manager and turns its callbacks and broadcasts into logs
 * and coroutine flows. initSDM must run first: it stores the context, registers the local
 * broadcast receiver and calls init with a set of empty callbacks. After that, the flows poll the
 * handler for connected devices or register their own callback to stream scans. deInit undoes the
 * registration and shuts the handler down. The stored context is shared by deInit and the
 * receiver, which uses it to reach the app's registration check.
 */
package com.garrobex.mobileorder.sdm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garrobex.loggerlib.iLogger
import com.garrobex.mobileorder.MobileOrder
import com.garrobex.mobileorder.MobileOrderApp
import com.garrobex.serialdevicemanager.devicemanager.DexStatus
import com.garrobex.serialdevicemanager.devicemanager.SdmError
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton
import com.garrobex.serialdevicemanager.devicemanager.SioDevice
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object SDMRepository : iLogger {
    /**
     * Set by initSDM or setMContext and never cleared; deInit needs it to unregister the receiver.
     */
    private var mContext : Context? = null
    private var mSdmIntentFilter: IntentFilter? = null
    private var mSdmBcastReceiver: SdmBcastReceiver? = null
    /**
     * Fetched at each use: deinit clears the singleton, so the next initSDM starts a new one.
     */
    private val sdmHandler : iSdmHandler get() = SdmSingleton.getInstance()
    /**
     * Assigned only in initSDM; it is the callback passed to init, while getScansFlow adds its own
     * callbacks separately.
     */
    private lateinit var sdmCallbacks: SdmCallbacks
    /**
     * Monitor for write_log, so log lines sent from several threads are written one at a time.
     */
    val lock = Any()

    fun getMContext(): Context? {
        return mContext;
    }

    /**
     * Replacing the context changes which context deInit unregisters through and what the receiver
     * casts for the registration check.
     */
    fun setMContext(mContext: Context?) {
        this.mContext = mContext;
    }

    /**
     * Every method here is empty, so scan data and status changes reach the app only through the
     * callbacks added by getScansFlow.
     */
    internal class SdmCallbacks : iSdmCallbacks {
        override fun onReceiveData(
            address: String,
            type: Int,
            iBuiltInType: Int,
            antenna: Int,
            rssi: Int,
            data: Any
        ) {
        }
        override fun onDexDataResult(
            s: String,
            dexStatus: DexStatus,
            s1: String,
            bytes: ByteArray
        ) {
        }

        override fun onConnectionStatus(address: String, status: Int) {

        }
    }


    /**
     * Calling this twice registers a second receiver and overwrites the reference to the first, so
     * only the latest one is unregistered by deInit.
     */
    public fun initSDM(context: Context) {
        mContext = context

        // region *** Init SDM ***
        mSdmIntentFilter = IntentFilter("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_START");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_ERROR");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_BATTERY_LEVEL");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_LIST_UPDATED");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETTINGS_UPDATED");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_COMMON_SETTINGS_UPDATED");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_BLUETOOTH_STATE");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_FW");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_SN");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_SELECTED_DEVICE");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_STREAM_MONITOR_STATE");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_BOUND_STATE_CHANGED");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.WRITEEPC_RESPONSE");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.action.WRITETAG_RESPONSE");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.action.READTAG_RESPONSE");
        mSdmIntentFilter!!.addAction("com.garrobex.serialdevicemanager.MESSAGE_SHOW_DIALOG");

        // The receiver is registered before init runs, so messages the manager broadcasts during
        // initialisation can already reach it.
        mSdmBcastReceiver = SdmBcastReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(mSdmBcastReceiver!!, mSdmIntentFilter!!);

        sdmCallbacks = SdmCallbacks();
        sdmHandler.setLogging(context, true, MobileOrderApp.LOG_FULLPATH);
        // A zero result means success; any other code is shown to the user as a long toast with
        // its SdmError text, and the method returns normally either way.
        val iRet = sdmHandler.init(context.getApplicationContext(), sdmCallbacks, null);
        if (iRet!=0) {
            val s = String.format("Initialisation SDM failed!\nError[%d]:%s", iRet, SdmError.getErrorString(iRet));
            Toast.makeText(context, s, Toast.LENGTH_LONG).show();
        }

        // endregion *** END: Init SDM ***
    }

    /**
     * A cold flow: each collector runs its own endless loop, which ends only when the collecting
     * coroutine is cancelled during the delay.
     */
    suspend fun getConnectedDevices() : Flow<List<SioDevice>> = flow {
        while (true) {
            val deviceList = sdmHandler.connectedDeviceList
            if (deviceList != null) {
                // toList copies the current list, so later changes in the handler do not alter a
                // list already emitted. When the handler returns null, nothing is emitted for that
                // round.
                emit(deviceList.toList())
            }
            delay(4000L)
        }
    }

    public fun getPhoneID(): String {
        return sdmHandler.phoneID
    }

    public fun launchSDM() {
        sdmHandler.showDeviceManager()
    }

    /**
     * Unlike getConnectedDevices, this emits every round; a null device list counts as 0, so
     * collectors always get a value every 2 seconds.
     */
    suspend fun getConnectedDevicesCount() : Flow<Int?> = flow {
        val TAG = "SDMRepository"
        Log.d(TAG, "getConnectedDevicesCount.Start(${sdmHandler.hashCode()})")
        while (true) {
            // Cập nhật số lượng thiết bị kết nối mỗi 2 giây
            val deviceList = sdmHandler.connectedDeviceList
            if (deviceList != null) {
                emit(deviceList.size)
            } else {
                emit(0)
            }
            delay(2000L)
        }
    }

    /**
     * Each collector registers its own callback with the handler, and it stays registered until
     * that collector stops. The callback may be invoked on any thread; trySend only queues the
     * item into the flow's channel.
     */
    fun getScansFlow() : Flow<ScanDTO> = callbackFlow {
        val sdmCallbacks = object : iSdmCallbacks {
            override fun onReceiveData(address: String, type: Int, iBuiltInType: Int, ant: Int, rssi: Int, data: Any) {
                Log.d("SDMRepository", "SDMRepository.callbackFlow.onReceiveData.onConnectionStatus(${sdmHandler.hashCode()}): ConnectedDevicesCount=${sdmHandler.getConnectedDeviceList().size}")
                // Only types 1, 2 and 3 produce a ScanDTO; scans of any other type are dropped
                // without a log.
                when (type) {
                    // string data
                    1 -> {
                        trySend(ScanDTO(data as String, address, ant, rssi))
                    }

                    // binary data, rendered as hex bytes
                    2,
                    3 -> {

                        var strBuf: String
                        val strDataBuilder = StringBuilder()
                        // Each byte becomes two upper-case hex digits in angle brackets. For
                        // example, bytes 0x0A and 0xFF (-1 as a signed Byte) give "<0A><FF>",
                        // because the formatter treats negative bytes as unsigned.
                        val bData = data as ByteArray
                        for (b in bData) {
                            strBuf = String.format("<%02X>", b)
                            strDataBuilder.append(strBuf)
                        }
                        // trySend does not block: when 256 scans are already waiting in the
                        // buffer, this scan is dropped.
                        trySend(ScanDTO(strDataBuilder.toString(), address, ant, rssi))
                    }
                }
            }

            override fun onConnectionStatus(address: String?, status: Int) {
                Log.d("SDMRepository", "SDMRepository.onConnectionStatus(${address}): status=${status}")
                Log.d("SDMRepository", "SDMRepository.callbackFlow.onConnectionStatus(${sdmHandler.hashCode()}): ConnectedDevicesCount=${sdmHandler.getConnectedDeviceList().size}")
            }

            override fun onDexDataResult(
                s: String?,
                dexStatus: DexStatus?,
                s1: String?,
                bytes: ByteArray?
            ) {

            }
        }
        sdmHandler.addSdmCallback(sdmCallbacks)
        // Suspends the producer so the flow stays open until the collector cancels.
        awaitClose {
            // Hủy đăng ký callback khi Flow bị đóng
            sdmHandler.removeSdmCallback(sdmCallbacks)
        }
    }.buffer(256).flowOn(Dispatchers.Default)

    /**
     * If no context was ever stored, the receiver reference is cleared without being unregistered.
     * mContext itself is kept.
     */
    fun deInit() {
        if(mSdmBcastReceiver != null) {
            if(mContext != null) {
                LocalBroadcastManager.getInstance(mContext!!).unregisterReceiver(mSdmBcastReceiver!!);
            }
            mSdmBcastReceiver = null;
        }

        // After this, the getter fetches a fresh singleton on its next use.
        sdmHandler.deinit();
    }

    /**
     * Implements iLogger. The bytes are decoded as UTF-8, which is the default for Kotlin's
     * String(ByteArray).
     */
    override fun write_log(logData: ByteArray) {
        synchronized(this.lock) {
            val LOGTAG = "SDM";
            Log.d(LOGTAG, String(logData))
        }
    }

    /**
     * Handles only three of the actions in the filter; every other action falls through to the
     * empty else branch.
     */
    internal class SdmBcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action;            // Sdm message
            // Read once for every action, so it may be null for messages that carry no address.
            val sAddress = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
            if (action != null) {
                when(action) {
                    "com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED" -> {
                        var s = "SDM_MESSAGE_INIT_IS_FINISHED"
                        Log.d("SDMRepository", s)
                    }
                    "com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED" -> {
                        // a stored registration code can start the built-in reader only once it exists
                        (mContext as? MobileOrder)?.checkRegistration()
                    }
                    "com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_START" -> {
                        var s: String
                        s = "SDM_MESSAGE_SCANNER_SETUP_START"
                        Log.d("SDMRepository", s)
                    }
                    "com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE" -> {
                        var s: String
                        val sName = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_NAME");
                        // A missing result extra reads as -1 and is reported as a failure; only 0
                        // counts as success.
                        if (intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_RESULT", -1) == 0) {
                            s = String.format("SCANNER_SETUP_DONE[%s]: %s\n", sAddress, sName)
                            Log.d("SDMRepository", s)
                            if(sdmHandler.getConnectedDeviceList() != null) {
                                // The serial number is looked up by the broadcast's address; a
                                // missing entry or a null address logs "null" instead of throwing.
                                s = String.format("SCANNER_SETUP_DONE[%s]: SN %s\n", sAddress, sdmHandler.getConnectedDeviceList()?.get(sAddress)?.getDeviceSN())
                                Log.d("SDMRepository", s)
                            }
                        } else {
                            s = String.format("SCANNER_SETUP_FAILED[%s]: %s\n", sAddress, sName)
                            Log.d("SDMRepository", s)
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}
