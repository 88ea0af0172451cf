package com.garrobex.scanners.nf4;

/**
 * What a tag model asks of the reader driver that reads and writes it: its current task, starting
 * a task, the Mifare keys to load, and a message for the user.
 */
public interface BasicTagInterface {
    void sendMsgToParent(String msg);

    int getCurrentTask();

    void startTask(int task);

    void clearMifareKeyMap();

    /** keyIndex is a position in BasicTag.DEFAULT_KEYS_ARRAY. */
    void loadMifareKeyAForSector(int sector, int keyIndex);
}
