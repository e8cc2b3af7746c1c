/*
 * Builds a new Path for each call, holding one cubic Bezier segment from (x1,y1) to (x2,y2)
 * through two control points.
 */
package vawt;

import android.graphics.Path;

/** кубическая кривая Безье → android Path */
public abstract class CubicCurve2D implements Shape {

    public static class Float extends CubicCurve2D {
        final float x1, y1, c1x, c1y, c2x, c2y, x2, y2;
        public Float(float x1, float y1, float c1x, float c1y, float c2x, float c2y, float x2, float y2) {
            this.x1 = x1; this.y1 = y1; this.c1x = c1x; this.c1y = c1y;
            this.c2x = c2x; this.c2y = c2y; this.x2 = x2; this.y2 = y2;
        }
        @Override
        public Path toPath() {
            Path p = new Path();
            p.moveTo(x1, y1);
            p.cubicTo(c1x, c1y, c2x, c2y, x2, y2);
            return p;
        }
    }
}
