package com.garrobex.blelib;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * First-in first-out queue of BLE commands for all addresses, used by BLEQueueHandler: add appends,
 * element returns the head without removing it, remove removes and returns the head (both throw
 * NoSuchElementException on an empty queue), removeByAddress drops every command of one address,
 * size is the number of queued commands.
 */
public class BLECommandQueue {

    private final LinkedList<BLECommand> mCommands = new LinkedList<>();

    synchronized boolean add(BLECommand command) {
        return mCommands.add(command);
    }

    synchronized BLECommand element() {
        return mCommands.element();
    }

    synchronized BLECommand remove() {
        return mCommands.remove();
    }

    synchronized void removeByAddress(String addr) {
        Iterator<BLECommand> it = mCommands.iterator();
        while (it.hasNext()) {
            if (it.next().getAddr().equals(addr)) {
                it.remove();
            }
        }
    }

    synchronized int size() {
        return mCommands.size();
    }
}
