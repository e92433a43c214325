/*
 * Process-wide network flag: -1 until a CheckInternetAsyncTask finishes, then 1 for online or 0
 * for not.
 */
package com.sytarix.tuktuk.network;

public class NetworkStateUtility {

    public static int networkState = -1;
}
