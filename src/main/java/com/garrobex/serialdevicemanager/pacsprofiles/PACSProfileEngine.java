/*
 * Keeps the NF4 PACS profile in memory and stores it as JSON shaped as
 * {"formats":[{"bit_type":...,"start_bit":...,"bit_count":...}]} in file(). getInstance gives one
 * engine per process; loadProfile rebuilds m_profile from the file through format() and, on any
 * read or JSON error, swaps in four default formats. Callers edit entries or call addFormat, then
 * saveProfile to write the list back.
 */
package com.garrobex.serialdevicemanager.pacsprofiles;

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
import java.util.HashMap;

/**
 * The NF4 PACS profile: for each PAC length, where the card number is. Kept as JSON in
 * ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH; without a file the common Wiegand formats apply.
 */
public class PACSProfileEngine {
    private static PACSProfileEngine instance;
    private final Context context;
    /**
     * Replaced, not cleared, by loadProfile, so hold the engine rather than this Profile across
     * loads.
     */
    public Profile m_profile = new Profile();

    public static class Profile {
        final ArrayList<BaseFormat> formats = new ArrayList<>();
        public ArrayList<BaseFormat> getFormats() { return formats; }
    }

    private PACSProfileEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PACSProfileEngine getInstance(Context context) {
        if (instance == null) instance = new PACSProfileEngine(context);
        return instance;
    }

    File file() {
        String path = ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH;
        return path != null ? new File(path) : new File(context.getFilesDir(), "nf4_pacs_format.json");
    }

    public void addFormat(BaseFormat format) {
        // Appends without checking for an entry with the same bit_type, so duplicates are kept and
        // saved.
        m_profile.formats.add(format);
    }

    /**
     * Numbers pass through strings because BaseFormat's constructor takes only the attribute map;
     * for example (26, 9, 16) becomes start_bit "9" and bit_count "16", parsed back to 9 and 16.
     */
    static BaseFormat format(int bitType, int startBit, int bitCount) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("start_bit", String.valueOf(startBit));
        attributes.put("bit_count", String.valueOf(bitCount));
        return new BaseFormat(bitType, attributes);
    }

    static String read(File f) throws IOException {
        // Sized from the file length; a file shorter at read time makes readFully throw
        // EOFException, treated by loadProfile as a failed load.
        byte[] b = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(b);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    public void loadProfile() {
        m_profile = new Profile();
        try {
            JSONArray formats = new JSONObject(read(file())).getJSONArray("formats");
            for (int i = 0; i < formats.length(); i++) {
                JSONObject f = formats.getJSONObject(i);
                addFormat(format(f.getInt("bit_type"), f.getInt("start_bit"), f.getInt("bit_count")));
            }
        } catch (IOException | JSONException e) {
            // Formats added before the bad element are dropped, so the result is either the whole
            // file or only these defaults.
            m_profile.formats.clear();
            // Each default is (PAC length, card-number start bit, card-number bit count); for 26
            // bits the number spans 16 bits from bit 9, that is bits 9 through 24.
            addFormat(format(26, 9, 16));
            addFormat(format(34, 17, 16));
            addFormat(format(35, 14, 20));
            addFormat(format(37, 17, 19));
        }
    }

    public void saveProfile() {
        try {
            JSONArray formats = new JSONArray();
            // Written in list order, duplicates included, so a later load returns the same
            // sequence.
            for (BaseFormat f : m_profile.formats)
                formats.put(new JSONObject().put("bit_type", f.getBitType()).put("start_bit", f.getStartBit()).put("bit_count", f.getBitCount()));
            try (FileOutputStream out = new FileOutputStream(file())) {
                out.write(new JSONObject().put("formats", formats).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            // A failed save is only printed; the caller is not told and the in-memory profile is
            // unchanged.
            e.printStackTrace();
        }
    }
}
