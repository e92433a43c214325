package com.sytarix.tuktuk.utilities;

import java.util.ArrayList;
import java.util.List;

/** Intruder's messages sent from this device and not yet confirmed by the database. */
public class IntruderHelper {
    public static List<String> KeyList = new ArrayList<>();
    public static List<String> MessageList = new ArrayList<>();
    public static List<String> TypeList = new ArrayList<>();
    public static List<String> TimestampList = new ArrayList<>();
    public static List<String> MetaList = new ArrayList<>();
    public static List<String> ExtraList = new ArrayList<>();
}
