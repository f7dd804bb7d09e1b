// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which no registry here
// serves. Ad services are not rebuilt: it only records the start-up so the app runs as it would.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialized " + appId);
    }
}
