/*
 * Callback that hands a Bitmap to a UI updater and returns an int.
 */
package com.valdator.rdservice;

import android.graphics.Bitmap;

public interface PreviewCallback {
   public int updateOnUI(Bitmap bmp);
}
