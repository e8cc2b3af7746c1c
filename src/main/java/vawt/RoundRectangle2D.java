/*
 * Rounded rectangle shape that builds an Android round-rect path, treating the arc sizes as corner
 * diameters.
 */
package vawt;

import android.graphics.RectF;

/**
 * Emulation of java.awt.geom.RoundRectangle2D.
 *
 * Subclasses are
 * Float
 */
public abstract class RoundRectangle2D implements Shape {
    public static class Float extends RoundRectangle2D {
        @Override public android.graphics.Path toPath() {
            android.graphics.Path p = new android.graphics.Path();
            // Radii are half the arc sizes, capped at half the box: width 20 with arc 30 gives rx
            // = min(15, 10) = 10.
            float rx = Math.min(Math.abs(aw) / 2f, Math.abs(width) / 2f);
            float ry = Math.min(Math.abs(ah) / 2f, Math.abs(height) / 2f);
            p.addRoundRect(new RectF(x, y, x + width, y + height), rx, ry, android.graphics.Path.Direction.CW);
            return p;
        }
        public float x, y, width, height, aw, ah;
        public Float(float x, float y, float width, float height, float aw, float ah) { this.x = x; this.y = y; this.width = width; this.height = height;
        this.aw = aw; this.ah = ah; }
    }
}
