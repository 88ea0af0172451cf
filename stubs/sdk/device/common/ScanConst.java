// Stand-in for the scanner SDK of the XG200 handheld (device.sdk / device.common, not available here); only the members the project calls.
package device.common;

public class ScanConst {
    /** Symbology ids, read by reflection over the public static fields. */
    public static class SymbologyID {
        public static final int SYM_ALL = 0;
        public static final int SYM_CODE128 = 13;
        public static final int SYM_EAN13 = 33;
        public static final int SYM_QR = 49;
        public static final int SYM_UPCA = 56;
        public static final int SYM_UPCE = 57;
        public static final int SYM_DATAMATRIX = 58;
        public static final int SYM_LAST = 69;
    }
}
