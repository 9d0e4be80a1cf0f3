package com.MidaTra.Plugin;

/**
 * Width and height of an image, as downscaleImage uses them to fit an image into its bound.
 */
public class ImageSize {
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
