/*
 * An immutable rectangle in doubles; EffectBinder's decodeToFit takes its width and height as the
 * box an image must fit.
 */
package com.app.geometry;

public class ImageRect {
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public ImageRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
