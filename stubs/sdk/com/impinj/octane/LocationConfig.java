// Stand-in for the Impinj Octane SDK (reader library not available here); only the members the project calls.
package com.impinj.octane;

/** Location settings: compute window, tag age and update intervals (seconds) and report flags. */
public class LocationConfig {
    public short computeWindowSeconds, tagAgeSeconds, updateSeconds;
    public boolean[] flags = new boolean[3];

    public void a(short s) { computeWindowSeconds = s; }
    public void b(short s) { tagAgeSeconds = s; }
    public void c(short s) { updateSeconds = s; }
    public void b(boolean b) { flags[0] = b; }
    public void c(boolean b) { flags[1] = b; }
    public void d(boolean b) { flags[2] = b; }
}
