package com.sytarix.tuktuk.utilities;

/** How the current user signed in: "anonymous" or "google". */
public class GeneralHelper {
    public static String authProvider = "default";
}
