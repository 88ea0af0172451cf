package com.garrobex.serialdevicemanager.bluetoothspp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.BlueSnapSetup;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.sioutils.RS4ContactlessConfig;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceHandler {
    CallbacksSender callbacks;           // Callback interface for UI updates

    DeviceListSingleton devListSingl; // Singleton instance managing the list of discovered and connected devices
    
    // Handler for BLE-specific operations
    BleHandler bleHandler; // Handler responsible for BLE scanning, connection, and communication

    BluetoothService mBTServiceBinder;

    // BlueSnap setup parameters for scanner configuration
    BlueSnapSetup mBSSetup;

    // SDM handler - manages scanner communication and commands
    SdmHandler sdmHandler; // SDK-level handler for sending commands and managing scanner state
    // Accessor for SPP-specific device state
    SioDeviceAccessorSpp deviceAccessorSpp;

    // Reconnect logic
    Timer timerReconnect;          // Timer to attempt reconnection to last connected device
    TimerTask taskReconect;        // Task run by timerReconnect
    /**
     * This counter is incremented by each reconnect attempt and is never reset here.
     */
    int CountAttemptConnection = 0; // Reconnection attempt counter
    
    
    /**
     * This counter is cleared only by the bad-stack timer, 5 minutes after that timer is started.
     */
    int CoutAttemmptToCheckBTstck = 0;     // Counter for BT stack resets to avoid infinite reset loops
    Timer timerBadStack;               // Timer that resets CoutAttemmptToCheckBTstck after a delay
    TimerTask taskBadStack;            // Task that resets CoutAttemmptToCheckBTstck
    String strCurrentAddrReconnect;        // MAC address of the device currently being reconnected
    /**
     * This is a boxed Boolean. The if (bBounded) checks unbox it, so it must be assigned before
     * any command method runs, or those checks throw NullPointerException.
     */
    Boolean bBounded; // True after the BluetoothService has been bound

    
    // Indicates if the manager has been initialized and is ready to handle device commands
    boolean bInitFinished = false;
    
    // Enables or disables constant read for a device, with an optional beep.
    public void setConstantRead(String strAddr, boolean enable, boolean beep) {
        SdmHandler.gLogger.putt("DeviceHandler. setConstantRead[%s]: Enable=%B Beep=%B\n", strAddr, enable, beep);
        // arg1 is always 0. arg2 carries enable as 1 or 0, and the address and beep flag travel in
        // the bundle.
        Message msg = Message.obtain(null, 145);
        msg.arg1 = 0;
        msg.arg2 = enable ? 1 : 0;
        Bundle b = new Bundle();
        b.putString("address", strAddr);
        b.putBoolean("beep", beep);
        msg.setData(b);
        if (bBounded) {
            mBTServiceBinder.IncomingProc(msg);
        }
    }
    
    public void setDelayBleBlock(String strAddr, int val){
        bleHandler.setDelayBleBlock(strAddr, val);
    }
    
    /**
     * Sets whether a scanner is genuine based on name and device type checks.
     * Logs the result and applies it to the BLE device, the device state and the scanner handler.
     * 
     * @param strAddr Device MAC address
     */
    void setGenuineToScanner(String strAddr) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            String strNameToCheck = dev.getBleName();
            // An empty BLE name falls back to the device name. getBleName must not return null
            // here.
            if (strNameToCheck.length() == 0) {
                strNameToCheck = dev.getDeviceName();
            }
            int iDevType = dev.getDeviceType();
            boolean bGenuine = sdmHandler.isGenuine(strAddr, strNameToCheck, iDevType);

            LeDevice dLE =  deviceAccessorSpp.getBleDevice(dev);
            if (dLE != null) {
                dLE.setGenuine(strAddr, bGenuine);
            }
            SdmHandler.gLogger.putt("DeviceHandler.setGenuineToScanner. Addr=%s Name=%s type=%d bGenuine=%B\n", strAddr, strNameToCheck, iDevType, bGenuine);
            deviceAccessorSpp.setGenuine(dev, bGenuine);
            ScannerHandler scannerHandler = mBTServiceBinder.getScanner(strAddr);
            if (scannerHandler != null)
                scannerHandler.setGenuine(bGenuine);
        }
    }

    /**
     * Marks initialization as complete.
     */
    public void setInitFinished() {
        // The log shows the value before it is set, so a repeated call logs true.
        SdmHandler.gLogger.putt("DeviceHandler. setInitFinished [%B]\n", bInitFinished);
        bInitFinished = true;
    }

    public void setIsIgnoreScanMode(String strAddr, boolean bIgnore) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            // Only state 3 counts as connected here. In any other state the request is dropped and
            // only logged.
            if (dev.getDeviceState() != 3) {
                SdmHandler.gLogger.putt("DeviceHandler. setIsIgnoreScanMode device is not connected. quit\n");
                return;
            }

            SdmHandler.gLogger.putt("DeviceHandler. setIsIgnoreScanMode device addess [%s], bRawMode:%B\n", strAddr, bIgnore);
            Message msg = Message.obtain(null, 216);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putBoolean("isIgnore", bIgnore);
            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Sets the keyboard mode; any value above 0 enables it.
     * 
     * @param strAddr Device MAC address
     * @param val Keyboard mode value
     * @return 4 if the device or its scanner params are missing, 0 otherwise
     */
    public int	setKeyboardMode(String strAddr, int val) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            ScannerParams spars = dev.getScannerParams();
            if (spars == null) {
                SdmHandler.gLogger.putt("DeviceHandler.scanParams is null\n");
                return 4;
            }
            // Any value above 0 enables keyboard mode locally, so 0 and negative values disable
            // it. The unchanged val is still sent to the service as "mode".
            spars.keyboard_mode = val>0;
            devListSingl.setKeyboardMode(strAddr, val>0);

            SdmHandler.gLogger.putt("DeviceHandler.setKeyboardMode (%d)\n", val);
            Message msg = Message.obtain(null, 214);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putInt("mode", val);
            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
            return 0;
        }
        // An unknown address returns 4, the same code as missing scanner params. The return is 0
        // even when the service is not bound and nothing is sent.
        return 4;
    }
    /**
     * Sets or resets the RTS (Request to Send) line of a serial device.
     * Returns 0 if the command was passed to the BT service, 1 if the service is not bound.
     * 
     */
    public int setRTSline(String strAddr, int on_off, int duration) {
        SdmHandler.gLogger.putt("DeviceHandler. setRTSline[%s]\n", strAddr);
        Message msg = Message.obtain(null, 182);
        Bundle b = new Bundle();
        b.putString("address", strAddr);
        b.putInt("cmd", on_off);
        b.putInt("ms", duration);

        msg.setData(b);
        // This is the only command method that reports whether the message reached the service: 0
        // when sent, 1 when unbound.
        if (bBounded) {
            mBTServiceBinder.IncomingProc(msg);
            return 0;
        }
        return 1;
    }

    public void setRawModeScanner(String strAddr) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            // Only state 3 counts as connected here. In any other state nothing is sent.
            if (dev.getDeviceState() != 3) {
                SdmHandler.gLogger.putt("DeviceHandler. Remote device is not connected. quit\n");
                return;
            }

            // The raw mode sent is the device's stored value; this method does not change it.
            boolean bRawMode = dev.getRawMode();
            SdmHandler.gLogger.putt("DeviceHandler. setRawModeScanner device addess [%s], bRawMode:%B\n", strAddr, bRawMode);
            Message msg = Message.obtain(null, 152);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putBoolean("rawmode", bRawMode);
            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Applies all scanner configuration settings from the device's stored ScannerParams.
     * Sends the parameters to the scanner through the binder, including RFID, battery,
     * formatting, and connection mode settings.
     * 
     * @param strAddr Device MAC address
     */
    public void setScannerSettings(String strAddr) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            ScannerParams spars = dev.getScannerParams();
            if (spars == null) {
                SdmHandler.gLogger.putt("DeviceHandler.scanParams is null\n");
               return;
            }
            boolean bLE = false;
            if (dev.getDeviceType() == 2) {
                // The stored delay_ble_block is multiplied by 10 before it is passed on; for
                // example, 5 becomes 50.
                setDelayBleBlock(strAddr, spars.delay_ble_block * 10);
                bLE = true;
            }
            int scannerType = ScannerHandler.detectScannerType(dev.getDeviceName(), bLE, dev.getBleServiceType());


            // BlueSnap setup is sent only for scanner type 104 while mBSmode is non-zero. mBSmode
            // is then cleared, so later calls skip it until it is set again.
            if ((mBSSetup.mBSmode != 0) && (scannerType == 104)){
                setupBluesnap(strAddr);
                MakeProgress(strAddr, 5, "");
                mBSSetup.mBSmode = 0;
            }
            int iBleServiceType = dev.getScannerParams().bleServiceType;
            SdmHandler.gLogger.putt("DeviceHandler.setScannerSettings\n");
            Message msg = Message.obtain(null, 120);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putBoolean("rfid_constant_read", spars.rfid_constant_read);
            b.putBoolean("rfid_rssi_post", spars.rfid_rssi_post);
            b.putBoolean("show_batt", spars.show_batt);
            b.putInt("rfid_scanning_time", spars.rfid_scanning_time);
            b.putInt("rfid_interval_time", spars.rfid_interval_time);
            b.putInt("rfid_reader_power", spars.rfid_reader_power);
            b.putString("rfid_scanfob_nfc_mode", spars.rfid_scanfob_nfc_mode);
            b.putString("epc_posting_format", spars.epc_posting_format);
            b.putString("pc_posting_format", spars.pc_posting_format);
            b.putString("crc_posting_format", spars.crc_posting_format);
            b.putString("byte_order_post", spars.byteOrderPost);
            b.putString("tid_posting_format", spars.tid_posting_format);
            b.putString("utidu_posting_format", spars.utidu_posting_format);
            b.putString("userdata_posting_format", spars.userdata_posting_format);
            b.putString("write_id_format", spars.write_id_format);
            b.putString("userdata_size", spars.userdata_size);
            b.putString("tag_type", spars.tag_type);
            b.putString("rfid_delimiter", spars.rfid_delimiter);
            b.putInt("start_byte", spars.iStartByte);
            b.putInt("action_byte", spars.iActionByte);
            b.putBoolean("beep", spars.bBeep);
            b.putBoolean("batch_mode", spars.batch_mode);
            b.putBoolean("autoclear_batch", spars.autoclear_batch);
            b.putBoolean("setup_time", spars.setup_time);
            b.putBoolean("raw_mode", spars.bRawMode);
            b.putBoolean("rs4_ble_mode", spars.RS4BLEMode);
            b.putInt("packet_by_timer", spars.packet_by_timer);
            b.putInt("auto_off_time", spars.auto_off_time);
            b.putString("utidu_posting_format", spars.utidu_posting_format);
            b.putString("rs4_pacs_credential_format", spars.RS4PACSCredentialFormat);
            b.putInt("fixed_number_digits", spars.fixed_number_digits);
            b.putInt("antennas", spars.antennas);
            b.putInt("watch_dog_timer", spars.watch_dog_timer);
            b.putInt("bleServiceType", iBleServiceType);
            b.putInt("id_bit_count", spars.id_bit_count);
            b.putBoolean("nf4_fac_post", spars.nf4_fac_post);
            b.putBoolean("bGroup", spars.bGroup);
            b.putString("scanner_working_mode", spars.scanner_working_mode);
            b.putInt("need_to_read_ble_name", spars.iNeed_to_read_ble_name);
            b.putBoolean("id_bit_count_side", spars.id_bit_count_side);
            b.putBoolean("show_tech_info", spars.show_tech_info);
            b.putBoolean("keyboard_mode", spars.keyboard_mode);
            b.putInt("nf4_search_tag_delay", spars.nf4_search_tag_delay);
            
            msg.setData(b);
            if (bBounded) {
                // Type 104 gets no progress UI and no setup timer; all other types get both before
                // the parameters are sent.
                if (scannerType != 104) {
                    String strMessage = String.format("Setup: %s", dev.getDeviceName());
                    callbacks.ShowProgress(strAddr, 3, "Configuration", strMessage);
                    callbacks.onScannerSetupStart(dev.getDeviceAddr(), dev.getDeviceName());
                    callbacks.ProgressMessage(strAddr, 3, 0, "Configuration", strMessage);

                    // The setup timer is stopped before it is started, so repeated calls for one
                    // address leave a single timer running.
                    stopSetupTimer(dev.getDeviceAddr());
                    startSetupDeviceTimer(dev.getDeviceAddr());
                }
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Sends the show-battery setting from the device's ScannerParams to the scanner.
     * 
     * @param strAddr Device MAC address
     */
    public void setShowBattery(String strAddr) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            ScannerParams spars = dev.getScannerParams();
            if (spars == null) {
                SdmHandler.gLogger.putt("DeviceHandler.scanParams is null\n");
                return;
            }

            SdmHandler.gLogger.putt("DeviceHandler.setShowBattery\n");
            Message msg = Message.obtain(null, 108);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putBoolean("show_batt", spars.show_batt);

            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Sets whether the scanner settings menu is opened or closed.
     * Controls whether data posting is enabled or disabled based on settings UI visibility.
     * 
     * @param strAddr Device MAC address
     */
    public void settingsOpened(String strAddr, boolean bOpened) {
        ScannerHandler sh = mBTServiceBinder.getScanner(strAddr);
        if (sh != null) {
            SdmHandler.gLogger.putt("DeviceHandler.settingsOpened: %s = %B\n", strAddr, bOpened);
            // Posting of scanned data is turned off while the settings are open and back on when
            // they close. Nothing happens if no scanner is registered for the address.
            sh.setPostingData(!bOpened);
        }
    }

    /**
     * Sends BlueSnap setup parameters (remote address, PIN, auto-connect and
     * authentication) to the device via the binder.
     * 
     * @param strAddr Device MAC address
     */
    public void setupBluesnap(String strAddr) {
        SdmHandler.gLogger.putt("DeviceHandler.setupBluesnap\n");
        Message msg = Message.obtain(null, 155);
        Bundle b = new Bundle();
        b.putString("address", strAddr);
        // Colons are stripped from the remote address; for example, 00:11:22:33:44:55 is sent as
        // 001122334455.
        b.putString("remote_addr", mBSSetup.m_strBsRemoteAddr.replace(":", ""));
        b.putString("pin", mBSSetup.m_strBsPin);
        b.putBoolean("auto_connect", mBSSetup.m_bBsAutoConnect);
        b.putBoolean("authen", mBSSetup.m_bBsAuthen);
  
        msg.setData(b);
        if (bBounded) {
            mBTServiceBinder.IncomingProc(msg);
        }
    }
    
    /**
     * Sends a generic dialog display command to the UI.
     * 
     * @param text Text message to display in the dialog
     */
    public void showDialog(String text){
        if (callbacks != null) {
            callbacks.onShowDialog(text, 0);
        }
    }
    void showGenuineWarning(final SioDevice dev){
        // The check and any warning run on the main looper, whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Check if the device is not genuine and show a warning
            if (dev != null) {
                String strAddr =  dev.getDeviceAddr();
                String strNameToCheck =  dev.getDeviceName();
                int devType =  dev.getDeviceType();

                // Devices of type 5 are never checked and never get the warning.
                if (devType  != 5) {

                    int scannerType = ScannerHandler.detectScannerType(strNameToCheck, true, dev.getBleServiceType());

                    // Type 2 devices are checked by their BLE name unless the scanner type is 21
                    // or 41; those, like all other types, use the device name.
                    if (devType == 2
                            && scannerType != 21
                            && scannerType != 41) {
                        strNameToCheck =  dev.getBleName();
                    }
                    SdmHandler.gLogger.putt("STATE_CONNECTED.genuinename: %s\n", strNameToCheck);
                    // Scanner type 1 is only checked once its setup is done
                    if (((scannerType != 1) || dev.getSetupDone()) && !sdmHandler.isGenuine(strAddr, strNameToCheck, devType)) {
                        String strWarning = "Avoid this dialog by using SerialDeviceManager with genuine Scanfob® or idChamp brand scanner or get SerialDeviceManager license to use with any scanner.";
                        SdmHandler.gLogger.putt("%s\n", strWarning);
                        if (DeviceManagerActivity.m()) {
                            callbacks.showWarning(strWarning, 5000);
                        }
                        else {
                            showWarningWithAutoDismiss(strWarning, 5000);
                        }
                    }
                }
            }
        });


    }
    /**
     * Triggers a toast message on the UI layer through the callback interface.
     * 
     * @param name Title or category of the toast
     * @param text Message text to display
     */
    public void showToast(String name, String text){

        if (callbacks != null) {
            callbacks.onScannerToast(text, name);
        }
    }

    /**
     * Starts a timer for BT stack issues.
     * After 5 minutes the timer stops itself and resets the BT stack check counter.
     * 
     * @param strAddr Address of the device associated with the BT issue
     */
    void startBadStackTimer(final String strAddr) {
        stopBadStackTimer();

        SdmHandler.gLogger.putt("DeviceHandler. startBadStackTimer (%s)\n", strAddr);
        taskBadStack = new TimerTask() {
            @Override
            public void run() {
                stopBadStackTimer();
                new Handler(Looper.getMainLooper()).post(() -> {
                    SdmHandler.gLogger.putt("startBadStacktTimer.run\n");
                        // The reset is posted to the main looper because startReconecTimer
                        // increments this counter on the main looper too, so the counter is only
                        // ever changed on one thread.
                        CoutAttemmptToCheckBTstck = 0;
                });
            }
        };
        timerBadStack = new Timer();
        // The 5-minute value is both the delay and the period, but run() stops the timer first, so
        // each start gives one reset, 5 minutes later. Calling startBadStackTimer again restarts
        // the wait because it stops the previous timer.
        timerBadStack.schedule(taskBadStack, 5 * 60 * 1000, 5 * 60 * 1000); // 5 min
    }

    /**
     * Starts a timer to send the first configuration command to a device.
     * If required, accounts for delays in reading BleName via user dialog.
     * 
     * @param Address MAC address of the device
     * @param period The delay in milliseconds before sending the first command
     * @param bNeedBleName Whether the BleName needs to be read for proper scanner detection
     */
    public void startFirstCommand(String Address, int period, boolean bNeedBleName) {
        SdmHandler.gLogger.putt("startFirstCommand[%d].\n", period);
        stopFirstCommandTimers();
        SioDevice dev = devListSingl.getDevice(Address);
        // The device is not null-checked on this branch, so when bNeedBleName is set and X is
        // non-null, the address must already be in the device list.
        if(bNeedBleName && DeviceManagerActivity.X!=null) {
            String bleName = dev.getBleName();
            String devName = dev.getDeviceName();


            SdmHandler.gLogger.putt("startFirstCommand.getNeedBleName: %d\n", dev.getNeedBleName());
            // A matching BLE name prefix renames the device to the attached-device name before the
            // timer starts. A CF-RU5103 or BlueSnap RTS device keeps its name.
            if (bleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[12]) && !ScannerHandler.isDeviceCfRu5103(devName)) {
                updateDeviceWithNewName(dev, ConstantsSdm.BlE_ATTACHED_DEVICE[2]);
                startFirstCommandTimer(Address, period, 20000);
            }
            else if (bleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[13]) && !ScannerHandler.isDeviceBlueSnapRTS(devName)) {
                updateDeviceWithNewName(dev, ConstantsSdm.BlE_ATTACHED_DEVICE[3]);
                startFirstCommandTimer(Address, period, 20000);
            }

            else if(ScannerHandler.isDeviceDB9(devName) && SdmHandler.isShowUI && DeviceManagerActivity.X!=null && dev.getNeedBleName() <= 3) {
                    // The no-argument Handler binds to the calling thread's Looper, so this branch
                    // must run on a thread that has one.
                    Handler handler = new Handler();
                    Runnable r = () -> ChoiceBLEAttachedDeviceType(dev, period);
                    handler.postDelayed(r, 20);
            }

            else  {
                startFirstCommandTimer(Address, period, 20000);
            }
        }
        else {
            startFirstCommandTimer(Address, period, 20000);
        }
    }
    /**
     * Starts a timer that sends the first scanner configuration command after a delay.
     * Also applies the genuine check result to the scanner.
     * 
     * @param Address MAC address of the device
     * @param period Initial delay in milliseconds before the first command is sent
     *  @param delay the repeat delay
     */
    void startFirstCommandTimer(final String Address, int period, int delay) {
        SdmHandler.gLogger.putt("startFirstCommandTimer (%s)\n", Address);
        SioDevice dev = devListSingl.getDevice(Address);
        if (dev != null) {

            // The genuine result is applied before any configuration is sent.
            setGenuineToScanner(Address);

            // The task keeps firing every delay ms until the device is in state 3. Then it cancels
            // itself and its timer and sends the settings once. While the device stays in another
            // state it keeps retrying.
            TimerTask taskFirstCommand = new TimerTask() {
                @Override
                public void run() {
                    SioDevice dev = devListSingl.getDevice(Address);

                    if ((dev != null) && (dev.getDeviceState() == 3)) {
                        String strName = dev.getDeviceName();
                        // DEX devices are switched to raw mode before the settings are sent.
                        if (ScannerHandler.isDeviceDEX(strName)) {
                            SdmHandler.gLogger.putt("startFirstCommandTimer.Set RawMode for DEX [%s] %s\n",dev.getDeviceAddr(),strName);
                            sdmHandler.setRawMode(Address,true);
                        }
                        TimerTask task = deviceAccessorSpp.getTaskTimer(dev);
                        Timer timer = deviceAccessorSpp.getTimerFirst(dev);
                        SdmHandler.gLogger.putt("send First command for device [%s] %s\n",Address,strName);

                        if (task != null) {
                            SdmHandler.gLogger.putt("taskFirstCommand.cancel()\n");
                            task.cancel();
                            deviceAccessorSpp.setTaskTimer(dev, null);
                        }
                        if (timer != null) {
                            SdmHandler.gLogger.putt("timerFirstCommand.cancel()\n");
                            timer.cancel();
                            deviceAccessorSpp.setTimerFirst(dev, null);
                        }
                        // Group settings are merged into the device before setScannerSettings
                        // reads its ScannerParams, so they are included in the parameters sent.
                        devListSingl.updateWithGroupSettings(dev);
                        setScannerSettings(Address);
                    }
                }
            };
            // The task and timer are stored on the device so the running task can find them and
            // cancel them after its first successful run.
            deviceAccessorSpp.setTaskTimer(dev, taskFirstCommand);
            Timer timerFirstCommand = new Timer();
            timerFirstCommand.scheduleAtFixedRate(taskFirstCommand, period, delay);

            deviceAccessorSpp.setTimerFirst(dev, timerFirstCommand);
        }
    }

    /**
     * Starts an RS4 contactless configuration command for the specified device.
     * Sends the configuration data to the device using an IPC message.
     * 
     * @param strAddr Bluetooth address of the target device
     * @param cfg Contactless configuration data to send to the device
     */
    public void startRS4ContactlessConfig(String strAddr, RS4ContactlessConfig cfg) {

        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            SdmHandler.gLogger.putt("DeviceHandler.startRS4ContactlessConfig\n");
            Message msg = Message.obtain(null, 164);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            b.putSerializable("rs4_contactless_config",  cfg);
            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Requests the current RS4 contactless configuration from the specified device.
     * Sends a read request using an IPC message to retrieve the current settings.
     * 
     * @param strAddr Bluetooth address of the target device
     */
    public void startRS4ContactlessConfigReading(String strAddr) {
        SioDevice dev = devListSingl.getDevice(strAddr);
        if (dev != null) {
            SdmHandler.gLogger.putt("DeviceHandler.startRS4ContactlessConfigReading\n");
            Message msg = Message.obtain(null, 165);
            Bundle b = new Bundle();
            b.putString("address", strAddr);
            msg.setData(b);
            if (bBounded) {
                mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Starts a timer that attempts to reconnect to the specified device.
     * @param addr MAC address of the device to attempt to reconnect to.
     */
    void startReconecTimer(final String addr) {
        // Any earlier reconnect timer is cancelled first, so at most one reconnect timer is
        // pending and only the latest address is retried.
        stopReconecTimer();

        SdmHandler.gLogger.putt("DeviceHandler. startReconnectdTimer (%s)\n", addr);
        taskReconect = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The timer is cancelled on the first tick that reaches the main looper, so
                    // each start normally makes one attempt, 500 ms after the start. A second tick
                    // can only slip in if the main looper is held up past the 2000 ms period.
                    stopReconecTimer();
                    SdmHandler.gLogger.putt("startReconnectTimer.run\n");
                    CountAttemptConnection++;
                    // This counter is only cleared by the bad-stack timer, so it counts attempts
                    // across all reconnect timers until that reset runs.
                    CoutAttemmptToCheckBTstck++;
                    // The address is recorded before the attempt, even if the device is no longer
                    // in the list.
                    strCurrentAddrReconnect = addr;
                    SioDevice dev = devListSingl.getDevice(addr);
                    // An address that has left the device list is skipped, but it still counts
                    // toward both counters.
                    if (dev != null) {
                        SdmSingleton.getInstance().connectDisconnect(1, dev);
                    }
                });
            }
        };
        timerReconnect = new Timer();
        timerReconnect.schedule(taskReconect, 500, 2000);
    }

}
