package com.sytarix.tuktuk.utilities;

/** Seconds to wait for an interstitial ad to load. */
public class InterstitialAdLoaderTerm {
    public static int TimeOut = 5;
}
