/*
 * Plain settings holder: every field is a public int with a default (height 300, compute window
 * 10, tag age 20, update interval 5, the rest 0), and LlrpParams.clone copies it through clone().
 */
package com.garrobex.serialdevicemanager.llrp;

/** Placement and timing of an xArray/xSpan reader for location and direction reports. */
public class LlrpOctaneParams implements Cloneable {
    public int iHeightCm = 300;
    public int iFacilityXLocationCm = 0;
    public int iFacilityYLocationCm = 0;
    public int iOrientationDegrees = 0;
    public int iComputeWindowSeconds = 10;
    public int iTagAgeIntervalSeconds = 20;
    public int iUpdateIntervalSeconds = 5;

    @Override
    public LlrpOctaneParams clone() {
        try {
            // Object.clone copies the ints field by field, which is enough because the class holds
            // no references; the catch cannot run since the class implements Cloneable.
            return (LlrpOctaneParams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
