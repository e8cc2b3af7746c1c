/*
 * Filters an image with a kernel: each interior pixel becomes the weighted sum of its neighbours,
 * done per ARGB channel into a new pixel array that is then written in one call.
 */
package vawt;

/** свёртка изображения по ядру; края, куда ядро не помещается, копируются как есть */
public class ConvolveOp {
    public static final int EDGE_ZERO_FILL = 0, EDGE_NO_OP = 1;
    final Kernel k;
    public ConvolveOp(Kernel kernel, int edge, Object hints) { k = kernel; }

    public BufferedImage filter(BufferedImage src, BufferedImage dst) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = src.getRGB(0, 0, w, h, null, 0, w), out = new int[w * h];
        // With a 3x3 kernel, cx and cy are 1.
        int kw = k.w, kh = k.h, cx = kw / 2, cy = kh / 2;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Pixels closer than half the kernel to a border are always copied: for width 10 and a
            // 3-wide kernel, x 0 and x 9 are kept.
            if (x < cx || y < cy || x >= w - cx || y >= h - cy) { out[y * w + x] = px[y * w + x]; continue; }
            float a = 0, r = 0, g = 0, b = 0;
            for (int j = 0; j < kh; j++) for (int i = 0; i < kw; i++) {
                // Kernel element (i, j) weights the pixel at offset (i-cx, j-cy); the kernel is
                // not flipped.
                int p = px[(y + j - cy) * w + x + i - cx];
                float c = k.data[j * kw + i];
                a += (p >>> 24) * c; r += ((p >> 16) & 0xFF) * c; g += ((p >> 8) & 0xFF) * c; b += (p & 0xFF) * c;
            }
            // Each sum is rounded and clamped to 0..255 before packing.
            out[y * w + x] = (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
        }
        // A given dst is written at the full source size from 0,0, so it must be at least that
        // large.
        BufferedImage res = dst != null ? dst : new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        res.setRGB(0, 0, w, h, out, 0, w);
        return res;
    }

    private static int clamp(float v) { return v < 0 ? 0 : v > 255 ? 255 : Math.round(v); }
}
