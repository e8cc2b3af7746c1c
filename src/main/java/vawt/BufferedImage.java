/*
 * Wraps an ARGB_8888 Bitmap together with an AWT image type. TYPE_INT_RGB forces alpha 0xFF on
 * every write, and graphics and raster views work on the same bitmap.
 */
package vawt;

import android.graphics.Bitmap;

/** BufferedImage из AWT поверх Android Bitmap */
public class BufferedImage {
    public static final int TYPE_INT_RGB = 1, TYPE_INT_ARGB = 2, TYPE_INT_ARGB_PRE = 3;

    public final Bitmap bmp;
    final int type;

    public BufferedImage(int w, int h, int type) {
        this.type = type;
        // битмап не бывает меньше 1×1
        bmp = Bitmap.createBitmap(Math.max(1,w), Math.max(1,h), Bitmap.Config.ARGB_8888);
        if (type == TYPE_INT_RGB) bmp.eraseColor(0xFF000000);   // RGB без альфы, не «прозрачность»
    }

    public BufferedImage(Bitmap b) {        // оборачиваем существующий, неизменяемый копируем
        // setPixel throws on an immutable bitmap, so only those are copied; a mutable one is
        // shared, and writes reach the caller's bitmap.
        bmp = b.isMutable() ? b : b.copy(Bitmap.Config.ARGB_8888, true);
        type = TYPE_INT_ARGB;
    }

    public int getWidth() { return bmp.getWidth(); }
    public int getHeight() { return bmp.getHeight(); }
    public int getType() { return type; }

    public Graphics2D createGraphics() { return new Graphics2D(this); }

    public int getRGB(int x, int y) { return bmp.getPixel(x, y); }

    public void setRGB(int x, int y, int v) {
        bmp.setPixel(x, y, type == TYPE_INT_RGB ? (v | 0xFF000000) : v);
    }

    public int[] getRGB(int x, int y, int w, int h, int[] into, int off, int scan) {
        // A buffer is allocated only when none is given, sized off + scan*h.
        if (into == null) into = new int[off + scan * h];
        bmp.getPixels(into, off, scan, x, y, w, h);
        return into;
    }

    public void setRGB(int x, int y, int w, int h, int[] px, int off, int scan) {
        if (type == TYPE_INT_RGB) {   // у RGB-образа альфа всегда непрозрачна
            // Rows are packed to width w in a temporary array with alpha forced, so the caller's
            // array is never changed.
            int[] tmp = new int[w * h];
            for (int j = 0; j < h; j++) for (int i = 0; i < w; i++)
                tmp[j * w + i] = px[off + j * scan + i] | 0xFF000000;
            bmp.setPixels(tmp, 0, w, x, y, w, h);
        } else bmp.setPixels(px, off, scan, x, y, w, h);
    }

    public BufferedImage getSubimage(int x, int y, int w, int h) {
        // The new bitmap goes through the Bitmap constructor, so the result is always
        // TYPE_INT_ARGB.
        return new BufferedImage(Bitmap.createBitmap(bmp, x, y, w, h));
    }

    public WritableRaster getRaster() { return new WritableRaster(this); }
}
