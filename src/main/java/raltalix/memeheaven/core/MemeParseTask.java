/*
 * Parses the meme API reply on a background thread and hands the resulting list to a
 * MemesReadyListener on the main thread, but only when parsing reports success. The reply comes in
 * through the constructor, and the arguments passed to execute are ignored.
 */
package raltalix.memeheaven.core;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MemeParseTask extends AsyncTask<String, Void, Boolean> {

    private final AppState.MemesReadyListener listener;
    private final String json;
    private ArrayList<Meme> memes;

    public MemeParseTask(final AppState.MemesReadyListener listener, final String json) {
        this.listener = listener;
        this.memes = new ArrayList<>();
        this.json = json;
    }

    @Override
    protected Boolean doInBackground(final String... inputData) {
        try {
            if (json == null || json.isEmpty()) {
                return false;
            }
            // each meme is a brace-enclosed record of six comma-separated fields
            final Matcher matMemes = Pattern.compile("(?<=\\{)(.+?),(.+?),(.+?),(.+?),(.+?),(.+?)(?=\\})").matcher(json);
            // groupCount reports the pattern's six groups, not matches, so every non-empty reply
            // takes this branch, and a reply without records delivers an empty list.
            if (matMemes.groupCount() > 0) {
                memes = new ArrayList<>();
                // The reply's field order differs from the constructor: "{7,u,h,d,n,0}" gives id
                // 7, href u, md5 h, date d, user n and anim 0. A '}' ends the last field.
                while (matMemes.find()) {
                    final String id = matMemes.group(1);
                    final String href = matMemes.group(2);
                    final String md5 = matMemes.group(3);
                    final String date = matMemes.group(4);
                    final String user = matMemes.group(5);
                    final String anim = matMemes.group(6);
                    memes.add(new Meme(id, md5, href, date, user, anim));
                }
                return true;
            }
            return false;
        } catch (final Exception e) {
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (result) {
            listener.onMemesReady(memes);
        }
    }
}
