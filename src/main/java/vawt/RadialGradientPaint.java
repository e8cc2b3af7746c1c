/*
 * Stores a radial gradient's centre as floats, plus its fraction and colour arrays by reference,
 * which Graphics2D turns into an Android shader.
 */
package vawt;

/**
 * Emulation of java.awt.RadialGradientPaint.
 */
public class RadialGradientPaint implements Paint {
    final float cx, cy, r;
    final float[] fractions;
    final Color[] colors;
    public RadialGradientPaint(Point2D center, float radius, float[] fractions, Color[] colors) {
        cx = (float) center.getX();
        cy = (float) center.getY();
        r = radius;
        this.fractions = fractions;
        this.colors = colors;
    }
}
