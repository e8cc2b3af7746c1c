/*
 * Keeps an AWT font description and lazily maps it to an Android Typeface. The family is picked by
 * keywords in the name and the weight from the style bits, and the result is cached per Font.
 */
package vawt;

import android.graphics.Typeface;

/** шрифт AWT → Typeface с подбором семейства по имени. */
public class Font {
    public static final int PLAIN = 0, BOLD = 1, ITALIC = 2;

    final String name;
    final int style;
    final float size;
    /**
     * deriveFont copies this cache because name and style do not change.
     */
    Typeface cachedTypeface;

    public Font(String name, int style, int size) { this(name, style, (float) size); }

    private Font(String name, int style, float size) {
        this.name = name; this.style = style; this.size = size;
    }

    public Font deriveFont(float newSize) {
        Font f = new Font(name, style, newSize);
        f.cachedTypeface = cachedTypeface;
        return f;
    }

    public float getSize2D() { return size; }
    public int getSize() { return (int) size; }

    /**
     * Always -1, so every string counts as fully displayable.
     */
    public int canDisplayUpTo(String s) { return -1; }   // считаем, что шрифт отображает всю строку
    /** Typeface по имени и стилю, кэшируется */
    Typeface typeface() {
        if (cachedTypeface != null) return cachedTypeface;
        // A null name is treated as empty and falls through to sans-serif.
        String n = (name != null) ? name : "";
        // AWT BOLD|ITALIC maps to Typeface.BOLD_ITALIC.
        int sty = ((style & BOLD) != 0 ? Typeface.BOLD : 0) | ((style & ITALIC) != 0 ? Typeface.ITALIC : 0);
        // The checks run in order, so a name containing both Black and Light gets
        // sans-serif-black; a plain BOLD is dropped for black, whose weight is already heavy.
        String fam = n.contains("Black") ? "sans-serif-black"
                : n.contains("Light") ? "sans-serif-light"
                : n.contains("Semibold") ? "sans-serif-medium"
                : n.contains("Consolas") ? "monospace" : "sans-serif";
        // у семейства black вес уже задан — одиночный BOLD поверх не добавляем
        return cachedTypeface = Typeface.create(fam, n.contains("Black") && sty == Typeface.BOLD ? Typeface.NORMAL : sty);
    }
}
