/*
 * Holds a convolution kernel's width, height and weights; the array is kept, not copied.
 */
package vawt;

/**
 * Emulation of java.awt.image.Kernel
 */
public class Kernel {
    final int w, h;
    final float[] data;
    public Kernel(int width, int height, float[] data) {
        this.w = width;
        this.h = height;
        this.data = data;
    }
}
