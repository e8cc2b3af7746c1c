/*
 * Exposes an image's pixels as an array of ints.
 */
package vawt;

/**
 * Emulation of java.awt.image.WritableRaster.
 */
public class WritableRaster {

    final BufferedImage img;
    WritableRaster(BufferedImage img) { this.img = img; }

    public DataBufferInt getDataBuffer() {
        int[] p = new int[img.getWidth() * img.getHeight()];
        // Copies every pixel row by row, with a stride equal to the width, so edits to the buffer
        // do not reach the bitmap.
        img.bmp.getPixels(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return new DataBufferInt(p);
    }
}
