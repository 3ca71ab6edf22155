/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.bridanix.Bridanix_Camera_Viewer;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.bridanix.Bridanix_Camera_Viewer.permission.C2D_MESSAGE";
        
    }
}
