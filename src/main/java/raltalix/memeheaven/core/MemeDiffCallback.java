/*
 * Tells DiffUtil how two meme lists differ, so that MemeAdapter.updateMemes can dispatch moves,
 * inserts and changes instead of a full rebind. A meme keeps its identity when it is the same
 * reference or when its title and uploader match. Its contents count as unchanged only if the URL
 * matches as well. A null list reports a size of zero.
 */
package raltalix.memeheaven.core;

import java.util.List;

public final class MemeDiffCallback extends androidx.recyclerview.widget.DiffUtil.Callback {
    private final List<Meme> newList;
    private final List<Meme> oldList;

    public MemeDiffCallback(List<Meme> oldList, List<Meme> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public boolean areItemsTheSame(int i, int i2) {
        // A null list has size zero, so DiffUtil never asks about any of its indexes; returning
        // false is only a guard.
        if (this.oldList == null || this.newList == null) {
            return false;
        }
        Meme meme = this.oldList.get(i);
        Meme meme2 = this.newList.get(i2);
        // The reference check comes first. Otherwise title and uploader together form the key, so
        // one title used by two uploaders gives two distinct items.
        return meme == meme2 || (meme.getTitle().equals(meme2.getTitle()) && meme.getUploader().equals(meme2.getUploader()));
    }

    @Override
    public boolean areContentsTheSame(int i, int i2) {
        if (this.oldList == null || this.newList == null) {
            return false;
        }
        Meme meme = this.oldList.get(i);
        Meme meme2 = this.newList.get(i2);
        // Stricter than areItemsTheSame: the URL must be equal as well as the title and uploader.
        return meme == meme2 || (meme.getTitle().equals(meme2.getTitle()) && meme.getUploader().equals(meme2.getUploader()) && meme.getUrl().equals(meme2.getUrl()));
    }

    @Override
    public int getNewListSize() {
        return this.newList == null ? 0 : this.newList.size();
    }

    @Override
    public int getOldListSize() {
        return this.oldList == null ? 0 : this.oldList.size();
    }
}
