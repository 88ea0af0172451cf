/*
 * Drives one RFID reader described by LlrpParams through one of two back ends, chosen by llrpType.
 * For the LLRP type, start and stop hand off to a JavaLtk helper that is given the Android Handler
 * for tag messages. For other types, they create an Impinj Octane SDK reader, apply settings,
 * register report and event listener objects, and later tear it down. setupOctaneReader builds the
 * settings, adding Location or Direction options by octane type, and setOctaneParams reuses it to
 * reconfigure a reader that is already connected. Results come back as int codes where 0 means
 * success.
 */
package com.garrobex.serialdevicemanager.llrp;

import android.os.Handler;

import com.garrobex.serialdevicemanager.SioLLRP;
import com.impinj.octane.DirectionConfig;
import com.impinj.octane.DirectionFieldOfView;
import com.impinj.octane.DirectionMode;
import com.impinj.octane.ImpinjReader;
import com.impinj.octane.LocationConfig;
import com.impinj.octane.OctaneSdkException;
import com.impinj.octane.PlacementConfig;
import com.impinj.octane.ReaderMode;
import com.impinj.octane.ReportMode;
import com.impinj.octane.SearchMode;
import com.impinj.octane.Settings;
import com.impinj.octane.SpatialMode;
import com.impinj.octane.Status;
import com.garrobex.serialdevicemanager.llrp.octane.AntennaChangeListenerImplementation;
import com.garrobex.serialdevicemanager.llrp.octane.BufferOverflowListenerImplementation;
import com.garrobex.serialdevicemanager.llrp.octane.BufferWarningListenerImplementation;
import com.garrobex.serialdevicemanager.llrp.octane.ConnectionAttemptListenerImplementation;
import com.garrobex.serialdevicemanager.llrp.octane.ConnectionLostListenerImplementation;
import com.garrobex.serialdevicemanager.llrp.octane.DirectionReportListenerImplementation;
import com.garrobex.serialdevicemanager.llrp.octane.LocationReportListenerImplementation;
import com.garrobex.serialdevicemanager.llrp.octane.ReaderStartListenerImplementation;
import com.garrobex.serialdevicemanager.llrp.octane.ReaderStopListenerImplementation;
import com.garrobex.serialdevicemanager.llrp.octane.TagReportListenerImplementation;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

public class LLRPReader
{
    /**
     * Passed to JavaLtk under SioLLRP.MSG_TAG in start and removed from it again in stop.
     */
    public Handler handler;

    /**
     * Shared configuration for every method. Only the constructor and toString cope with it being
     * null; the other methods dereference it and would throw.
     */
    LlrpParams params_llrp;

    /**
     * Created fresh on each start for the LLRP type, so it stays null until then and stop checks
     * for that.
     */
    JavaLtk    HelperLLRP;
    /**
     * Replaced by a new instance on every Octane connect. Disconnect and setOctaneParams act on
     * whichever instance is current and need start to have taken the Octane path first.
     */
    ImpinjReader octaneReader;

    public LLRPReader(Handler handler, LlrpParams params)
    {
        super();
        params_llrp = params;
        this.handler = handler;
        if (params == null)
            gLogger.putt("LLRPReader:create:LlrpParams== null!\n");
        else
            gLogger.putt("LLRPhelper:Constructor: addr:%s  Type:%s\n", params.sAddress, params.llrpType.name());
    }

