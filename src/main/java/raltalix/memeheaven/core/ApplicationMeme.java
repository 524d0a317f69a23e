/*
 * On start, the Application subclass enables crash reporting, initializes mobile ads and opens the
 * preferences that AppState exposes. registerOrLogin sends the encrypted credentials to the meme
 * API. A "registered" or "login" reply stores a logged-in flag and a token, then finishes the
 * calling activity. StyledText collects text segments with their spans and applies all of them at
 * build time; Info uses it for its credits.
 */
package raltalix.memeheaven.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Base64;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class ApplicationMeme extends androidx.multidex.MultiDexApplication {

    /**
     * Returns null for null or empty input and for any cipher failure. The Base64 DEFAULT flag
     * adds line breaks, including one at the end, which the caller trims.
     */
    @SuppressLint("GetInstance")
    private static String encrypt(final String input) {
        if (input == null || input.isEmpty()) {
            return null;
        }
        try {
            final Cipher ci = Cipher.getInstance("AES");
            SecretKeySpec ks = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
            ci.init(Cipher.ENCRYPT_MODE, ks);
            return Base64.encodeToString(ci.doFinal(input.getBytes()), Base64.DEFAULT);
        } catch (final Exception ignored) {
        }
        return null;
    }

    public static void registerOrLogin(final Activity activity, final String opt, final String username, final String password) {
        // The username is lower-cased before encryption, so logins with different letter case send
        // the same value.
        final String u = encrypt(username.toLowerCase()), p = encrypt(password);
        // both encrypted credentials go into a single query value, joined by a separator
        String data = u.trim() + "!~~~!" + p.trim();
        try {
            // Base64 text can hold '+', '/', '=' and inner line breaks, so encoding keeps the
            // joined pair as one query value.
            data = URLEncoder.encode(data, "UTF-8");
        } catch (final Exception e) {
            // Runs only if UTF-8 encoding throws, and escapes a few characters by hand instead.
            data = data.replaceAll("\\s", "+").replaceAll(" ", "+").replace("#", "%23").replace("@", "%40").replace("&", "%26");
        }
        // opt is used as the query parameter name, which selects the server action. Locale.US
        // keeps the formatting independent of the device locale.
        final String url = String.format(Locale.US, "https://memes-api.example/memeheaven/?%s=%s", opt, data);
        final RequestQueue queue = Volley.newRequestQueue(activity);
        queue.start();
        final StringRequest memeRequest = new StringRequest(url, theResponse -> {
            try {
                // The reply must be JSON with a boolean "success" and a string "status"; "token"
                // is optional. A missing required key throws into the catch below.
                final JSONObject json = new JSONObject(theResponse);
                final boolean success = json.getBoolean("success");
                final String status = json.getString("status"), token = json.has("token") ? json.getString("token") : null;
                boolean finish = true;
                final SharedPreferences.Editor editor = AppState.prefs.edit();
                // A status counts only together with the matching success value; any other
                // combination keeps the activity open without a message.
                if ("already_exists".equals(status) && !success) {
                    Toast.makeText(activity, "u must be a retard to select unavailable username, change it bud.", Toast.LENGTH_SHORT).show();
                    finish = false;
                } else if ("invalid_chars".equals(status) && !success) {
                    Toast.makeText(activity, "u added some specials chars, remove them bitch >:[", Toast.LENGTH_SHORT).show();
                    finish = false;
                } else if ("error_login".equals(status) && !success) {
                    Toast.makeText(activity, "ok listen here u lil shit, u messed something up.", Toast.LENGTH_SHORT).show();
                    finish = false;
                } else if ("banned".equals(status) && !success) {
                    Toast.makeText(activity, "bitch i told u not to upload inappropriate shit.", Toast.LENGTH_SHORT).show();
                    finish = false;
                } else if ("registered".equals(status) && success) {
                    Toast.makeText(activity, "alrighty, u are registered. keep those memes coming now.", Toast.LENGTH_SHORT).show();
                    if (AppState.prefs != null) {
                        // Key "l" marks the user as logged in and "t" holds the token that
                        // UserMemes later sends as a header.
                        editor.putBoolean("l", true).putString("t", token);
                    }
                } else if ("login".equals(status) && success) {
                    Toast.makeText(activity, "oh it's you again, good to C you.", Toast.LENGTH_SHORT).show();
                    if (AppState.prefs != null) {
                        editor.putBoolean("l", true).putString("t", token);
                    }
                } else {
                    finish = false;
                }
                // apply runs on every branch, but only the registered and login branches have put
                // anything into the editor.
                editor.apply();
                if (finish) {
                    activity.finish();
                }
            } catch (final Exception error) {
                Toast.makeText(activity, "some stupid error occurred...", Toast.LENGTH_SHORT).show();
            }
        }, theError -> Toast.makeText(activity, "some stupid error occurred...", Toast.LENGTH_SHORT).show());
        // Same policy as UserMemes: the timeouts run 5000, 15000 and 45000 ms.
        memeRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        queue.add(memeRequest);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        MobileAds.initialize(this);
        // Must run before any code reads AppState.prefs, which is why it sits in the Application's
        // onCreate.
        AppState.prefs = getSharedPreferences("bobs", MODE_PRIVATE);
    }

    /**
     * Each entry records its start offset when appended, so spans land on the final positions. For
     * example, append("AB", x) then append("CDE", y) puts y over offsets 2 to 5.
     */
    static class StyledText {
        private final StringBuilder text = new StringBuilder();
        private final ArrayList<SpanEntry> spans = new ArrayList<>();

        void append(final String text, final Object... spans) {
            // Segments without spans are still appended to the text but get no entry.
            if (spans != null && spans.length > 0) {
                this.spans.add(new SpanEntry(text, this.text.length(), spans));
            }
            this.text.append(text);
        }

        SpannableStringBuilder build() {
            final SpannableStringBuilder s = new SpannableStringBuilder(this.text);
            for (final SpanEntry se : this.spans) {
                se.applySpans(s);
            }
            return s;
        }

        @Override
        public String toString() {
            // String.valueOf gives only the characters; the spans exist only in the result of
            // build.
            return String.valueOf(this.build());
        }

        private static class SpanEntry {
            private final Object[] spanObjects;
            private final String text;
            private final int start;

            private void applySpans(final SpannableStringBuilder textSpan) {
                if (textSpan == null) {
                    return;
                }
                for (final Object span : this.spanObjects) {
                    // With INCLUSIVE_EXCLUSIVE, text inserted at the start of a range joins the
                    // span and text inserted at its end does not.
                    textSpan.setSpan(span, this.start, this.start + this.text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            private SpanEntry(final String text, final int start, final Object... spanObjects) {
                this.spanObjects = spanObjects;
                this.text = text;
                this.start = start;
            }
        }
    }
}
