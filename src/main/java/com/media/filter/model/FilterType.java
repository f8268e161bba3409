/*
 * Names a lookup-table filter and six image adjustment filters.
 */
package com.media.filter.model;

public enum FilterType {
    TYPE_LUT,
    TYPE_BRIGHTNESS,
    TYPE_CONTRAST,
    TYPE_SHARPEN,
    TYPE_HIGHLIGHT,
    TYPE_SHADOW,
    TYPE_SATURATION
}
