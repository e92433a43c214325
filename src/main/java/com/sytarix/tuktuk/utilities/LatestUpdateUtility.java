package com.sytarix.tuktuk.utilities;

/** Set when the server names a newer version than this one. */
public class LatestUpdateUtility {
    public static boolean NewUpdateAvailable = false;
}
