/*
 * Closed polygon over the first n points of two int arrays, which are kept, not copied. Its outline
 * is one closed Android path; with no points it is empty.
 */
package vawt;

/**
 * Emulation of java.awt.Polygon.
 */
public class Polygon implements Shape {
    final int[] xs, ys;
    final int n;
    public Polygon(int[] xs, int[] ys, int n) { this.xs = xs; this.ys = ys; this.n = n; }

    @Override public android.graphics.Path toPath() {
        android.graphics.Path p = new android.graphics.Path();
        if (n <= 0) return p;
        p.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) p.lineTo(xs[i], ys[i]);
        p.close();   // последняя точка соединяется с первой, как в AWT
        return p;
    }
}
