/*
 * Shows one meme full-screen as a page of MemePagerAdapter, with its uploader, a favorite toggle
 * and a save button. The meme must be set through setMeme before the view is built. onCreateView
 * then finds a context, inflates the layout, pads the controls for the status bar, gives all three
 * controls one click listener and starts the image load with Glide. GIFs go to a plain ImageView
 * and other images to a zoomable SubsamplingScaleImageView, with the other view hidden.
 * handleClick reads login state and favorites from AppState.
 */
package raltalix.memeheaven.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import raltalix.memeheaven.LoginActivity;
import raltalix.memeheaven.MemeViewer;
import raltalix.memeheaven.R;
import raltalix.memeheaven.UserMemes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public final class MemeViewerFragment extends Fragment {
    /**
     * Set in onCreateView and used afterwards by handleClick and by Glide, so it is null until the
     * view has been created.
     */
    private Context context;
    private Meme meme;
    /**
     * Kept as a field so the Glide target callbacks can set its image after the load finishes,
     * once onCreateView has returned.
     */
    private SubsamplingScaleImageView touchImage;

    /**
     * Before it measures, this switches the host window to translucent system bars, so content
     * draws under them. The result becomes the bottom padding of the controls. It needs an
     * attached activity.
     */
    private int getStatusBarHeight() {
        Activity activity = getActivity();
        // translucent status and navigation bars, plus system bar backgrounds from API 21 on
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION : 0;
        // The system bar backgrounds flag is added only from API 21; below API 19 no flags are added.
        activity.getWindow().addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? flags | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS : flags);
        return new StatusBarHelper(activity).getStatusBarHeight();
    }

    /**
     * One handler serves all three controls. The clicked view is compared by reference with each
     * of them to choose the action.
     */
    private void handleClick(TextView textView, Button button, Button button2, View view) {
        Intent intent;
        boolean loggedIn = true;
        if (view == textView) {
            // Login needs both the stored flag and a non-empty token. If either is missing, the
            // user goes to LoginActivity instead of the uploader's meme list.
            String token = AppState.prefs.getString("t", "");
            if (!AppState.prefs.getBoolean("l", false) || token.equals("") || token.isEmpty()) {
                loggedIn = false;
            }
            if (loggedIn) {
                // CLEAR_TOP brings back an existing UserMemes from the back stack instead of
                // stacking another one. The uploader's name goes along as an extra.
                intent = new Intent(this.context, UserMemes.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).putExtra("niggerUser", this.meme.getUploader());
            } else {
                intent = new Intent(this.context, LoginActivity.class);
            }
            startActivity(intent);
        } else if (view == button) {
            // After the favorites store changes, the label switches to the opposite action, the
            // same way onCreateView chose it at first.
            if (AppState.favorites.isFavorite(this.meme)) {
                AppState.favorites.removeFavorite(this.meme);
                button.setText(R.string.favorite);
            } else {
                AppState.favorites.addFavorite(this.meme);
                button.setText(R.string.unFav);
            }
        } else if (view == button2) {
            // The download is handed to the system DownloadManager held by MemeViewer, so it
            // carries on after this fragment goes away. The file lands in the public Downloads
            // directory.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.meme.getUrl()));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.allowScanningByMediaScanner();
            request.setTitle(this.meme.getTitle());
            request.setDescription("REEEEEEing " + this.meme.getTitle().concat(".png"));
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName(this.meme.getTitle()));
            MemeViewer.downloadManager.enqueue(request);
        }
    }

    /**
     * A slash or backslash would turn the title into a subdirectory, so each one becomes an
     * underscore. For example, the title a/b\c gives a_b_c.png. The extension is .png whatever the
     * image format is.
     */
    private static String downloadFileName(String title) {
        return title.replace('/', '_').replace('\\', '_').concat(".png");
    }

    /**
     * Must be called before onCreateView runs, which reads meme without a null check. Returns this for
     * chaining.
     */
    public MemeViewerFragment setMeme(Meme meme) {
        this.meme = meme;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Tries the fragment's context, then the activity, then the parent view, then the
        // inflater, stopping at the first one that is not null.
        this.context = getContext();
        if (this.context == null) {
            this.context = getActivity();
        }
        if (this.context == null && viewGroup != null) {
            this.context = viewGroup.getContext();
        }
        if (this.context == null) {
            this.context = layoutInflater.getContext();
        }
        View view = layoutInflater.inflate(R.layout.memeviewer, viewGroup, false);
        this.touchImage = view.findViewById(R.id.touchImage);
        ImageView imageView = view.findViewById(R.id.touchImageGif);
        View controls = view.findViewById(R.id.fullscreen_content_controls);
        // Only the bottom padding changes, set to the status bar height, so the controls keep
        // clear of the translucent bar area.
        controls.setPadding(controls.getPaddingLeft(), controls.getPaddingTop(), controls.getPaddingRight(), getStatusBarHeight());
        Button button = view.findViewById(R.id.favorite);
        Button button2 = view.findViewById(R.id.save);
        TextView textView = view.findViewById(R.id.tvUsername);
        SpannableString spannableString = new SpannableString("  Uploaded by: " + this.meme.getUploader());
        // Index 15 is the length of the two leading spaces plus "Uploaded by: ", so the span
        // covers exactly the uploader's name. No movement method is set here, so the span only
        // styles the name and the click reaches the view's listener.
        spannableString.setSpan(new URLSpan("#"), 15, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        textView.setTag(this.meme.getUploader());
        View.OnClickListener listener = clicked -> handleClick(textView, button, button2, clicked);
        textView.setOnClickListener(listener);
        button.setOnClickListener(listener);
        button2.setOnClickListener(listener);
        // The first label shows whether the meme is already a favorite; handleClick flips it after
        // that.
        button.setText(AppState.favorites.isFavorite(this.meme) ? R.string.unFav : R.string.favorite);
        // Caps zooming at a scale of 5.
        this.touchImage.setMaxScale(5.0f);
        // Any exception while setting up either load is ignored, and the view is still returned.
        try {
            if (this.meme.isGif()) {
                imageView.setVisibility(View.VISIBLE);
                this.touchImage.setVisibility(View.GONE);
                // The title is the cache signature, so the same URL under another title is a
                // separate cache entry. Only the decoded resource is kept on disk, and memory
                // caching is skipped.
                Glide.with(this.context).load(this.meme.getUrl()).error(R.drawable.ic_error).placeholder(R.drawable.ic_placeholder).signature(new ObjectKey(this.meme.getTitle())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
                this.touchImage.setVisibility(View.VISIBLE);
                // Decoded into a Bitmap for a custom target, because the zoomable view is not an
                // ImageView. The callbacks map load start, success and failure to the placeholder,
                // the image and the error drawable.
                Glide.with(this.context).asBitmap().load(this.meme.getUrl()).signature(new ObjectKey(this.meme.getTitle())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        MemeViewerFragment.this.touchImage.setImage(ImageSource.bitmap(bitmap));
                    }

                    @Override
                    public void onLoadFailed(Drawable drawable) {
                        MemeViewerFragment.this.touchImage.setImage(ImageSource.resource(R.drawable.ic_error));
                    }

                    @Override
                    public void onLoadStarted(Drawable drawable) {
                        MemeViewerFragment.this.touchImage.setImage(ImageSource.resource(R.drawable.ic_placeholder));
                    }

                    @Override
                    public void onLoadCleared(Drawable drawable) {
                    }
                });
            }
        } catch (Exception e) {
        }
        return view;
    }
}
