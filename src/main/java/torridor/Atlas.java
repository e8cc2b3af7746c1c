/*
 * The 2048×2048 texture atlas that Gl.Builder.tquad samples (material 9, uAtlas). Every region is
 * an int[] {x, y, w, h} in atlas pixels, y down as in the bitmap, so tquad shows it upright. The
 * static initializer asks for each region's size, then a shelf packer places them once, tallest
 * first, without overlap. The art is a placeholder: each region is one filled rectangle in its
 * kind's colour with its word on it. draw() paints that image; upload() paints it and uploads it
 * once as a mipmapped GL texture, returning the texture id.
 */
package torridor;

import android.opengl.GLES30;
import android.opengl.GLUtils;

import java.util.ArrayList;

import org.lwjgl.opengl.GL33C;

import vawt.BufferedImage;
import vawt.Color;
import vawt.Font;
import vawt.FontMetrics;
import vawt.Graphics2D;

final class Atlas {

    private Atlas() {}

    /** сторона атласа в пикселях; tquad делит на то же 2048 */
    static final int SIZE = 2048;
    /** зазор между областями, чтобы фильтрация и мип-уровни не смешивали соседей */
    private static final int GAP = 4;

    /** одна область: прямоугольник, цвет заливки, цвет текста, строки */
    private static final class Reg {
        final int[] rc; final int bg, fg; final String[] lines;
        Reg(int[] rc, int bg, int fg, String[] lines) { this.rc = rc; this.bg = bg; this.fg = fg; this.lines = lines; }
    }
    private static final ArrayList<Reg> REGS = new ArrayList<>();

    // Цвета по видам (RGB): у каждого вида свой, текст — контрастный.
    private static final int C_SHOP = 0x6A1B9A, C_KIOSK = 0xE8A33D, C_MENU = 0x263238, C_POSTER = 0xC62828,
            C_SCHOOL = 0x1565C0, C_XMAS = 0x0B3D2E, C_GRAFFITI = 0xEC407A, C_CARPET = 0x7B1F2B,
            C_FLOOR = 0x455A64, C_FLAT = 0xB8860B, C_NOTICE = 0xF1E9D2, C_TAG = 0xFFEB3B,
            C_CAT = 0x00897B, C_PLATE = 0x00ACC1, C_ENTRANCE = 0x5D4037;
    private static final int WHITE = 0xFFFFFF, BLACK = 0x000000;

    /**
     * Records a region of w×h with its colours and text; x and y stay 0 until pack() places it,
     * and since the same array is returned, the fields that hold it see the placement.
     */
    private static int[] req(int w, int h, int bg, int fg, String... lines) {
        int[] rc = {0, 0, w, h};
        REGS.add(new Reg(rc, bg, fg, lines));
        return rc;
    }

    // Sizes follow the quads' proportions in World: signs 4:1, XMAS 8:1, tiles, tags, plates,
    // graffiti, carpet and the menu 2:1, posters and labels square.
    static final int[] SHOP_SIGN = req(1024, 256, C_SHOP, WHITE, "Подтёрочка");
    static final int[] KIOSK_SIGN = req(512, 128, C_KIOSK, 0x3E2000, "Шаурма");
    static final int[] KIOSK_MENU;
    static final int[] POSTER_CAT = req(256, 256, C_POSTER, WHITE, "Шлёпа");
    static final int[] POSTER_PRYANIK = req(256, 256, C_POSTER, WHITE, "Пряники");
    static final int[] POSTER_SALE = req(256, 256, C_POSTER, WHITE, "Скидки");
    static final int[] SCHOOL = req(512, 128, C_SCHOOL, WHITE, "Школа");
    static final int[] XMAS = req(1024, 128, C_XMAS, 0xFFD54F, "Рождество");
    static final int[] GRAFFITI = req(256, 128, C_GRAFFITI, BLACK, "Вайб");
    static final int[] CARPET = req(256, 128, C_CARPET, 0xE6C06A, "Ковёр");

    private static final int[][] TILE = new int[17][], LABEL = new int[Shop.ALL.size()][],
            TAG = new int[Shop.ALL.size()][], CAT = new int[Shop.CATS.length][],
            PLATE = new int[4][], ENTRANCE = new int[8][];

    /** слова объявлений в подъезде, тайлы 8–16 */
    private static final String[] NOTICES = {"Объявление", "Собрание", "Лифт", "Ремонт", "Тишина",
            "Интернет", "Уборка", "Котик", "Снег"};

