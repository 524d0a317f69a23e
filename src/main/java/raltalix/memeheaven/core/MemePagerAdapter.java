package raltalix.memeheaven.core;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public final class MemePagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Meme> memes;

    public MemePagerAdapter(FragmentManager fragmentManager, ArrayList<Meme> memes) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.memes = memes;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only delegates to the superclass.
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return this.memes.size();
    }

    @Override
    public Fragment getItem(int i) {
        // A fresh fragment is built for each position; the list is the caller's own, so getCount()
        // follows its changes.
        return new MemeViewerFragment().setMeme(this.memes.get(i));
    }
}
