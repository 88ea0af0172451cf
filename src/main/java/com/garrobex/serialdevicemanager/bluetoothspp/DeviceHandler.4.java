package com.garrobex.serialdevicemanager.bluetoothspp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SettingsFragment;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DeviceHandler {

    boolean isMonitorEPCOpened = false;
    boolean isCloneIdOpen = false;

    String HeartbeatTag;
    int keyboardShowCounter;
    String strCurrentAddrReconnect;

    long m_lastignoretime=0;
    Context context;

    BluetoothService mBTServiceBinder;

    DeviceListSingleton devListSingl;
    SdmHandler sdmHandler;
    CallbacksSender callbacks;
    Boolean bBounded;
    BleHandler bleHandler;
    SioDeviceAccessorSpp deviceAccessorSpp ;
    boolean bProcDeinit;

    private final BroadcastReceiver mMessageReceiver;
    private final ServiceConnection mConnection;


    void UpdateBluetoothDeviceType(SioDevice device)
    {
        BluetoothAdapter m_BluetoothAdapter = UtilsSDM.getBluetoothAdapter(context);

        if(m_BluetoothAdapter==null || device==null ||
                !CheckPermissionsBluetooth.hasBluetoothConnectPermissions(context) )
        {
            SdmHandler.gLogger.putt("DeviceHandler.UpdateBluetoothDeviceType -- else --\n");
            return;
        }

        // Only device types 1, 2 and 11 are checked against the adapter. Every other type returns
        // here unchanged.
        if(device.getDeviceType()!=1 && device.getDeviceType()!=2 && device.getDeviceType()!=11)
            return;

        String addr = device.getDeviceAddr();


        //sometimes O (oh) instead of 0(zero) appears
        if(addr != null && addr.length()==17)
        {
            // Only 17-character addresses are corrected. Every 'O' becomes '0', and the fixed
            // address is stored on the device before the adapter lookup, so later code sees the
            // same value.
            if(addr.contains("O"))
            {
                String fixedAddr = addr.replace("O", "0");
                deviceAccessorSpp.setDeviceAddr(device, fixedAddr);

                SdmHandler.gLogger.putt("DeviceHandler.UpdateBluetoothDeviceType[%s]: replase 'O' to '0'\n", addr);
                addr = fixedAddr;
            }
        }

        BluetoothDevice ds = null;
        // getRemoteDevice throws on a malformed address. The exception is swallowed and ds stays
        // null, so the method returns without changing anything.
        try {
            ds = m_BluetoothAdapter.getRemoteDevice(addr);
        } catch (Exception e) {}

        if(ds==null)
            return;

        int deviceType = ds.getType();  //TYPE_CLASSIC=1, TYPE_DUAL=3, TYPE_LE=2
        int iOldDevType = device.getBtDeviceType();

        // The stored type changes only when the adapter reports a known type (above 0) that
        // differs from the current one. It is saved under the corrected address.
        if(deviceType >0 && iOldDevType != deviceType) {
            SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect. UpdateBluetoth Device Type: %d->%d\n", iOldDevType, deviceType);
            devListSingl.setBtDeviceType(addr, deviceType);
        }

    }


    String antennaPost(SioDevice device, String id, int antenna_index) {
        if (device == null)
            return id;

        if (antenna_index < 0)
            return id;

        // antenna_post_type 1 appends the index and 2 prefixes it: "ABC" with index 3 gives
        // "ABC[3]" or "[3]ABC". Any other type, or a negative index, returns the id unchanged.
        if (device.getScannerParams().antenna_post_type == 1)
            id = String.format("%s[%d]", id, antenna_index);
        else if (device.getScannerParams().antenna_post_type == 2)
            id = String.format("[%d]%s", antenna_index, id);

        return id;
    }



    public void bindBluetoothService ()
    {
        SdmHandler.gLogger.putt("bindBluetoothService\n");
        // Binding is requested only while not bound. bBounded is not set here.
        if (bBounded == false)
        {
            ComponentName comName = new ComponentName(context.getPackageName(), BluetoothService.class.getName());
            Intent i = new Intent().setComponent(comName);
            context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);


        }
    }


    public void changeBlueSnapType (String strAddr, int iType)
    {

        SioDevice dev = devListSingl.getDevice(strAddr);
        if(dev==null)
            return;

        String[] deviceNames = ConstantsSdm.BlE_ATTACHED_DEVICE.clone();
        // iType must be a valid index into BlE_ATTACHED_DEVICE, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        String new_name = deviceNames[iType];
        String addr = "";

        if(iType == 0 || iType == 1)    //BlueSnap
        {
            // "00:11:22:33:44:55" becomes "001122334455", and substring(8) keeps "4455", giving
            // "<name>-4455". If the address is not 17 characters the suffix is empty and the name
            // ends with "-".
            if(strAddr != null && strAddr.length() == 17)
                addr = strAddr.replace(":", "").substring(8);
            new_name = new_name + "-" + addr;
        }

        SdmHandler.gLogger.putt("changeBlueSnapType(from  settings): addr:%s old name: %s  new_name: %s\n",strAddr, dev.getDeviceName(), new_name);
        updateDeviceWithNewName (dev, new_name);

        callbacks.onConnectionStatus(strAddr, dev.getDeviceState());
        startFirstCommandTimer (dev.getDeviceAddr(), 500, 20000);

    }



    String checkGenuine(String strAddr, String strName, SioDevice device)
    {
        long count = device.getScans();

        int dev_type = device.getDeviceType();

        Boolean bGenuine = sdmHandler.isGenuine(strAddr, strName, dev_type);
        deviceAccessorSpp.setGenuine(device, bGenuine);

        ScannerHandler sh = mBTServiceBinder.getScanner(strAddr);
        if(sh!=null)
            sh.setGenuine(bGenuine);

        boolean isGenuineNeeded = false;
        String t_genuine_device_name = "";
        if (!bGenuine) {
            t_genuine_device_name = makeGenuineNagText(strName);
            // nag only on every third scan
            if (count % 3 == 0) {
                isGenuineNeeded = true;
            }
        }

        if(isGenuineNeeded==false)
            t_genuine_device_name="";

        SdmHandler.gLogger.putt("DeviceHandler.checkGenuine[%s]: %s\n", strName, t_genuine_device_name);

        return (t_genuine_device_name);
    }

    boolean checkSupportBatteryLevel(SioDevice device)
    {
        boolean bSupport = false;
        if(device==null)
            return bSupport;

        boolean bBLE = device.getDeviceType() == 2 ;
        // Non-BLE devices always report battery support. BLE devices do when their service type is
        // not 0, which includes -1 when no LeDevice is attached, or when the name matches one of
        // the listed models.
        if(!bBLE)
            return true;

        String strName = device.getDeviceName();

        LeDevice leDevice = deviceAccessorSpp.getBleDevice(device);
        int  type_serv = (leDevice!=null) ? leDevice.getBleServiceType() : -1;

        if(type_serv!=0 ||  ScannerHandler.isDeviceDB9(strName) || ScannerHandler.isDeviceRS3(strName) ||
           ScannerHandler.isDeviceRS4(strName) ||  ScannerHandler.isDeviceDX1(strName) || ScannerHandler.isDeviceNF2(strName) || ScannerHandler.isDeviceNF4(strName))
            bSupport = true;

        SdmHandler.gLogger.putt("checkSupportBatteryLevel: %B\n", bSupport);

        return bSupport;
    }



    public boolean checkTriggerKeyCode(int action, int keyCode, int event_time) {
        //KEYCODE_VOLUME_UP   24   KEYCODE_VOLUME_DOWN  25   KEYCODE_HEADSETHOOK   79   KEYCODE_UNKNOWN=0   KEYCODE_MUTE = 91

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        boolean bEnableButtons = prefs.getBoolean("pref_enable_triggers_btn", false);
        String buttonMode = prefs.getString("pref_trigger_command_mode_key_sdm", "Disable");

        SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[Enable: %B]: KeyCode=%d  Action=%d \n", bEnableButtons ,  keyCode ,event_time);


        if(bEnableButtons==false)
            return false;

        // The stored mode is compared with the localized array entries 1 to 3, which map to key
        // codes 24, 25 and 84. The array needs at least four entries. Entry 0 or no match leaves
        // 0, which never matches below.
        List<String> listLocale = Arrays.asList(context.getResources().getStringArray(R.array.trigger_command_mode_key_arr_sdm));

        int localeCode=0;
        if (buttonMode.equals(listLocale.get(1)))
            localeCode = 24;
        else if (buttonMode.equals(listLocale.get(2)))
            localeCode = 25;
        else if (buttonMode.equals(listLocale.get(3)))
            localeCode = 84;

        boolean bRet = false;
        // An action of -1 skips the timing check. Otherwise event_time must equal action exactly.
        boolean bRightEventAction = action != -1 ? event_time==action : true;

        if (bRightEventAction && (keyCode == 24 || keyCode == 25 || keyCode == 84) && localeCode == keyCode) {
            bRet = true;
        }

        return bRet;
    }

    public boolean connectDisconnect(SioDevice device, int iConnect, Context contex)
    {
        String strAddr = device.getDeviceAddr();
        // Any pending auto-reconnect for this address is stopped before acting, and the address is
        // remembered as the current reconnect target.
        stopAutoReconnectTimer (strAddr);
        strCurrentAddrReconnect = strAddr;

        return connectDisconnectLocal(device, iConnect,  contex);
    }


    public boolean connectDisconnectLocal(SioDevice device, int iConnect, Context contex)
    {
        boolean nResult = false;
        boolean needKillConstantBeforDisconection  = false;

        if (device != null) {

            if(iConnect==0) {
                boolean bBLE = device.getDeviceType() == 2;
                int dev_sn_type  =device.getBleServiceType();

                int scannerType = ScannerHandler.detectScannerType(device.getDeviceName(), bBLE, dev_sn_type);

                SdmHandler.gLogger.putt("DeviceHandler. connectDisconnectLocal[%s]. iConnect=%d  bBLE=%B ScannerType=%d const_read=%B\n",
                        device.getDeviceAddr(), iConnect, bBLE, scannerType, device.getScannerParams().rfid_constant_read);

                // Scanner types 22, 21 and 41 in constant-read mode need constant reading stopped
                // before disconnecting.
                if((scannerType==22 || scannerType==21|| scannerType==41) &&
                    device.getScannerParams().rfid_constant_read) {
                    needKillConstantBeforDisconection = true;
                    SdmHandler.gLogger.putt("DeviceHandler. Stop Constants read before disconnect for SCANNER: %d\n", scannerType);
                }
            }else
            {
                if (deviceAccessorSpp.getActive(device) == false) {
                    deviceAccessorSpp.setActive(device, true);
                    devListSingl.updateDeviceMainValue(device);
                }

                // State 3 is connected. A repeated connect only refreshes the list, shows a toast
                // and reports success.
                if (device.getDeviceState() == 3) { //Already connected
                    callbacks.sendUpdateDeviceList(device.getDeviceAddr());
                    SdmHandler.gLogger.putt("DeviceHandler.Device already connected: %s ****\n", device.getDeviceAddr());
                    showToast(String.format("%s[%s] is already connected.", device.getDeviceName(), device.getDeviceAddr()), device.getDeviceAddr());
                    return true;
                }
            }
        }


        boolean bStatus = false;
        // Returns false only when the service is not bound. A null device still reaches
        // doConnectDisconnect, which logs and returns.
        if (bBounded == false)
            return bStatus;

        nResult = true;
        // The user is asked about stopping constant read only when the UI is shown and the
        // activity exists. Otherwise the disconnect goes straight through.
        if(needKillConstantBeforDisconection==false || !SdmHandler.isShowUI  || (DeviceManagerActivity.instance==null))
            doConnectDisconnect(device, iConnect);
        else
            askDisablCMode(device, contex);



        return nResult;
    }


    public void deinit()
    {
        SdmHandler.gLogger.putt("DeviceHandler. unbindBluetoothService [BEGIN]\n");
        // The flag is set before the bound check, so it is set even when nothing else is torn
        // down.
        bProcDeinit = true;

        if (bBounded == false)
            return;


        SdmHandler.gLogger.putt("DeviceHandler. before sending UNREGISTER message\n");
        // Message 101 goes to the service while the binder is still usable, before unbindService.
        Message msg = Message.obtain(null,  101);
        mBTServiceBinder.IncomingProc(msg);


        SdmHandler.gLogger.putt("before unbindService\n");
        context.unbindService(mConnection);

        SdmHandler.gLogger.putt("after unbindService\n");
        ComponentName comName = new ComponentName(context.getPackageName(), BluetoothService.class.getName());
        Intent i = new Intent().setComponent(comName);

        context.stopService( i);
        SdmHandler.gLogger.putt("DeviceHandler. unbindBluetoothService [END]\n");
        // Timers and the local receiver are released only when the service was bound, because of
        // the early return above.
        bBounded = false;

        stopFirstCommandTimers();
        stopAutoReconnectTimers ();
        stopStreamMonitorTimers ();
        stopBadStackTimer ();
        stopSetupTimers ();

        LocalBroadcastManager.getInstance( context).unregisterReceiver(mMessageReceiver);

    }



    void doConnectDisconnect(SioDevice device, int iConnect)
    {
        if(device==null)
        {
            SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect: device== null\n");
            return;
        }

        SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect [%s] [dev_type:%d]. iConnectIn=%d\n",
                device.getDeviceAddr(), device.getDeviceType(), iConnect);

        // Any iConnect above 0 counts as connect. Values of 2 or more also skip the progress UI.
        int iConnResult = iConnect>0?1:0;

        if(iConnResult > 0)
        {
            //Update Bluetooth device type (BT or BT+BLE)
            UpdateBluetoothDeviceType (device);
        }


        int dev_type = device.getDeviceType();
        //UI
        if(iConnect<2)
            MakeProgress(device.getDeviceAddr(), iConnResult,"");
        // The user-intent state is written only on disconnect.
        if(iConnResult == 0) {
            deviceAccessorSpp.setUserIntentState(device, iConnResult);
        }

        // BLE connect and disconnect run on the main looper and then also fall through to the
        // service call below. A BLE device with no bleHandler goes only to the service.
        if (dev_type == 2 && bleHandler != null) {
            int finalIConnResult = iConnResult;
            new Handler(Looper.getMainLooper()).post(() ->
                    bleHandler.ConnectDisconnect(device.getDeviceAddr(), finalIConnResult, devListSingl.getCommonParams().bAutoReconnect));

        } else if(dev_type==5) {
            if(iConnResult==0)
                SioLLRP.getInstance().disconnectLLRP( device.getDeviceAddr());
            else
                SioLLRP.getInstance().connectLLRP( device.getDeviceAddr());
            return;
        }

        SendConnectDisconnectToBTservice(device, iConnResult);
    }


    public int doSendCommand (String strAddr, byte[]data)
    {
        return doSendCommand (strAddr, data, 0);
    }


    /**
     * Returns 0 when the command is handled and 1 when the device is unknown, not connected, or
     * not a listed model.
     */
    public int doSendScanCommand (String strAddr)
    {
        SioDevice device = devListSingl.getDevice(strAddr);
        if(device == null)
        {
            return 1;
        }

        SdmHandler.gLogger.putt("DeviceHandler.doSendScanCommand\n");

        //If address in list and connected
        if (device.getDeviceState() == 3)  //connected
        {
            ScannerParams scannerParams = device.getScannerParams();
            String strName = device.getDeviceName();

            SdmHandler.gLogger.putt("send SendScanCommand for device %s (%s)\n", strAddr, device.getDeviceName());


            if (     ScannerHandler.isDeviceScanfob(strName)
                    || ScannerHandler.isDeviceScanfob2Di(strName)
                    || ScannerHandler.isDeviceDISTO(strName)
                    || ScannerHandler.isDeviceU1862(strName)
                    || ScannerHandler.isDeviceScanfobQID(strName)

                    ) {
                Message msg = Message.obtain(null, 122);
                Bundle b = new Bundle();
                b.putString("address", strAddr);
                msg.setData(b);
                if (bBounded)
                    mBTServiceBinder.IncomingProc(msg);

                // This returns 0 even when the service is not bound and no message was sent.
                return  0;
            }

            if(    ScannerHandler.isDeviceFS900(strName)
                 || ScannerHandler.isDeviceIdBlue(strName)

                 || ScannerHandler.isDeviceScanfobUHF(strName)
                 || ScannerHandler.isDeviceScanfobHF(strName)
                 || ScannerHandler.isDeviceUhf1128(strName)

                 || ScannerHandler.isDeviceNF4(strName)


                    ) {


        SdmHandler.gLogger.putt("VOLUME UP - start TAG reading\n");

        // Message 104 carries every RFID posting parameter of the device, so the service reads
        // with the current settings.
        Message msg = Message.obtain(null, 104);

        Bundle b = new Bundle();
        b.putString("address", strAddr);
        b.putString("tag_type", scannerParams.tag_type);
        b.putString("rfid_delimiter", scannerParams.rfid_delimiter);
        b.putString("epc_posting_format", scannerParams.epc_posting_format);
        b.putString("pc_posting_format", scannerParams.pc_posting_format);
        b.putString("crc_posting_format", scannerParams.crc_posting_format);
        b.putString("byte_order_post", scannerParams.byteOrderPost);
        b.putString("tid_posting_format", scannerParams.tid_posting_format);
        b.putString("utidu_posting_format", scannerParams.utidu_posting_format);
        b.putString("userdata_posting_format", scannerParams.userdata_posting_format);
        b.putString("write_id_format", scannerParams.write_id_format);
        b.putString("userdata_size", scannerParams.userdata_size);
        b.putBoolean("rfid_constant_read", scannerParams.rfid_constant_read);

        msg.setData(b);

        if (bBounded == true)
            mBTServiceBinder.IncomingProc(msg);

        return 0;  //command send

    }
                return 1;

        }

        SdmHandler.gLogger.putt("DeviceHandler:Scanner is not connected now\n");

        return 1;
    }


    public void getPasketFlags(String strAddr) {
        SdmHandler.gLogger.putt("DeviceHandler. getPasketFlags[%s]\n", strAddr);

        Message msg = Message.obtain(null,  153);
        Bundle b = new Bundle();
        b.putString("address", strAddr);
        msg.setData(b);

        if (bBounded == true)
            mBTServiceBinder.IncomingProc(msg);
    }



    boolean internalDataProcessing(String strAddr, SioDevice device, String readMessage, int  builtIn )
    {
        String strDevName = "";
        long millisCurrentTime = Calendar.getInstance().getTimeInMillis();
        if(device!=null)
            strDevName = device.getDeviceName();
        SdmHandler.gLogger.putt("internalDataProcessing.Addr:%s, Name:%s, BuiltIn:%d\n", strAddr, strDevName, builtIn);

        boolean bNormilizeScanOut = true;

        // The do/while(false) lets each branch break out, so only the first matching case in this
        // order applies. The result is true when the data should go through normal scan output.
        do {
            if (deviceAccessorSpp.getScannerOptionOpened(device) == true) {
                //Checking if the tag we scanned is what we were waiting
                String write_tag_id = deviceAccessorSpp.getTagID(device);

                if (write_tag_id!=null && write_tag_id.length() > 0)
                {
                    new Handler(Looper.getMainLooper()).post(() ->{
                        SettingsFragment.updateWriteTagState(strAddr, 0, 0);
                    });
                    writeEPC(strAddr, write_tag_id);
                    bNormilizeScanOut = false;

                    SdmHandler.gLogger.putt("internalDataProcessing.writeEPC\n");

                } else {
                    // The difference is in whole seconds, so 4.9 s counts as 4. The notice fires
                    // only once more than 4 whole seconds have passed, and only then is the scan
                    // held back.
                    long diff = (millisCurrentTime - m_lastignoretime) / 1000;

                    if( diff > 4)
                    {
                        bNormilizeScanOut = false;

                        SdmHandler.gLogger.putt("internalDataProcessing.Scanning is ignored when Writing Tag\n");

                        showToast("Scanning is ignored when Writing Tag", strAddr);
                        m_lastignoretime = millisCurrentTime;
                    }

                }
                break;
            }

            //if BuitIn2
            if(builtIn == 0x6)
            {
                if(isTryingToWriteEPCOnBuiltIn(readMessage))
                {
                    bNormilizeScanOut = false;

                    SdmHandler.gLogger.putt("DeviceHandler.internalDataProcessing.try to write EPC to builtIn2\n");

                    writeEPCToBuiltIn (1, readMessage);
                    SdmHandler.gLogger.putt("internalDataProcessing.Write EPC Built-In process\n");

                }
                break;
            }


            //Monitor EPC
            if(isMonitorEPCOpened)
            {
                bNormilizeScanOut = false;

                // "built-in" names data that comes with no device.
                strDevName = "built-in";
                if(device!=null)
                    strDevName = device.getDeviceName();

                Intent intent = new Intent("scan_data_event");
                intent.putExtra("device_address", strAddr);
                intent.putExtra("device_name", strDevName);
                intent.putExtra("scan_data", readMessage);
                LocalBroadcastManager.getInstance( context).sendBroadcast(intent);
                SdmHandler.gLogger.putt("internalDataProcessing.isMonitorEPCOpened\n");

                break;
            }

            //Clone ID
            if(isCloneIdOpen)
            {
                bNormilizeScanOut = false;
                // The clone-id broadcast carries only the scan data, with no address or name.
                Intent intent = new Intent("scan_data_event");
                intent.putExtra("scan_data", readMessage);
                LocalBroadcastManager.getInstance( context).sendBroadcast(intent);
                SdmHandler.gLogger.putt("internalDataProcessing.Scanning is ignored when cloning id\n");

                break;
            }


            //FN button show keyboard
            if ( ScannerHandler.isDeviceScanfob(device.getDeviceName()) && readMessage.equals("FN"))
            {
                bNormilizeScanOut = false;
                // The counter alternates: odd presses hide the keyboard and even presses show it,
                // so the first FN hides it.
                keyboardShowCounter++ ;

                if(keyboardShowCounter % 2 == 0)
                    sdmHandler.showSoftKeybord();
                else
                    sdmHandler.hideSoftKeyboard();

                SdmHandler.gLogger.putt("internalDataProcessing.FN\n");
                break;

            }


            //Heartbeat tag processing
            if( HeartbeatTag != null && HeartbeatTag.length() > 0 && HeartbeatTag.equals(readMessage) )
            {
                bNormilizeScanOut = false;
                // A heartbeat tag is never passed on as a scan. It starts the stream monitor only
                // when a monitor time is set and no monitor timer is running.
                if(device.getScannerParams().stream_monitor_time > 0 && deviceAccessorSpp.getTimerStreamMonitor(device) == null )
                {
                    startStreamMonitorTimer(strAddr);
                }
                SdmHandler.gLogger.putt("internalDataProcessing.HeartbeatTag\n");

            }


        }while(false);

        SdmHandler.gLogger.putt("internalDataProcessing: %B\n", bNormilizeScanOut);

        return bNormilizeScanOut;

    }

}
