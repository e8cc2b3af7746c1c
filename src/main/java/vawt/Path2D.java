/*
 * Records AWT-style path commands into an Android path, narrowing each double coordinate to float.
 */
package vawt;

/**
 * Emulation of java.awt.geom.Path2D.
 *
 * Subclasses are
 * Float
 */
public abstract class Path2D implements Shape {
    public static class Float extends Path2D {}

    final android.graphics.Path p = new android.graphics.Path();
    public void moveTo(double x, double y) { p.moveTo((float) x, (float) y); }
    public void lineTo(double x, double y) { p.lineTo((float) x, (float) y); }
    public void quadTo(double cx, double cy, double x2, double y2) { p.quadTo((float) cx, (float) cy, (float) x2, (float) y2); }
    public void curveTo(double cx, double cy, double c2x, double c2y, double x2, double y2) { p.cubicTo((float) cx, (float) cy, (float) c2x, (float) c2y, (float) x2, (float) y2); }
    public void closePath() { p.close(); }
    /**
     * Returns a copy, so callers that transform the result, such as the clip setup in Graphics2D,
     * leave this path unchanged.
     */
    @Override public android.graphics.Path toPath() { return new android.graphics.Path(p); }
}
