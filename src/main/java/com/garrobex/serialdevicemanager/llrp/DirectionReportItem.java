/*
 * Records one tag's passage past a direction reader. The reader address, EPC and entry point are
 * fixed at construction, and the entry date and sector also seed the current ones; current, exit
 * and status then change only through setters.
 */
package com.garrobex.serialdevicemanager.llrp;

import java.util.Date;

/** A tag followed by a direction reader: where and when it entered, was last seen and left. */
public class DirectionReportItem {
    private final String address;
    private final String epc_data;
    private final Date entryDate;
    private final int entrySector;
    /**
     * Equal to the entry values at first, then replaced only through their setters.
     */
    private Date currentDate;
    private int currentSector;
    /**
     * Null date and sector 0 until setExitDate and setExitSector store an exit.
     */
    private Date exitDate;
    private int exitSector;
    private int status;

    /**
     * Dates are stored by reference, not copied, so changing a passed Date later also changes this
     * item.
     */
    public DirectionReportItem(String address, String epc, Date entryDate, int entrySector) {
        this.address = address;
        this.epc_data = epc;
        this.entryDate = entryDate;
        this.entrySector = entrySector;
        this.currentDate = entryDate;
        this.currentSector = entrySector;
    }

    public String getEpc_data() { return epc_data; }
    public Date getEntryDate() { return entryDate; }
    public int getEntrySector() { return entrySector; }
    public Date getCurrentDate() { return currentDate; }
    public void setCurrentDate(Date date) { currentDate = date; }
    public int getCurrentSector() { return currentSector; }
    public void setCurrentSector(int sector) { currentSector = sector; }
    public Date getExitDate() { return exitDate; }
    public void setExitDate(Date date) { exitDate = date; }
    public int getExitSector() { return exitSector; }
    public void setExitSector(int sector) { exitSector = sector; }
    public void setStatus(int status) { this.status = status; }

    /** The key SearchableList finds it by. */
    @Override
    public String toString() { return epc_data; }
}
