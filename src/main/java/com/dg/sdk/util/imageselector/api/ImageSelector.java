/*
 * Opens the SDK's image selector, which hands back the picked image's file path in the result's
 * "select_result" list. It picks one image through the system picker, so multi-select and camera
 * requests change nothing.
 */
package com.dg.sdk.util.imageselector.api;

import android.app.Activity;
import android.content.Intent;

import com.dg.sdk.util.imageselector.ImageSelectorActivity;

public class ImageSelector {
    private boolean crop;

    public static ImageSelector create() {
        return new ImageSelector();
    }

    public ImageSelector setMultiSelect(boolean multiSelect) {
        return this;
    }

    public ImageSelector setCrop(boolean crop) {
        this.crop = crop;
        return this;
    }

    public ImageSelector setShowCamera(boolean showCamera) {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(ImageSelectorActivity.EXTRA_CROP, crop);
        activity.startActivityForResult(intent, requestCode);
    }
}
