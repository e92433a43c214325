package com.sytarix.tuktuk.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sytarix.tuktuk.ChatsAdapter;
import com.sytarix.tuktuk.FriendsAdapter;
import com.sytarix.tuktuk.LiveChatsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * State the screens share: Home sets the context and the server's limits, the lists' fragments
 * keep their adapters here and count how often their views were made.
 */
public class AppInfo {
    public static Context context;

    public static int MaxEverything = 5;
    public static int MaxParticipants = 5;
    public static int AdTimer = 5;
    public static String RemoveLiveFeed = "false";

    /** The terms and privacy policy address that the terms links open. */
    public static String TC_PrivacyPolicy = "https://tuktuk.example/terms";

    /** The words of the story being written with CreateTopic. */
    public static List<String> CurrentTopic = new ArrayList<>();

    public static ChatsAdapter chatsAdapter;
    public static FriendsAdapter friendsAdapter;
    public static LiveChatsAdapter liveChatsAdapter;
    public static int ChatsSet = 0;
    public static int FriendsSet = 0;
    public static int LiveChatsSet = 0;

    /** The installed version code, from the manifest. */
    public static int getCurrentVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** True only when the running package is this app's own. */
    public static boolean validatePackage() {
        return context != null && "com.sytarix.tuktuk".equals(context.getPackageName());
    }
}
