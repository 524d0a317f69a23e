/*
 * Holds one meme's server fields and carries it between Android components as a Parcelable. The
 * constructor turns the anim string into a gif flag. writeToParcel writes the five strings in
 * constructor order, then the flag as "1" or "0", then the position. That lets createFromParcel
 * pass them straight back through the constructor and then restore the position.
 */
package raltalix.memeheaven.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One meme record as the server lists it and the favorites table stores it. "1" in anim marks an
 * animated (gif) meme.
 */
public final class Meme implements Parcelable {
    public static final Creator<Meme> CREATOR = new Creator<Meme>() {
        @Override
        public Meme createFromParcel(final Parcel in) {
            // The readString calls run left to right, so their order must match writeToParcel: id,
            // md5, url, date, user, then the anim flag.
            final Meme meme = new Meme(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
            // Position is not a constructor argument, so it is read last and set afterwards.
            meme.setPosition(in.readInt());
            return meme;
        }

        @Override
        public Meme[] newArray(final int size) {
            return new Meme[size];
        }
    };
    private final String id;
    private final String md5;
    private final String url;
    private final String date;
    private final String user;
    private final boolean gif;
    private int position;

    public Meme(final String id, final String md5, final String url, final String date, final String user, final String anim) {
        this.id = id;
        this.md5 = md5;
        this.url = url;
        this.date = date;
        this.user = user;
        // Only the exact string "1" marks a gif; null, "0" or any other value gives a still meme.
        this.gif = "1".equals(anim);
    }

    public String getId() {
        return id;
    }

    public String getMd5() {
        return md5;
    }

    public String getUrl() {
        return url;
    }

    public String getDate() {
        return date;
    }

    public String getUploader() {
        return user;
    }

    public boolean isGif() {
        return gif;
    }

    /**
     * The image's content hash names the meme: it is the cache signature, the list identity and
     * the download's name.
     */
    public String getTitle() {
        return md5;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(md5);
        dest.writeString(url);
        dest.writeString(date);
        dest.writeString(user);
        dest.writeString(gif ? "1" : "0");
        dest.writeInt(position);
    }
}
