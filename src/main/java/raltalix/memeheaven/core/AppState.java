/*
 * Holds process-wide static state, namely the favorites database and the preferences that
 * ApplicationMeme opens, together with the callback interfaces that the parse task and favorites
 * database call.
 */
package raltalix.memeheaven.core;

import android.content.SharedPreferences;

import java.util.ArrayList;

public final class AppState {

    public static FavoritesDb favorites;
    public static SharedPreferences prefs;

    public interface Callback {
        void run();
    }

    public interface MemesReadyListener {
        void onMemesReady(final ArrayList<Meme> memes);
    }

    public interface MemeChangeListener {
        /**
         * FavoritesDb passes action 1 after an add and 2 on a removal.
         */
        void onFavoriteChanged(final Meme meme, final int action);
    }

    public interface StateListener {
        void onUploadStarted();

        void onUploadFinished();
    }
}
