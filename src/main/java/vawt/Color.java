/*
 * Stores an AWT-compatible color as one packed ARGB int. All constructors end in that int, and
 * equality and hashing use it.
 */
package vawt;

/** цвет, внутри упакованный ARGB в одном int. */
public class Color implements Paint {
    final int argb;

    public Color(int r, int g, int b) { this(r, g, b, 255); }
    public Color(int r, int g, int b, int a) {
        // Channels are clamped, so new Color(300, -5, 10) packs to 0xFFFF000A.
        argb = (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }
    /**
     * Floats round to nearest: 0.5 gives (int)(127.5 + 0.5) = 128.
     */
    public Color(float r, float g, float b) { this((int)(r * 255 + .5f), (int)(g * 255 + .5f), (int)(b * 255 + .5f)); }
    public Color(float r, float g, float b, float a) {
        this((int)(r * 255 + .5f), (int)(g * 255 + .5f), (int)(b * 255 + .5f), (int)(a * 255 + .5f));
    }
    public Color(int rgb) { argb = rgb | 0xFF000000; }   // как в AWT: альфа всегда 0xFF
    public Color(int rgba, boolean hasAlpha) { argb = hasAlpha ? rgba : (rgba | 0xFF000000); }  // упакованный ARGB

    private static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

    public int getRed() { return (argb >> 16) & 0xFF; }
    public int getGreen() { return (argb >> 8) & 0xFF; }
    public int getBlue() { return argb & 0xFF; }
    /**
     * An unsigned shift keeps alpha in 0..255; the other channels are masked after a signed shift.
     */
    public int getAlpha() { return argb >>> 24; }
    public int getRGB() { return argb; }

    /**
     * Each channel becomes 70%, so 200 gives 140; alpha is kept.
     */
    public Color darker() { return new Color((int)(getRed() * .7), (int)(getGreen() * .7), (int)(getBlue() * .7), getAlpha()); }
    public Color brighter() {
        // Dividing by 0.7 and capping at 255: 100 gives 142, 200 gives 255, and 0 stays 0.
        return new Color(Math.min(255, (int)(getRed() / .7)), Math.min(255, (int)(getGreen() / .7)),
                         Math.min(255, (int)(getBlue() / .7)), getAlpha());
    }

    /**
     * Alpha takes part, so equal RGB with a different alpha is not equal.
     */
    @Override public boolean equals(Object o) { return o instanceof Color && ((Color) o).argb == argb; }
    @Override public int hashCode() { return argb; }

    // готовые цвета
    public static final Color WHITE = new Color(255, 255, 255);
    public static final Color BLACK = new Color(0, 0, 0);
    public static final Color GRAY = new Color(128, 128, 128);
    public static final Color DARK_GRAY = new Color(64, 64, 64);
    public static final Color LIGHT_GRAY = new Color(192, 192, 192);
    public static final Color RED = new Color(255, 0, 0);
    public static final Color GREEN = new Color(0, 255, 0);
    public static final Color BLUE = new Color(0, 0, 255);
    public static final Color YELLOW = new Color(255, 255, 0);
    public static final Color ORANGE = new Color(255, 200, 0);
    public static final Color PINK = new Color(255, 175, 175);

    /** HSB → упакованный RGB (0xFFRRGGBB), как в AWT. */
    public static int HSBtoRGB(float h, float s, float b) {
        int r, g, bl;
        // With zero saturation every channel is brightness: b 0.5 gives 128 grey.
        if (s == 0) r = g = bl = (int)(b * 255f + .5f);
        else {
            // Only the fractional part of hue is used, so h 1.25 acts as 0.25: x is 1.5, the
            // sector is 1 and f is 0.5.
            float x = (h - (float)Math.floor(h)) * 6f, f = x - (float)Math.floor(x);
            float p = b * (1 - s), q = b * (1 - s * f), t = b * (1 - s * (1 - f));
            float rf, gf, bf;
            // Since x lies in [0,6), the sector is 0..5, and default handles 5.
            switch ((int)x) {
                case 0: rf = b; gf = t; bf = p; break;
                case 1: rf = q; gf = b; bf = p; break;
                case 2: rf = p; gf = b; bf = t; break;
                case 3: rf = p; gf = q; bf = b; break;
                case 4: rf = t; gf = p; bf = b; break;
                default: rf = b; gf = p; bf = q; break;
            }
            // Example: h 0, s 1, b 1 gives sector 0 with t 0 and p 0, so the result is 0xFFFF0000.
            r = (int)(rf * 255 + .5f); g = (int)(gf * 255 + .5f); bl = (int)(bf * 255 + .5f);
        }
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }
}
