package raltalix.memeheaven.core;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.s;

import java.util.ArrayList;

public final class MemePagerAdapter extends s {
    private final ArrayList<Meme> memes;

    public MemePagerAdapter(androidx.fragment.app.n fragmentManager, ArrayList<Meme> arrayList) {
        super(fragmentManager, 1);
        this.memes = arrayList;
    }

    @Override
    public void a(ViewGroup viewGroup, int i, Object obj) {
        // Only delegates to the superclass.
        super.a(viewGroup, i, obj);
    }

    @Override
    public int c() {
        return this.memes.size();
    }

    @Override
    public Fragment m(int i) {
        // A fresh fragment is built for each position; the list is the caller's own, so c()
        // follows its changes.
        return new MemeViewerFragment().setMeme(this.memes.get(i));
    }
}
