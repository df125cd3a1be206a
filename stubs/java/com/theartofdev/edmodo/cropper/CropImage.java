// Stand-in for com.theartofdev.edmodo.cropper.CropImage (Android Image Cropper): activity(Uri) and
// its builder, getActivityResult(Intent), the request and error codes, and ActivityResult.
// CropImageActivity does the work, without the cropping screen.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.Serializable;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String CROP_IMAGE_EXTRA_FORMAT = "CROP_IMAGE_EXTRA_FORMAT";
    static final String CROP_IMAGE_EXTRA_ROTATION = "CROP_IMAGE_EXTRA_ROTATION";
    static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : (ActivityResult) data.getSerializableExtra(CROP_IMAGE_EXTRA_RESULT);
    }

    public static final class ActivityBuilder {
        private final Uri mSource;
        private Bitmap.CompressFormat mOutputCompressFormat = Bitmap.CompressFormat.JPEG;
        private int mInitialRotation;

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        // Guidelines and counter rotation only shape the cropping screen, which this stand-in
        // does not have.
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setAllowCounterRotation(boolean allowCounterRotation) {
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat outputCompressFormat) {
            mOutputCompressFormat = outputCompressFormat;
            return this;
        }

        public ActivityBuilder setInitialRotation(int initialRotation) {
            mInitialRotation = initialRotation;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, mSource);
            // The format travels as its enum name and the rotation as a plain int, both read back
            // by CropImageActivity. The library instead packs its options into one
            // CropImageOptions parcelable extra.
            intent.putExtra(CROP_IMAGE_EXTRA_FORMAT, mOutputCompressFormat.name());
            intent.putExtra(CROP_IMAGE_EXTRA_ROTATION, mInitialRotation);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    // Serializable keeps the Uri as text, since Uri itself is not Serializable.
    public static final class ActivityResult implements Serializable {
        private final String mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri == null ? null : uri.toString();
            mError = error;
        }

        public Uri getUri() {
            return mUri == null ? null : Uri.parse(mUri);
        }

        public Exception getError() {
            return mError;
        }
    }
}
