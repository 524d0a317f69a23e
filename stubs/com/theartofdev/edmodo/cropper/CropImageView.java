// Stand-in for the image cropper library's view options (not served here).
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }
}
