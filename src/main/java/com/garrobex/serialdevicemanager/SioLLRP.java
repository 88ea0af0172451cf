/*
 * Keeps three maps by address: params for the saved settings, readers for the live LLRPReader, and
 * running for the copy each reader was started with. Edits to the saved settings reach a running
 * reader only through setThresholds or a reconnect. Starting and stopping readers happens on new
 * threads, while results, tags and toasts go back through handler to the main looper. The three
 * maps are guarded by the instance lock; directionEngines is used without it.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.llrp.LLRPReader;
import com.garrobex.serialdevicemanager.llrp.LLRP_OCTANE_TYPE;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.llrp.LLRPhelper;
import com.garrobex.serialdevicemanager.llrp.LlrpParams;
import com.garrobex.serialdevicemanager.llrp.LrpDirectionEngine;
import com.garrobex.serialdevicemanager.llrp.ScannerIP;
import com.garrobex.serialdevicemanager.llrp.iScannerIP;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

/**
 * Runs the LLRP readers: one LLRPReader per connected address, the parameters of every known
 * reader (saved in the "sdm_llrp" preferences), and the direction engines of Octane direction
 * readers. Tags and directions reach the DeviceHandler as scans (message 112) of the reader.
 * searchLLRP looks for a reader from an address up to the end of its /24 subnet (ScannerIP).
 */
public class SioLLRP implements iScannerIP {
    /** Message a reader's client sends per tag: arg1 antenna, arg2 RSSI, obj EPC, "address". */
    public static final int MSG_TAG = 157;
    /**
     * Set by the first getInstance(Context). The no-argument getInstance returns null before that
     * and after deinit.
     */
    private static SioLLRP instance;
    /**
     * The name of the device last passed to connectLLRP, or "LLRP " plus the address when the
     * device is unknown.
     */
    public String lastLllrpAlias = "LLRP reader";
    public final Context context;
    /**
     * Saved settings per address. paramsOf adds a default entry on first use, and saveLlrpParams
     * writes every entry.
     */
    final Map<String, LlrpParams> params = new HashMap<>();
    final Map<String, LLRPReader> readers = new HashMap<>();
    /**
     * The clones each running reader was started with. postTag filters against these before
     * falling back to the saved ones.
     */
    final Map<String, LlrpParams> running = new HashMap<>();
    final Map<String, LrpDirectionEngine> directionEngines = new HashMap<>();
    ScannerIP scannerIP;
    /**
     * Bound to the main looper, so tag filtering, scan posting and search results run on the UI
     * thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TAG)
                postTag(msg.getData().getString("address"), (String) msg.obj, msg.arg1, msg.arg2);
        }
    };

    private SioLLRP(Context context) {
        this.context = context;
        loadLlrpParams();
    }

    public static synchronized SioLLRP getInstance(Context context) {
        // Only the application context is kept, whatever context the caller passes.
        if (instance == null) instance = new SioLLRP(context.getApplicationContext());
        return instance;
    }

    public static SioLLRP getInstance() {
        return instance;
    }

    /** The device's params take the saved ones of its address and become the live ones. */
    public synchronized void updateLlrpParams(LlrpParams p) {
        LlrpParams saved = params.get(p.sAddress);
        // When a different object is already saved for this address, its types, Octane parameters,
        // antenna enables and thresholds are copied onto p in place of p's own values, and p then
        // takes its place. The clones leave the two objects sharing no arrays.
        if (saved != null && saved != p) {
            p.llrpType = saved.llrpType;
            p.octaneLlrpType = saved.octaneLlrpType;
            p.octaneParams = saved.octaneParams.clone();
            p.bAntennaEnabled = saved.bAntennaEnabled.clone();
            p.iRssiThreshold = saved.iRssiThreshold.clone();
        }
        params.put(p.sAddress, p);
    }

    /**
     * Never returns null. An unknown address gets a default entry, which is then included in the
     * next save.
     */
    synchronized LlrpParams paramsOf(String address) {
        LlrpParams p = params.get(address);
        if (p == null) {
            p = new LlrpParams();
            p.sAddress = address;
            params.put(address, p);
        }
        return p;
    }

