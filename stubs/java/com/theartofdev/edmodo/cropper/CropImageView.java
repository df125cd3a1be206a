// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android Image Cropper): only the
// Guidelines enum the app passes to CropImage's builder.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }
}
