/*
 * Builds the credits screen. It hides both the support and the framework action bar and lets the
 * window extend past the screen bounds. The text is built with StyledText: a large bold heading,
 * then for each library a name in medium text followed by a link segment in the same style.
 * LinkMovementMethod makes those link spans respond to taps.
 */
package raltalix.memeheaven.core;

import android.app.ActionBar;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import raltalix.memeheaven.R;

public final class Info extends AppCompatActivity {

    /**
     * A new array is built per call because setting the same span object on a Spannable again
     * moves it instead of adding a second range.
     */
    private Object[] defaultSpans() {
        return new Object[]{
                new TextAppearanceSpan(this, android.R.style.TextAppearance_DeviceDefault_Medium),
                new RelativeSizeSpan(1.15f)
        };
    }

    /**
     * Adds a URLSpan to the same appearance spans, so link text matches the names beside it in
     * size.
     */
    private Object[] linkSpans(final String url) {
        return new Object[]{
                new URLSpan(url),
                new TextAppearanceSpan(this, android.R.style.TextAppearance_DeviceDefault_Medium),
                new RelativeSizeSpan(1.15f)
        };
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        final Window w = getWindow();
        if (w != null) {
            // FLAG_LAYOUT_NO_LIMITS lets the content extend past the screen bounds and draw under
            // the system bars.
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        final ApplicationMeme.StyledText text = new ApplicationMeme.StyledText();
        // The heading uses the large appearance at 1.5 times size plus bold; the names and links
        // below use medium at 1.15 times.
        text.append("THANKS TO\n", new TextAppearanceSpan(this, android.R.style.TextAppearance_DeviceDefault_Large), new RelativeSizeSpan(1.5f), new StyleSpan(Typeface.BOLD));
        text.append("BumpTech ", defaultSpans());
        text.append("(Glide library)\n", linkSpans("https://github.com/bumptech/glide"));
        text.append("Google ", defaultSpans());
        text.append("(Volley library)\n", linkSpans("https://github.com/google/volley"));
        text.append("Alex Example ", defaultSpans());
        text.append("(Subsampling Scale ImageView library)\n", linkSpans("https://github.com/davemorrissey/subsampling-scale-image-view"));
        text.append("CropperDev ", defaultSpans());
        text.append("(Image Cropper library)\n", linkSpans("https://github.com/ArthurHub/Android-Image-Cropper"));
        text.append("Sam Example ", defaultSpans());
        text.append("(StarView [this] library)\n", linkSpans("https://github.com/PDDStudio/StarView"));
        final TextView credits = findViewById(R.id.textViewCredits);
        // Without this movement method the URLSpans would show but would not react to taps.
        credits.setMovementMethod(LinkMovementMethod.getInstance());
        credits.setGravity(Gravity.CENTER);
        credits.setText(text.build());
    }

}