    public void connectLLRP(String address) {
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        lastLllrpAlias = dev != null ? dev.getDeviceName() : "LLRP " + address;
        // A clone, so the reader keeps its start settings even when the saved ones change later.
        LlrpParams p = paramsOf(address).clone();
        LLRPReader reader = new LLRPReader(handler, p);
        LLRPReader old;
        // Only the map swap is locked. The old reader is stopped on the worker thread, so a slow
        // stop does not block the caller.
        synchronized (this) {
            old = readers.put(address, reader);
            running.put(address, p);
        }
        new Thread(() -> {
            if (old != null) old.stop();
            // Status messages are sent only for plain LLRP readers.
            if (p.llrpType == LLRP_TYPE.LLRP) LLRPhelper.SendMessLLRPstr(address, 2, 0, "Connecting...");
            int err = reader.start();
            gLogger.putt("SioLLRP.connectLLRP[%s] %s: %d\n", address, p.llrpType.name(), err);
            // On failure the address leaves readers and running, and the search is told state 1;
            // on success it is told state 3.
            if (err != 0) {
                synchronized (this) {
                    readers.remove(address);
                    running.remove(address);
                }
                LLRPhelper.SendMessLLRPstr(address, 1, 0, "Connection failed");
                searchResult(address, 1);
                return;
            }
            searchResult(address, 3);
            if (p.llrpType == LLRP_TYPE.LLRP) {
                LLRPhelper.SendMessLLRPstr(address, 3, 0, "Connected");
                LLRPhelper.SendMessLLRPstr(address, 6, 0, "Configured");
            } else if (p.octaneLlrpType == LLRP_OCTANE_TYPE.Direction) {
                // Posted to the handler, so the direction engine is built and stored on the main
                // thread.
                handler.post(() -> startDirectionEngine(address));
            }
        }).start();
    }

    public void disconnectLLRP(String address) {
        LLRPReader reader;
        synchronized (this) {
            reader = readers.remove(address);
            running.remove(address);
        }
        // Any direction engine is removed and deinitialized even when no reader was running.
        LrpDirectionEngine engine = directionEngines.remove(address);
        if (engine != null) engine.deinit();
        if (reader == null) return;
        new Thread(() -> {
            reader.stop();
            // Uses the saved params, not the running copy, to decide whether a status message is
            // sent.
            if (paramsOf(address).llrpType == LLRP_TYPE.LLRP) LLRPhelper.SendMessLLRPstr(address, 0, 0, "Disconnected");
        }).start();
    }

    void searchResult(String address, int state) {
        handler.post(() -> {
            // If the ScannerIP does not accept a state-3 result, the search object is dropped and
            // later results are ignored.
            if (scannerIP != null && !scannerIP.setConnectResult(address, state) && state == 3) scannerIP = null;
        });
    }

    /** Tries addresses from startAddress to the end of its /24 subnet; 0 when started, 3 for a bad address. */
    public int searchLLRP(String startAddress) {
        // Each search replaces any earlier ScannerIP, and later connect results go to the newest
        // one.
        scannerIP = new ScannerIP(this, new LlrpParams());
        return scannerIP.start(startAddress);
    }

    @Override
    public void scanConnect(LlrpParams p) {
        synchronized (this) {
            // A clone is stored, so the saved map does not share the search's object; connectLLRP
            // then clones it again for the reader.
            params.put(p.sAddress, p.clone());
        }
        connectLLRP(p.sAddress);
    }

    @Override
    public void scanDisconnect(String address) {
        disconnectLLRP(address);
    }

    @Override
    public void scanFinished(int result, String address) {
        gLogger.putt("SioLLRP.scanFinished: %d %s\n", result, address);
        // Only result 1 shows a toast; every result is logged.
        if (result == 1) handler.post(() -> ToastSdm.toastInfo(context, "No LLRP reader found", Toast.LENGTH_LONG));
    }

    @Override
    public void scanProgress(int done, int total) {
        gLogger.putt("SioLLRP.scanProgress: %d/%d\n", done, total);
    }

    void startDirectionEngine(String address) {
        LrpDirectionEngine engine = new LrpDirectionEngine(context, address, LrpDirectionEngine.POST_TYPE_EPC,
                (cmd, item) -> {
                    // The engine is looked up by address when the callback fires, and empty
                    // strings are dropped. Scans go through postScan with antenna and RSSI 0, so
                    // the antenna filter in postTag does not apply.
                    String scan = directionEngines.get(address).directionDataToString(cmd, item);
                    if (!scan.isEmpty()) postScan(address, scan, 0, 0);
                });
        directionEngines.put(address, engine);
        engine.init();
        engine.enableAbilityReceiveLlrpDirection();
    }

    /** Applies the reader's saved antenna enables and RSSI thresholds to its running reader. */
    public void setThresholds(String address) {
        LLRPReader reader;
        synchronized (this) {
            reader = readers.get(address);
        }
        if (reader == null) return;
        LlrpParams p = paramsOf(address);
        // Antennas 1 to 31 each get an enable flag and a threshold taken from the saved params,
        // not from the running copy.
        for (int ant = 1; ant < 32; ant++) {
            reader.enableAntenna(ant, p.bAntennaEnabled[ant]);
            reader.thresholdRSSI(ant, p.iRssiThreshold[ant]);
        }
    }

    /** A tag from an enabled antenna at or above its threshold becomes a scan of the reader. */
    public void postTag(String address, String epc, int antenna, int rssi) {
        LlrpParams p;
        synchronized (this) {
            p = running.get(address);
        }
        // A tag for an address with no running reader is checked against the saved params, which
        // are created if missing.
        if (p == null) p = paramsOf(address);
        // Antenna numbers outside 1..31 skip the filter. For example, with antenna 2 enabled and a
        // threshold of -70, an RSSI of -65 passes and -75 is dropped.
        if (antenna > 0 && antenna < 32 && (!p.bAntennaEnabled[antenna] || rssi < p.iRssiThreshold[antenna])) return;
        postScan(address, epc, antenna, rssi);
    }

