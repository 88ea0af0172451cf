/*
 * Keeps the known devices in an in-memory list mirrored row by row into a devices table. The
 * constructor loads every row, and each setter changes the in-memory device and writes its whole
 * row back through save. deinit writes all devices once more and closes the database. It also
 * tracks which devices reached state 3 during this session and which addresses carry the
 * last_connected mark. At deinit, the session's devices, if there are any, become the new marked
 * set. With an empty DEVICE_DB_PATH no database is opened and nothing is stored.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The devices the manager knows, kept in memory and in the device table of the SQLite database at
 * ConstantsSdm.DEVICE_DB_PATH, together with the common settings.
 */
public class DeviceListSingleton {
    private static DeviceListSingleton instance;

    /**
     * Searched by address or by index; getDeviceList hands out this list itself.
     */
    private final SearchableList<SioDevice> devices = new SearchableList<>();
    /**
     * Devices that reached state 3 since this instance was created, each added once.
     */
    private final SearchableList<SioDevice> connectedInSession = new SearchableList<>();
    /**
     * Addresses whose last_connected column was set when loaded; replaced at deinit by the
     * session's devices.
     */
    private final SearchableList<String> lastConnectedAddresses = new SearchableList<>();
    private final SdmCommonParams commonParams = new SdmCommonParams();
    /**
     * The list a screen shows, which may hold other objects for the same addresses, so
     * setConnectionState copies states into it as well.
     */
    private SearchableList<SioDevice> pairedAndKnownList;
    private SQLiteDatabase db;

    public static synchronized DeviceListSingleton getInstance() {
        return getInstance(false);
    }

    // bReload: start again from the database (the manager's init)
    public static synchronized DeviceListSingleton getInstance(boolean bReload) {
        if (instance == null || bReload) {
            if (instance != null) {
                // The old instance's database is closed before a fresh one reads the table again.
                instance.close();
            }
            instance = new DeviceListSingleton();
        }
        return instance;
    }

