/*
 * Moves the device database between the app's path and a zip file at pathDb. initDatabaseDevices
 * unpacks the zip's first entry into ConstantsSdm.DEVICE_DB_PATH only when no database exists
 * there yet. updateExternalDbDevZip packs the current database back as a single entry named
 * ConstantsSdm.DEVICE_DB_NAME. With a null pathDb, neither method does anything.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The device database's copy outside the app: pathDb (given to init, may be null) is a zip
 * holding the device database. init takes the database from it when the app has none yet; deinit
 * writes the database back to it.
 */
public class DevDbEncrypt {
    private final String pathDb;

    public DevDbEncrypt(Context context, String pathDb) {
        this.pathDb = pathDb;
    }

    public void initDatabaseDevices() {
        File db = new File(ConstantsSdm.DEVICE_DB_PATH);
        // The folder is created even when nothing is restored, so the database can be created
        // there later.
        db.getParentFile().mkdirs();
        if (pathDb == null || db.exists() || !new File(pathDb).exists()) {
            return;
        }
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(pathDb))) {
            if (in.getNextEntry() != null) {
                copy(in, new FileOutputStream(db));
            }
        } catch (Exception e) {
            SdmHandler.gLogger.putt("DevDbEncrypt.initDatabaseDevices: %s\n", e.toString());
            // A partly written copy is deleted, so a broken file is not taken for an existing
            // database on the next start.
            db.delete();
        }
    }

    public void updateExternalDbDevZip() {
        File db = new File(ConstantsSdm.DEVICE_DB_PATH);
        if (pathDb == null || !db.exists()) {
            return;
        }
        // Opening the stream replaces any earlier zip at pathDb.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pathDb))) {
            out.putNextEntry(new ZipEntry(ConstantsSdm.DEVICE_DB_NAME));
            try (InputStream in = new FileInputStream(db)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            out.closeEntry();
        } catch (Exception e) {
            SdmHandler.gLogger.putt("DevDbEncrypt.updateExternalDbDevZip: %s\n", e.toString());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        // Closes out when done; in stays open for its caller to close.
        try (OutputStream o = out) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                o.write(buf, 0, n);
            }
        }
    }
}
