/*
 * Reads AWT-style integer text metrics from an Android Paint, rounding each value up.
 */
package vawt;

/** метрики шрифта по android Paint */
public class FontMetrics {
    final android.graphics.Paint paint;
    FontMetrics(android.graphics.Paint p) { paint = p; }

    /**
     * Rounded up, so a width of 12.3 becomes 13 and text never overflows the reported box.
     */
    public int stringWidth(String s) { return (int) Math.ceil(paint.measureText(s)); }
    /**
     * Android's ascent is negative, so descent - ascent is the full glyph height, plus leading.
     */
    public int getHeight() { android.graphics.Paint.FontMetrics m = paint.getFontMetrics(); return (int) Math.ceil(m.descent - m.ascent + m.leading); }
    public int getAscent() { return (int) Math.ceil(-paint.getFontMetrics().ascent); }
    public int getDescent() { return (int) Math.ceil(paint.getFontMetrics().descent); }
}
