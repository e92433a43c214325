package com.sytarix.tuktuk.utilities;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** The word list that CreateTopic searches (assets/File.txt) and its search results. */
public class GatherThings {
    public static boolean AllWordsAvailable = false;
    public static List<String> SearchResultWords = new ArrayList<>();

    /** Makes sure the word list can be read, and says so in AllWordsAvailable. */
    public static void gatherWords(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("File.txt")))) {
            AllWordsAvailable = reader.readLine() != null;
        } catch (IOException e) {
            AllWordsAvailable = false;
        }
    }
}
