// Stand-in for the image cropper library's crop screen (not served here): shows the picked image
// with a Crop button; the crop window is the whole picture, which is written as a new PNG in the
// app's cache and returned with RESULT_OK. An unreadable image ends the screen without RESULT_OK.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    private Bitmap picture;
    private Rect window;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            picture = BitmapFactory.decodeStream(in);
        } catch (final Exception e) {
            picture = null;
        }
        if (picture == null) {
            finish();
            return;
        }
        window = new Rect(0, 0, picture.getWidth(), picture.getHeight());
        final ImageView preview = new ImageView(this);
        preview.setImageBitmap(picture);
        final Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> crop());
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        layout.addView(crop);
        setContentView(layout);
    }

    private void crop() {
        final File out = new File(getCacheDir(), "cropped-" + System.currentTimeMillis() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            Bitmap.createBitmap(picture, window.left, window.top, window.width(), window.height())
                    .compress(Bitmap.CompressFormat.PNG, 100, stream);
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        } catch (final Exception ignored) {
        }
        finish();
    }
}
