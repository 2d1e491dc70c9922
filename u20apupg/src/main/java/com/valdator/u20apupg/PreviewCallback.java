package com.valdator.u20apupg;

import android.graphics.Bitmap;

/**
 * Receives a preview frame as a Bitmap to show on the UI.
 */
public interface PreviewCallback {
    int updateOnUI(Bitmap bitmap);
}
