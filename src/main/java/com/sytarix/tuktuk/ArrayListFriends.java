/*
 * Keeps friend data in public static lists shared across the whole process, where any class may
 * read, clear or refill them. CreatedList stores Long values while all the others store String,
 * and no code here ties the lists' lengths or orders together.
 */
package com.sytarix.tuktuk;

import java.util.ArrayList;

public class ArrayListFriends
{
    public  static ArrayList<String> FriendIdList = new ArrayList<>();
    public  static ArrayList<String> NameList = new ArrayList<>();
    public  static ArrayList<String> TimestampList = new ArrayList<>();
    public  static ArrayList<String> MessageList = new ArrayList<>();
    public  static ArrayList<String> NewMessageIndicatorList = new ArrayList<>();
    public  static ArrayList<String> ChatIdList = new ArrayList<>();
    public  static ArrayList<String> ReferenceList = new ArrayList<>();
    public  static ArrayList<String> GeneralIdList = new ArrayList<>();
    public  static ArrayList<String> TypeList = new ArrayList<>();
    public  static ArrayList<String> PartnerList = new ArrayList<>();
    public  static ArrayList<Long> CreatedList = new ArrayList<>();

}
