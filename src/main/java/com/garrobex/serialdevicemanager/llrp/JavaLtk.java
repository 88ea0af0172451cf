/*
 * Drives one LLRP session per run() call: a connector is built with an IO handler that watches for
 * the session closing, then a fixed chain of requests goes out through transact(), which waits for
 * each reply and checks its status. Once the spec runs, the library hands incoming reports to
 * messageReceived, which forwards tags to whatever handler is registered at that moment. The
 * volatile stopping flag ties stop(), a failed connect and the close hook together, so a close
 * begun here is not reported as lost.
 */
package com.garrobex.serialdevicemanager.llrp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.mina.common.IoSession;
import org.llrp.ltk.generated.enumerations.AISpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.AirProtocols;
import org.llrp.ltk.generated.enumerations.ROReportTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecStartTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecState;
import org.llrp.ltk.generated.enumerations.ROSpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.interfaces.EPCParameter;
import org.llrp.ltk.generated.messages.ADD_ROSPEC;
import org.llrp.ltk.generated.messages.CLOSE_CONNECTION;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.messages.START_ROSPEC;
import org.llrp.ltk.generated.messages.STOP_ROSPEC;
import org.llrp.ltk.generated.parameters.AISpec;
import org.llrp.ltk.generated.parameters.AISpecStopTrigger;
import org.llrp.ltk.generated.parameters.EPCData;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.InventoryParameterSpec;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.generated.parameters.ROBoundarySpec;
import org.llrp.ltk.generated.parameters.ROReportSpec;
import org.llrp.ltk.generated.parameters.ROSpec;
import org.llrp.ltk.generated.parameters.ROSpecStartTrigger;
import org.llrp.ltk.generated.parameters.ROSpecStopTrigger;
import org.llrp.ltk.generated.parameters.TagReportContentSelector;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.net.LLRPConnector;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.net.LLRPIoHandlerAdapterImpl;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;

import java.util.Locale;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

/**
 * Plain LLRP client of one reader (org.llrp LTK): run() connects to the reader's LLRP port and
 * sets up and starts an inventory ROSpec on all antennas, reporting every tag. Each tag goes to
 * the registered handler as message `what` (arg1 antenna, arg2 peak RSSI, obj EPC hex, bundle
 * "address"); a link the reader drops is reported as lost. stop() ends the inventory and closes.
 */
public class JavaLtk implements LLRPEndpoint {
    /**
     * 5084 is the standard LLRP port; TIMEOUT_MS bounds the connect and each request, so a silent
     * reader can hold run() up to 25 seconds and stop() up to 10.
     */
    static final int LLRP_PORT = 5084;
    /**
     * The spec built by inventorySpec carries this ID, and the ENABLE, START and STOP requests
     * name it, so all four must agree.
     */
    static final int ROSPEC_ID = 1;
    static final long TIMEOUT_MS = 5000;
    final String address;
    Handler handler;
    int what;
    LLRPConnector connection;
    /**
     * Volatile so a write by stop() or a failed connect is seen by the session-closed callback;
     * true means a close is expected and must not be reported.
     */
    volatile boolean stopping;

    public JavaLtk(String address) {
        this.address = address;
    }

