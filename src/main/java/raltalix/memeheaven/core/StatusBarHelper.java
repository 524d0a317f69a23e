package raltalix.memeheaven.core;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Measures the status bar, and tints it where the system leaves it translucent (KitKat) by laying
 * a coloured view of the bar's height over the top of the window.
 */
public final class StatusBarHelper {
    private final Activity activity;

    public StatusBarHelper(final Activity activity) {
        this.activity = activity;
    }

    public int getStatusBarHeight() {
        final int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * alpha is the tint's transparency from 0 (opaque) to 255.
     */
    public void setColor(final int color, final int alpha) {
        final View tint = new View(activity);
        tint.setBackgroundColor(Color.argb(255 - alpha, Color.red(color), Color.green(color), Color.blue(color)));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(tint,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight()));
    }
}
