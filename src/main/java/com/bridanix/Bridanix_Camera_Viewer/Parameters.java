/*
 * App-wide constants: the H.264 switch and a TestFlight token string.
 */
package com.bridanix.Bridanix_Camera_Viewer;

public class Parameters {
    /* Use H.264 */
    public static final boolean USE_H264 = true;
    public static final String TEST_FLIGHT_TOKEN = "YOUR_TESTFLIGHT_TOKEN";
}
