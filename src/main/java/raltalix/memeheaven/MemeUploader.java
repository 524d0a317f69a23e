/*
 * Lets a logged-in user pick an image, preview it and upload it. A still image goes through the
 * crop screen, and the cropped file becomes the upload. A gif skips cropping and is shown with
 * Glide. The chosen path is held in selectedPath until the upload button starts UploadTask, which
 * reports back through onUploadStarted and onUploadFinished. When the upload finishes, the static
 * callback runs and the screen closes.
 */
package raltalix.memeheaven;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import raltalix.memeheaven.core.AppState;
import raltalix.memeheaven.core.FilePathUtil;
import raltalix.memeheaven.core.UploadTask;
import raltalix.memeheaven.core.UriPathResolver;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;

public final class MemeUploader extends AppCompatActivity implements AppState.StateListener {
  /**
   * Must be set before an upload finishes, because onUploadFinished calls it directly.
   */
  public static AppState.Callback callback;
  private DisplayMetrics metrics;
  private AlertDialog progressDialog;
  private ImageView gifView;
  private SubsamplingScaleImageView imageView;
  /**
   * Path of the file to upload, set after cropping or after picking a gif; null or empty blocks
   * the upload.
   */
  private String selectedPath;

  // returns the image path, prefixed with "gif::" for gifs, or null if it isn't an image
  private String resolveMemePath(Uri uri) {
    String selectedPath;
    // For this gallery host, the path is the URI text after "/raw/", URL-decoded. For example,
    // ".../raw/%2Fsdcard%2Fa.png" gives "/sdcard/a.png".
    if (uri != null && uri.getHost() != null && uri.getHost().startsWith("com.miui.gallery")) {
      String rawPath = uri.toString();
      // When "/raw/" is missing, indexOf returns -1, so the cut starts at index 4.
      String path = rawPath.substring(rawPath.indexOf("/raw/") + 5);
      try {
        selectedPath = URLDecoder.decode(path, "UTF-8");
      } catch (Exception e) {
        // If decoding throws, only the encoded slashes are restored.
        selectedPath = path.replaceAll("%2F", "/");
      }
    } else selectedPath = FilePathUtil.getPath(this, uri);
    String selectedPath1;
    try {
      // A second resolver is tried as well; if it throws, both candidates are the same path.
      selectedPath1 = UriPathResolver.getPath(this, uri);
    } catch (Exception e) {
      selectedPath1 = selectedPath;
    }

    // MIME types are guessed from the file name's extension only; an unknown one reads as "null".
    String selectedMimeType1 = String.valueOf(URLConnection.guessContentTypeFromName(selectedPath));
    String selectedMimeType2 = String.valueOf(URLConnection.guessContentTypeFromName(selectedPath1));
    // The second path is preferred only when it alone looks like an image, and its guess then
    // stands for both.
    if (!selectedMimeType1.startsWith("image/") && selectedMimeType2.startsWith("image/")) {
      selectedPath = selectedPath1;
      selectedMimeType1 = selectedMimeType2;
    }

    // Both guesses must look like images for the pick to be accepted. It counts as a gif if either
    // guess says gif, so "a.gif" returns "gif::a.gif".
    if (selectedMimeType1.startsWith("image/") && selectedMimeType2.startsWith("image/")) {
      if (selectedMimeType1.startsWith("image/gif") || selectedMimeType2.startsWith("image/gif")) {
        return "gif::" + selectedPath;
      } else {
        return selectedPath;
      }
    }
    return null;
  }

