// Stand-in for the Impinj Octane SDK (reader library not available here); only the members the project calls.
package com.impinj.octane;

/** Reader settings as queried (q()) and applied (a(Settings)) on an ImpinjReader. */
public class Settings {
    /**
     * Fields start unset here (null modes, session 0), while the SDK's settings come filled in
     * from the reader.
     */
    public ReaderMode readerMode;
    public SearchMode searchMode;
    public int session;
    public final ReportConfig report = new ReportConfig();
    public final AntennaConfigGroup antennas = new AntennaConfigGroup();
    public final SpatialConfig spatial = new SpatialConfig();

    public ReportConfig l() { return report; }
    public AntennaConfigGroup a() { return antennas; }
    public SpatialConfig o() { return spatial; }
    public void a(ReaderMode mode) { readerMode = mode; }
    public void a(SearchMode mode) { searchMode = mode; }
    public void a(int session) { this.session = session; }

    public static class ReportConfig {
        public ReportMode mode;
        public void a(ReportMode mode) { this.mode = mode; }
    }

    public static class AntennaConfigGroup {
        public boolean allEnabled;
        public void a() { allEnabled = true; }
    }

    public static class SpatialConfig {
        public SpatialMode mode;
        public final DirectionConfig direction = new DirectionConfig();
        public final LocationConfig location = new LocationConfig();
        public final PlacementConfig placement = new PlacementConfig();
        public void a(SpatialMode mode) { this.mode = mode; }
        public DirectionConfig a() { return direction; }
        public LocationConfig b() { return location; }
        public PlacementConfig d() { return placement; }
    }
}
