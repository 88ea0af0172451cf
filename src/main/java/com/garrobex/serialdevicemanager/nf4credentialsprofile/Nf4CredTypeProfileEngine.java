/*
 * Holds the NF4 credential-type list in memory and moves it to and from JSON shaped as
 * {"formats":[{"type":...,"value":...}]}. getInstance hands out one engine per process;
 * loadProfile replaces profile with what file() holds, falling back to seven built-in types, each
 * set to 1, on any read or JSON error. Callers change entries from getFormats() and then call
 * saveProfile to write the whole list back.
 */
package com.garrobex.serialdevicemanager.nf4credentialsprofile;

import android.content.Context;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Which credential types the NF4 reader reads. Kept as JSON in
 * ConstantsSdm.NF4_CREDENTIALS_TYPE_PROFILE_PATH; without a file all known types are on.
 */
public class Nf4CredTypeProfileEngine {
    private static Nf4CredTypeProfileEngine instance;
    private final Context context;
    public Profile profile = new Profile();

    public static class Profile {
        final ArrayList<Nf4CredTypeBaseFormat> formats = new ArrayList<>();
        public ArrayList<Nf4CredTypeBaseFormat> getFormats() { return formats; }
    }

    private Nf4CredTypeProfileEngine(Context context) {
        // Keeping only the application context stops the process-wide singleton from holding on to
        // an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized Nf4CredTypeProfileEngine getInstance(Context context) {
        // The first caller's context is the one kept; contexts passed later are ignored.
        if (instance == null) instance = new Nf4CredTypeProfileEngine(context);
        return instance;
    }

    File file() {
        String path = ConstantsSdm.NF4_CREDENTIALS_TYPE_PROFILE_PATH;
        return path != null ? new File(path) : new File(context.getFilesDir(), "nf4_cred_type_format.json");
    }

    static String read(File f) throws IOException {
        // The buffer is sized from the file length up front; if the file is shorter when read,
        // readFully throws EOFException, which loadProfile handles as a failed load.
        byte[] b = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(b);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    public void loadProfile() {
        // A new Profile replaces the old one, so lists fetched earlier through getFormats() no
        // longer reflect the engine.
        profile = new Profile();
        try {
            JSONArray formats = new JSONObject(read(file())).getJSONArray("formats");
            for (int i = 0; i < formats.length(); i++) {
                JSONObject f = formats.getJSONObject(i);
                profile.formats.add(new Nf4CredTypeBaseFormat(f.getString("type"), f.getInt("value")));
            }
        } catch (IOException | JSONException e) {
            // Clearing drops the entries read before the bad element, so a partly valid file
            // yields only the defaults, never a mix.
            profile.formats.clear();
            for (String type : new String[]{"HID Prox", "Indala", "AWID", "EM4100", "iCLASS", "MIFARE", "DESFire"})
                profile.formats.add(new Nf4CredTypeBaseFormat(type, 1));
        }
    }

    public void saveProfile() {
        try {
            JSONArray formats = new JSONArray();
            for (Nf4CredTypeBaseFormat f : profile.formats)
                formats.put(new JSONObject().put("type", f.getType()).put("value", f.getValue()));
            try (FileOutputStream out = new FileOutputStream(file())) {
                out.write(new JSONObject().put("formats", formats).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            // A failed save is only printed: the caller is not told, and the in-memory profile
            // stays as it was.
            e.printStackTrace();
        }
    }
}
