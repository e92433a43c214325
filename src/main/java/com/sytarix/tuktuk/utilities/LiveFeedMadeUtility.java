package com.sytarix.tuktuk.utilities;

/** The live feed's state across LiveFeedFragment's views: counters, and whether the feed may change now. */
public class LiveFeedMadeUtility {
    public static int made = 0;
    public static boolean canModify = true;
    public static boolean flag_reached_end = false;
    public static long previous_time_stamp = 0;
    public static int tep_listener_loop_count = 0;
    public static int SecondCalled = 0;
    public static int FCR = 0;
    public static int FCC = 0;
}
