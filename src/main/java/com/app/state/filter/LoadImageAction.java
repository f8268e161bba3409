/*
 * Opens an image in the edit screen: the file's path and the box the image must fit in.
 */
package com.app.state.filter;

import com.app.geometry.ImageRect;

public class LoadImageAction {
    public final String path;
    public final ImageRect rect;

    public LoadImageAction(String path, ImageRect rect) {
        this.path = path;
        this.rect = rect;
    }
}
