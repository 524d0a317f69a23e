// Stand-in for the ad service's start-up (play-services-ads is not served here): nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(final Context context) {
    }
}
