/*
 * Stores an AWT-style affine transform in an Android 3x3 Matrix.
 */
package vawt;

import android.graphics.Matrix;

/** аффинная матрица поверх android.graphics.Matrix */
public class AffineTransform {
    final Matrix m = new Matrix();
    public AffineTransform() {}
    public AffineTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
        // порядок AWT: [m00 m01 tx; m10 m11 ty]
        m.setValues(new float[]{(float)m00,(float)m01,(float)m02, (float)m10,(float)m11,(float)m12, 0,0,1});
    }
    public AffineTransform(AffineTransform o) { m.set(o.m); }
}
