package com.garrobex.serialdevicemanager.llrp.octane;

import com.garrobex.serialdevicemanager.SioLLRP;
import com.impinj.octane.ImpinjReader;

import java.util.Locale;

/** A tag's location goes to the app as a scan "EPC:<epc> X:<cm> Y:<cm>". */
public class LocationReportListenerImplementation implements ImpinjReader.LocationReportListener {
    @Override
    public void onLocationReported(ImpinjReader reader, ImpinjReader.LocationReport report) {
        String scan = String.format(Locale.US, "EPC:%s X:%d Y:%d", report.epc, report.xCm, report.yCm);
        SioLLRP.getInstance().postScan(reader.h(), scan, 0, 0);
    }
}
