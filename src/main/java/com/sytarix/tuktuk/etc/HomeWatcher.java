package com.sytarix.tuktuk.etc;

import android.content.BroadcastReceiver;

/** The receiver that watches for the user leaving the app from Home; null while nothing watches. */
public class HomeWatcher {
    public static BroadcastReceiver mReceiver;
}