    private DeviceListSingleton() {
        // Without a path, db stays null, the lists stay empty and every save does nothing.
        if (ConstantsSdm.DEVICE_DB_PATH.isEmpty()) {
            return;
        }
        db = SQLiteDatabase.openOrCreateDatabase(ConstantsSdm.DEVICE_DB_PATH, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS devices (address TEXT PRIMARY KEY, name TEXT, ble_name TEXT, sn TEXT, "
                + "type INTEGER, ble_type INTEGER, ble_service_type INTEGER, bt_type INTEGER, need_ble_name INTEGER, "
                + "active INTEGER, discover_time INTEGER, raw_mode INTEGER, keyboard_mode INTEGER, last_connected INTEGER, params TEXT)");
        // SELECT * relies on the column order of the CREATE TABLE above: 0 address, 1 name, 2
        // ble_name, 3 sn, and so on up to 14 params.
        try (Cursor c = db.rawQuery("SELECT * FROM devices", null)) {
            while (c.moveToNext()) {
                SioDevice d = new SioDevice(c.getString(1), c.getString(0), c.getString(3), c.getInt(4), c.getInt(6), false, -1);
                d.setBleName(c.getString(2));
                d.setBLEtype(c.getInt(5));
                d.setBtDeviceType(c.getInt(7));
                d.setNeedBleName(c.getInt(8));
                d.setActive(c.getInt(9) != 0);
                d.setDiscoverTime(c.getLong(10));
                d.setRawMode(c.getInt(11) != 0);
                d.setKeyboardMode(c.getInt(12) != 0);
                d.setScannerParams(paramsFromJson(c.getString(14)));
                devices.add(d);
                // A non-zero column 13 puts the address into the last-connected set.
                if (c.getInt(13) != 0) {
                    lastConnectedAddresses.add(d.getDeviceAddr());
                }
            }
        }
    }

    private void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    private void save(SioDevice d) {
        if (db == null || d == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("address", d.getDeviceAddr());
        v.put("name", d.getDeviceName());
        v.put("ble_name", d.getBleName());
        v.put("sn", d.getDeviceSN());
        v.put("type", d.getDeviceType());
        v.put("ble_type", d.getBLEtype());
        v.put("ble_service_type", d.getBleServiceType());
        v.put("bt_type", d.getBtDeviceType());
        v.put("need_ble_name", d.getNeedBleName());
        v.put("active", d.getActive() ? 1 : 0);
        v.put("discover_time", d.getDiscoverTime());
        v.put("raw_mode", d.getRawMode() ? 1 : 0);
        v.put("keyboard_mode", d.getKeyboardMode() ? 1 : 0);
        // The mark comes from the current last-connected set, not from the device, so saving a
        // device keeps its row in step with that set.
        v.put("last_connected", lastConnectedAddresses.get(d.getDeviceAddr()) != null ? 1 : 0);
        v.put("params", paramsToJson(d.getScannerParams()));
        // CONFLICT_REPLACE on the address key makes save an upsert: the first save inserts the
        // row, and later saves overwrite it.
        db.insertWithOnConflict("devices", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ScannerParams is stored as a JSON object of its public fields
    static String paramsToJson(ScannerParams p) {
        JSONObject json = new JSONObject();
        try {
            // getFields lists public fields only, and static ones are skipped, so only per-object
            // settings are stored. For example, a public int field x holding 3 becomes "x":3.
            for (Field f : ScannerParams.class.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    json.put(f.getName(), f.get(p));
                }
            }
        } catch (Exception e) {
            SdmHandler.gLogger.putt("DeviceListSingleton.paramsToJson: %s\n", e.toString());
        }
        return json.toString();
    }

    static ScannerParams paramsFromJson(String text) {
        ScannerParams p = new ScannerParams();
        try {
            // A null column reads as an empty object, which leaves a default ScannerParams.
            JSONObject json = new JSONObject(text == null ? "{}" : text);
            for (Field f : ScannerParams.class.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && json.has(f.getName())) {
                    Object value = json.get(f.getName());
                    // Numeric fields go through Number because the parsed value may be a different
                    // boxed type than the field. For example, a long field stored as 5 may read
                    // back as an Integer and still becomes 5L.
                    if (f.getType() == long.class) {
                        f.setLong(p, ((Number) value).longValue());
                    } else if (f.getType() == int.class) {
                        f.setInt(p, ((Number) value).intValue());
                    } else if (value != JSONObject.NULL) {
                        f.set(p, value);
                    }
                }
            }
        } catch (Exception e) {
            SdmHandler.gLogger.putt("DeviceListSingleton.paramsFromJson: %s\n", e.toString());
        }
        return p;
    }

    public void deinit(Context context) {
        // An empty session keeps the stored last-connected addresses, so a start and stop without
        // any connection does not forget them.
        if (!connectedInSession.isEmpty()) {
            lastConnectedAddresses.clear();
            for (SioDevice d : connectedInSession) {
                lastConnectedAddresses.add(d.getDeviceAddr());
            }
        }
        // Every device is saved after the set has changed, so each last_connected column matches
        // the new set.
        for (SioDevice d : devices) {
            save(d);
        }
        close();
        // Clearing instance makes the next getInstance open and read the database again.
        instance = null;
    }

    public int size() { return devices.size(); }

    public SioDevice getDevice(String address) { return devices.get(address); }

    public SioDevice getDevice(int index) { return devices.get(index); }

    public SearchableList<SioDevice> getDeviceList() { return devices; }

    public SdmCommonParams getCommonParams() { return commonParams; }

    public void addDevice(SioDevice d) {
        // When the address is already known, the stored object stays in the list while d's values
        // are written to the row.
        if (devices.get(d.getDeviceAddr()) == null) {
            devices.add(d);
        }
        save(d);
    }

    // Stores the main values of d (which may be a copy, e.g. from the device list screen)
    public void updateDeviceMainValue(SioDevice d) {
        SioDevice stored = devices.get(d.getDeviceAddr());
        if (stored == null) {
            addDevice(d);
            return;
        }
        // When d is the stored object, its values are already in place and only need saving. From
        // a copy, raw mode, keyboard mode and scanner params are not taken over.
        if (stored != d) {
            stored.setDeviceName(d.getDeviceName());
            stored.setBleName(d.getBleName());
            stored.setDeviceSN(d.getDeviceSN());
            stored.setDeviceType(d.getDeviceType());
            stored.setBLEtype(d.getBLEtype());
            stored.setBtDeviceType(d.getBtDeviceType());
            stored.setNeedBleName(d.getNeedBleName());
            stored.setActive(d.getActive());
            stored.setDiscoverTime(d.getDiscoverTime());
        }
        save(stored);
    }

    public void deleteDevice(String address) {
        // Removing the device from all three lists and the table means it is gone everywhere,
        // including the last-connected set of the next start.
        devices.remove(address);
        connectedInSession.remove(address);
        lastConnectedAddresses.remove(address);
        if (db != null) {
            db.delete("devices", "address = ?", new String[]{address});
        }
    }

    public SearchableList<SioDevice> getConnectedList() {
        SearchableList<SioDevice> list = new SearchableList<>();
        for (SioDevice d : devices) {
            // State 3 is the state that counts as connected here, the same one that puts a device
            // into the session list.
            if (d.getDeviceState() == 3) {
                list.add(d);
            }
        }
        return list;
    }

    /**
     * Appends active devices to the caller's list without clearing it first.
     */
    public void FillActiveList(SearchableList<SioDevice> list) {
        for (SioDevice d : devices) {
            if (d.getActive()) {
                list.add(d);
            }
        }
    }

    /**
     * A copy, so callers cannot change the stored set.
     */
    public SearchableList<String> getAddressesLastConnectedList() {
        SearchableList<String> copy = new SearchableList<>();
        copy.addAll(lastConnectedAddresses);
        return copy;
    }

    /**
     * The live list, unlike getAddressesLastConnectedList, so changes by the caller affect what
     * deinit stores.
     */
    public SearchableList<SioDevice> getLastConnectedInCurrentSession() { return connectedInSession; }

    public void setPairedAndKnownList(SearchableList<SioDevice> list) { pairedAndKnownList = list; }

    public void setConnectionState(String address, int state) {
        SioDevice d = devices.get(address);
        if (d == null) {
            return;
        }
        // The state is kept in memory only; save is not called.
        d.setDeviceState(state);
        // Only the first time a device reaches state 3 records it, together with the time in whole
        // seconds. For example, 1234567890123 ms gives 1234567890.
        if (state == 3 && connectedInSession.get(address) == null) {
            connectedInSession.add(d);
            d.setConnectSessionTime((int) (System.currentTimeMillis() / 1000));
        }
        SioDevice shown = (pairedAndKnownList != null) ? pairedAndKnownList.get(address) : null;
        if (shown != null) {
            shown.setDeviceState(state);
        }
    }

    public boolean isDeviceActive(String address) {
        SioDevice d = devices.get(address);
        return d != null && d.getActive();
    }

    public void setActiveDevice(String address, boolean active) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setActive(active);
            save(d);
        }
    }

