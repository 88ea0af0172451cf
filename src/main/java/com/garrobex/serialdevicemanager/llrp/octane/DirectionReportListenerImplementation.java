/*
 * Copies each direction report into a local broadcast: the reader's h() value as "address", then
 * the EPC, report type, first-seen sector and time, and last-read sector and time. Receivers match
 * on the action string and these extra keys, so both must stay in step with the receiving side.
 */
package com.garrobex.serialdevicemanager.llrp.octane;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.SioLLRP;
import com.impinj.octane.ImpinjReader;

/** Direction reports go to the reader's LrpDirectionEngine as "llrp_direction_report_event". */
public class DirectionReportListenerImplementation implements ImpinjReader.DirectionReportListener {
    @Override
    public void onDirectionReported(ImpinjReader reader, ImpinjReader.DirectionReport report) {
        Intent intent = new Intent("llrp_direction_report_event");
        intent.putExtra("address", reader.h());
        intent.putExtra("epc", report.epc);
        intent.putExtra("ReportType", report.type);
        intent.putExtra("FirstSeenSector", report.firstSeenSector);
        // Both times travel as the long values getTime() returns, so a receiver reads them with
        // getLongExtra.
        intent.putExtra("FirstSeenTime", report.firstSeenTime.getTime());
        intent.putExtra("LastReadSector", report.lastReadSector);
        intent.putExtra("LastReadTime", report.lastReadTime.getTime());
        LocalBroadcastManager.getInstance(SioLLRP.getInstance().context).sendBroadcast(intent);
    }
}
