package com.garrobex.serialdevicemanager.bluetoothspp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.BuildInReaderSettingsFragment;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import java.util.AbstractList;
import java.util.Calendar;

public class DeviceHandler {
    BluetoothService mBTServiceBinder;
    Boolean bBounded;
    int select_type_attached_bluesnap;
    Context context;
    BleHandler bleHandler;

    boolean bSound_on_scan;

    boolean bInitFinished;

    SioDeviceAccessorSpp deviceAccessorSpp;

    CallbacksSender callbacks;

    SdmHandler sdmHandler;
    DeviceListSingleton devListSingl;

    String HeartbeatTag;

    // Returns the data to report for an iTag button press, or null when the press was used as a scan trigger
    byte[] isITagDevice(SioDevice device, byte[] buf){
        if(device == null)
            return buf;

        String iTagName = device.getDeviceName();
        String iTagAddr = device.getDeviceAddr();

        int type = ScannerHandler.detectScannerType(iTagName, device.getDeviceType()==2, device.getBleServiceType());
        // Only scanner type 35 gets button handling; every other type passes the data through
        // unchanged.
        if(type != 35)
            return buf;


        // The button action is kept in stream_monitor_time; sendITagCmd command 5 writes it there.
        int iButtonAction = device.getScannerParams().stream_monitor_time;

        SdmHandler.gLogger.putt("DeviceHandler.isITagDevice: iButtonAction=%d\n", iButtonAction);

        SioDevice iTag;

        switch(iButtonAction) {
            case 0:
                // Reports the device name as bytes in the platform default charset.
                return iTagName.getBytes();

            case 1:
                Calendar c = Calendar.getInstance();
                // Gives local time as yyyy-MM-dd HH:mm:ss.SSS, with milliseconds after the dot.
                String strTime = String.format("%tF %tT.%tL", c, c, c);
                return strTime.getBytes();

            case 2:
                SearchableList<SioDevice> list = devListSingl.getConnectedList();

                // Needs at least two connected devices. If entry 0 is this device, entry 1 is
                // triggered, otherwise entry 0. The triggered value is an address, not a name.
                if( list.size() > 1 ) {
                    iTag = list.get(0);
                    String iTagName1 = iTag.getDeviceAddr();
                    if (iTagName1.equals(iTagAddr)){        //current is iTag. get second iTag
                        iTag = list.get(1);
                        iTagName1 = iTag.getDeviceAddr();
                    }
                    sdmHandler.sendScanCommand(iTagName1);
                }
                break;
            case 3:
            case 4:
                if(sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
                    SearchableList<BuiltInScannerSettings> mBuiltInScannersSettings = sdmHandler.getBuiltInScannersSettingsList();
                    // Action 3 selects built-in settings entry 0 and action 4 selects entry 1. A
                    // missing entry is skipped without error.
                    int idx = iButtonAction - 3;

                    if(mBuiltInScannersSettings != null &&  mBuiltInScannersSettings.size() > idx) {
                        sdmHandler.sendScanCommandBuiltIn(mBuiltInScannersSettings.get(idx).builtin_type);
                    }
                }
                break;
            default:
                break;
        }

        // Actions 2, 3 and 4 act as scan triggers, and any unknown action also lands here, so the
        // press itself reports nothing.
        return null;
    }

    public boolean isInit(){
        return bInitFinished;
    }



