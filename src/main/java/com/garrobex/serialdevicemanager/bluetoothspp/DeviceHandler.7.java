package com.garrobex.serialdevicemanager.bluetoothspp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the per-device timers (setup timeout, stream monitor, auto reconnect, first command) and
 * forwards write and command requests to the Bluetooth service as Messages carrying a Bundle.
 */
public class DeviceHandler
{
    Context context;
    SdmHandler sdmHandler;
    BluetoothService mBTServiceBinder;
    DeviceListSingleton devListSingl;
    SioDeviceAccessorSpp deviceAccessorSpp;

    CallbacksSender callbacks;
    /**
     * This gates every request sent to mBTServiceBinder.IncomingProc. Requests made while it is
     * false are not queued.
     */
    Boolean bBounded;

    TimerTask taskReconect;
    Timer timerReconnect;
    String HeartbeatTag;

    TimerTask taskBadStack;
    Timer timerBadStack;

    void startSetupDeviceTimer(final String _Address)
    {
        SdmHandler.gLogger.putt("startSetupDeviceTimer (%s)\n", _Address);
        SioDevice device = devListSingl.getDevice(_Address);
        if (device != null)
        {
            TimerTask taskDeviceSetup = new TimerTask()
            {
                public final String Address = _Address;

                @Override
                public void run()
                {
                    SdmHandler.gLogger.putt("startSetupDeviceTimer.run() (%s)\n", Address);

                    // The device is looked up again because it may have been removed from the list
                    // while the timer was pending.
                    SioDevice device = devListSingl.getDevice(Address);
                    if (device != null)
                    {
                        stopSetup(Address);
                    }
                }
            };
            // The task and timer are stored on the device so that stopSetupTimer can cancel them
            // by address later.
            deviceAccessorSpp.setTaskDeviceSetup(device, taskDeviceSetup);

            Timer timerDeviceSetup = new Timer();
            // If this timer is not cancelled through stopSetupTimer within 8000 ms, stopSetup
            // reports the setup as failed and disconnects the device.
            timerDeviceSetup.schedule(taskDeviceSetup, 8000); // 8 seconds
            deviceAccessorSpp.setTimerDeviceSetup(device, timerDeviceSetup);
        }
    }

    void startStreamMonitorTimer(final String _Address)
    {
        SioDevice device = devListSingl.getDevice(_Address);
        if (device != null)
        {
            // The period is stream_monitor_time times 5000 ms. For example, a value of 2 gives a
            // first check after 10000 ms and then one every 10000 ms. A value of zero or below
            // leaves the monitor unscheduled.
            int Timer = device.getScannerParams().stream_monitor_time * 1000 * 5;

            SdmHandler.gLogger.putt("StartStreamMonitorTimer[%s] Timer:%d\n", _Address, Timer);

            if (Timer > 0)
            {
                TimerTask taskStreamMonitot = new TimerTask()
                {
                    public final String Address = _Address;

                    @Override
                    public void run()
                    {
                        SdmHandler.gLogger.putt("StartStreamMonitor.run() (%s)\n", Address);

                        SioDevice device = devListSingl.getDevice(Address);
                        if (device != null)
                        {
                            boolean bNeedDisconnect;

                            // The monitor cancels its own timer first, so each armed monitor acts
                            // at most once per start.
                            stopStreamMonitorTimer(Address);

                            // stream_monitor_time is read again because it may have been set to
                            // zero since the timer was armed. An empty HeartbeatTag also means no
                            // disconnect.
                            bNeedDisconnect = HeartbeatTag.length() > 0 && device.getScannerParams().stream_monitor_time > 0;

                            SdmHandler.gLogger.putt("bNeedDisconnect:%B\n", bNeedDisconnect);

                            if (bNeedDisconnect)
                            {
                                deviceAccessorSpp.setStreamMonitorState(device, 0);
                                // Only a device in state 3, logged as connected, is disconnected.
                                // In any other state the monitor state stays at 0.
                                if (device.getDeviceState() == 3)
                                {
                                    SdmHandler.gLogger.putt("StartStreamMonitor.run() (%s) Connected\n", Address);
                                    // The timer runs on its own thread, so the callback is posted
                                    // to the main looper.
                                    new Handler(Looper.getMainLooper()).post(() ->
                                    {
                                        CallbacksSender.getInstance().onDataStreamMonitorState(Address, 0);
                                    });
                                    // State 4 is set before disconnect so that it is already in
                                    // place when the disconnect is processed.
                                    deviceAccessorSpp.setStreamMonitorState(device, 4);
                                    sdmHandler.disconnect(Address);
                                }
                            }
                            else
                            {
                                // With monitoring not required, the state goes to 3 instead of
                                // disconnecting.
                                deviceAccessorSpp.setStreamMonitorState(device, 3);
                            }
                        }
                    }
                };
                deviceAccessorSpp.setTaskStreamMonitor(device, taskStreamMonitot);
                Timer timerStreamMonitor = new Timer();
                timerStreamMonitor.scheduleAtFixedRate(taskStreamMonitot, Timer, Timer);
                deviceAccessorSpp.setTimerStreamMonitor(device, timerStreamMonitor);
            }
        }
    }

