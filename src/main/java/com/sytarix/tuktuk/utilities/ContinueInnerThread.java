package com.sytarix.tuktuk.utilities;

/** False tells LookingForAStranger's search thread to stop. */
public class ContinueInnerThread {
    public static volatile boolean Continue = true;
}
