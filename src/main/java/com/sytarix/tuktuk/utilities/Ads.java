package com.sytarix.tuktuk.utilities;

/** The ad ids Home loads from the server (NewApps/TukTuk/Ads) or from its prefs. */
public class Ads {
    public static String Facebook_Banner_Id = "default";
    public static String Facebook_Interstitial_Id = "default";
    public static String IronSource_AppId = "default";
}
