/*
 * Shares participant data through public static lists, one per attribute. ColorList holds Integer
 * values and the rest hold String, and nothing here keeps their lengths equal.
 */
package com.sytarix.tuktuk;

import java.util.ArrayList;

public class ArrayListLiveChatParticipants
{

    public static ArrayList<String> UserIdList = new ArrayList<>();
    public static ArrayList<String> NameList = new ArrayList<>();
    public static ArrayList<String> ActiveList = new ArrayList<>();
    public static ArrayList<String> PositionList = new ArrayList<>();
    public static ArrayList<String> LongPressedList = new ArrayList<>();
    public static ArrayList<Integer> ColorList = new ArrayList<>();


}
