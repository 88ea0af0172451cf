// Stand-in for the Impinj Octane SDK (reader library not available here); only the members the project calls.
package com.impinj.octane;

public enum SearchMode { DualTarget }
