/*
 * Matches a scanner's serial number or name against model codes. Most tests go through has, which
 * upper-cases the text, removes hyphens and looks for any of the given codes anywhere in it. The
 * two prefix tests instead check only the start of the upper-cased text, with its hyphens left in
 * place. A null text matches no model in either kind of test.
 */
package com.garrobex.genuine;

/**
 * Tells a scanner's model from its serial number or name, as the licence rules of SioGenuine need.
 */
public class ScannerTypeDetector {
    /**
     * Returns true when any of models occurs in the normalised text, so a model code can only
     * match if it is given in upper case and without hyphens.
     */
    private static boolean has(String s, String... models) {
        // Null becomes empty, which contains none of the listed codes; "ds-457" becomes "DS457".
        String u = (s == null) ? "" : s.toUpperCase().replace("-", "");
        for (String m : models) {
            if (u.contains(m)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isZd500(String s) { return has(s, "ZD500"); }
    public static boolean isZd420(String s) { return has(s, "ZD420"); }
    public static boolean isZd600(String s) { return has(s, "ZD600"); }
    public static boolean isMc40(String s) { return has(s, "MC40"); }
    public static boolean isMt2090(String s) { return has(s, "MT2090"); }
    public static boolean isMt2070(String s) { return has(s, "MT2070"); }
    public static boolean isDs867(String s) { return has(s, "DS867"); }
    public static boolean isDs890(String s) { return has(s, "DS890"); }
    public static boolean isDs687(String s) { return has(s, "DS687"); }
    public static boolean isDs457(String s) { return has(s, "DS457"); }
    /**
     * Looks only at the start and keeps hyphens, so "s457..." matches but "S-457" and "XS457" do
     * not.
     */
    public static boolean isDs457SerialPrefix(String s) { return s != null && s.toUpperCase().startsWith("S457"); }
    public static boolean isDs781(String s) { return has(s, "DS781"); }
    /**
     * Catches names with a space or underscore inside the code, which has leaves in place.
     */
    public static boolean isDs781Alternate(String s) { return has(s, "DS 781", "DS_781"); }
    public static boolean isDs368(String s) { return has(s, "DS368"); }
    public static boolean isRs507(String s) { return has(s, "RS507"); }
    public static boolean isRs5000(String s) { return has(s, "RS5000"); }
    public static boolean isMc330l(String s) { return has(s, "MC330L"); }
    public static boolean isLi4278(String s) { return has(s, "LI4278"); }
    public static boolean isLi3678(String s) { return has(s, "LI3678"); }
    public static boolean isMp6000(String s) { return has(s, "MP6000"); }
    public static boolean isMp6135(String s) { return has(s, "MP6135"); }
    public static boolean isCs4070(String s) { return has(s, "CS4070"); }
    public static boolean isCs4070Alternate(String s) { return has(s, "CS 4070", "CS_4070"); }
    public static boolean isCs3678(String s) { return has(s, "CS3678"); }
    /**
     * CS4070 also contains CS40, so it is excluded: "CS4070" gives false here, while "CS40-01"
     * gives true.
     */
    public static boolean isCs40(String s) { return has(s, "CS40") && !isCs4070(s); }
    /**
     * Excludes CS3070, which also contains CS30: "CS3070" gives false, while "CS30" gives true.
     */
    public static boolean isCs30(String s) { return has(s, "CS30") && !has(s, "CS3070"); }
    public static boolean isEmdkDevice(String s) { return has(s, "EMDK"); }
    public static boolean isBc24(String s) { return has(s, "BC24"); }
    public static boolean isQrdc(String s) { return has(s, "QRDC"); }
    public static boolean isWa7060(String s) { return has(s, "WA7060"); }
    public static boolean isSb3502(String s) { return has(s, "SB3502"); }
    public static boolean isPartNumberModel(String s) { return s != null && s.toUpperCase().startsWith("P/N"); }

    // A scanner that reads barcodes and detects cards, so it reports a "card present" event
    public static boolean isComboScanner(String s) { return has(s, "COMBO"); }
}
