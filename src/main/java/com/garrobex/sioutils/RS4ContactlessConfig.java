package com.garrobex.sioutils;

import java.io.Serializable;

/**
 * Contactless configuration of an RS4 reader, handed through bundles and broadcasts.
 */
public class RS4ContactlessConfig implements Serializable {
}
