/*
 * Holds the pixel ints a WritableRaster copied out of an image; getData returns that array itself.
 */
package vawt;

/**
 * Emulation of java.awt.image.DataBufferInt.
 */
public class DataBufferInt {
    final int[] data;
    DataBufferInt(int[] data) { this.data = data; }
    public int[] getData() { return data; }
}
