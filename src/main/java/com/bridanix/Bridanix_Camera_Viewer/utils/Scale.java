/*
 * Integer codes for the fit modes that ContentTransformUtils.scale switches on.
 */
package com.bridanix.Bridanix_Camera_Viewer.utils;

public interface Scale {

    int AUTO = 0;
    int FIT_HEIGHT = 1;
    int FIT_WIDTH = 2;
    int FIT_SCREEN_INSIDE = 3;
    int FIT_SCREEN_CROP = 4;
}
