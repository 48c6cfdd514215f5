/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.evrano.oneapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evrano.oneapp.permission.C2D_MESSAGE";
    }
}
