// Stand-in for the scanner SDK of the XG200 handheld (device.sdk / device.common, not available here); only the members the project calls.
package device.common;

/** One decode: symbology name and the decoded text (toString()). */
public class DecodeResult {
    public String symName = "";
    String decodeValue = "READ_FAIL";

    public void set(String symName, String value) {
        this.symName = symName;
        decodeValue = value;
    }

    @Override
    public String toString() { return decodeValue; }
}