    static {
        String[] menu = new String[Shop.KIOSK.size()];
        for (int i = 0; i < menu.length; i++) menu[i] = Shop.KIOSK.get(i).name + " — " + Shop.KIOSK.get(i).price + " ₽";
        KIOSK_MENU = req(512, 256, C_MENU, 0xFFF3C4, menu);
        // 0–4 этажи 1–5, 5 — табличка квартиры 17, 6–7 — указатели, 8–16 — объявления
        for (int n = 0; n < 5; n++) TILE[n] = req(128, 64, C_FLOOR, WHITE, String.valueOf(n + 1));
        TILE[5] = req(128, 64, C_FLAT, BLACK, "17");
        TILE[6] = req(128, 64, C_FLOOR, WHITE, "Лифт");
        TILE[7] = req(128, 64, C_FLOOR, WHITE, "Выход");
        for (int n = 8; n < 17; n++) TILE[n] = req(128, 64, C_NOTICE, 0x333333, NOTICES[n - 8]);
        for (Shop.Product p : Shop.ALL) {
            int rgb = p.color.getRGB() & 0xFFFFFF;
            // тёмный текст на светлой этикетке, белый на тёмной
            int lum = (299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
            LABEL[p.id] = req(128, 128, rgb, lum > 140 ? BLACK : WHITE, p.emoji);
            TAG[p.id] = req(96, 48, C_TAG, BLACK, p.price + " ₽");
        }
        for (int c = 0; c < CAT.length; c++) CAT[c] = req(512, 128, C_CAT, WHITE, Shop.CATS[c]);
        for (int i = 0; i < 4; i++) PLATE[i] = req(256, 128, C_PLATE, BLACK, "Дом " + (i + 1));
        for (int i = 0; i < 8; i++) ENTRANCE[i] = req(512, 128, C_ENTRANCE, WHITE, "Подъезд " + (i + 1));
        pack();
    }

    /**
     * Shelf packing: regions sorted by height (tallest first, the sort is stable) fill a row left
     * to right; one that does not fit starts a new row below the tallest of the current one.
     */
    private static void pack() {
        ArrayList<Reg> s = new ArrayList<>(REGS);
        s.sort((a, b) -> b.rc[3] - a.rc[3]);
        int x = 0, y = 0, rowH = 0;
        for (Reg r : s) {
            int[] rc = r.rc;
            if (x + rc[2] > SIZE) { x = 0; y += rowH + GAP; rowH = 0; }
            if (y + rc[3] > SIZE) throw new IllegalStateException("atlas overflow");
            rc[0] = x; rc[1] = y;
            x += rc[2] + GAP;
            rowH = Math.max(rowH, rc[3]);
        }
    }

    /** n 0–16: 0–4 этажи 1–5, 5 — «17», 6–7 указатели, 8–16 объявления подъезда */
    static int[] tile(int n) { return TILE[n]; }
    /** этикетка товара из Shop.ALL: слово emoji на его цвете */
    static int[] label(int productId) { return LABEL[productId]; }
    /** ценник товара из Shop.ALL */
    static int[] tag(int productId) { return TAG[productId]; }
    /** вывеска категории Shop.CATS[c] */
    static int[] catSign(int c) { return CAT[c]; }
    /** табличка дома, i 0–3 */
    static int[] plate(int i) { return PLATE[i]; }
    /** вывеска «Подъезд N», i 0–7, N = i + 1 */
    static int[] entrance(int i) { return ENTRANCE[i]; }

    /**
     * Paints the atlas: transparent outside the regions (tquad's shader discards alpha below
     * 0.4), each region a filled rectangle with its lines centred, the font shrunk until the
     * widest line fits 88% of the width.
     */
    static BufferedImage draw() {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Font base = new Font("Segoe UI", Font.BOLD, 12);
        for (Reg r : REGS) {
            int x = r.rc[0], y = r.rc[1], w = r.rc[2], h = r.rc[3], n = r.lines.length;
            g.setColor(new Color(r.bg));
            g.fillRect(x, y, w, h);
            // размер шрифта: по высоте строки, затем ужать по самой длинной строке
            float size = h * 0.62f / n;
            Font f = base.deriveFont(size);
            FontMetrics fm = g.getFontMetrics(f);
            int widest = 1;
            for (String s : r.lines) widest = Math.max(widest, fm.stringWidth(s));
            if (widest > w * 0.88f) { f = base.deriveFont(size * w * 0.88f / widest); fm = g.getFontMetrics(f); }
            g.setFont(f);
            g.setColor(new Color(r.fg));
            float lh = (float) h / n;
            for (int i = 0; i < n; i++) {
                // базовая линия: центр строки плюс половина (ascent − descent)
                float by = y + lh * (i + 0.5f) + (fm.getAscent() - fm.getDescent()) / 2f;
                g.drawString(r.lines[i], x + (w - fm.stringWidth(r.lines[i])) / 2f, by);
            }
        }
        g.dispose();
        return img;
    }

    /**
     * Paints the atlas and uploads it once to a new GL texture: linear filtering with mipmaps
     * (the labels are small at a distance), clamped edges. The bitmap is freed afterwards.
     * The caller binds the returned id to the texture unit that its uAtlas sampler names.
     */
    static int upload() {
        BufferedImage img = draw();
        int tex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
        GLUtils.texImage2D(GL33C.GL_TEXTURE_2D, 0, img.bmp, 0);
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        img.bmp.recycle();
        return tex;
    }
}
