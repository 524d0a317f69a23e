// Stand-in for the image cropper library (not served here): a builder that starts the crop screen
// (CropImageActivity) for result 203, and the reader of that screen's result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the crop screen with just the source image and wraps that screen's returned Uri as the
 * result; a null intent gives a null result.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    public static ActivityBuilder activity(final Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(final Intent data) {
        return data == null ? null : new ActivityResult(data.<Uri>getParcelableExtra(EXTRA_RESULT));
    }

    /**
     * The look-and-feel setters are kept for their callers; the stand-in's crop screen has one
     * look.
     */
    public static final class ActivityBuilder {
        private final Uri source;

        ActivityBuilder(final Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(final CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder i(final float value) {
            return this;
        }

        public ActivityBuilder h(final float value) {
            return this;
        }

        public ActivityBuilder l(final int value) {
            return this;
        }

        public ActivityBuilder e(final boolean value) {
            return this;
        }

        public ActivityBuilder d(final boolean value) {
            return this;
        }

        public ActivityBuilder f(final boolean value) {
            return this;
        }

        public ActivityBuilder c(final boolean value) {
            return this;
        }

        public ActivityBuilder n(final boolean value) {
            return this;
        }

        public ActivityBuilder m(final boolean value) {
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonIcon(final int drawableRes) {
            return this;
        }

        public ActivityBuilder g(final int color) {
            return this;
        }

        /**
         * Only the source Uri is sent here; the library also sends the builder's options.
         */
        public void start(final Activity activity) {
            activity.startActivityForResult(new Intent(activity, CropImageActivity.class).putExtra(EXTRA_SOURCE, source),
                    CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(final Uri uri) {
            this.uri = uri;
        }

        /** The cropped image's file. */
        public Uri getUri() {
            return uri;
        }
    }
}
