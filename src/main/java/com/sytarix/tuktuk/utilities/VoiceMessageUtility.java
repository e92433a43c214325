package com.sytarix.tuktuk.utilities;

/** 1 while a voice message is being recorded. */
public class VoiceMessageUtility {
    public static int recording = 0;
}