    //*****************************************
    // Connect and config Impinj reader
    //
    private int connectOctaneReader(String sReaderAddress, LlrpOctaneParams octaneParams)
    {
        // Starts at 5 so that any exception before the end of the try block makes the method
        // return 5.
        int iErr = 5;
        // The default parameter object stays local and is not written back into params_llrp.
        if (octaneParams == null)
            octaneParams = new LlrpOctaneParams();
        try
        {
            octaneReader = new ImpinjReader();
            // Connect
            gLogger.putt("connectOctane.Connecting to %s\n", sReaderAddress);
            LLRPhelper.SendMessLLRPstr(sReaderAddress, 2, 0, "Connecting...");
            octaneReader.a(sReaderAddress);
            // A type mismatch is only logged, and the connection sequence carries on.
            if (!checkTypeOfReader(octaneReader,params_llrp.llrpType))
            {
                gLogger.putt("connectOctane.Wrong Reader type\n");
            }
            // Get the default settings
            Settings settings = octaneReader.q();

            // Report every antenna
            settings.l().a(ReportMode.Individual);
            settings.a(ReaderMode.MaxThroughput);
            settings.a(SearchMode.DualTarget);

            settings.a().a();

            iErr = setupOctaneReader(octaneParams);

            // A setup failure returns its code before any listener is registered and before the
            // Connected and Configured messages are sent.
            if (iErr != 0) return iErr;

            // Register listeners
            if (params_llrp.octaneLlrpType == LLRP_OCTANE_TYPE.Location) // Only for Location
                octaneReader.a(new LocationReportListenerImplementation());
            else if (params_llrp.octaneLlrpType == LLRP_OCTANE_TYPE.Direction) // Only for Direction
                octaneReader.a(new DirectionReportListenerImplementation());

            // These listeners are added for every reader type, while the location or direction
            // listener above is added only for its own octane type.
            octaneReader.a(new TagReportListenerImplementation());
            octaneReader.a(new ConnectionAttemptListenerImplementation());
            octaneReader.a(new AntennaChangeListenerImplementation());
            octaneReader.a(new ConnectionLostListenerImplementation());
            octaneReader.a(new ReaderStopListenerImplementation());
            octaneReader.a(new ReaderStartListenerImplementation());
            octaneReader.a(new BufferWarningListenerImplementation());
            octaneReader.a(new BufferOverflowListenerImplementation());

            // The tilt query runs after listener registration and before the final reader call and
            // the status messages.
            queryingTiltSensor(octaneReader);
            octaneReader.u();
            LLRPhelper.SendMessLLRPstr(sReaderAddress, 3, 0, "Connected");
            LLRPhelper.SendMessLLRPstr(sReaderAddress, 6, 0, "Configured");

            // Reached only when no call in the block threw, so 0 always means the whole sequence
            // completed.
            iErr = 0;

        } catch (OctaneSdkException ex)
        {
            // SDK and general exceptions are only printed and logged, and the method returns the 5
            // set above.
            System.out.println(ex.getMessage());
            gLogger.putt("connectOctane.OctaneSdkException: %s\n", ex.getMessage());

        } catch (Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);
            gLogger.putt("connectOctane.Exception: %s", ex.getMessage());
        }

