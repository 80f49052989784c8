/*
 * Holds the app's custom messaging permission name as a constant.
 */
package com.gt3.gtxtasker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gt3.gtxtasker.permission.C2D_MESSAGE";
    }
}
