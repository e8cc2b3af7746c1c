/*
 * Atlas: every region World can ask for lies inside the 2048×2048 atlas and overlaps no other;
 * drawn with real pixels (native graphics), each is filled with its kind's colour and has a word.
 */
package torridor;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import vawt.BufferedImage;

/**
 * Native graphics mode is needed so that Atlas.draw renders real pixels, which the colour and text
 * checks read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtlasTest {
    /** every region as {x, y, w, h, placeholder RGB} */
    static ArrayList<int[]> regions() {
        ArrayList<int[]> r = new ArrayList<>();
        // Each fixed region is paired by index with the entry at the same position in rgb; the
        // three posters expect the same red.
        int[][] fixed = {Atlas.SHOP_SIGN, Atlas.KIOSK_SIGN, Atlas.KIOSK_MENU, Atlas.POSTER_CAT, Atlas.POSTER_PRYANIK,
                Atlas.POSTER_SALE, Atlas.SCHOOL, Atlas.XMAS, Atlas.GRAFFITI, Atlas.CARPET};
        int[] rgb = {0x6A1B9A, 0xE8A33D, 0x263238, 0xC62828, 0xC62828, 0xC62828, 0x1565C0, 0x0B3D2E, 0xEC407A, 0x7B1F2B};
        for (int i = 0; i < fixed.length; i++) add(r, fixed[i], rgb[i]);
        // Tiles 0 to 16 are checked: tile 5 expects 0xB8860B, other tiles below 8 expect 0x455A64,
        // and tiles 8 to 16 expect 0xF1E9D2.
        for (int n = 0; n <= 16; n++) add(r, Atlas.tile(n), n == 5 ? 0xB8860B : n < 8 ? 0x455A64 : 0xF1E9D2);
        for (Shop.Product p : Shop.ALL) { add(r, Atlas.label(p.id), p.color.getRGB()); add(r, Atlas.tag(p.id), 0xFFEB3B); }
        for (int c = 0; c < Shop.CATS.length; c++) add(r, Atlas.catSign(c), 0x00897B);
        for (int i = 0; i < 4; i++) add(r, Atlas.plate(i), 0x00ACC1);
        for (int i = 0; i < 8; i++) add(r, Atlas.entrance(i), 0x5D4037);
        return r;
    }

    /**
     * The colour is cut to 24 bits, so any alpha byte from a product colour's getRGB is dropped
     * before comparison.
     */
    static void add(ArrayList<int[]> r, int[] rc, int rgb) { r.add(new int[]{rc[0], rc[1], rc[2], rc[3], rgb & 0xFFFFFF}); }

    @Test public void regionsFitAndDoNotOverlap() {
        ArrayList<int[]> rs = regions();
        for (int i = 0; i < rs.size(); i++) {
            int[] a = rs.get(i);
            // The width and height must be positive, and a region may end exactly on the 2048
            // edge, since x + w is an exclusive bound.
            assertTrue(a[0] >= 0 && a[1] >= 0 && a[2] > 0 && a[3] > 0 && a[0] + a[2] <= 2048 && a[1] + a[3] <= 2048);
            for (int j = i + 1; j < rs.size(); j++) {
                int[] b = rs.get(j);
                // Intervals are half-open, so regions that only share an edge do not overlap;
                // starting j after i checks each pair once.
                assertFalse(i + " overlaps " + j, a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3]);
            }
        }
    }

    @Test public void drawnRegionsHaveTheirColourAndWord() {
        BufferedImage img = Atlas.draw();
        for (int[] a : regions()) {
            String at = "region at " + a[0] + "," + a[1];
            // opaque fill near two corners, away from the centred text
            assertEquals(at, 0xFF000000 | a[4], img.getRGB(a[0] + 2, a[1] + 2));
            // x + w - 3 is two pixels in from the last column, x + w - 1, which matches the
            // two-pixel inset at the top-left; OR-ing 0xFF000000 requires the fill to be opaque.
            assertEquals(at, 0xFF000000 | a[4], img.getRGB(a[0] + a[2] - 3, a[1] + a[3] - 3));
            int text = 0;
            // The region is read row by row with a scan width of w, and every pixel that differs
            // from the fill colour counts as text.
            for (int v : img.getRGB(a[0], a[1], a[2], a[3], null, 0, a[2])) if ((v & 0xFFFFFF) != a[4]) text++;
            assertTrue(at + ": no word", text > 20);
        }
    }
}
