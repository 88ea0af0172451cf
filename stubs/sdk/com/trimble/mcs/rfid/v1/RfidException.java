// Stand-in for the Trimble MCS RFID v1 SDK of the Juno T41 handheld (not available here); only the members the project calls.
package com.trimble.mcs.rfid.v1;

public class RfidException extends RuntimeException {
    public RfidException(String message) { super(message); }
}
