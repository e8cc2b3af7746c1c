/*
 * Supplies hint keys and values as plain string objects that Graphics2D compares by identity; only
 * the interpolation key changes drawing.
 */
package vawt;

/**
 * Emulation of java.awt.RenderingHints.
 */
public class RenderingHints {
    public static final Object KEY_ANTIALIASING = "aa",
        VALUE_ANTIALIAS_ON = "on",
        VALUE_ANTIALIAS_OFF = "off";
    /**
     * Identical "on" literals are interned, so this value is the same object as the other "on"
     * constants.
     */
    public static final Object KEY_TEXT_ANTIALIASING = "taa",
        VALUE_TEXT_ANTIALIAS_ON = "on";
    public static final Object KEY_RENDERING = "r",
        VALUE_RENDER_QUALITY = "q";
    public static final Object KEY_INTERPOLATION = "interp",
        VALUE_INTERPOLATION_BILINEAR = "bilinear",
        VALUE_INTERPOLATION_NEAREST_NEIGHBOR = "nearest",
        VALUE_INTERPOLATION_BICUBIC = "bicubic";
    public static final Object KEY_STROKE_CONTROL = "sc",
        VALUE_STROKE_PURE = "pure";
    public static final Object KEY_FRACTIONALMETRICS = "fm",
        VALUE_FRACTIONALMETRICS_ON = "on";
}
