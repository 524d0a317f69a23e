/*
 * Stores favorite memes in one SQLite table named "memes". Each row holds the meme's string id
 * next to an auto-assigned _id. Each method opens the database in a try-with-resources and closes
 * it before returning. Adds and removals notify the listener before the row is written or deleted.
 * getFavorites rebuilds Meme objects from the rows and isFavorite checks whether an id exists.
 */
package raltalix.memeheaven.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public final class FavoritesDb extends SQLiteOpenHelper {

    private final AppState.MemeChangeListener listener;

    public FavoritesDb(final Context context,
                       final AppState.MemeChangeListener listener) {
        // Raising the version number (now 3) triggers onUpgrade, which discards every stored
        // favorite.
        super(context, "favorites", null, 3);
        this.listener = listener;
    }

    public void addFavorite(final Meme meme) {
        try (final SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM memes WHERE id = ?", new String[]{meme.getId()})) {
            // An id that is already stored is skipped, so a duplicate add neither notifies the
            // listener nor inserts a second row.
            if (cursor.getCount() <= 0) {
                final ContentValues vals = new ContentValues();
                vals.put("id", meme.getId());
                vals.put("md5", meme.getMd5());
                vals.put("url", meme.getUrl());
                vals.put("date", meme.getDate());
                vals.put("user", meme.getUploader());
                // The gif flag is kept as the text "1" or "0" and is passed back as the last
                // constructor argument on read.
                vals.put("anim", meme.isGif() ? "1" : "0");
                listener.onFavoriteChanged(meme, 1);
                db.insert("memes", null, vals);
            }
        }
    }

    public void removeFavorite(final Meme meme) {
        try (final SQLiteDatabase db = this.getWritableDatabase()) {
            // The listener is told about the removal whether or not a matching row exists.
            listener.onFavoriteChanged(meme, 2);
            db.delete("memes", "id=?", new String[]{String.valueOf(meme.getId())});
        }
    }

    public ArrayList<Meme> getFavorites() {
        final ArrayList<Meme> memes = new ArrayList<>();
        try (final SQLiteDatabase db = this.getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM memes", null)) {
            // An empty table skips the loop, so the caller gets an empty list rather than null.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // The argument order is id, md5, url, date, user, anim, the same order
                    // MemeParseTask uses.
                    memes.add(new Meme(
                            cursor.getString(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("md5")),
                            cursor.getString(cursor.getColumnIndex("url")),
                            cursor.getString(cursor.getColumnIndex("date")),
                            cursor.getString(cursor.getColumnIndex("user")),
                            cursor.getString(cursor.getColumnIndex("anim"))
                    ));
                } while (cursor.moveToNext());
            }
        }
        return memes;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE memes (_id INTEGER PRIMARY KEY, id TEXT, md5 TEXT, url TEXT, date TEXT, user TEXT, anim TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Returns without changes unless the version actually increased.
        if (oldVersion >= newVersion) {
            return;
        }
        // Each step swallows its own exception, so a failure in one step still lets the drop and
        // recreate run.
        try {
            db.delete("memes", null, null);
        } catch (final Exception ignored) {
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS memes");
        } catch (final Exception ignored) {
        }
        try {
            db.execSQL("CREATE TABLE memes (_id INTEGER PRIMARY KEY, id TEXT, md5 TEXT, url TEXT, date TEXT, user TEXT, anim TEXT)");
        } catch (final Exception ignored) {
        }
    }

    public boolean isFavorite(final Meme meme) {
        try (final SQLiteDatabase db = this.getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM memes WHERE id = ?", new String[]{meme.getId()})
        ) {
            // A single matching row is enough to count the meme as a favorite.
            return cursor.getCount() >= 1;
        }
    }
}
