package com.torlatra.weather3d;

/**
 * Build flags and FREE/PRO resource id selection.
 */
public class Version {
    /**
     * Compile-time flags. IS_PRO is false, so this is the FREE build and the id helpers below
     * follow it.
     */
    public static final boolean IS_DEBUG = false;
    public static final boolean LOG_SETTINGS = false;
    public static final boolean IS_PRO = false;                          // true - PRO, false - FREE
    public static final boolean IS_FREE_IS_FREE_IN_DEBUG = false;        // In PRO version shows that FREE is FREE
    public static final boolean IS_BETA = false;     // True - Beta version, False - release version

    /**
     * This always returns freeId; proId is ignored.
     */
    public static int getFreeProId(int freeId, int proId) {
        return freeId;
    }

    public static int getFreeId(int freeId) {
        return freeId;
    }

    /**
     * This always returns 0, whatever proId is.
     */
    public static int getProId(int proId) {
        return 0;
    }

    public static String getProType() {
        return "f";
    }
}