    public void postScan(String address, String scan, int antenna, int rssi) {
        // what is 112, arg1 is 0 and arg2 is the antenna. The message has no target and is only
        // handed to BtCmdProcData.
        Message msg = Message.obtain(null, 112, 0, antenna);
        Bundle b = new Bundle();
        b.putString("address", address);
        // The scan is passed as UTF-8 bytes under "data", next to the address and the RSSI.
        b.putByteArray("data", scan.getBytes(StandardCharsets.UTF_8));
        b.putInt("rssi", rssi);
        msg.setData(b);
        handler.post(() -> {
            // The scan is dropped when no DeviceHandler exists yet.
            DeviceHandler dh = SdmSingleton.getInstance().getDeviceHandler();
            if (dh != null) dh.mDHInterface.BtCmdProcData(msg);
        });
    }

    public void clearLocationList() {
        for (LrpDirectionEngine engine : directionEngines.values()) engine.clearDirectionEngineList();
    }

    public synchronized void loadLlrpParams() {
        // One JSON object keyed by address. A missing key gives "{}" and therefore no entries.
        String json = context.getSharedPreferences("sdm_llrp", Context.MODE_PRIVATE).getString("params", "{}");
        try {
            JSONObject all = new JSONObject(json);
            for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
                String address = it.next();
                JSONObject o = all.getJSONObject(address);
                // Entries are filled in place through paramsOf, so objects already in params keep
                // their identity.
                LlrpParams p = paramsOf(address);
                p.llrpType = LLRP_TYPE.valueOf(o.getString("type"));
                p.octaneLlrpType = LLRP_OCTANE_TYPE.valueOf(o.getString("octane"));
                JSONArray en = o.getJSONArray("enabled"), th = o.getJSONArray("rssi"), oc = o.getJSONArray("octaneParams");
                // Exactly 32 values are read from each array. A shorter array throws and ends the
                // load, leaving earlier addresses applied and this one partly changed.
                for (int i = 0; i < 32; i++) {
                    p.bAntennaEnabled[i] = en.getBoolean(i);
                    p.iRssiThreshold[i] = th.getInt(i);
                }
                // The seven Octane values are read by position, in the order saveLlrpParams writes
                // them.
                int k = 0;
                p.octaneParams.iHeightCm = oc.getInt(k++);
                p.octaneParams.iFacilityXLocationCm = oc.getInt(k++);
                p.octaneParams.iFacilityYLocationCm = oc.getInt(k++);
                p.octaneParams.iOrientationDegrees = oc.getInt(k++);
                p.octaneParams.iComputeWindowSeconds = oc.getInt(k++);
                p.octaneParams.iTagAgeIntervalSeconds = oc.getInt(k++);
                p.octaneParams.iUpdateIntervalSeconds = oc.getInt(k);
            }
        } catch (JSONException | IllegalArgumentException e) {
            gLogger.putt("SioLLRP.loadLlrpParams: %s\n", e.getMessage());
        }
    }

    public synchronized void saveLlrpParams() {
        JSONObject all = new JSONObject();
        try {
            for (LlrpParams p : params.values()) {
                JSONObject o = new JSONObject();
                o.put("type", p.llrpType.name());
                o.put("octane", p.octaneLlrpType.name());
                JSONArray en = new JSONArray(), th = new JSONArray();
                for (int i = 0; i < 32; i++) {
                    en.put(p.bAntennaEnabled[i]);
                    th.put(p.iRssiThreshold[i]);
                }
                o.put("enabled", en);
                o.put("rssi", th);
                // The order of these values must match the reads in loadLlrpParams.
                o.put("octaneParams", new JSONArray(new int[]{p.octaneParams.iHeightCm, p.octaneParams.iFacilityXLocationCm,
                        p.octaneParams.iFacilityYLocationCm, p.octaneParams.iOrientationDegrees, p.octaneParams.iComputeWindowSeconds,
                        p.octaneParams.iTagAgeIntervalSeconds, p.octaneParams.iUpdateIntervalSeconds}));
                all.put(p.sAddress, o);
            }
        } catch (JSONException e) {
            // After logging, the object built so far is still written below.
            gLogger.putt("SioLLRP.saveLlrpParams: %s\n", e.getMessage());
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("sdm_llrp", Context.MODE_PRIVATE).edit();
        // apply writes to disk in the background, while the in-memory preferences change at once.
        editor.putString("params", all.toString()).apply();
    }

    public void deinit() {
        // The keys are copied because disconnectLLRP removes entries from readers during the loop.
        for (String address : new java.util.ArrayList<>(readers.keySet())) disconnectLLRP(address);
        // Locks the class object, the same monitor the static synchronized getInstance uses.
        synchronized (SioLLRP.class) {
            instance = null;
        }
    }
}
