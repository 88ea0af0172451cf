// Stand-in for the Trimble Empower UART API of the Nomad 5 "EM connector" (not available here); only the members the project calls.
package com.trimble.empower.uart;

public interface UartEventListener {
    void onBytesAvailable(int count);
    void onLineStatusChanged(int status);
    void onModemStatusChanged(int status);
}
