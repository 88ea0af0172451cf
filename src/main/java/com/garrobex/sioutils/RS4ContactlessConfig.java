package com.garrobex.sioutils;

import java.io.Serializable;

/**
 * An RS4 reader's contactless configuration, passed between the DeviceHandler, BluetoothService and
 * the scanner driver in bundles ("rs4_contactless_config", "rs4_config").
 */
public class RS4ContactlessConfig implements Serializable {
    private static final long serialVersionUID = 1L;
}
