// Stands in for CropImageView of the Android Image Cropper library (not served): only the
// guidelines option the app passes to CropImage's builder.
package com.theartofdev.edmodo.cropper;

/**
 * A plain class in this stub, unlike the library's CropImageView, which is a FrameLayout view.
 */
public class CropImageView {
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
