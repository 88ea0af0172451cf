/*
 * Remembers when each data string was last accepted and decides whether a repeat of it may pass.
 * shouldAccept is the entry point: a string not yet in lastSeen is recorded with the current time
 * and accepted. A known string is rejected unless mode is 2 and its timeoutSec window has elapsed,
 * in which case its time is refreshed. clear and reset empty the memory, so every string counts as
 * new again.
 */
package com.garrobex.serialdevicemanager.settings;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DataFilterSDM {
    /**
     * Only the value 2 changes behaviour: it lets known strings pass again after timeoutSec.
     */
    int mode = 0;
    /**
     * Window in seconds for mode 2; -1 means a known string is never accepted again.
     */
    int timeoutSec = 60;
    private HashMap<String,Long> lastSeen = new HashMap<>();


    public void setMode(int mode) {
        this.mode = mode;
    }
    public void setTimeoutSec(int timeoutSec) {

        this.timeoutSec = timeoutSec;
    }

    public int getSize()
    {
        int res = 0;
        if ( lastSeen != null ) {
            res = lastSeen.size();
        }
        return res;
    }
    public void clear()
    {
        lastSeen.clear();
    }


    public boolean shouldAccept(String data) {
        boolean res = true;
        // Wall-clock milliseconds, the same clock as the stored times, so the two compare
        // directly.
        long now = Calendar.getInstance().getTimeInMillis();

        //check if data is in map
        Long lastTime = findTime(data);
        if (lastTime != null) {
            if ((mode == 2) || (timeoutSec == -1)) {
                // Worked case: timeoutSec 60, last seen at 1,000 ms, now 61,000 ms gives 61,000 -
                // 60,000 = 1,000 >= 1,000, so the string is accepted and its time moves to now; at
                // 60,999 ms it is rejected.
                if ((timeoutSec != -1) && ((now - timeoutSec * 1000) >= lastTime)) {
                    SdmHandler.gLogger.putt("old data received long time ago\n");
                    res = true;
                    replace(data, now);
                } else {
                    res = false;
                }
            } else {
                // In any mode other than 2, a repeat is rejected and its stored time is left
                // unchanged.
                res = false;
            }
        } else {
            // First sighting: stored with the current time and accepted, since res stays true.
            insert(data, now);
        }

        return res;
    }

    public void remove(String data)
    {
        SdmHandler.gLogger.putt("remove key: %s\n",data);
        // Matches keys by content in a loop; the first equal key is removed and the loop stops.
        for (Map.Entry<String, Long> entry : lastSeen.entrySet()) {
            if ( data.contentEquals(entry.getKey())) {
                SdmHandler.gLogger.putt("this key is detected. need to remove it\n");
                // The break right after remove ends iteration over the map just modified.
                lastSeen.remove(entry.getKey());
                break;
            }
        }
    }

    /**
     * Returns the stored time of the key equal to data, or null when it is absent; shouldAccept
     * treats null as a first sighting.
     */
    protected Long findTime(String data) {
        Long res = null;
        for (Map.Entry<String, Long> entry : lastSeen.entrySet()) {
            if ( data.contentEquals(entry.getKey())) {
                SdmHandler.gLogger.putt("this key is detected in map at: %s\n",new Date(entry.getValue()).toString());
                res = entry.getValue();
                break;
            }
        }
        return res;
    }

    protected void insert(String key, long insTime) {
        SdmHandler.gLogger.putt("insertData\n");
        lastSeen.put(key, insTime);
        SdmHandler.gLogger.putt("key is inserted: %s\n", key);
    }

    /**
     * Removes any equal key and then stores setTime, so the map ends with exactly one entry for
     * key either way.
     */
    protected void replace(String key, long setTime) {
        // remove key
        for (Map.Entry<String, Long> entry : lastSeen.entrySet()) {
            if (key.contentEquals(entry.getKey())) {
                SdmHandler.gLogger.putt("this key is detected. need to remove it\n");
                lastSeen.remove(entry.getKey());
                break;
            }
        }
        //set key
        lastSeen.put(key, setTime);
    }


    public void reset() {
        clear();
    }
}
