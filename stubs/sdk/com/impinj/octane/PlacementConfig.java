// Stand-in for the Impinj Octane SDK (reader library not available here); only the members the project calls.
package com.impinj.octane;

/** Where the reader hangs: height and orientation, facility x/y in cm. */
public class PlacementConfig {
    public short heightCm, orientationDegrees;
    public int facilityXCm, facilityYCm;

    public void a(short s) { heightCm = s; }
    public void b(short s) { orientationDegrees = s; }
    public void a(int i) { facilityXCm = i; }
    public void b(int i) { facilityYCm = i; }
}