    void stopAutoReconnectTimer(String _Address)
    {
        SioDevice device = devListSingl.getDevice(_Address);

        // Only type 1 devices have their reconnect timer cancelled here. stopAutoReconnectTimers
        // cancels them for every device in the list.
        if (device != null && device.getDeviceType() == 1)
        {
            Object[] logData = new Object[]{_Address, device.getDeviceName()};

            TimerTask taskReconnect = deviceAccessorSpp.getTaskAutoReconnect(device);
            Timer timerReconnect = deviceAccessorSpp.getTimerAutoReconnect(device);

            SdmHandler.gLogger.putt("stopAutoReconnectTimer [%s] %s\n", logData);

            // Cancelled tasks and timers are cleared on the device, so a second call does nothing.
            if (taskReconnect != null)
            {
                SdmHandler.gLogger.putt("taskAutoReconnect.cancel()\n");
                taskReconnect.cancel();
                taskReconnect = null;
                deviceAccessorSpp.setTaskAutoReconnect(device, taskReconnect);
            }

            if (timerReconnect != null)
            {
                SdmHandler.gLogger.putt("timerAutoReconnect.cancel()\n");
                timerReconnect.cancel();
                timerReconnect = null;
                deviceAccessorSpp.setTimerAutoReconnect(device, timerReconnect);
            }
        }
    }

    void stopAutoReconnectTimers()
    {
        SdmHandler.gLogger.putt("stopAutoReconnectTimers\n");

        if (devListSingl != null)
        {
            AbstractCollection<SioDevice> Devices = devListSingl.getDeviceList();
            if (Devices != null)
            {
                for (SioDevice device : Devices)
                {
                    TimerTask taskReconect = deviceAccessorSpp.getTaskAutoReconnect(device);
                    Timer timerReconnect = deviceAccessorSpp.getTimerAutoReconnect(device);

                    if (taskReconect != null)
                    {
                        SdmHandler.gLogger.putt("taskAutoReconnect.cancel()\n");
                        taskReconect.cancel();
                        taskReconect = null;
                        deviceAccessorSpp.setTaskAutoReconnect(device, taskReconect);

                    }

                    if (timerReconnect != null)
                    {
                        SdmHandler.gLogger.putt("timerAutoReconnect.cancel()\n");
                        timerReconnect.cancel();
                        timerReconnect = null;
                        deviceAccessorSpp.setTimerAutoReconnect(device, timerReconnect);
                    }
                }
            }
        }
    }

    void stopBadStackTimer()
    {
        SdmHandler.gLogger.putt("DeviceHandler. stopBadStackTimer\n");
        // This relies on taskBadStack and timerBadStack always being set together, since only the
        // task is checked for null.
        if (taskBadStack != null)
        {
            taskBadStack.cancel();
            timerBadStack.cancel();

            taskBadStack = null;
            timerBadStack = null;
        }
    }

    void stopFirstCommandTimers()
    {
        SdmHandler.gLogger.putt("stopFirstCommandTimer\n");

        if (devListSingl != null)
        {
            AbstractCollection<SioDevice> Devices = devListSingl.getDeviceList();
            if (Devices != null)
            {
                for (SioDevice device : Devices)
                {
                    TimerTask taskFirstCommand = deviceAccessorSpp.getTaskTimer(device);
                    Timer timerFirstCommand = deviceAccessorSpp.getTimerFirst(device);

                    if (taskFirstCommand != null)
                    {
                        SdmHandler.gLogger.putt("taskFirstCommand.cancel()\n");
                        taskFirstCommand.cancel();
                        taskFirstCommand = null;
                        deviceAccessorSpp.setTaskTimer(device, taskFirstCommand);
                    }

                    if (timerFirstCommand != null)
                    {
                        SdmHandler.gLogger.putt("timerFirstCommand.cancel()\n");
                        timerFirstCommand.cancel();
                        timerFirstCommand = null;
                        deviceAccessorSpp.setTimerFirst(device, timerFirstCommand);
                    }
                }
            }
        }
    }

