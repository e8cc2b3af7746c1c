package vawt;

/**
 * Emulation of java.awt.Paint.
 *
 * Implemented by
 * RadialGradientPaint, Color, GradientPaint
 */
public interface Paint {}
