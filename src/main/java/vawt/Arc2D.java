/*
 * Turns an AWT arc into an Android Path. AWT angles run counterclockwise with y up, while arcTo
 * runs clockwise on a y-down canvas, so start and extent are both negated: start 0, extent 90
 * sweeps from the right edge up to the top.
 */
package vawt;

import android.graphics.Path;
import android.graphics.RectF;

/** дуга AWT → android Path */
public abstract class Arc2D implements Shape {
    public static final int OPEN = 0, CHORD = 1, PIE = 2;

    public static class Float extends Arc2D {
        public float x, y, w, h, start, extent; public int type;
        public Float(float x, float y, float w, float h, float start, float extent, int type) {
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.start = start; this.extent = extent; this.type = type;
        }
        @Override
        public Path toPath() {
            Path p = new Path();
            RectF r = new RectF(x, y, x + w, y + h);
            if (type == PIE) {
                // центр→кромки→центр
                p.moveTo(x + w / 2, y + h / 2);
                // forceMoveTo false draws a line from the center to the start of the arc.
                p.arcTo(r, -start, -extent, false);
            } else {
                // forceMoveTo true starts a new contour at the start of the arc; OPEN returns
                // here, still unclosed.
                p.arcTo(r, -start, -extent, true);
                if (type != CHORD) return p;
            }
            // For PIE this closes back to the center; for CHORD it joins the arc ends with a
            // straight line.
            p.close();
            return p;
        }
    }
}
