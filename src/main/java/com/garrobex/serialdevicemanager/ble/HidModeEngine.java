/*
 * Reads or changes a BLE device's HID mode by writing values to a mode characteristic and running
 * command sessions through CmdModeHandler. readHidMode and queueHidModeWrite queue a step number
 * and read that characteristic. onTruconnectMode then starts the queued step when the value is 3,
 * and otherwise writes 3. Device replies enter through setCmdModeData, and the handler turns them
 * into onParsedData and finishSession calls, which queue and start further sessions. When the work
 * ends, the engine writes 1, sets a wait flag, and reports the result to the callback on the next
 * onTruconnectMode.
 */
package com.garrobex.serialdevicemanager.ble;

import android.content.Context;
import android.widget.Toast;

import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class HidModeEngine implements CmdModeHandler.CmdModeHandlerInterface {
    Context context;
    String deviceId;

    LIBHandlerAPI bleApi;
    CmdModeHandler cmdModeHandler;

    iHidModeCallback callback;


    /**
     * When true, writeHidMode adds step 5 (save settings, then reboot) after the set-mode step.
     */
    private boolean saveMode; // bSave_mode
    private int pendingMode = -1;
    /**
     * Steps still to run as sessions, taken from the front. Steps 0, 1 and 2 set that HID mode, 3
     * reads the mode, 4 reads it and then writes targetMode, and 5 saves and reboots.
     */
    private ArrayList<Integer> pendingModes = new ArrayList<Integer>();  // lstEngine
    /**
     * The step of the session last built by makeSession, or the new mode after a transition that
     * needs no session. finishSession branches on it.
     */
    int engineMode = -1; // mCurrentEngineMode
    /**
     * The mode parsed from the last get-HID-mode reply, or -2 when the reply was not a number.
     */
    int hidMode = -1;

    /**
     * The mode requested through queueHidModeWrite. It is reset to -1 once the read-back reply is
     * handled.
     */
    int targetMode = -1;
    /**
     * The write outcome reported by onTruconnectMode once the device reads back value 1; otherwise
     * 16 is reported.
     */
    int writeResult = -1; // iWriteHidModeResult
    boolean waitForModeWrite = false; // bWaitForMode
    int readResult = -1;
    /**
     * When set, the next onTruconnectMode reports readResult instead of continuing any steps.
     */
    boolean waitForModeRead = false;  // bWaitForModeRead
    /**
     * Set when onParsedData has already finished the write flow, so that the handler's following
     * finishSession(0, 0) is ignored once.
     */
    private boolean sessionFinished = false;
    /**
     * This same list object is handed to every CmdModeHandler, which removes entries from it and
     * clears it.
     */
    private ArrayList<CmdModeCommand> commands = new ArrayList<CmdModeCommand>();

    HidModeEngine (String deviceId, LIBHandlerAPI api, Context context, iHidModeCallback callback) {
        this.deviceId = deviceId;
        this.bleApi = api;
        this.context = context;
        this.callback = callback;
    }

    public void onConnectedDevice(String connectedDevice) {
        SdmHandler.gLogger.putt("HidModeEngine.onConnectedDevice: [%s] %s \n", deviceId, connectedDevice);
        if (connectedDevice.equals(this.deviceId)) {
            // pending modes are not resumed here
            pendingModes.size();
        }
    }

    /**
     * Queues steps rather than running them, except for a switch to 1 from 2 or 20, or to 2 from 1
     * or 10. Those switches finish at once with reason 3 and result 1. Every path returns 0.
     */
    public int writeHidMode(int currentMode, int nextMode) {
        SdmHandler.gLogger.putt("HidModeEngine.writeHidMode(%d -> %d) bSave_mode: %B\n", currentMode, nextMode, saveMode);
        pendingModes.clear();
        waitForModeWrite = false;
        waitForModeRead = false;
        switch (nextMode) {
            case 1:
                if (currentMode == 2 || currentMode == 20) {
                    // no command session needed for this transition
                    engineMode = 1;
                    this.finishSession(3, 1);
                    return 0;
                }
                else {
                    pendingModes.add(1);
                }
                break;
            case 2:
                if (currentMode == 1 || currentMode == 10) {
                    // no command session needed for this transition
                    engineMode = 2;
                    this.finishSession(3, 1);
                    return 0;
                }
                else {
                    pendingModes.add(2);
                }
                break;
            case 0:
                pendingModes.add(0);
                break;
            default:
                break;
        }
        if (saveMode) pendingModes.add(5);

        return 0;
    }

    /**
     * The cast keeps only the low eight bits. Callers treat a library result of 0 as success.
     */
    int writeModeByte(int bleTargetMode) {
        byte bytes[] = new byte[1];
        bytes[0] = (byte) bleTargetMode;
        int res = this.bleApi.writeData(this.deviceId, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7", ByteBuffer.wrap(bytes));
        SdmHandler.gLogger.putt(String.format("HidModeEngine. Set mode = %d res=%d\n", bleTargetMode, res));
        return res;
    }


    /**
     * Returns the result of starting the read. The queued step 3 runs only once onTruconnectMode
     * sees value 3.
     */
    public int readHidMode() {
        SdmHandler.gLogger.putt("HidModeEngine.readHidMode.\n");
        pendingModes.clear();
        waitForModeWrite = false;
        waitForModeRead = false;

        pendingModes.add(3);

        return this.readTruconnectMode();
    }

    public int queueHidModeWrite(int nextMode, boolean needToSave) {
        SdmHandler.gLogger.putt("HidModeEngine.writeHidMode(%d)\n", nextMode);

        this.targetMode = nextMode;
        this.saveMode = needToSave;

        pendingModes.clear();
        pendingModes.add(4);

        return this.readTruconnectMode();
    }

    /**
     * engineMode is set first so that later callbacks know which flow this session serves. Steps 0
     * to 2 send one set-HID-mode command with the step as its argument. Steps 3 and 4 enable hex
     * and echo before asking for the mode. An unknown step leaves the list empty, so the new
     * handler sends nothing.
     */
    private void makeSession(int nextMode) {
        SdmHandler.gLogger.putt("HidModeEngine.makeSession: %d \n", nextMode);
        int arg;
        this.engineMode = nextMode;
        commands.clear();
        switch (nextMode) {
            case 1:
            case 2:
            case 0:
                arg = 0;
                if (nextMode == 2) {
                    arg = 2;
                }
                else if (nextMode == 1) {
                    arg = 1;
                }
                commands.add(new CmdModeCommand(6, CmdModeCommand.buildSetHidModeCommand(arg)));
                break;
            case 3:
            case 4:
                commands.add(new CmdModeCommand(1, CmdModeCommand.enableHexCommand()));
                commands.add(new CmdModeCommand(2, CmdModeCommand.enableEchoCommand()));
                commands.add(new CmdModeCommand(5, CmdModeCommand.getHidModeCommand()));
                break;
            case 5:
                commands.add(new CmdModeCommand(3, CmdModeCommand.saveSettings()));
                commands.add(new CmdModeCommand(4, CmdModeCommand.rebootDevice()));
                break;
            default:
                break;
        }

        cmdModeHandler = new CmdModeHandler(this.deviceId, this);
        cmdModeHandler.setCommands(commands);

    }

    /**
     * A pending wait flag is handled first. For a write, only value 1 reports writeResult, and any
     * other value reports 16.
     */
    public void onTruconnectMode(int mode) {
        SdmHandler.gLogger.putt("HidModeEngine.onTruconnectMode: %d [bWaitForMode:%B, bWaitForModeRead:%B ]\n", mode, waitForModeWrite, waitForModeRead );

        if (waitForModeWrite) {
            waitForModeWrite = false;
            if (mode == 1) {
                this.callback.onWriteHidModeResult(this.deviceId, this.writeResult);
            }
            else {
                this.callback.onWriteHidModeResult(this.deviceId, 16);
            }
        }
        else if (waitForModeRead) {
            waitForModeRead = false;
            this.callback.onReadHidModeResult(this.deviceId, this.readResult);
        }
        else {
            // wait for mode reading.
            if (mode == 3) {
                // ok, do the work.
                if (pendingModes.size() > 0) {
                    this.makeSession(pendingModes.get(0));
                    pendingModes.remove(0);
                }
            }
            else {
                this.writeModeByte(3);
            }
        }
    }

    @Override
    public boolean onParsedData(int lastCommand, String data) {
        SdmHandler.gLogger.putt("HidModeEngine.parsedData.LastCommand:%d (mCurrentEngineMode:%d):  %s \n", lastCommand,  this.engineMode, data);
        int iRegisteredMode = 0;

        // Only the get-HID-mode reply inside a read or write session is acted on. Every reply
        // returns true, so the handler always goes on to its next command.
        if (lastCommand == 5) {

            if (engineMode == 3 || engineMode == 4) {

                SdmHandler.gLogger.putt("HidModeEngine.parsedData.Hid mode: %s\n", data);

                if (this.context != null) ToastSdm.toastInfo(this.context, "HID mode: " + data, Toast.LENGTH_LONG);

                try {
                    iRegisteredMode = Integer.parseInt(data);
                }catch (NumberFormatException ex) {
                    iRegisteredMode = -2;
                }

                hidMode = iRegisteredMode;

                if (engineMode == 3) {
                    readResult = hidMode;
                    // readResult is reported only after onTruconnectMode answers the read started
                    // by this write. If the write fails, -2 is reported at once.
                    int res = writeModeByte(1);
                    SdmHandler.gLogger.putt("HidModeEngine.parsedData.writeTruconectMode: res=%d \n", res);
                    if (res != 0) {
                        callback.onReadHidModeResult(deviceId, -2);
                    }
                    else {
                        waitForModeRead = true;
                    }
                }
                else if (engineMode == 4) {
                    if (hidMode == targetMode) {
                        // no mode saving required
                        this.finishSession(4, 0);
                        sessionFinished = true;
                    }
                    else {
                        // writeHidMode replaces pendingModes with the set-mode step and, when
                        // saving, the save step. The handler's finishSession starts them once this
                        // session's queue runs out.
                        this.writeHidMode(hidMode, targetMode);
                        // A transition needing no session was already finished there.
                        sessionFinished = (engineMode != 4);
                    }
                    targetMode = -1;
                }

            }



        }

        return true;
    }

    int readTruconnectMode() {
        int res = this.bleApi.readData(this.deviceId, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
        SdmHandler.gLogger.putt(String.format("readTruconectMode. res:%d\n", res));
        return res;
    }

    @Override
    public void sendCommand(CmdModeCommand command) {
        SdmHandler.gLogger.putt("HidModeEngine.sendCommand: %d \n", command.getHidMode());
        // Each command is sent as text ending in CRLF on the command characteristic.
        this.bleApi.writeData(this.deviceId, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", command.getAddress() + "\r\n");
    }

    @Override
    public void finishSession(int reason, int result) {
        SdmHandler.gLogger.putt("HidModeEngine.finishSession: Reason:%d, Result:%d lstEngine:%d mCurrentEngineMode:%d\n", reason, result, pendingModes.size(), engineMode);

        // Reasons 0 to 2 come from the handler and mean its session is over; reasons 3 and 4 come
        // from this class.
        if (reason == 0 || reason == 1 || reason == 2) {
            cmdModeHandler = null;
            SdmHandler.gLogger.putt("HidModeEngine == null\n");
            if (sessionFinished) {
                sessionFinished = false;
                return;
            }
        }
        if (pendingModes.size() > 0) {
            this.makeSession(pendingModes.get(0));
            pendingModes.remove(0);
        }
        else if (engineMode == 3) {
            // A failed read session gives -1 for codes 7 and 3 and -2 for any other code. A
            // successful read needs nothing here because onParsedData has already written 1.
            if (reason == 1 && result != 0) {
                if (result == 7 || result == 3) {
                    readResult = -1; //INVALID;
                } else {
                    readResult = -2; //INTERNAL_ERROR;
                }
                int res = this.writeModeByte(1);
                SdmHandler.gLogger.putt("HidModeEngine.finishSession.STREAM_MODE: res=%d \n", res);
                if (res == 0) {
                    waitForModeRead = true;
                }
                else {
                    this.callback.onReadHidModeResult(this.deviceId, this.readResult);
                }
            }
        }
        else {
            // Reason 4 (mode already matches) gives 0. Handler errors 3 and 7 give 0 and other
            // codes give 34. Reason 3 keeps its result.
            if (reason == 4) {
                writeResult = 0;
            }
            else if (reason == 1 && result != 0) {
                writeResult = (result == 7 || result == 3)? 0 : 34;
            }
            else if ((reason == 0 || reason == 2) && result == 0) {
                writeResult = 0;
                // Reason 2 follows the reboot command, so success is reported at once without
                // writing to the mode characteristic.
                if (reason == 2) {
                    this.callback.onWriteHidModeResult(this.deviceId, 0);
                    SdmHandler.gLogger.putt("HidModeEngine.finishSession.iWriteHidModeResult: %d, bWaitForMode=%B\n", writeResult, waitForModeWrite);
                    return;
                }
            }
            else if (reason == 3) {
                writeResult = result;
            }

            // Every remaining write-flow case writes 1 and waits for onTruconnectMode to report
            // writeResult.
            int res = this.writeModeByte(1);
            SdmHandler.gLogger.putt("HidModeEngine.finishSession.STREAM_MODE: res=%d \n", res);
            if (res == 0) {
                waitForModeWrite = true;
            }
            else {
                // error - cannot switch to further configuration mode;
                this.callback.onWriteHidModeResult(this.deviceId, 16);
            }
            SdmHandler.gLogger.putt("HidModeEngine.finishSession.iWriteHidModeResult: %d, bWaitForMode=%B\n", writeResult, waitForModeWrite);
        }

    }

    /**
     * The bytes are decoded with the platform default charset. Data arriving when no session is
     * open is logged and dropped.
     */
    public void setCmdModeData(byte[] data) {
        String responseData = new String(data);
        SdmHandler.gLogger.putt("HidModeEngine.setCmdModeData: %s \n", responseData);
        if (cmdModeHandler != null) {
            cmdModeHandler.processResponse(responseData);
        } else  {
            SdmHandler.gLogger.putt("cmdModeHandler == null\n");
        }
    }

}