        return iErr;
    }

    boolean checkTypeOfReader(ImpinjReader oReader, LLRP_TYPE llrp_type)
    {
        gLogger.putt("checkTypeOfReader [%s]: isXArray()= %B   isXSpan=%B  selected type: %s\n", oReader.h(),
                oReader.o(),oReader.p(), llrp_type.name());
        // True only when the selected type matches what the reader reports. Any other llrp_type,
        // including LLRP, gives false.
        if ((llrp_type == LLRP_TYPE.XARRAY && oReader.o()) ||
                    (llrp_type == LLRP_TYPE.XSPAN && oReader.p())
                )
            return true;
        else
            return false;
    }

    void disconnectOctaneReader()
    {
        // With no reader, the method sends no status message at all.
        if (octaneReader != null) {
            try {
                gLogger.putt("disconnectReaderOctane.  octaneReader.stop()\n");
                octaneReader.x();
                System.out.println("Disconnecting");
                LLRPhelper.SendMessLLRPstr(octaneReader.h(), 7, 0, "Disconnecting...");
                gLogger.putt("disconnectReaderOctane.  octaneReader.disconnect()\n");
                octaneReader.e();
                System.out.println("Disconnected");
                LLRPhelper.SendMessLLRPstr(octaneReader.h(), 0, 0, "Disconnected");
                // The return skips the failure message below, so a caller sees exactly one final
                // status string with code 0.
                return;

            } catch (OctaneSdkException ex) {
                System.out.println(ex.getMessage());
                gLogger.putt("disconnectReaderOctane.Exception: %s", ex.getMessage());
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                ex.printStackTrace(System.out);
                gLogger.putt("disconnectReaderOctane.Exception: %s", ex.getMessage());
            }

            // Reached only when a call above threw, so the same code 0 is sent with "Disconnected
            // Failed" instead.
            LLRPhelper.SendMessLLRPstr(octaneReader.h(), 0, 0, "Disconnected Failed");
        }
    }

    public int enableAntenna(int iAntennaNum, boolean bEnable)
    {
        gLogger.putt("LLRPhelper:enableAntenna: antenna:%d enable:%B\n", iAntennaNum, bEnable);
        // Only indices 1 to 31 are accepted. For example, 0 or 32 returns 3 and leaves the array
        // unchanged, and index 31 needs the array to hold at least 32 entries.
        if (iAntennaNum > 0 && iAntennaNum < 32)
            params_llrp.bAntennaEnabled[iAntennaNum] = bEnable;
        else return 3;
        return 0;
    }

    void queryingTiltSensor(ImpinjReader oReader)
    {
        System.out.println("Querying Tilt sensor");
        gLogger.putt("queryingTiltSensor[%s]. Querying Tilt sensor\n", oReader.h());

        // Stays null if the query throws, which sends control to the "No Tilt Status Available"
        // branch.
        Status status = null;
        try
        {
            status = oReader.s();
        } catch (OctaneSdkException ex)
        {
            ex.printStackTrace();
        }

        // retrieve the Tilt Sensor Status from the Status Report if available
        if (status != null && status.a() != null) {
            System.out.println("Tilt: x-" + status.a().a() + " y-" + status.a().b());
            gLogger.putt("queryingTiltSensor[%s]. Tilt: x=%d; y=%d\n",
                    oReader.h(), status.a().a(), status.a().b());
        }
        else
        {
            System.out.println("No Tilt Status Available");
            gLogger.putt("queryingTiltSensor[%s]. No Tilt Status Available\n",oReader.h());
        }
    }

    public int setOctaneParams(LlrpOctaneParams params)
    {

        int iErr=0;
        // A null argument throws here. The clone is stored before any reader call, so it is kept
        // even when the later setup fails.
        params_llrp.octaneParams = params.clone();

        try
        {
            // Exceptions from this call are only printed, and reconfiguration goes ahead anyway.
            octaneReader.x();
        } catch (OctaneSdkException ex)
        {
            ex.printStackTrace();
        }

        // This is the code returned. The reader call after it runs whether setup succeeded or not,
        // and its own exceptions are only printed.
        iErr = setupOctaneReader(params_llrp.octaneParams);

        try
            {
                octaneReader.u();
            } catch (OctaneSdkException ex)
            {
                ex.printStackTrace();
            }

        return iErr;
    }

    boolean setupDirection(Settings settings, LlrpOctaneParams params)
    {
        try
        {
            // Set the Reader's Spatial to Direction so that you will receive Direction events
            settings.o().a(SpatialMode.Direction);

            // Direction specific configuration
            DirectionConfig dirConfig = settings.o().a();
            dirConfig.a(DirectionMode.HighPerformance);
            dirConfig.a((short) 2);
            dirConfig.a((short) 6);
            dirConfig.a(true);
            dirConfig.d(true);
            dirConfig.b(true);
            dirConfig.a(DirectionFieldOfView.WIDE);
            // Both interval values are narrowed to short, so an out-of-range input wraps. For
            // example, 40000 becomes -25536.
            dirConfig.c((short)params.iUpdateIntervalSeconds);
            dirConfig.b((short)params.iTagAgeIntervalSeconds);
            // Any exception in these calls is caught below and turned into false, which makes
            // setupOctaneReader return 5 without applying the settings.
            dirConfig.c(true);

            return true;

        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);
            gLogger.putt("setupLocationOctane.Exception: %s", ex.getMessage());
            return false;
        }
    }

    boolean setupLocation(Settings settings, LlrpOctaneParams params)
    {
        try
        {
            // Set the Reader's Spatial to Location so that you will receive Location events
            settings.o().a(SpatialMode.Location);
            // Configure the antenna placement
            PlacementConfig placementConfig = settings.o().d();
            // Height and orientation are narrowed to short, while the facility x and y locations
            // are passed as int unchanged.
            placementConfig.a((short)params.iHeightCm);        // antenna height in cm
            placementConfig.a(params.iFacilityXLocationCm);     // x location of antenna on facility map
            placementConfig.b(params.iFacilityYLocationCm);     // y location of antenna on facility map
            placementConfig.b((short)params.iOrientationDegrees);

            LocationConfig  locationConfig = settings.o().b();
            locationConfig.a((short)params.iComputeWindowSeconds);
            locationConfig.b((short)params.iTagAgeIntervalSeconds);
            locationConfig.c((short)params.iUpdateIntervalSeconds);
            locationConfig.b(true);
            locationConfig.c(true);
            locationConfig.d(true);

            settings.a(2);

            // Set the reader mode to Dense Reader Mode
            settings.a(ReaderMode.AutoSetDenseReader);

            return true;

        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);
            gLogger.putt("setupLocationOctane.Exception: %s", ex.getMessage());
            return false;
        }
    }

    int setupOctaneReader(LlrpOctaneParams params)
    {
        // Starts at 5, which is returned on any exception and when the spatial setup reports
        // failure.
        int iErr = 5;
        try
        {
            if (!checkTypeOfReader(octaneReader,params_llrp.llrpType))
            {
                gLogger.putt("connectOctane.Wrong Reader type\n");
            }

            Settings settings = octaneReader.q();

            // Report every antenna
            settings.l().a(ReportMode.Individual);
            settings.a(ReaderMode.MaxThroughput);
            settings.a(SearchMode.DualTarget);

            settings.a().a();

            boolean bOk = true;
            // Octane types other than Location and Direction get only the base settings, and bOk
            // stays true.
            if (params_llrp.octaneLlrpType == LLRP_OCTANE_TYPE.Location) // Only for Location
                bOk = setupLocation(settings, params);
            else if (params_llrp.octaneLlrpType == LLRP_OCTANE_TYPE.Direction) // Only for Direction
                bOk = setupDirection(settings, params);
            if (!bOk) return iErr;

            // Settings reach the reader only after the spatial setup has succeeded.
            octaneReader.a(settings);

            iErr = 0;
        } catch (OctaneSdkException ex)
        {
            System.out.println(ex.getMessage());
            gLogger.putt("connectOctane.OctaneSdkException: %s\n", ex.getMessage());

        } catch (Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);
            gLogger.putt("connectOctane.Exception: %s\n", ex.getMessage());
        }

        return iErr;
    }

    //*****************************
    // Start Reader
    //
    public int start()
    {
        int iErr = -1;
        // The stop method uses the same test, so llrpType must not change between start and stop,
        // or the wrong teardown runs.
        if (params_llrp.llrpType == LLRP_TYPE.LLRP)
        {
            HelperLLRP = new JavaLtk(params_llrp.sAddress);
            HelperLLRP.registerHandler(handler, SioLLRP.MSG_TAG);
            try
            {
                // run's return code is passed straight through to the caller.
                iErr = HelperLLRP.run();
            } catch (Exception e)
            {
                e.printStackTrace();
                // An exception from the LLRP helper gives -1, unlike the 5 the Octane path
                // returns.
                iErr = -1;
            }
        }
        else
            iErr = connectOctaneReader(params_llrp.sAddress, params_llrp.octaneParams);

        return iErr;
    }

    //*************************
    // Stop Reader
    //
    public void stop()
    {
        if (params_llrp.llrpType == LLRP_TYPE.LLRP)
        {
            // Null when start never ran for the LLRP type, in which case stop does nothing.
            if (HelperLLRP != null)
            {
                HelperLLRP.stop();
                HelperLLRP.unregisterHandler(handler);
            }
        }
        else
            disconnectOctaneReader();
    }

    public int thresholdRSSI(int iNumAntenna, int iValueRSSI)
    {
        gLogger.putt("LLRPhelper:ThresholdRSSI: numAnt:%d ValueRSSI:%d\n", iNumAntenna, iValueRSSI);
        // Same 1 to 31 index range as enableAntenna, with 3 returned for anything outside it. The
        // value is only stored in the params and is not sent to the reader here.
        if (iNumAntenna > 0 && iNumAntenna < 32)
            params_llrp.iRssiThreshold[iNumAntenna] = iValueRSSI;
        else return 3;
        return 0;
    }

    @Override
    public String toString()
    {
        // Returns the reader address, or an empty string when the constructor was given null
        // parameters.
        if (params_llrp != null)
            return params_llrp.sAddress;
        else
            return "";
    }
}
