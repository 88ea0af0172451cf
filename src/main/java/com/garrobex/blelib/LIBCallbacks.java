package com.garrobex.blelib;

import java.util.ArrayList;

/**
 * What LIBHandler reports to its client. States are ConstBleLib's connection states.
 */
public interface LIBCallbacks {
    void onBLEServiceConnected();

    void onBLEServiceDisConnected();

    /** The service answered the client's registration: the library is ready. */
    void RegistredInService();

    void onConnectionStatus(String address, String name, int state);

    /** The characteristics found on a connected device. */
    void onCharacteristics(String address, ArrayList<ServiceCharacteristic> list);

    /** A characteristic's value, read or notified. */
    void onDataRead(String address, String characteristic, byte[] data);

    void onDataWrite(String address, String characteristic);

    void onError(String address, int code, String message);

    /** A command the queue could not run (status above 0). */
    void onResultOfCommand(String address, int status, BLECommand command);

    /** A step of the TruConnect name reading (LIBHandler.BLENAME_*) and its text. */
    void onTruBleName(String address, int status, String text);

    /** The service's connection notice: event type and the devices connected now. */
    void onNotification(String address, int eventType, ArrayList<DeviceSerializable> devices);
}
