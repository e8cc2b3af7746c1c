/*
 * Pairs a blending rule with a constant alpha; the shared constants all use alpha 1.
 */
package vawt;

/** правила наложения при заливке */
public class AlphaComposite implements Composite {
    public static final int CLEAR = 1, SRC = 2, SRC_OVER = 3;
    public static final AlphaComposite Clear = new AlphaComposite(CLEAR, 1f);
    public static final AlphaComposite Src = new AlphaComposite(SRC, 1f);
    public static final AlphaComposite SrcOver = new AlphaComposite(SRC_OVER, 1f);
    final int rule; final float alpha;
    private AlphaComposite(int r, float a) { rule = r; alpha = a; }
    public static AlphaComposite getInstance(int r, float a) {
        // Alpha is clamped to [0,1]: 1.5 becomes 1 and -0.2 becomes 0. The rule is not checked.
        return new AlphaComposite(r, Math.max(0, Math.min(1, a)));
    }
    public static AlphaComposite getInstance(int r) { return new AlphaComposite(r, 1f); }
}
