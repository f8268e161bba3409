/*
 * Immutable pair of a LUT image's file name and its absolute path.
 */
package com.dorronia.feelm.natura.filter;

public class LutFile {
    public final String name;
    public final String path;

    public LutFile(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
