package com.garrobex.serialdevicemanager.llrp.octane;

import com.garrobex.serialdevicemanager.SioLLRP;
import com.impinj.octane.ImpinjReader;

/** Each reported tag goes to SioLLRP as a scan of the reader, with its antenna and RSSI. */
public class TagReportListenerImplementation implements ImpinjReader.TagReportListener {
    @Override
    public void onTagReported(ImpinjReader reader, ImpinjReader.TagReport report) {
        for (ImpinjReader.Tag tag : report.tags)
            SioLLRP.getInstance().postTag(reader.h(), tag.epc, tag.antenna, (int) Math.round(tag.rssi));
    }
}
