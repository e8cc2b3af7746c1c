/*
 * Cat.wander in the built city: given a floppa area, outdoors (the yard) or indoors (the shop),
 * the cat keeps walking to targets inside it and never leaves it (by more than its radius);
 * outdoors its steps are reported.
 */
package torridor;

import static org.junit.Assert.*;

import java.util.Random;

import org.joml.Vector3f;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatTest {
    @Test public void wandersInsideItsArea() {
        World w = WorldTest.city();
        for (int k : new int[]{0, 3}) {                 // the yard and the shop
            float[] a = w.floppaAreas.get(k);
            Cat cat = new Cat();
            cat.area = new float[]{a[0], a[1], a[2], a[3]};
            cat.inside = a[4] == 1;
            cat.pos.set((a[0] + a[2]) / 2, 0, (a[1] + a[3]) / 2);
            Random rnd = new Random(5);
            Vector3f player = new Vector3f(0, 0, 5000);
            int[] steps = {0};
            float walked = 0;
            for (int i = 0; i < 4000; i++) {            // 200 s
                Vector3f was = new Vector3f(cat.pos);
                cat.wander(.05f, w, rnd, player, (x, z) -> steps[0]++);
                walked += was.distance(cat.pos.x, was.y, cat.pos.z);
                assertTrue("left the area at " + cat.pos, in(a, cat.pos, .3f));
                assertTrue("aims outside at " + cat.target, !cat.hasTarget || in(a, cat.target, 0));
                assertTrue(cat.inside ? cat.pos.y == 0 : cat.pos.y == World.height(cat.pos.x, cat.pos.z));
            }
            assertTrue(walked > 30);
            assertTrue(cat.inside ? steps[0] == 0 : steps[0] > 100);
        }
    }

    static boolean in(float[] a, Vector3f p, float m) {
        return p.x >= a[0] - m && p.x <= a[2] + m && p.z >= a[1] - m && p.z <= a[3] + m;
    }
}
