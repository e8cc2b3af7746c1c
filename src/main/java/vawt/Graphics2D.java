/*
 * Draws AWT-style graphics calls onto an Android Canvas that wraps a BufferedImage's bitmap. Each
 * drawing method first rebuilds the single shared Android paint from the current colour or
 * gradient, stroke and composite (prep or prepImage). Then begin saves the canvas, applies the
 * device-space clip and concatenates the current transform, the shape is drawn, and end restores
 * the canvas so nothing builds up between calls. Transforms compose by pre-concatenation, so a
 * later translate, rotate or scale acts on drawing coordinates before the earlier ones. The clip
 * is stored already transformed, so changing the transform afterwards does not move it.
 */
package vawt;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Emulation of java.awt.Graphics2D.
 */
public class Graphics2D {

    /**
     * One paint object serves every draw; prep and prepImage reset it each time, so no setting
     * carries over from one call to the next.
     */
    final android.graphics.Paint p = new android.graphics.Paint();
    final BufferedImage img;
    final Canvas cv;
    final Matrix tx = new Matrix();
    Paint paint = Color.BLACK;
    Font font = new Font("Segoe UI", Font.PLAIN, 12);
    BasicStroke stroke = new BasicStroke(1f);
    AlphaComposite comp = AlphaComposite.SrcOver;

    Path clipDev; // clip in device coordinates
    /**
     * True only when interpolation was last set to nearest neighbour; prep and prepImage then turn
     * bitmap filtering off.
     */
    boolean nearest;

    Graphics2D(BufferedImage img) {
        this.img = img;
        // The canvas draws straight into the image's bitmap, so every drawing call here changes
        // img.
        cv = new Canvas(img.bmp);
    }

    public void setRenderingHint(Object key, Object value) {
        // Hints are matched by object identity against the RenderingHints constants. Every other
        // key is ignored, and any interpolation value other than nearest neighbour turns filtering
        // back on.
        if (key == RenderingHints.KEY_INTERPOLATION)
            nearest = value == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
    }

    public void setColor(Color c) { paint = c != null ? c : Color.BLACK; }

    /**
     * Returns black when the current paint is a gradient, not one of the gradient's colours.
     */
    public Color getColor() { return (paint instanceof Color) ? (Color) paint : Color.BLACK; }

    public void setPaint(Paint p) { paint = p; }

    public Paint getPaint() { return paint; }

    public void setFont(Font f) { this.font = f; }

    public Font getFont() { return font; }

    public FontMetrics getFontMetrics() {
        android.graphics.Paint fontP = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        fontP.setTypeface(font.typeface());
        fontP.setTextSize(font.size);
        return new FontMetrics(fontP);
    }

    public FontMetrics getFontMetrics(Font f) {
        // Swaps f into the field for a moment so the no-argument overload builds metrics for it,
        // then puts the current font back.
        Font saved = font;
        font = f;
        FontMetrics fm = getFontMetrics();
        font = saved;
        return fm;
    }

    public void setStroke(BasicStroke s) { stroke = s; }

    public void setComposite(Composite comp) { this.comp = (AlphaComposite) comp; }

    public Composite getComposite() { return comp; }

    public void translate(double tx, double ty) { this.tx.preTranslate((float) tx, (float) ty); }

    public void translate(int tx, int ty) { this.tx.preTranslate(tx, ty); }

    public void rotate(double theta) { tx.preRotate((float) Math.toDegrees(theta)); }

    public void rotate(double theta, double x, double y) { tx.preRotate((float) Math.toDegrees(theta), (float) x, (float) y); }
    public void scale(double sx, double sy) { tx.preScale((float) sx, (float) sy); }

    public AffineTransform getTransform() { AffineTransform r = new AffineTransform(); r.m.set(tx); return r; }

    public void setTransform(AffineTransform tx) { this.tx.set(tx.m); }

    public void setClip(Shape c) {
        // A null shape removes clipping altogether.
        if (c == null) { clipDev = null; return; }
        Path path = c.toPath();
        path.transform(tx);
        clipDev = path;
    }
    public void setClip(int x, int y, int width, int height) { setClip(new Rectangle2D.Float(x, y, width, height)); }

    public void clip(Shape s) {
        Path path = s.toPath();
        path.transform(tx);
        // The first clip is kept as given; each later one is intersected in place with the stored
        // device path.
        if (clipDev == null)
            clipDev = path;
        else
            clipDev.op(path, Path.Op.INTERSECT);
    }

    public Shape getClip() {
        if (clipDev == null) return null;
        Path path = new Path(clipDev);
        // Maps a copy of the device clip back through the inverse of the current transform, so the
        // result is in current user space and the stored clip stays unchanged.
        Matrix inv = new Matrix(); tx.invert(inv); path.transform(inv);
        return new PathShape(path);
    }

