// Stand-in for the scanner service interface of the XG3 handheld (device.scanner, not available here); only the members the project calls.
package device.scanner;

/** One decode result; recycle() clears it before the next read. */
public class DecodeResult {
    String decodeValue = "READ_FAIL";

    public void recycle() { decodeValue = "READ_FAIL"; }

    public void set(String value) { decodeValue = value; }

    @Override
    public String toString() { return decodeValue; }
}