    void stopReconecTimer()
    {
        SdmHandler.gLogger.putt("DeviceHandler. stopReconecTimer\n");
        if (taskReconect != null)
        {
            taskReconect.cancel();
            timerReconnect.cancel();

            taskReconect = null;
            timerReconnect = null;
        }
    }

    public void stopSetup(final String _Address)
    {
        SdmHandler.gLogger.putt("stopSetup %s\n", _Address);
        // The pending timeout is cancelled first, so it cannot fire and report a second failure
        // after this one.
        stopSetupTimer(_Address);

        SioDevice device = devListSingl.getDevice(_Address);
        // With an unknown address, the failure callback is skipped, but the progress is still
        // hidden and the disconnect is still requested.
        if (device != null)
        {
            callbacks.onScannerSetupFailed(device.getDeviceAddr(), device.getDeviceName());
        }

        callbacks.HideProgress(_Address, 3);

        CallbacksSender.getInstance().ProgressMessage(_Address, 3, 2, "", "");

        if (sdmHandler != null)
        {
            sdmHandler.disconnect(_Address);
        }
    }

    void stopSetupTimer(String _Address)
    {
        SdmHandler.gLogger.putt("stopSetupTimer %s\n", _Address);
        SioDevice device = devListSingl.getDevice(_Address);
        if (device != null)
        {

            Object[] logData = new Object[]{_Address, device.getDeviceName()};
            TimerTask taskSetup = deviceAccessorSpp.getTaskSetup(device);
            Timer timerSetup = deviceAccessorSpp.getTimerDeviceSetup(device);

            SdmHandler.gLogger.putt("stopSetupTimer [%s] %s\n", logData);

            if (taskSetup != null)
            {
                SdmHandler.gLogger.putt("taskSetup.cancel()\n");
                taskSetup.cancel();
                taskSetup = null;
                deviceAccessorSpp.setTaskDeviceSetup(device, taskSetup);
            }

            if (timerSetup != null)
            {
                SdmHandler.gLogger.putt("timerSetup.cancel()\n");
                timerSetup.cancel();
                timerSetup = null;
                deviceAccessorSpp.setTimerDeviceSetup(device, timerSetup);
            }

        }
    }

    void stopSetupTimers()
    {
        SdmHandler.gLogger.putt("stopSetupTimers\n");

        if (devListSingl != null)
        {
            AbstractCollection<SioDevice> Devices = devListSingl.getDeviceList();
            if (Devices != null)
            {
                for (SioDevice device : Devices)
                {
                    TimerTask taskSetup = deviceAccessorSpp.getTaskStreamMonitor(device);
                    Timer timerSetup = deviceAccessorSpp.getTimerStreamMonitor(device);

                    if (taskSetup != null)
                    {
                        SdmHandler.gLogger.putt("taskSetup.cancel()\n");
                        taskSetup.cancel();

                        taskSetup = null;
                        deviceAccessorSpp.setTaskDeviceSetup(device, taskSetup);
                    }

                    if (timerSetup != null)
                    {
                        SdmHandler.gLogger.putt("timerSetup.cancel()\n");
                        timerSetup.cancel();

                        timerSetup = null;
                        deviceAccessorSpp.setTimerDeviceSetup(device, timerSetup);
                    }
                }
            }
        }
    }

    void stopStreamMonitorTimer(String _Address)
    {
        SioDevice device = devListSingl.getDevice(_Address);

        if (device != null)
        {
            Object[] logData = new Object[]{_Address, device.getDeviceName()};

            TimerTask taskStreamMonitor = deviceAccessorSpp.getTaskStreamMonitor(device);
            Timer timerStreamMonitor = deviceAccessorSpp.getTimerStreamMonitor(device);

            SdmHandler.gLogger.putt("stopStreamMonitorTimer [%s] %s\n", logData);

            if (taskStreamMonitor != null)
            {
                SdmHandler.gLogger.putt("taskStreamMonitor.cancel()\n");
                taskStreamMonitor.cancel();
                taskStreamMonitor = null;
                deviceAccessorSpp.setTaskStreamMonitor(device, taskStreamMonitor);
            }

            if (timerStreamMonitor != null)
            {
                SdmHandler.gLogger.putt("timerStreamMonitor.cancel()\n");
                timerStreamMonitor.cancel();
                timerStreamMonitor = null;
                deviceAccessorSpp.setTimerStreamMonitor(device, timerStreamMonitor);
            }
        }
    }

