package com.sytarix.tuktuk.utilities;

/** The server's StrangerFinder setting: how many waiting strangers a search picks from (0: all). */
public class StrangerFinder {
    public static int loopRound = 0;
}
