package com.sytarix.tuktuk.utilities;

/** False while a live-chat request is pending, so its messages are not shown or played yet. */
public class PreventImageAndSoundLeak {
    public static boolean canSee = false;
}
