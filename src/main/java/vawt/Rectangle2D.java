/*
 * Rectangle shape whose outline becomes a clockwise Android rectangle path.
 */
package vawt;

/**
 * Emulation of java.awt.geom.Rectangle2D.
 *
 * Subclasses are
 * Float
 */
public abstract class Rectangle2D implements Shape {
    public static class Float extends Rectangle2D {
        @Override public android.graphics.Path toPath() {
            android.graphics.Path p = new android.graphics.Path();
            // Min and max put negative sizes in order: x 10 with width -4 spans 6 to 10.
            p.addRect(Math.min(this.x, this.x + this.width), Math.min(this.y, this.y + this.height), Math.max(this.x, this.x + this.width), Math.max(this.y, this.y + this.height), android.graphics.Path.Direction.CW);
            return p;
        }
        public float x, y, width, height;
        public Float(float x, float y, float width, float height) { this.x = x; this.y = y; this.width = width; this.height = height; }
    }
}
