/*
 * Holds the custom permission name strings declared by this application package, one constant per
 * permission, so code can refer to them by name.
 */
package com.valrorio.appviewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valrorio.atm15.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.valrorio.atm15.permission.UA_DATA";
        public static final String RECEIVE_ADM_MESSAGE = "com.valrorio.atm15.permission.RECEIVE_ADM_MESSAGE";
    }
}
