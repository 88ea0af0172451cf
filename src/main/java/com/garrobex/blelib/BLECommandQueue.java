package com.garrobex.blelib;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * First-in first-out queue of BLE commands for all addresses, used by BLEQueueHandler under
 * these short names: a(cmd) appends, a() returns the head without removing it, b() removes and
 * returns the head (both throw NoSuchElementException on an empty queue), a(addr) drops every
 * command of one address, c() is the size.
 */
public class BLECommandQueue {

    private final LinkedList<BLECommand> mCommands = new LinkedList<>();

    synchronized boolean a(BLECommand command) {
        return mCommands.add(command);
    }

    synchronized BLECommand a() {
        return mCommands.element();
    }

    synchronized BLECommand b() {
        return mCommands.remove();
    }

    synchronized void a(String addr) {
        Iterator<BLECommand> it = mCommands.iterator();
        while (it.hasNext()) {
            if (it.next().getAddr().equals(addr)) {
                it.remove();
            }
        }
    }

    synchronized int c() {
        return mCommands.size();
    }
}
