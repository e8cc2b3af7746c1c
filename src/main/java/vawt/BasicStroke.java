/*
 * Line width with AWT's cap and join numbers, which Graphics2D.prep maps onto the Android paint.
 * As in AWT, the one-argument form has square caps and miter joins.
 */
package vawt;

/**
 * Emulation of java.awt.BasicStroke.
 */
public class BasicStroke {
    public static final int CAP_BUTT = 0, CAP_ROUND = 1, CAP_SQUARE = 2;
    public static final int JOIN_MITER = 0, JOIN_ROUND = 1, JOIN_BEVEL = 2;
    final float w;
    final int cap, join;
    public BasicStroke(float w) { this(w, CAP_SQUARE, JOIN_MITER); }
    public BasicStroke(float w, int cap, int join) { this.w = w; this.cap = cap; this.join = join; }
}