    void stopStreamMonitorTimers()
    {
        SdmHandler.gLogger.putt("stopStreamMonitorTimers\n");

        if (devListSingl != null)
        {
            AbstractCollection<SioDevice> Devices = devListSingl.getDeviceList();
            if (Devices != null)
            {
                for (SioDevice device : Devices)
                {
                    TimerTask taskStreamMonitor = deviceAccessorSpp.getTaskStreamMonitor(device);
                    Timer timerStreamMonitor = deviceAccessorSpp.getTimerStreamMonitor(device);

                    if (taskStreamMonitor != null)
                    {
                        SdmHandler.gLogger.putt("taskStreamMonitor.cancel()\n");
                        taskStreamMonitor.cancel();

                        taskStreamMonitor = null;
                        deviceAccessorSpp.setTaskStreamMonitor(device, taskStreamMonitor);
                    }

                    if (timerStreamMonitor != null)
                    {
                        SdmHandler.gLogger.putt("timerStreamMonitor.cancel()\n");
                        timerStreamMonitor.cancel();

                        timerStreamMonitor = null;
                        deviceAccessorSpp.setTimerStreamMonitor(device, timerStreamMonitor);
                    }
                }
            }
        }
    }

    public void stopWriteEPC(final String _Address)
    {
        SdmHandler.gLogger.putt("DeviceHandler. MESSAGE_TIMEOUT_WRITE_EPC[%s]\n", _Address);

        Message msg = Message.obtain(null, 157);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        msg.setData(bundle);
        // bBounded is a Boolean, so it must be assigned before this point or unboxing throws
        // NullPointerException. When it is false, the message is dropped without notice.
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void updateDeviceInBtService(String _Address, String _name, String ble_name)
    {
        Message msg = Message.obtain(null, 160);
        Bundle extras = new Bundle();
        extras.putString("address", _Address);
        extras.putString("name", _name);
        extras.putString("ble_name", ble_name);
        msg.setData(extras);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    void updateDeviceWithNewName(SioDevice _device, String _newName)
    {
        SdmHandler.gLogger.putt("updateDeviceWithNewName: addr:%s old name: %s  new_name: %s\n", _device.getDeviceAddr(), _device.getDeviceName(), _newName);

        deviceAccessorSpp.setDeviceName(_device, _newName);

        // The name is set on the device first, so that both this update and the service update
        // below carry the new name.
        devListSingl.updateDeviceMainValue(_device);  // update Android part of device's struct

        updateDeviceInBtService(_device.getDeviceAddr(), _device.getDeviceName(), _device.getBleName());  // update SPP part of device's struct

        DeviceManagerActivity devMgr = DeviceManagerActivity.deviceManager;
        if (devMgr != null)
        {
            devMgr.deviceListAdapter.notifyDataSetChanged();
        }
    }

    public void waitForConnection(boolean _starStop)
    {
        SdmHandler.gLogger.putt("DeviceHandler.waitForConnection[%B]\n", _starStop);

        Message msg = Message.obtain(null, 133);
        Bundle extras = new Bundle();
        extras.putBoolean("start_stop", _starStop);
        msg.setData(extras);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void writeAFI(final String _Address, byte _newAFI)
    {
        SdmHandler.gLogger.putt("DeviceHandler. writeAFI[%s]: AFI=0x%X\n", _Address, _newAFI);

        Message msg = Message.obtain(null, 209);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putByte("afi", _newAFI);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void writeEPC(final String _Address, final String _epc)
    {
        SdmHandler.gLogger.putt("DeviceHandler. writeId[%s]: Tag=%s\n", _Address, _epc);

        Message msg = Message.obtain(null, 126);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putString("tag", _epc);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }


    public void writeNDEF(final String _Address, int iOffset, String strId, byte[] btData)
    {
        SdmHandler.gLogger.putt("DeviceHandler. writeNDEF[%s]: data: %s iOffset:%d  strId:%s\n", _Address, Arrays.toString(btData), iOffset, strId);

        Message msg = Message.obtain(null, 151);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putByteArray("ndef_data", btData);
        bundle.putString("id", strId);
        bundle.putInt("offset", iOffset);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void writeNDEFWithReadCheck(final String _Address, int iOffset, String strId, byte[] btData)
    {
        SdmHandler.gLogger.putt("DeviceHandler. writeNDEFWithReadCheck[%s]: data: %s iOffset:%d  strId:%s\n", _Address, Arrays.toString(btData), iOffset, strId);

        Message msg = Message.obtain(null, 202);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putByteArray("ndef_data", btData);
        bundle.putString("id", strId);
        bundle.putInt("offset", iOffset);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }


    public void writeNDX(final String _Address, final String _ndx)
    {
        SdmHandler.gLogger.putt("DeviceHandler. writeNDX[%s]: data: %s \n", _Address, _ndx);

        Message msg = Message.obtain(null, 208);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putString("ndx", _ndx);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void writeUserData(final String _Address, int iOffset, final String _epc, final String userData)
    {
        SdmHandler.gLogger.putt("DeviceHandler. writeUserData[%s]: Tag=%s, iOffset:%d  UserData:%s\n", _Address, _epc, iOffset, userData);

        Message msg = Message.obtain(null, 128);
        Bundle bundle = new Bundle();
        bundle.putString("address", _Address);
        bundle.putString("tag", _epc);
        bundle.putString("user_data", userData);
        bundle.putInt("offset", iOffset);
        msg.setData(bundle);
        if (bBounded)
        {
            mBTServiceBinder.IncomingProc(msg);
        }
    }

    public int doSendCommand(final String _Address, byte[] CommandString, int bytesCount)
    {
        SdmHandler.gLogger.putt("doSendCommand[%s] - bytes\n", _Address);

        SioDevice device = devListSingl.getDevice(_Address);
        if (device != null)
        {
            // A device that is not in state 3 returns 4 and nothing is sent. An address not in the
            // list falls through and returns 0.
            if (device.getDeviceState() != 3)
            {
                SdmHandler.gLogger.putt("Remote device is not connected. quit\n");
                return (4);
            }

            if (sdmHandler.isTrimbleDevice(_Address))
            {
                sdmHandler.writeTrimble(_Address, CommandString);
            }
            else
            {
                // Types 1 and 4 go through the Bluetooth service with the whole array. bytesCount
                // is not used on this path.
                if (device.getDeviceType() == 1 || device.getDeviceType() == 4)
                {
                    Message msg = Message.obtain(null, 103);
                    Bundle bundle = new Bundle();
                    bundle.putString("address", _Address);
                    // The array is cloned so that later changes by the caller do not alter data
                    // already queued for the service.
                    bundle.putByteArray("data", CommandString.clone());

                    msg.setData(bundle);
                    if (bBounded)
                    {
                        mBTServiceBinder.IncomingProc(msg);
                    }
                }
                else if (device.getDeviceType() != 5)
                {
                    final LeDevice leDevice = deviceAccessorSpp.getBleDevice(devListSingl.getDevice(_Address));

                    if (leDevice != null)
                    {
                        // Only this path returns the result of the write itself. The other
                        // successful paths return 0.
                        return (leDevice.writeData(CommandString, bytesCount));
                    }
                }
            }
        }
        else
        {
            SdmHandler.gLogger.putt("DeviceHandler. Device %s not found in list\n", _Address);
        }

        return (0);
    }

    //=====================================================================
    private String doClip(String scanData)
    //=====================================================================
    {
        String ret = scanData;
        String workStr;

        // Preferences are read on every call, so changes take effect on the next scan without a
        // restart.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean clip = prefs.getBoolean("pref_clip_scan_data_btn", false);
        if (clip)
        {
            SdmHandler.gLogger.putt("doClip String\n");

            int clipStart = prefs.getInt("filter_clip_at_start_sdm", 0);
            int clipEnd = prefs.getInt("filter_clip_at_end_sdm", 0);

            boolean do_not_post_leading_0 = prefs.getBoolean("do_not_post_leading_0_sdm", false);

            // strip leading zeros
            workStr = scanData;
            if (do_not_post_leading_0 && workStr != null && workStr.length() > 0)
            {
                // All leading zeros are removed, so an all-zero scan becomes empty here.
                workStr = workStr.replaceFirst("^0*", "");
            }

            // clip only if something is left after removing both ends
            if (clipStart + clipEnd < workStr.length())
            {
                try
                {
                    workStr = workStr.substring(clipStart, workStr.length() - clipEnd);
                }
                catch (IndexOutOfBoundsException e)
                {
                    SdmHandler.gLogger.putt("doClip %s\n", e.getMessage());
                }
            }

            // strip leading zeros
            if (do_not_post_leading_0 && workStr != null && workStr.length() > 0)
            {
                workStr = workStr.replaceFirst("^0*", "");
            }

            SdmHandler.gLogger.putt("doClip String[clipStart=%d clipEnd=%d, Leading_0=%B]: %s->%s\n", clipStart, clipEnd, do_not_post_leading_0, ret, workStr);
            ret = workStr;

        }

        return (ret);
    }

    private byte[] scanModification(byte[] ret)
    {
        ret = doClip(ret);

        return (ret);
    }

}
