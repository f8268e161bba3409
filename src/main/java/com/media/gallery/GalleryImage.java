/*
 * A record of one image's folder, id and path, all strings set once in the constructor.
 */
package com.media.gallery;

/**
 * One media store image: its parent folder, its row id and its file path.
 */
public class GalleryImage {
    public final String folder;
    public final String id;
    public final String path;

    public GalleryImage(String folder, String id, String path) {
        this.folder = folder;
        this.id = id;
        this.path = path;
    }
}
