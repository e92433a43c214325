/*
 * Holds app-wide chat data as public static lists that any class can read, clear or refill, so the
 * state lasts for the whole process. Nothing here keeps the lists the same length or in step, so
 * code that reads them by a shared index depends on callers adding to each in the same order.
 */
package com.sytarix.tuktuk;

import java.util.ArrayList;

public class ArrayListChats
{
    public  static ArrayList<String> PartnerIdList = new ArrayList<>();
    public  static ArrayList<String> NameList = new ArrayList<>();
    public  static ArrayList<String> TimestampList = new ArrayList<>();

    public  static ArrayList<String> NewMessageIndicatorList = new ArrayList<>();
    public  static ArrayList<String> ChatIdList = new ArrayList<>();
    public  static ArrayList<String> ReferenceList = new ArrayList<>();
    public  static ArrayList<String> PartnerList = new ArrayList<>();
    public  static ArrayList<String> GeneralIdList = new ArrayList<>();
    public  static ArrayList<String> MessageList = new ArrayList<>();
    public  static ArrayList<String> TypeList = new ArrayList<>();
    /**
     * Holds Long values, while every other list in this class holds String.
     */
    public  static ArrayList<Long> CreatedList = new ArrayList<>();

}