    private void prep(boolean fill) {
        p.reset();
        p.setAntiAlias(true);
        p.setFilterBitmap(!nearest);
        p.setDither(true);
        p.setStyle(fill ? android.graphics.Paint.Style.FILL : android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(stroke.w);
        // Stroke cap 1 is round, 0 is butt and any other value is square; join 1 is round, 2 is
        // bevel and any other value is miter.
        p.setStrokeCap(stroke.cap == BasicStroke.CAP_ROUND ? android.graphics.Paint.Cap.ROUND : stroke.cap == BasicStroke.CAP_BUTT ? android.graphics.Paint.Cap.BUTT : android.graphics.Paint.Cap.SQUARE);
        p.setStrokeJoin(stroke.join == BasicStroke.JOIN_ROUND ? android.graphics.Paint.Join.ROUND : stroke.join == BasicStroke.JOIN_BEVEL ? android.graphics.Paint.Join.BEVEL : android.graphics.Paint.Join.MITER);
        float alpha = comp.alpha;
        if (paint instanceof Color) {
            int c = ((Color) paint).argb;
            p.setColor(c);
            // setColor already took the colour's own alpha, so it is replaced by that alpha scaled
            // by the composite. For example, colour alpha 128 with composite alpha 0.5 gives 64.
            p.setAlpha(Math.round((c >>> 24) * alpha));
        } else if (paint instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint) paint;
            float x2 = gp.x2, y2 = gp.y2;
            if (x2 == gp.x1 && y2 == gp.y1) { y2 += 0.01f; } // avoid a zero-length gradient
            p.setShader(new LinearGradient(gp.x1, gp.y1, x2, y2, gp.c1.argb, gp.c2.argb, Shader.TileMode.CLAMP));
            // The shader carries the colours' alpha, so only the composite alpha is put on the
            // paint.
            p.setAlpha(Math.round(alpha * 0xff));
        } else if (paint instanceof RadialGradientPaint) {
            RadialGradientPaint rg = (RadialGradientPaint) paint;
            int[] c = new int[rg.colors.length];
            for (int i = 0; i < c.length; i++) { c[i] = rg.colors[i].argb; }
            // Colours and fractions pair up by index; the radius is floored at 0.01 because a zero
            // radius cannot build a gradient.
            p.setShader(new RadialGradient(rg.cx, rg.cy, Math.max(0.01f, rg.r), c, rg.fractions, Shader.TileMode.CLAMP));
            p.setAlpha(Math.round(alpha * 0xff));
        }
        // Composite rule 1 clears pixels and rule 2 replaces them; any other rule keeps the
        // paint's default source-over blending.
        if (comp.rule == AlphaComposite.CLEAR) p.setXfermode(CLEAR);
        else if (comp.rule == AlphaComposite.SRC) p.setXfermode(SRC);
    }
    private void prepImage() {
        p.reset();
        p.setAntiAlias(true);
        p.setFilterBitmap(!nearest);
        p.setAlpha(Math.round(comp.alpha * 0xff));
        if (comp.rule == AlphaComposite.CLEAR) p.setXfermode(CLEAR);
        else if (comp.rule == AlphaComposite.SRC) p.setXfermode(SRC);
    }
    private static final PorterDuffXfermode CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private static final PorterDuffXfermode SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    private void begin() {
        cv.save();
        // The clip goes on before the transform is concatenated because it is already in device
        // space; applying it afterwards would transform it a second time.
        if (clipDev != null) cv.clipPath(clipDev);
        cv.concat(tx);
    }

    private void end() {
        // Restoring undoes both the clip and the transform, so each draw starts from the untouched
        // canvas.
        cv.restore();
    }

    public void fill(Shape s) {
        prep(true);
        begin();
        cv.drawPath(s.toPath(), p);
        end();
    }

    public void draw(Shape s) {
        prep(false);
        begin();
        cv.drawPath(s.toPath(), p);
        end();
    }

    public void fillRect(int x, int y, int width, int height) {
        prep(true);
        begin();
        cv.drawRect(x, y, x + width, y + height, p);
        end();
    }

    public void fillRect(float x, float y, float width, float height) {
        prep(true);
        begin();
        cv.drawRect(x, y, x + width, y + height, p);
        end();
    }

    public void drawRect(int x, int y, int width, int height) {
        prep(false);
        begin();
        cv.drawRect(x, y, x + width, y + height, p);
        end();
    }

    public void fillOval(int x, int y, int width, int height) {
        prep(true);
        begin();
        cv.drawOval(new RectF(x, y, x + width, y + height), p);
        end();
    }

    public void drawOval(int x, int y, int width, int height) {
        prep(false);
        begin();
        cv.drawOval(new RectF(x, y, x + width, y + height), p);
        end();
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        prep(false);
        begin();
        cv.drawLine(x1, y1, x2, y2, p);
        end();
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // Arc width and height are corner diameters, which RoundRectangle2D halves into radii.
        draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(new Polygon(xPoints, yPoints, nPoints));
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        draw(new Polygon(xPoints, yPoints, nPoints));
    }

    public void fillPolygon(Polygon p) { fill(p); }

    public void drawString(String str, float x, float y) {
        // Null or empty text draws nothing; y is the text baseline, as Canvas.drawText expects.
        if (str == null || str.isEmpty()) return;
        // Text is filled. The typeface and size are set after prep because prep resets the paint.
        prep(true);
        p.setTypeface(font.typeface());
        p.setTextSize(font.size);
        p.setSubpixelText(true);
        begin();
        cv.drawText(str, x, y, p);
        end();
    }

    public void drawString(String str, int x, int y) { drawString(str, (float) x, (float) y); }

    public boolean drawImage(BufferedImage img, int x, int y, Object observer) {
        // Returns false only for a null image and true otherwise.
        if (img == null) return false;
        prepImage();
        begin();
        cv.drawBitmap(img.bmp, x, y, p);
        end();
        return true;
    }

    public boolean drawImage(BufferedImage img, int x, int y, int width, int height, Object observer) {
        if (img == null) return false;
        prepImage();
        begin();
        // A null source rectangle scales the whole bitmap into the destination box.
        cv.drawBitmap(img.bmp, null, new RectF(x, y, x + width, y + height), p);
        end();
        return true;
    }

    public boolean drawImage(BufferedImage img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Object observer) {
        if (img == null) return false;
        prepImage();
        begin();
        // The source corners pick an integer pixel rectangle of the bitmap, with right and bottom
        // exclusive, which is stretched onto the destination corners.
        cv.drawBitmap(img.bmp, new Rect(sx1, sy1, sx2, sy2), new RectF(dx1, dy1, dx2, dy2), p);
        end();
        return true;
    }

    public void dispose() {
    }
}
