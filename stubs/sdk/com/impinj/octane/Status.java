// Stand-in for the Impinj Octane SDK (reader library not available here); only the members the project calls.
package com.impinj.octane;

/** Reader status; a() is the tilt sensor reading, null when the reader has none. */
public class Status {
    final Tilt tilt;

    Status(Tilt tilt) { this.tilt = tilt; }

    public Tilt a() { return tilt; }

    public static class Tilt {
        final int x, y;
        Tilt(int x, int y) { this.x = x; this.y = y; }
        public int a() { return x; }
        public int b() { return y; }
    }
}