    public void registerHandler(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    /**
     * Clears only when the same handler is passed, so an earlier caller can't remove a newer
     * registration.
     */
    public void unregisterHandler(Handler handler) {
        if (this.handler == handler) this.handler = null;
    }

    /** 0 when the inventory runs, 1 when the reader can't be reached, 2 when it refuses the ROSpec. */
    public int run() {
        // super.sessionClosed runs first, then a close not begun by stop() or a failed connect is
        // passed on as code 4 with the text "Connection lost".
        LLRPIoHandlerAdapterImpl ioHandler = new LLRPIoHandlerAdapterImpl() {
            @Override
            public void sessionClosed(IoSession session) throws Exception {
                super.sessionClosed(session);
                if (!stopping) LLRPhelper.SendMessLLRPstr(address, 4, 0, "Connection lost");
            }
        };
        connection = new LLRPConnector(this, address, LLRP_PORT, ioHandler);
        // The handler and connector refer to each other, so the link is set once both exist and
        // before connect().
        ioHandler.setConnection(connection);
        try {
            connection.connect(TIMEOUT_MS);
        } catch (LLRPConnectionAttemptFailedException | RuntimeException e) {
            gLogger.putt("JavaLtk[%s].connect: %s\n", address, e.getMessage());
            stopping = true;
            connection.disconnect();
            return 1;
        }
        DELETE_ROSPEC delete = new DELETE_ROSPEC();
        // In LLRP a ROSpec ID of 0 means every ROSpec, so this clears whatever the reader held
        // before ID 1 is added.
        delete.setROSpecID(new UnsignedInteger(0));
        ADD_ROSPEC add = new ADD_ROSPEC();
        add.setROSpec(inventorySpec());
        ENABLE_ROSPEC enable = new ENABLE_ROSPEC();
        enable.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        START_ROSPEC start = new START_ROSPEC();
        start.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        // Requests go in order delete, add, enable, start; the first one not answered with success
        // ends the loop, and stop() tries STOP_ROSPEC and closes before 2 is returned.
        for (LLRPMessage msg : new LLRPMessage[]{delete, add, enable, start}) {
            if (!transact(msg)) {
                stop();
                return 2;
            }
        }
        return 0;
    }

    /** An immediate, never-ending inventory (EPC Gen2) on all antennas, one report per tag. */
    static ROSpec inventorySpec() {
        ROSpecStartTrigger startTrigger = new ROSpecStartTrigger();
        // Immediate start plus a Null stop trigger (its duration 0 unused) means the spec runs
        // once enabled and ends only on STOP_ROSPEC.
        startTrigger.setROSpecStartTriggerType(new ROSpecStartTriggerType(ROSpecStartTriggerType.Immediate));
        ROSpecStopTrigger stopTrigger = new ROSpecStopTrigger();
        stopTrigger.setROSpecStopTriggerType(new ROSpecStopTriggerType(ROSpecStopTriggerType.Null));
        stopTrigger.setDurationTriggerValue(new UnsignedInteger(0));
        ROBoundarySpec boundary = new ROBoundarySpec();
        boundary.setROSpecStartTrigger(startTrigger);
        boundary.setROSpecStopTrigger(stopTrigger);

        AISpecStopTrigger aiStop = new AISpecStopTrigger();
        aiStop.setAISpecStopTriggerType(new AISpecStopTriggerType(AISpecStopTriggerType.Null));
        aiStop.setDurationTrigger(new UnsignedInteger(0));
        InventoryParameterSpec inventory = new InventoryParameterSpec();
        inventory.setInventoryParameterSpecID(new UnsignedShort(1));
        inventory.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
        AISpec ai = new AISpec();
        UnsignedShortArray antennas = new UnsignedShortArray();
        // Antenna ID 0 stands for all of the reader's antennas in LLRP.
        antennas.add(new UnsignedShort(0));
        ai.setAntennaIDs(antennas);
        ai.setAISpecStopTrigger(aiStop);
        ai.addToInventoryParameterSpecList(inventory);

        TagReportContentSelector content = new TagReportContentSelector();
        content.setEnableROSpecID(new Bit(0));
        content.setEnableSpecIndex(new Bit(0));
        content.setEnableInventoryParameterSpecID(new Bit(0));
        // Only antenna ID and peak RSSI are switched on, the two fields messageReceived reads; the
        // EPC comes in every tag report regardless.
        content.setEnableAntennaID(new Bit(1));
        content.setEnableChannelIndex(new Bit(0));
        content.setEnablePeakRSSI(new Bit(1));
        content.setEnableFirstSeenTimestamp(new Bit(0));
        content.setEnableLastSeenTimestamp(new Bit(0));
        content.setEnableTagSeenCount(new Bit(0));
        content.setEnableAccessSpecID(new Bit(0));
        ROReportSpec report = new ROReportSpec();
        // With N = 1 the reader sends a report after every tag read, giving one message per tag.
        report.setROReportTrigger(new ROReportTriggerType(ROReportTriggerType.Upon_N_Tags_Or_End_Of_ROSpec));
        report.setN(new UnsignedShort(1));
        report.setTagReportContentSelector(content);

        ROSpec spec = new ROSpec();
        spec.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        spec.setPriority(new UnsignedByte(0));
        spec.setCurrentState(new ROSpecState(ROSpecState.Disabled));
        spec.setROBoundarySpec(boundary);
        spec.addToSpecParameterList(ai);
        spec.setROReportSpec(report);
        return spec;
    }

    /** Sends msg and waits for its response; true when the reader answers with success. */
    boolean transact(LLRPMessage msg) {
        try {
            LLRPMessage response = connection.transact(msg, TIMEOUT_MS);
            // Response classes share no common status getter, so getLLRPStatus is found by
            // reflection; a reply without it or any exception lands in the catch and counts as
            // failure.
            LLRPStatus status = (LLRPStatus) response.getClass().getMethod("getLLRPStatus").invoke(response);
            boolean ok = status.getStatusCode().intValue() == StatusCode.M_Success;
            if (!ok) gLogger.putt("JavaLtk[%s] %s refused: %s\n", address, msg.getName(), status.getErrorDescription());
            return ok;
        } catch (Exception e) {
            gLogger.putt("JavaLtk[%s] %s: %s\n", address, msg.getName(), e.toString());
            return false;
        }
    }

    @Override
    public void messageReceived(LLRPMessage message) {
        if (!(message instanceof RO_ACCESS_REPORT)) return;
        for (TagReportData tag : ((RO_ACCESS_REPORT) message).getTagReportDataList()) {
            EPCParameter epcParam = tag.getEPCParameter();
            // EPC_96 and EPCData both give the EPC as hex text; a report with any other EPC
            // parameter type fails the cast and throws.
            String epc = epcParam instanceof EPC_96 ? ((EPC_96) epcParam).getEPC().toString()
                    : ((EPCData) epcParam).getEPC().toString();
            // Antenna and RSSI fall back to 0 when the reader leaves the field out.
            int antenna = tag.getAntennaID() != null ? tag.getAntennaID().getAntennaID().intValue() : 0;
            int rssi = tag.getPeakRSSI() != null ? tag.getPeakRSSI().getPeakRSSI().intValue() : 0;
            // Read once into a local so an unregister between the check and the send can't null it
            // mid-use; with no handler the tag is dropped.
            Handler h = handler;
            if (h == null) continue;
            // Uppercasing with Locale.US keeps hex letters ASCII whatever the device locale, so
            // "3000e200" becomes "3000E200".
            Message msg = h.obtainMessage(what, antenna, rssi, epc.toUpperCase(Locale.US));
            Bundle b = new Bundle();
            b.putString("address", address);
            msg.setData(b);
            h.sendMessage(msg);
        }
    }

    @Override
    public void errorOccured(String message) {
        gLogger.putt("JavaLtk[%s] error: %s\n", address, message);
    }

    public void stop() {
        // Set first so the close hook stays quiet; connection is nulled at the end, so a second
        // stop() returns at the next check.
        stopping = true;
        if (connection == null) return;
        STOP_ROSPEC stopSpec = new STOP_ROSPEC();
        stopSpec.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        // The STOP_ROSPEC outcome is ignored (transact only logs a refusal), so the close request
        // still goes out.
        transact(stopSpec);
        try {
            connection.transact(new CLOSE_CONNECTION(), TIMEOUT_MS);
        } catch (Exception e) {
            gLogger.putt("JavaLtk[%s].close: %s\n", address, e.toString());
        }
        connection.disconnect();
        connection = null;
    }
}
