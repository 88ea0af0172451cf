// Stand-in for the Trimble Empower UART API of the Nomad 5 "EM connector" (not available here); only the members the project calls.
package com.trimble.empower.uart;

public class UartException extends RuntimeException {
    public UartException(String message) { super(message); }
}
