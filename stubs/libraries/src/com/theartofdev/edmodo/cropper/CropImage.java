// Stand-in for the Android Image Cropper library's CropImage: the library is not served here.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result CropImageActivity returned, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? new ActivityResult(data.getData()) : null;
    }

    public static final class ActivityBuilder {
        private final Uri uri;
        private CropImageView.Guidelines guias;

        private ActivityBuilder(Uri uri) {
            this.uri = uri;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            guias = guidelines;
            return this;
        }

        /** Opens the crop screen; its result comes back with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class).setData(uri);
            intent.putExtra(CropImageActivity.EXTRA_GUIAS, guias == CropImageView.Guidelines.ON);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        private ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped image's file. */
        public Uri getUri() {
            return uri;
        }
    }
}
