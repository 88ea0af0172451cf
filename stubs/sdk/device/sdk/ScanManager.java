// Stand-in for the scanner SDK of the XG200 handheld (device.sdk / device.common, not available here); only the members the project calls.
package device.sdk;

import device.common.DecodeResult;

import java.util.HashMap;
import java.util.Map;

/** The scan engine's settings (aDecodeGet/Set*) and its last decode result. */
public class ScanManager {
    final Map<String, Integer> settings = new HashMap<>();
    final Map<Integer, Integer> symbologies = new HashMap<>();
    static String lastSymbology = "", lastValue = "READ_FAIL";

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
    public void aDecodeSetTriggerOn(int v) { settings.put("triggerOn", v); }
    public void aDecodeSetVibratorEnable(int v) { settings.put("vibrator", v); }
    public void aDecodeSetVibratorFailInterval(int v) { settings.put("vibratorFail", v); }
    public void aDecodeSetVibratorSuccessInterval(int v) { settings.put("vibratorSuccess", v); }
    public void aDecodeSymSetEnable(int symId, int enable) { symbologies.put(symId, enable); }
}
