package com.garrobex.serialdevicemanager.settings.filtertablemanager;

/** How a tag filter entry matches a scan (equal or starts with) and what it does (allow or block). */
public enum FilterMode {
    ALLOW, ALLOW_START_WITH, IGNORE, IGNORE_START_WITH
}
