package com.sytarix.tuktuk.utilities;

/** 1 while the record button is held down. */
public class HoldButtonUtility {
    public static int Hold = 0;
}
