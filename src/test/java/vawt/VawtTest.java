/*
 * vawt draws real pixels under Robolectric's native graphics: shapes, strokes, paints, clip,
 * composite and text read back from the bitmap, a PNG round trip, a convolution and HSB colours.
 */
package vawt;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VawtTest {
    /**
     * A new ARGB image starts with every pixel 0, which is why uncovered pixels compare equal to
     * 0.
     */
    static BufferedImage img() { return new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB); }

    @Test public void fillStrokeAndPolygonCoverTheirPixelsOnly() {
        BufferedImage im = img(); Graphics2D g = im.createGraphics();
        g.setColor(Color.RED); g.fillRect(2, 2, 10, 10);
        assertEquals(0xFFFF0000, im.getRGB(6, 6));
        assertEquals(0, im.getRGB(20, 6));
        // A width 4 butt stroke along y 30 spans a half width of 2, so y 34 stays clear.
        g.setColor(Color.BLUE); g.setStroke(new BasicStroke(4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.drawLine(0, 30, 39, 30);
        assertEquals(0xFF0000FF, im.getRGB(20, 30));
        assertEquals(0, im.getRGB(20, 34));
        // The hypotenuse from (20,2) to (38,20) is x − y = 18. Point (35,5) gives 30, which is
        // inside, and point (22,18) gives 4, which is outside.
        g.setColor(Color.GREEN); g.fillPolygon(new int[]{20, 38, 38}, new int[]{2, 2, 20}, 3);
        assertEquals(0xFF00FF00, im.getRGB(35, 5));
        assertEquals(0, im.getRGB(22, 18));   // под диагональю треугольника
    }

    @Test public void gradientsClipAndComposite() {
        BufferedImage im = img(); Graphics2D g = im.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.BLACK, 40, 0, Color.WHITE));
        g.fillRect(0, 0, 40, 10);
        // The blue channel of the horizontal ramp is near 0 at x 2 and near 255 at x 37.
        assertTrue((im.getRGB(2, 5) & 0xFF) < 30 && (im.getRGB(37, 5) & 0xFF) > 225);
        // Radius 10 around (20,25): the centre is white, and (20,36) lies 11 away, past the end
        // stop, so it is black.
        g.setPaint(new RadialGradientPaint(new Point2D.Float(20, 25), 10, new float[]{0, 1}, new Color[]{Color.WHITE, Color.BLACK}));
        g.fillRect(0, 10, 40, 30);
        assertTrue((im.getRGB(20, 25) & 0xFF) > 225 && (im.getRGB(20, 36) & 0xFF) < 30);

        im = img(); g = im.createGraphics();
        g.setClip(0, 0, 20, 40);
        g.translate(10, 0);   // клип уже в координатах устройства и не сдвигается
        // After the translation this covers device x 0 to 30, but the clip stops it at x 20.
        g.setColor(Color.RED); g.fillRect(-10, 0, 40, 40);
        assertEquals(0xFFFF0000, im.getRGB(5, 5));
        assertEquals(0, im.getRGB(25, 5));
        // Clear zeroes device x 0 to 5, which includes (2,2).
        g.setComposite(AlphaComposite.Clear); g.fillRect(-10, 0, 5, 5);
        assertEquals(0, im.getRGB(2, 2));
        g.setClip(null); g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        g.setColor(Color.BLUE); g.fillRect(10, 20, 10, 10);
        // The translation still applies, so this rectangle covers device x 20 to 30. Half alpha
        // over an empty pixel gives about 128.
        assertEquals(128, im.getRGB(25, 25) >>> 24, 1);
    }

    @Test public void cyrillicTextFillsItsMeasuredBox() {
        BufferedImage im = new BufferedImage(160, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE); g.setFont(new Font("Segoe UI", Font.BOLD, 24));
        String s = "Шлёпа";
        int w = g.getFontMetrics().stringWidth(s), lit = 0;
        g.drawString(s, 2, 30);
        for (int y = 0; y < 40; y++) for (int x = 0; x < 160; x++) if ((im.getRGB(x, y) & 0xFF) > 128) {
            lit++;
            // Text drawn at x 2 must keep every bright pixel within its measured width plus a
            // pixel of slack.
            assertTrue(x <= w + 3);
        }
        assertTrue(w > 30 && lit > 60);
    }

    @Test public void pngRoundTripKeepsPixels() throws Exception {
        BufferedImage im = img();
        // Channels 5i, 3i and i stay below 256 up to i = 39, at 195, 117 and 39.
        for (int i = 0; i < 40; i++) im.setRGB(i, i, 0xFF000000 | i * 0x050301);
        im.setRGB(3, 0, 0xFFFFFFFF);
        File f = File.createTempFile("vawt", ".png");
        assertTrue(ImageIO.write(im, "png", f));
        BufferedImage back = ImageIO.read(f);
        f.delete();
        // The decoded image's buffer is compared directly with getRGB ints, so it must hold one
        // ARGB int per pixel in row order.
        assertArrayEquals(im.getRGB(0, 0, 40, 40, null, 0, 40), back.getRaster().getDataBuffer().getData());
    }

    @Test public void convolveWeighsNeighboursAndKeepsBorders() {
        BufferedImage im = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
        // Red is 40x, green is 40y and blue is 7.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 4; x++) im.setRGB(x, y, 0xFF000007 | x * 40 << 16 | y * 40 << 8);
        // половина от левого соседа, половина от верхнего: ядро не переворачивается
        BufferedImage out = new ConvolveOp(new Kernel(3, 3, new float[]{0, .5f, 0, .5f, 0, 0, 0, 0, 0}),
                ConvolveOp.EDGE_NO_OP, null).filter(im, null);
        // At (1,1) the left neighbour has red 0 and green 40, and the top neighbour has red 40 and
        // green 0. Half of each gives red 20 (0x14) and green 20 (0x14), and blue stays 7.
        assertEquals(0xFF141407, out.getRGB(1, 1));
        // At (2,1) the left neighbour has red 40 and green 40, and the top neighbour has red 80
        // and green 0. Half of each gives red 60 (0x3C) and green 20.
        assertEquals(0xFF3C1407, out.getRGB(2, 1));
        // With EDGE_NO_OP, border pixels are copied unchanged.
        assertEquals(im.getRGB(0, 1), out.getRGB(0, 1));
        assertEquals(im.getRGB(3, 2), out.getRGB(3, 2));
    }

    @Test public void hsbToRgb() {
        assertEquals(0xFFFF0000, Color.HSBtoRGB(0, 1, 1));
        assertEquals(0xFF00FFFF, Color.HSBtoRGB(.5f, 1, 1));
        // Zero saturation gives grey at any hue. Brightness .5 scales to 127.5, which rounds to
        // 0x80.
        assertEquals(0xFF808080, Color.HSBtoRGB(.7f, 0, .5f));
        // 1.25 acts as .25, which is 90 degrees: full green and half red.
        assertEquals(0xFF80FF00, Color.HSBtoRGB(1.25f, 1, 1));   // оттенок берётся по модулю 1
    }
}
