/*
 * Exposes live-chat message data as public static lists held for the process lifetime. CreatedList
 * holds Long and the others hold String, and keeping the lists aligned is left to the code that
 * fills them.
 */
package com.sytarix.tuktuk;

import java.util.ArrayList;

public class ArrayListLiveChats
{

    public static ArrayList<String> ChatIdList = new ArrayList<>();
    public static ArrayList<String> MessageList = new ArrayList<>();
    public static ArrayList<String> TypeList = new ArrayList<>();
    public static ArrayList<Long> CreatedList = new ArrayList<>();
    public static ArrayList<String> TimestampList = new ArrayList<>();
    public static ArrayList<String> NewMessageIndicatorList = new ArrayList<>();

}
