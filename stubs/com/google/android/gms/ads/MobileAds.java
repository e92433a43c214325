// Stand-in for Google Mobile Ads (AdMob, pre-20 API; an ad service, not rebuilt): never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
