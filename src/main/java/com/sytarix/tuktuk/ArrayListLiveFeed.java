/*
 * Holds feed data as fourteen public static String lists that any class can change at any time, so
 * they act as process-wide state. Nothing here makes the lists stay the same length or order, so
 * readers that index several lists together rely on whoever fills them to add to each in step.
 */
package com.sytarix.tuktuk;

import java.util.ArrayList;

public class ArrayListLiveFeed
{
    public  static ArrayList<String> KeyList = new ArrayList<>();
    public  static ArrayList<String> StoryList = new ArrayList<>();
    public  static ArrayList<String> TimeStampList = new ArrayList<>();
    public  static ArrayList<String> PenNameList = new ArrayList<>();
    public  static ArrayList<String> MakerList = new ArrayList<>();
    public static ArrayList<String> ChatRequestList = new ArrayList<>();
    public static ArrayList<String> TypeList = new ArrayList<>();
    public static ArrayList<String> LikesList = new ArrayList<>();
    public static ArrayList<String> ReportsList = new ArrayList<>();
    public static ArrayList<String> CommentsList = new ArrayList<>();
    public static ArrayList<String> LikedList = new ArrayList<>();
    public static ArrayList<String> ReportedList = new ArrayList<>();
    public static ArrayList<String> CommentedList = new ArrayList<>();
    public static ArrayList<String> GifUrlList = new ArrayList<>();

}