    public void setSN(String address, String sn) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setDeviceSN(sn);
            save(d);
        }
    }

    public void updateName(String address, String name) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setDeviceName(name);
            save(d);
        }
    }

    /**
     * Returns the name passed in, whether or not the device is known.
     */
    public String updateBleName(String address, String bleName) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setBleName(bleName);
            save(d);
        }
        return bleName;
    }

    public void setBleServiceType(String address, int type) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setBleServiceType(type);
            save(d);
        }
    }

    public void setBtDeviceType(String address, int type) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setBtDeviceType(type);
            save(d);
        }
    }

    public void updateNeedToReadBleNameInDB(String address, int need) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setNeedBleName(need);
            save(d);
        }
    }

    public void updateDiscoverTime(String address, long time) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setDiscoverTime(time);
            save(d);
        }
    }

    public void setRawMode(String address, boolean rawMode) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setRawMode(rawMode);
            save(d);
        }
    }

    public void setKeyboardMode(String address, boolean keyboardMode) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setKeyboardMode(keyboardMode);
            save(d);
        }
    }

    public void UpdateScannerParameters(String address, ScannerParams params) {
        SioDevice d = devices.get(address);
        if (d != null) {
            d.setScannerParams(params);
            save(d);
        }
    }

    // A device of a group takes the settings of the other devices of its group
    public void updateWithGroupSettings(SioDevice d) {
        // Devices outside a group keep their own settings.
        if (!d.getDeviceGroup()) {
            return;
        }
        for (SioDevice other : devices) {
            if (other != d && other.getDeviceGroup()) {
                // The first other group device in list order supplies the settings, and the loop
                // stops there.
                UpdateScannerParameters(d.getDeviceAddr(), new ScannerParams(other.getScannerParams()));
                return;
            }
        }
    }

    public ScannerCommonParams getCommonScanParams() {
        // Six fields of the common settings are put into a new object, so assigning fields of the
        // result does not change the stored settings.
        ScannerCommonParams p = new ScannerCommonParams();
        p.bVibrateOnScan = commonParams.bVibrateOnScan;
        p.bSowBatt = commonParams.bSowBatt;
        p.bAutoReconnect = commonParams.bAutoReconnect;
        p.bSound_on_scan = commonParams.bSound_on_scan;
        p.strSoundOnScan = commonParams.strSoundOnScan;
        p.bScanConnectLastDevice = commonParams.bScanConnectLastDevice;
        return p;
    }

    /**
     * Takes over the same six fields that getCommonScanParams hands out; nothing is written to the
     * database.
     */
    public void setCommonScanParams(ScannerCommonParams p) {
        commonParams.bVibrateOnScan = p.bVibrateOnScan;
        commonParams.bSowBatt = p.bSowBatt;
        commonParams.bAutoReconnect = p.bAutoReconnect;
        commonParams.bSound_on_scan = p.bSound_on_scan;
        commonParams.strSoundOnScan = p.strSoundOnScan;
        commonParams.bScanConnectLastDevice = p.bScanConnectLastDevice;
    }
}
