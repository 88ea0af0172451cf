package com.garrobex.serialdevicemanager.nf4credentialsprofile;

/** One credential technology the NF4 reader can read, and whether it is on (1) or off (0). */
public class Nf4CredTypeBaseFormat {
    private final String type;
    private int value;

    public Nf4CredTypeBaseFormat(String type, int value) {
        this.type = type;
        this.value = value;
    }

    public String getType() { return type; }
    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }
}
