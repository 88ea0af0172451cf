/*
 * Parses NMEA GPS sentences into one mutable GPSPosition held by each NMEA instance. parse checks
 * the leading "$" and the sentence id through isNmeaFormat, splits the sentence on commas, and
 * hands the fields to the parser registered under that id. That parser overwrites only the fields
 * its sentence carries, so the position collects values across sentence types. updatefix then
 * derives the fixed flag from quality. The parser map is static, so it is shared by every instance
 * and refilled by each constructor call.
 */
package com.garrobex.scanners.utils;

import com.garrobex.scanners.ScannerHandler;

import java.util.HashMap;
import java.util.Map;

public class NMEA {
    interface SentenceParser {
        boolean parseSentence(String[] parts , GPSPosition position);
    };

    public GPSPosition position = new GPSPosition();
    /**
     * Empty until an NMEA constructor runs; until then isNmeaFormat rejects every sentence.
     */
    private static final Map< String, SentenceParser > sentenceParsers = new HashMap<>();

    public NMEA() {
        sentenceParsers.put("GPGGA", new GPGGA());
        sentenceParsers.put("GPGLL", new GPGGL());
        sentenceParsers.put("GPRMC", new GPRMC());
        sentenceParsers.put("GPRMZ", new GPRMZ());
        sentenceParsers.put("GPVTG", new GPVTG());
    }

    /**
     * Reads ddmm.mmmm: the first two characters are whole degrees and the rest are minutes,
     * divided by 60. Example: "4807.038" with "N" gives 7.038/60 = 0.1173, plus 48 = 48.1173; "S"
     * negates it. If a number fails to parse, the value built so far is returned: 0, or just
     * minutes/60. A string shorter than two characters throws StringIndexOutOfBoundsException,
     * which is not caught here.
     */
    static float Latitude2Decimal(String lat, String Ns) {
        float latitude = 0;

        try {
            latitude = Float.parseFloat(lat.substring(2)) / 60;
            latitude += Float.parseFloat(lat.substring(0, 2));

            if (Ns.startsWith("S"))
                latitude = -latitude;
        } catch (NumberFormatException ex){
            ScannerHandler.gLogger.putt("NMEA.Latitude2Decimal.NumberFormatException: %s\n", ex.getMessage().toString());
        }
        return latitude;
    }

    /**
     * Same as latitude but with three degree digits. Example: "01131.000" with "E" gives 31/60 =
     * 0.5167, plus 11 = 11.5167; "W" negates it.
     */
    static float Longitude2Decimal(String lng, String Ew) {
        float longitude = 0;

        try {
            longitude = Float.parseFloat(lng.substring(3)) / 60;
            longitude += Float.parseFloat(lng.substring(0, 3));

            if (Ew.startsWith("W"))
                longitude = -longitude;
        } catch (NumberFormatException ex){
            ScannerHandler.gLogger.putt("NMEA.Longitude2Decimal.NumberFormatException: %s\n", ex.getMessage().toString());
        }
        return longitude;
    }

    /**
     * The id is the text between "$" and the first comma. A match also writes the id into
     * position.type, even when the sentence is not parsed afterwards.
     */
    public boolean isNmeaFormat( String sentence ) {
        if( sentence.startsWith("$")) {
            String[] parts = sentence.substring(1).split(",");
            String pId = parts[0];
            if (sentenceParsers.containsKey(pId)) {
                position.type = pId;
                return true;
            }
        }
        return false;
    }

    /**
     * The parser's boolean result is ignored. NumberFormatException from an empty numeric field,
     * or an index error from a short sentence, propagates to the caller. The same position object
     * is returned on every call.
     */
    public GPSPosition parse(String sentence) {
        if( !isNmeaFormat(sentence) )
            return null;

        String[] parts = sentence.substring(1).split(",");
        String pId = parts[0];

        SentenceParser parser = sentenceParsers.get(pId);
        parser.parseSentence(parts, position);
        position.updatefix();
        return position;
    }

    public class GPSPosition {
        public String type = "";
        public float time = 0;
        public float lat = 0;
        public float lon = 0;
        public boolean fixed = false;
        public int quality = 0;
        public float dir = 0;
        public float altitude = 0;
        public float velocity = 0;

        @Override
        public String toString() {
            return String.format("POSITION: lat: %f, lon: %f, time: %f, Q: %d, dir: %f, " +
                            "alt: %f, vel: %f",
                    lat, lon, time, quality, dir, altitude, velocity);
        }

        /**
         * Any quality above zero counts as a fix. The RMC and GLL parsers only set 1 or 0.
         */
        public void updatefix() {
            fixed = quality > 0;
        }
    }

    /**
     * Field order: time, latitude, N/S, longitude, E/W, fix quality, then altitude at index 9; the
     * fields in between are skipped.
     */
    class GPGGA implements SentenceParser {
        @Override
        public boolean parseSentence(String[] p, GPSPosition position) {
            position.time = Float.parseFloat(p[1]);
            position.lat  = Latitude2Decimal(p[2],p[3]);
            position.lon  = Longitude2Decimal(p[4],p[5]);
            position.quality = Integer.parseInt(p[6]);
            position.altitude = Float.parseFloat(p[9]);
            return true;
        }
    }

    class GPRMZ implements SentenceParser {
        @Override
        public boolean parseSentence(String[] p, GPSPosition position) {
            position.altitude = Float.parseFloat(p[1]);
            return true;
        }
    }

    /**
     * Registered under "GPGLL". Latitude and longitude come first here, and the time follows them.
     */
    class GPGGL implements SentenceParser {
        @Override
        public boolean parseSentence(String[] p, GPSPosition position) {
            position.lat = Latitude2Decimal(p[1],p[2]);
            position.lon = Longitude2Decimal(p[3],p[4]);
            position.time = Float.parseFloat(p[5]);
            // p[6] is the status field; a void status clears the quality.
            if (p[6].startsWith("A"))
                position.quality = 1;
            else
                position.quality = 0;
            return true;
        }
    }

    /**
     * Takes only the track angle in field 1; speed fields are not read.
     */
    class GPVTG implements SentenceParser {
        @Override
        public boolean parseSentence(String[] p, GPSPosition position) {
            position.dir = Float.parseFloat(p[1]);
            return true;
        }
    }

    /**
     * The status is in p[2], ahead of the coordinates in p[3] to p[6]; speed is in p[7] and course
     * in p[8].
     */
    class GPRMC implements SentenceParser {
        @Override
        public boolean parseSentence(String[] p, GPSPosition position) {
            position.time = Float.parseFloat(p[1]);
            position.lat = Latitude2Decimal(p[3],p[4]);
            position.lon = Longitude2Decimal(p[5],p[6]);
            position.velocity = Float.parseFloat(p[7]);
            position.dir = Float.parseFloat(p[8]);
            if (p[2].startsWith("A"))
                position.quality = 1;
            else
                position.quality = 0;
            return true;
        }
    }
}
