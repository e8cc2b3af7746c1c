/*
 * World: the city build() lays out (GL is Robolectric's no-op), collide and blocked on a bare
 * World's shapes and across the city, and onRink, height and onRoad either side of their edges.
 */
package torridor;

import static org.junit.Assert.*;

import java.util.Random;

import org.joml.Vector3f;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorldTest {
    private static World city;

    /** the built city, once per sandbox (also for NpcTest and CatTest) */
    static synchronized World city() {
        if (city == null) { city = new World(); city.build(); }
        return city;
    }

    @Test public void buildLaysOutTheCity() {
        World w = city();
        assertEquals(65, w.chunks.size());   // roads, the centre, the other 62 of 9×7 blocks, river
        for (World.Chunk c : w.chunks) assertTrue(c.mesh.count > 0);
        assertEquals(10, w.orbs.size());
        assertEquals(8, w.shelves.size());
        assertEquals(12, w.lightsIn.size());  // a ceiling panel each
        assertEquals(5, w.lightsStair.size()); // a level each
        assertEquals(1085, w.lightsOut.size());
        assertEquals(6, w.doors.size());
        assertEquals(7, w.kiosks.size());     // one by each shop, one at the market
        for (World.Door d : w.doors) assertFalse(w.blocked(d.out.x, d.out.z, .3f));
        for (Vector3f k : w.kiosks) assertFalse(w.blocked(k.x, k.z, .3f));
        int homes = 0;
        for (float[] e : w.entrancesW) if (e[2] == 1) {
            homes++;
            assertEquals(new Vector3f(e[0], 0, e[1]), w.homeEntrance);
        }
        assertEquals(1, homes);
        assertEquals(63, w.floppaAreas.size()); // 3 yard cats, 2 shop cats, one per block with one
        assertArrayEquals(new float[]{-22, -18, 22, 18, 0}, w.floppaAreas.get(0), 0);
        assertArrayEquals(new float[]{-11, 1992, 11, 2006, 1}, w.floppaAreas.get(3), 0);
        assertEquals(220, w.mapRects.size());
        assertArrayEquals(new float[]{0, -27, 0, 54, 12, 0}, w.mapRects.get(0), 0);
    }

    @Test public void collidePushesOutAndClamps() {
        World w = new World();
        w.boxes.add(new float[]{0, 0, 0, 1, 1});
        w.boxes.add(new float[]{20, 0, (float) Math.PI / 2, 2, .5f}); // turned: long along z
        w.circles.add(new float[]{10, 0, 1});
        float[][] cases = { // x, z → x, z with radius .3
            {.8f, .1f, 1.3f, .1f}, {.1f, -.9f, .1f, -1.3f}, {20.1f, 1.8f, 20.1f, 2.3f}, // boxes: the short way
            {10.5f, 0, 11.3f, 0}, {10, -.9f, 10, -1.3f}, {5, 5, 5, 5}};                 // circle; free
        for (float[] c : cases) {
            Vector3f p = new Vector3f(c[0], 7, c[1]);
            w.collide(p, .3f, false);
            assertTrue("got " + p, p.equals(new Vector3f(c[2], 7, c[3]), 1e-4f));
        }
        Vector3f p = new Vector3f(600, 0, 800);
        w.collide(p, .3f, false);             // outdoors the centre stays in x ±512, z -512..700
        assertEquals(new Vector3f(512, 0, 700), p);
        w.collide(p.set(-600, 0, -600), .3f, false);
        assertEquals(new Vector3f(-512, 0, -512), p);
        w.collide(p.set(20, 0, 1980), .3f, true); // indoors the circle stays in the shop
        assertEquals(12.7f, p.x, 1e-4); assertEquals(1991.3f, p.z, 1e-3);
    }

    @Test public void blockedAgreesWithCollideInTheCity() {
        World w = city();
        Random r = new Random(1);
        int hits = 0;
        for (int i = 0; i < 4000; i++) {
            float s = i % 4 == 0 ? 60 : 1000, x = (r.nextFloat() - .5f) * s, z = (r.nextFloat() - .5f) * s;
            Vector3f p = new Vector3f(x, 0, z);
            w.collide(p, .3f, false);
            boolean b = w.blocked(x, z, .3f);
            assertEquals("at " + x + "," + z, b, p.x != x || p.z != z);
            if (b) hits++;
        }
        assertTrue(hits > 100 && hits < 3000);
    }

    @Test public void groundRulesEitherSideOfTheirEdges() {
        // rink: ellipse 21.5 × 14.4 round (-102, 0)
        assertTrue(World.onRink(-102 + 21.4f, 0)); assertFalse(World.onRink(-102 + 21.6f, 0));
        assertTrue(World.onRink(-102, -14.3f)); assertFalse(World.onRink(-102, -14.5f));
        // height: flat inland, the bank from z 289 down to -2.5 past 292, hills past |x| 525, z -520
        assertEquals(0, World.height(0, 288.9f), 0);
        assertEquals(-1.25f, World.height(0, 290.5f), 1e-4);
        assertEquals(-2.5f, World.height(0, 292.1f), 0);
        assertEquals(0, World.height(524, 0), 0); assertTrue(World.height(540, 0) > 0);
        assertEquals(0, World.height(0, -519), 0); assertTrue(World.height(0, -530) > 0);
        // road: within 4 + r of a line, along its span widened by 6
        assertTrue(World.onRoad(-47 + 4.9f, 0, 1)); assertFalse(World.onRoad(-47 + 5.1f, 0, 1));
        assertTrue(World.onRoad(0, 45 + 3.9f, 0)); assertFalse(World.onRoad(0, 45 + 4.1f, 0));
        assertTrue(World.onRoad(-47, -490, 0)); assertFalse(World.onRoad(-47, -492, 0));
    }
}
