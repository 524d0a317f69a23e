package raltalix.memeheaven.core;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import raltalix.memeheaven.MemeViewer;
import raltalix.memeheaven.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;

public final class MemeAdapter extends RecyclerView.Adapter<MemeAdapter.ImageViewHolder> {
    /**
     * One listener is shared by all items; it acts only when the view's tag is a Meme, which
     * onBindViewHolder sets when binding.
     */
    private final View.OnClickListener itemClickListener = view -> {
        Object tag = view.getTag();
        if (tag instanceof Meme) {
            Meme meme = (Meme) tag;
            Context context = view.getContext();
            // The position sent is the item's current one in the list; a diff can move an item
            // without binding it again.
            context.startActivity(new Intent(context, MemeViewer.class).putExtra("memeItem", meme)
                    .putExtra("memePosition", ((RecyclerView) view.getParent()).getChildAdapterPosition(view)).putExtra("class", context.getClass().getName()).addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        }
    };
    private LayoutInflater inflater;
    private final ArrayList<Meme> memes = new ArrayList<>();

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        ImageViewHolder(View view) {
            super(view);
            this.imageView = view.findViewById(android.R.id.icon);
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The inflater is created once from the first parent's context and reused.
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(viewGroup.getContext());
        }
        return new ImageViewHolder(this.inflater.inflate(R.layout.item, viewGroup, false));
    }

    public void updateMemes(ArrayList<Meme> arrayList) {
        // The diff must be computed before the contents are replaced, because the callback holds
        // this.memes itself and not a copy. A null list keeps the contents, so it is diffed as them.
        androidx.recyclerview.widget.DiffUtil.DiffResult diffResult = androidx.recyclerview.widget.DiffUtil.calculateDiff(new MemeDiffCallback(this.memes, arrayList != null ? arrayList : this.memes));
        if (arrayList != null) {
            this.memes.clear();
            this.memes.addAll(arrayList);
        }
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return this.memes.size();
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int i) {
        Meme meme = this.memes.get(i);
        // The position is rewritten on every bind; MemeViewer falls back to it when a click has none.
        meme.setPosition(i);
        holder.itemView.setTag(meme);
        holder.itemView.setOnClickListener(this.itemClickListener);
        Glide.with(holder.imageView).load(meme.getUrl()).centerCrop().error(R.drawable.ic_error).placeholder(R.drawable.ic_placeholder).signature(new ObjectKey(meme.getTitle())).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.imageView);
    }
}
