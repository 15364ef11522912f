/*
 * Stand-in for the Android Image Cropper library's entry point (not served at a version the app's calls fit).
 * Starts an image pick and the small in-app cropper (CropImageActivity) and reads their results.
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import java.io.InputStream;

/**
 * The pick opens only content pickers. The library's chooser also lists camera apps. A null result
 * here gives a null Uri, where the library's getPickImageResultUri returns its camera output Uri.
 */
public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 3001;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 3002;
    public static final int CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE = 3003;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 3004;

    static final String EXTRA_SOURCE = "cropper.source";
    static final String EXTRA_ASPECT_X = "cropper.aspectX";
    static final String EXTRA_ASPECT_Y = "cropper.aspectY";
    static final String EXTRA_FORMAT = "cropper.format";
    static final String EXTRA_QUALITY = "cropper.quality";
    static final String EXTRA_RESULT = "cropper.result";

    private CropImage() {
    }

    /** Opens the system picker for one image; the answer comes back to the activity with PICK_IMAGE_CHOOSER_REQUEST_CODE. */
    public static void startPickImageActivity(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }

    /** True when the image can't be read yet and READ_EXTERNAL_STORAGE isn't granted. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) in.close();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop result from the data of a CROP_IMAGE_ACTIVITY_REQUEST_CODE answer, or null. */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT)) : null;
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            intent.putExtra(EXTRA_ASPECT_X, aspectRatioX).putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        /** The shape only changes how the window is drawn; the crop is the same rectangle. */
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            // The argument is ignored here. The library's builder sets the crop window's shape.
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            intent.putExtra(EXTRA_FORMAT, format.name());
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            intent.putExtra(EXTRA_QUALITY, quality);
            return this;
        }

        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The file the cropped image was written to. */
        public Uri getUri() {
            return uri;
        }
    }
}
