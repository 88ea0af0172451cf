// Stand-in for the Impinj Octane SDK (reader library not available here); only the members the project calls.
package com.impinj.octane;

/** Direction settings: mode, sectors, flags, field of view, update and tag age intervals. */
public class DirectionConfig {
    public DirectionMode mode;
    public DirectionFieldOfView fieldOfView;
    public short[] values = new short[3];
    public boolean[] flags = new boolean[4];

    public void a(DirectionMode mode) { this.mode = mode; }
    public void a(DirectionFieldOfView fieldOfView) { this.fieldOfView = fieldOfView; }
    public void a(short sector) { values[0] = sector; }
    public void b(short tagAgeSeconds) { values[1] = tagAgeSeconds; }
    public void c(short updateSeconds) { values[2] = updateSeconds; }
    public void a(boolean b) { flags[0] = b; }
    public void b(boolean b) { flags[1] = b; }
    public void c(boolean b) { flags[2] = b; }
    public void d(boolean b) { flags[3] = b; }
}
