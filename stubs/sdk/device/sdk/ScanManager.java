// Stand-in for the scanner SDK of the XG200 handheld (device.sdk / device.common, not available here); only the members the project calls.
package device.sdk;

import device.common.DecodeResult;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The scan engine: its settings (aDecodeGet/Set*, kept as the commands set them) and its last
 * decode. While the trigger is on (with decoding and the trigger enabled) it decodes the barcodes
 * in view and announces each with the "device.common.USERMSG" broadcast; in trigger mode 2 it
 * keeps reading, otherwise one decode releases the trigger.
 */
public class ScanManager {
    final Map<String, Integer> settings = new HashMap<>();
    final Map<Integer, Integer> symbologies = new HashMap<>();
    static String lastSymbology = "", lastValue = "READ_FAIL";
    static final LinkedList<String> inView = new LinkedList<>();
    static Context context;
    static ScanManager current;

    public ScanManager() {
        current = this;
    }

    synchronized void decodeIfTriggered() {
        while (get("triggerOn", 0) == 1 && get("decode", 0) == 1 && get("triggerEnable", 1) == 1 && context != null) {
            synchronized (inView) {
                if (inView.isEmpty()) return;
                lastValue = inView.removeFirst();
            }
            lastSymbology = "CODE128";
            context.sendBroadcast(new Intent("device.common.USERMSG"));
            if (get("triggerMode", 0) != 2) settings.put("triggerOn", 0);
        }
    }

    int get(String key, int def) { Integer v = settings.get(key); return v == null ? def : v; }

    public void aDecodeGetResult(DecodeResult result) { result.set(lastSymbology, lastValue); }
    public int aDecodeGetAimOn() { return get("aim", 0); }
    public int aDecodeGetBeepEnable() { return get("beep", 0); }
    public int aDecodeGetDecodeEnable() { return get("decode", 0); }
    public int aDecodeGetIllumOn() { return get("illum", 1); }
    public int aDecodeGetLedEnable() { return get("led", 0); }
    public int aDecodeGetResultType() { return get("resultType", 2); }
    public int aDecodeGetTriggerEnable() { return get("triggerEnable", 1); }
    public int aDecodeGetTriggerMode() { return get("triggerMode", 0); }
    public int aDecodeGetVibratorEnable() { return get("vibrator", 0); }
    public int aDecodeGetVibratorFailInterval() { return get("vibratorFail", 100); }
    public int aDecodeGetVibratorSuccessInterval() { return get("vibratorSuccess", 100); }
    public int aDecodeSymGetEnable(int symId) { Integer v = symbologies.get(symId); return v == null ? 0 : v; }
    public void aDecodeSetAimOn(int v) { settings.put("aim", v); }
    public void aDecodeSetBeepEnable(int v) { settings.put("beep", v); }
    public void aDecodeSetDecodeEnable(int v) { settings.put("decode", v); }
    public void aDecodeSetIllumOn(int v) { settings.put("illum", v); }
    public void aDecodeSetLedEnable(int v) { settings.put("led", v); }
    public void aDecodeSetResultType(int v) { settings.put("resultType", v); }
    public void aDecodeSetTriggerEnable(int v) { settings.put("triggerEnable", v); }
    public void aDecodeSetTriggerMode(int v) { settings.put("triggerMode", v); }
    public void aDecodeSetTriggerOn(int v) {
        settings.put("triggerOn", v);
        decodeIfTriggered();
    }
    public void aDecodeSetVibratorEnable(int v) { settings.put("vibrator", v); }
    public void aDecodeSetVibratorFailInterval(int v) { settings.put("vibratorFail", v); }
    public void aDecodeSetVibratorSuccessInterval(int v) { settings.put("vibratorSuccess", v); }
    public void aDecodeSymSetEnable(int symId, int enable) { symbologies.put(symId, enable); }
}