  private void handleClick(final Button selectMemeButton, final Button uploadMemeButton, final View view) {
    if (view == selectMemeButton) {
      // Request code 404 marks a result from this chooser in onActivityResult.
      startActivityForResult(Intent.createChooser(
              new Intent()
                      .setType("image/*")
                      .setAction(Intent.ACTION_GET_CONTENT), "Select a meme nibba!"), 404);
    } else if (view == uploadMemeButton) {
      if (this.selectedPath == null || this.selectedPath.isEmpty()) {
        Toast.makeText(this, "Select a file bih!!", Toast.LENGTH_SHORT).show();
      } else {
        // Only exceptions thrown while creating or starting the task are caught here.
        try {
          new UploadTask(this.selectedPath, this).execute();
        } catch (final Exception e) {
          Toast.makeText(this, "Error uploading your meme! :(", Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  @Override
  public void onUploadStarted() {
    if (this.progressDialog != null) this.progressDialog.show();
  }

  @Override
  public void onUploadFinished() {
    callback.run();
    if (progressDialog != null) progressDialog.dismiss();
    // Releases the still preview's image before the screen finishes.
    if (imageView != null) imageView.recycle();
    finish();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Cancelled results, or results without data, go to the superclass.
    if (resultCode == Activity.RESULT_OK && data != null) {
      // result of the crop screen
      if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
        // The cropped file's path is read from the URI. When the URI has no path, it is converted
        // through java.net.URI to a file instead.
        final Uri selectedUri = CropImage.getActivityResult(data).getUri();
        String selectedPath = null;
        if (selectedUri != null) {
          selectedPath = selectedUri.getPath();
          if (selectedPath == null) {
            try {
              // If the conversion fails, selectedPath stays null.
              selectedPath = new File(new URI(selectedUri.toString())).getAbsolutePath();
            } catch (final Exception ignored) {
            }
          }
        }
        // The still preview is shown and the gif view hidden.
        imageView.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.GONE);
        this.selectedPath = selectedPath;
        imageView.setImage(ImageSource.uri(Uri.fromFile(new File(this.selectedPath))));
      } else {
        final Uri rawData = data.getData();
        final String selectedMemePath = resolveMemePath(rawData);
        // A pick that doesn't resolve to an image is ignored without a message.
        if (selectedMemePath == null) return;
        // Other request codes are not handled here.
        if (requestCode == 404) {
          if (selectedMemePath.startsWith("gif::")) {
            // Strips the five-character "gif::" prefix.
            String selectedPath = selectedMemePath.substring(5);
            gifView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            this.selectedPath = selectedPath;
            // Glide loads the gif with no memory or disk caching.
            Glide.with(this)
                    .load(this.selectedPath)
                    .skipMemoryCache(true)
                    .useAnimationPool(true)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.ic_placeholder)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .into(gifView);
          } else {
            // Stills go through the crop screen, whose result has its own request code. The dp
            // sizes are converted to pixels with the metrics from onCreate.
            CropImage.activity(Uri.fromFile(new File(selectedMemePath)))
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .i(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics))
                    .h(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics))
                    .l(0)
                    .e(true)
                    .d(true)
                    .f(true)
                    .c(true)
                    .setCropMenuCropButtonIcon(R.drawable.ic_crop)
                    .n(true)
                    .m(true)
                    .g(0xff1e88e5)
                    .start(this);
          }
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_upload);
    // Kept for the dp-to-pixel conversions in onActivityResult.
    metrics = getResources().getDisplayMetrics();
    // The dialog can't be cancelled with back or by touching outside it; onUploadFinished
    // dismisses it.
    this.progressDialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_upload)
            .setCancelable(false)
            .setTitle("nyehhhh")
            .setMessage("Uploading your meme boi!!")
            .create();
    this.progressDialog.setCanceledOnTouchOutside(false);
    final Button selectMemeButton = findViewById(R.id.selectMeme);
    final Button uploadMemeButton = findViewById(R.id.uploadMeme);
    gifView = findViewById(R.id.selectedMemeGif);
    imageView = findViewById(R.id.selectedMeme);
    // Limits zooming of the preview to five times.
    imageView.setMaxScale(5.0f);
    final Button.OnClickListener onClickListener = view -> handleClick(selectMemeButton, uploadMemeButton, view);
    selectMemeButton.setOnClickListener(onClickListener);
    uploadMemeButton.setOnClickListener(onClickListener);
  }
}