    public boolean isScannerSupportTrigger( String addr){
        SdmHandler.gLogger.putt("DeviceHandler.isScannerSupportTrigger %s\n", addr );
        SioDevice device = devListSingl.getDevice(addr);

        if (device == null)
            return false;
        String sDeviceName = device.getDeviceName();

        SdmHandler.gLogger.putt("DeviceHandler.isScannerSupportTrigger name = %s , %s\n",
                sDeviceName, device.getBleName() );


        // The first check is made on the address; the rest are made on the device name.
        if (ScannerHandler.isDeviceScanfob(addr)) {
            return true;
        } else if( ScannerHandler.isDeviceScanfob2Di( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceDISTO( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceU1862( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceScanfobQID( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceFS900( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceIdBlue( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceScanfobUHF( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceScanfobHF( sDeviceName)){
            return true;
        } else if( ScannerHandler.isDeviceUhf1128( sDeviceName)){
            return true;
        }


        return false;
    }

    public boolean isTryingToWriteEPCOnBuiltIn(String strEpcOrData) {
        boolean bbuiltInWritingTag = false;

        try {
            // True only while the settings fragment waits for a tag with data set and the input is
            // non-empty. Any exception is logged and gives false.
            if (BuildInReaderSettingsFragment.waitingForTag && BuildInReaderSettingsFragment.tagData != null) {
                if(strEpcOrData!=null && strEpcOrData.length() > 0) {
                    bbuiltInWritingTag = true;
                }
            }
        } catch (Exception e) {

            SdmHandler.gLogger.putt("isTryingToWriteEPCOnBuiltIn.Exception:%s\n", e.getMessage());
        }
        return bbuiltInWritingTag;

    }

    void setBlueSnapType(SioDevice device, String[] bluesnap_types, int cmd) {
        // Type 1 gets a name plus an address suffix. Types 2 and up use the bare type name. Zero
        // or negative keeps the current name.
        if (select_type_attached_bluesnap == 1) {
            String address = device.getDeviceAddr();
            String fourth_byte = "";

            if (address != null && address.length() == 17) {
                // For "AA:BB:CC:DD:EE:FF", removing the colons leaves 12 hex digits, and
                // substring(8) keeps "EEFF", the last two address bytes. Any other address length
                // leaves the suffix empty, giving "name-".
                fourth_byte = address.replace(":", "");
                fourth_byte = fourth_byte.substring(8);
            }
            String name = bluesnap_types[select_type_attached_bluesnap] + "-" + fourth_byte;
            updateDeviceWithNewName(device, name);
        } else if (select_type_attached_bluesnap > 1) {
            updateDeviceWithNewName(device, bluesnap_types[select_type_attached_bluesnap]);
        }
        // The 20000 ms first-command timer starts whatever the type, including when no rename
        // happened.
        startFirstCommandTimer(device.getDeviceAddr(), cmd, 20000);
    }

    public void loadPreferences(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // get prefernces
        HeartbeatTag = sharedPref.getString("heartbeat_tag", "");

        bSound_on_scan = sharedPref.getBoolean("pref_sound_on_scan", false);


        SdmHandler.gLogger.putt("DeviceHandler.loadPreferences: pref_sound_on_scan=%B HeartbeatTag=%s\n",
                bSound_on_scan, HeartbeatTag );

    }


    public void lockTag(String addr, String password) {
        SdmHandler.gLogger.putt("lDeviceHandler. ockTag device addess [%s], payload:%s\n", addr, password);
        Message msg = Message.obtain(null,     149);
        Bundle bundle = new Bundle();
        bundle.putString("address", addr);
        bundle.putString("payload", password);
        msg.setData(bundle);
        // If not bound, the message is dropped without notice. bBounded is a Boolean and is
        // unboxed here, so it must be assigned before any send.
        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
            return;
        }

    } // lockTag

    String makeGenuineNagText(String sDevName){
        String sOut = "";
        // The first matching check wins. Reordering can change the text for names that more than
        // one check accepts.
        if( ScannerHandler.isDeviceSNF( sDevName)){ sOut = "Please use genuine Scanfob® NFC-BB2-LE device"; }
        else
        if( ScannerHandler.isDeviceSUH( sDevName)){ sOut = "Please use genuine Scanfob® Ultra-BB2-LE device";}
        else
        if( ScannerHandler.isDeviceRS3( sDevName)){ sOut = "Please use genuine idChamp RS3-BLE device";  }
        else
        if( ScannerHandler.isDeviceRS4( sDevName)){ sOut = "Please use genuine idChamp RS4-LE device";  }
        else
        if( ScannerHandler.isDeviceDB9( sDevName)){ sOut = "Please use genuine BlueSnap CaBLE DB9 device";  }
        else
        if( ScannerHandler.isDeviceEUA( sDevName)){ sOut = "Please use genuine idChamp-EUA device";  }
        else
        if( ScannerHandler.isDeviceScanfobUHF( sDevName)){ sOut = "Please use genuine Scanfob® Brand device or register the app";}
        else
        if( ScannerHandler.isDeviceScanfob2Di( sDevName)){ sOut = "Please use genuine Scanfob® Brand device or register the app";}
        else
        if( ScannerHandler.isDeviceScanfobHF( sDevName)){ sOut = "Please use genuine Scanfob® Brand device or register the app";}
        else
        if( ScannerHandler.isDeviceScanfob( sDevName)){ sOut = "Please use genuine Scanfob® Brand device or register the app";}
        else
        if( ScannerHandler.isDeviceRestock( sDevName)){ sOut = "Please use genuine Exampleco device";  }
        else
        if( ScannerHandler.isDeviceU1862( sDevName)){ sOut = "Please use genuine idChamp-1862 device";  }
        else
        if( ScannerHandler.isDeviceNF2( sDevName)){ sOut = "Please use genuine idChamp NF2 device";  }
        else
        if( ScannerHandler.isDeviceDX1( sDevName)){ sOut = "Please use genuine idChamp DX1 device";  }
        else
        if( ScannerHandler.isDeviceNF4( sDevName)){ sOut = "Please use genuine idChamp NF4 device"; }
        else
            sOut = "Unlicensed SerialDeviceManager";

        SdmHandler.gLogger.putt("DeviceHandler.makeGenuineNagText[%s]: %s\n", sDevName, sOut);

        return sOut;
    }



    public void onBatteryLevel( String address, int batteryLevel){
        SdmHandler.gLogger.putt("onBatteryLevel %s: %d\n", address, batteryLevel);

        int builtInCount = 0;
        BuiltInReaderManager m_builtInReaderManager = sdmHandler.getBuildInReaderManager();

        if(m_builtInReaderManager != null)
            builtInCount = m_builtInReaderManager.CountBuildInReaderPresent();

        SioDevice xDevice = devListSingl.getDevice(address);

        // Unknown devices, or devices without battery support, fall back to the built-in readers,
        // but only if one is present.
        if( xDevice != null && checkSupportBatteryLevel( xDevice)){
            deviceAccessorSpp.setBattLevel( xDevice, batteryLevel );
            callbacks.sendUpdateDeviceList(address);
            if( xDevice.getScannerParams().show_batt)
                callbacks.onBattLevel(address, batteryLevel);

            // Fires once when the level drops below 25, then clears the flag so later reports stay
            // quiet until it is set again.
            if(deviceAccessorSpp.getNeedLowBatteryNotif(xDevice) && batteryLevel < 25 ){
                final String strMessage = String.format( "Device %s  Battery %d\n", xDevice.getDeviceName(), batteryLevel );
                sdmHandler.showAutoDismissNotification("Low battery", strMessage, true, devListSingl.getCommonParams().strSoundOnOutOfRange, false, "SDM_Channel_low_battery");
                deviceAccessorSpp.setNeedLowBatteryNotif(xDevice, false);
            }
        }else if (builtInCount > 0){
            SdmHandler.gLogger.putt("onBatteryLevel builtInCount: %d\n", builtInCount);

            callbacks.sendUpdateBuiltInBattery( address, batteryLevel);
        }
    }

    public void setBLEProcess(String address, int type){
        String strNote ="";
        // Any other type gives an empty note. The progress stage is always 3.
        switch( type){
            case 1: strNote = "Reading BLE Services...";     break;
            case 2: strNote = "Configuration...";           break;
        }
        MakeProgress(address, 3, strNote);
    }

    public void readUserData(String addr, int iOffset, int iLength, String strTag) {
        SdmHandler.gLogger.putt("DeviceHandler. readUserData[%s]: iOffset=%d, iLength:%d  strTag:%s\n",
                addr, iOffset, iLength, strTag );
        Message msg = Message.obtain(null,     148);
        Bundle bundle = new Bundle();
        bundle.putString("address", addr);
        bundle.putString("tag", strTag);
        bundle.putInt("offset", iOffset);
        bundle.putInt("length", iLength);

        msg.setData(bundle);
        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
            return;
        }

    }

    String scanModification(String sScannedText, Message msg, SioDevice device, boolean builtIn){
        String  sOutText = sScannedText;
        String  sDeviceName;

        // Clipping and filtering run before the device name and zero padding, so padding counts
        // the filtered length.
        sOutText = doClip(sOutText);
        sOutText = doFACfilter( sOutText);

        // With no device and builtIn false, only the clipped and filtered text comes back.
        if(device == null){
            if(builtIn){

                // For built-in readers, msg.arg1 carries the reader type used to look up the
                // display name.
                int iReader_Type = msg.arg1;

                BuiltInReaderManager m_builtInReaderManager = sdmHandler.getBuildInReaderManager();

                if(m_builtInReaderManager != null) {
                    sDeviceName = m_builtInReaderManager.getStringRepresentation(iReader_Type);
                    sOutText = doPostConnectionDeviceName(sOutText, sDeviceName);
                }
            }
        } else{
            sDeviceName = device.getDeviceName();
            sOutText = doPostConnectionDeviceName( sOutText, sDeviceName);

            int fixed_number_digits = device.getScannerParams().fixed_number_digits;

            StringBuilder sb = new StringBuilder();

            // Left-pads with zeros to the fixed width, so width 8 and "1234" give "00001234".
            // Longer text is not truncated, and a width of 0 or less adds nothing.
            if(fixed_number_digits > 0 && sOutText.length() < fixed_number_digits) {
                for (int i = 0, diffnum = fixed_number_digits - sOutText.length(); i < diffnum; i++) {
                    sb.append("0");
                }
            }
            sOutText = sb + sOutText;
            // Antenna handling runs after padding and takes the antenna from msg.arg2.
            sOutText = antennaPost( device, sOutText, msg.arg2);
        }

        return sOutText;

    }

    public void sendBleData(String address, String strCharacteristic, byte[] data, int wMode){
        Message msg = Message.obtain(null,     212);
        msg.arg1 = wMode;
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putByteArray("data", data);
        bundle.putString("characteristic",  strCharacteristic);
        msg.setData(bundle);

        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
            return;
        }
    }

    public int sendCommandBuiltIn(int iCnd, byte[] strParams) {
        int iResult = 1;

        BuiltInReaderManager m_builtInReaderManager = sdmHandler.getBuildInReaderManager();
        if(m_builtInReaderManager != null) {
            AbstractList<BuiltInScannerSettings> mBuiltInScannersSettings = sdmHandler.getBuiltInScannersSettingsList();

            int cnd_builtin = m_builtInReaderManager.CountBuildInReaderPresent();

            SdmHandler.gLogger.putt("DeviceHandler.sendCommandBuiltIn[%d]. cnd_builtin=%d\n", iCnd, cnd_builtin);

            if( cnd_builtin > 0){
                // Only the first built-in entry is checked. This assumes the settings list holds
                // at least as many entries as the reader count.
                int iBuiltInType = mBuiltInScannersSettings.get(0).builtin_type;

                SdmHandler.gLogger.putt("DeviceHandler.sendCommandBuiltIn.iBuiltInType=%d\n", iBuiltInType);
                switch(iBuiltInType){
                    // Only type 18 supports the write and returns 0. Every other case, including
                    // no manager or no reader, returns 1.
                    case 18:
                        m_builtInReaderManager.writeTagData(0, null, strParams);
                        iResult = 0;
                        break;
                    default:
                        iResult = 1;
                        break;
                }
            }


        }       // m_builtInReaderManager

       return iResult;
    }


    public int sendConstReadMode(String address, boolean bState) {      //rfid_constant_read
        SioDevice device = devListSingl.getDevice(address);

        if (device != null) {
            int curDeviceState = device.getDeviceState();

            // Return codes are 0 when sent, 4 when the device is not in state 3, and 21 when the
            // device is not in the list.
            if (curDeviceState == 3) {
                ScannerParams ScParams = device.getScannerParams();

                SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[%s]: %s. New CostRead=%B\n", address,  device.getDeviceName(), bState  );

                // The stored params are updated before setConstantRead sends the new mode.
                ScParams.rfid_constant_read = bState;
                SdmHandler.gLogger.putt("Before update scanner params2\n");
                devListSingl.UpdateScannerParameters(address, ScParams);
                sdmHandler.setConstantRead(address, bState);

            } else
                return 4;
        }else {
            return 21;
        }

        return 0;
    }

    public int sendConstReadModeBuiltIn(int builtInType, boolean bState) {      //rfid_constant_read

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor edit = sharedPref.edit();

        BuiltInReaderManager m_builtInReaderManager = sdmHandler.getBuildInReaderManager();
        if(m_builtInReaderManager != null) {
            AbstractList<BuiltInScannerSettings> mBuiltInScannersSettings = sdmHandler.getBuiltInScannersSettingsList();

            int cnd_builtin = m_builtInReaderManager.CountBuildInReaderPresent();
            int idx = -1;

            // Only the first cnd_builtin settings entries are searched. The matching index becomes
            // the preference key suffix, for example "pref_buildin_constant_read_mode1".
            for (int i = 0; i < cnd_builtin; i++) {
                if( builtInType == mBuiltInScannersSettings.get(i).builtin_type){
                    idx = i;
                    break;
                }
            }

            if(idx == -1)
                return 1;

            SdmHandler.gLogger.putt("DeviceHandler.doCModeCommand. cnd_builtin=%d\n", cnd_builtin);
            // The preference is saved before the built-in settings update and the mode command
            // that follow.
            edit.putBoolean("pref_buildin_constant_read_mode" + idx, bState);
            edit.apply();

            // Types 11, 9 and 16 skip updateBuiltInSettings but still get the mode command.
            switch(builtInType) {
                case 11:
                case 9:
                case 16:
                    break;
                default:
                    sdmHandler.updateBuiltInSettings(idx);
                    break;
            }

            m_builtInReaderManager.CModeCommand(idx, bState);

        }

        // Also returns 0 when no built-in manager exists.
        return 0;
    }

    public void sendConstantReadLocal(String address, int iEnable) {
        SdmHandler.gLogger.putt("DeviceHandler. sendLocalConstantRead[%s]: Enable=%d\n", address, iEnable);
        Message msg = Message.obtain(null,     1145);

        msg.arg1 = 0;
        msg.arg2 = iEnable;
        Bundle bundle = new Bundle();
        bundle.putString("address", address );
        msg.setData(bundle);
        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public int sendITagCmd(String address, int cmd, int param){
        SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] cmd:%d param:%d\n", address, cmd, param);

        SioDevice device = devListSingl.getDevice( address);
        if( device == null)
            return 0;
        ScannerParams ScParams = device.getScannerParams();

        switch( cmd) {
            case 2:
                // Command 2 is stored in auto_off_time and command 3 in rfid_reader_power, and
                // both are still sent to the device below.
                if( ScParams.auto_off_time != param) {
                    SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] Updated ALARM_SWITCH param:%d -> %d\n",
                            address, ScParams.auto_off_time, param );
                    ScParams.auto_off_time = param;

                    devListSingl.UpdateScannerParameters(address, ScParams);
                }
                break;
            case 5:
                if( ScParams.stream_monitor_time != param) {
                    SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] Updated BUTTON_ACTION param:%d -> %d\n",
                            address, ScParams.stream_monitor_time, param );
                    ScParams.stream_monitor_time = param;
                    devListSingl.UpdateScannerParameters(address, ScParams);
                }
                // Button action is stored only in the local scanner params and returns before the
                // message below is built, so it is never sent to the device; isITagDevice reads it
                // back from stream_monitor_time.
                return 0;
            case 3:
                if( ScParams.rfid_reader_power !=  param) {
                    SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] Updated WARNING_DISTANCE param:%d -> %d\n",
                            address, ScParams.rfid_reader_power, param );
                    ScParams.rfid_reader_power = param;
                    devListSingl.UpdateScannerParameters(address, ScParams);
                }
                break;
        }

        Message msg = Message.obtain(null,     183);
        Bundle bundle = new Bundle();
        bundle.putString("address", address );
        bundle.putInt("cmd", cmd);
        bundle.putInt("param", param);
        msg.setData(bundle);
        // Returns 1 only when not bound. An unknown address returns 0 without sending.
        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
            return 0;
        }

        return 1;
    }


    public int sendSetTime(String address) {

        SdmHandler.gLogger.putt("sendSetTime\n");

        SioDevice device = devListSingl.getDevice( address);

        if( device != null) {
            if( device.getDeviceState() != 3) {
                SdmHandler.gLogger.putt("Remote device is not connected. quit\n");
                return 4;
            }
            Message msg = Message.obtain(null,     124);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            msg.setData(bundle);

            // Returns 0 even when not bound and nothing was sent.
            if( bBounded)
                mBTServiceBinder.IncomingProc(msg);
        }else
        {
            SdmHandler.gLogger.putt("DeviceHandler. Device %s not found in list\n", address);
            return 21;
        }


        return 0;
    }




    public void sendStopSearching(String strAddr){
        Message msg = Message.obtain(null,     105);
        Bundle bundle = new Bundle();
        bundle.putString("address", strAddr);
        msg.setData(bundle);
        if( bBounded){
            mBTServiceBinder.IncomingProc(msg);
            return;
        }
    }

    public void setAutoReConnect(boolean newValue){
        bleHandler.setAutoReConnect(newValue);
    }


    public void setBLEState( String address, int newState)
    {
        SioDevice device;

        // On state 3 the connect is reported to the service before the state command is forwarded.
        if( newState == 3) {
            device = devListSingl.getDevice(address);

            if( device != null)
                SendConnectDisconnectToBTservice(device, 1);
        }

        SendCmdFromBLE( address, 113, newState, -1, null);
    }

    void setBleName(String address, String ble_name){
        SdmHandler.gLogger.putt("DeviceHandler. setBleName[%s], ble_name:%s\n", address, ble_name);

        Message msg = Message.obtain(null,     144);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("ble_name", ble_name);

        msg.setData(bundle);
        if( bBounded)
            mBTServiceBinder.IncomingProc(msg);

    } // SetBleName




} // DeviceHandler
