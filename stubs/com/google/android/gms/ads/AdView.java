// Stand-in for the ad service's banner view (play-services-ads is not served here): a plain grey
// placeholder where the banner goes; it loads nothing from anywhere.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBDBDBD);
    }

    public void loadAd(final AdRequest request) {
    }
}
