/*
 * Npc in the built city: walkers keep to their routes, cars to the rounded loops round their
 * blocks, a car brakes and honks once for a figure in its lane, collide pushes out of a car.
 */
package torridor;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.joml.Vector3f;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NpcTest {
    static final Vector3f FAR = new Vector3f(0, 0, 5000);

    static Npc npc() {
        Npc n = new Npc();
        n.build(WorldTest.city());
        run(n, 1, FAR, () -> {});
        return n;
    }

    static void run(Npc n, int steps, Vector3f cam, Runnable honk) {
        for (int i = 0; i < steps; i++) n.update(.05f, cam, false, honk, p -> {});
    }

    /** distance from (x, z) to the route */
    static double toRoute(ArrayList<float[]> path, float x, float z) {
        double best = 1e9;
        for (int i = 0; i + 1 < path.size(); i++) {
            float[] a = path.get(i), b = path.get(i + 1);
            double dx = b[0] - a[0], dz = b[1] - a[1], l2 = Math.max(1e-9, dx * dx + dz * dz);
            double t = Math.max(0, Math.min(1, ((x - a[0]) * dx + (z - a[1]) * dz) / l2));
            best = Math.min(best, Math.hypot(a[0] + dx * t - x, a[1] + dz * t - z));
        }
        return best;
    }

    @Test public void walkersKeepToRoutesAndCarsCircleBlocks() {
        Npc n = npc();
        Vector3f[] carWas = new Vector3f[n.cars.size()];
        for (int i = 0; i < carWas.length; i++) carWas[i] = new Vector3f(n.cars.get(i).pos);
        float[] walked = new float[n.people.size()];
        for (int k = 0; k < 40; k++) {                 // 2 s
            Vector3f[] was = new Vector3f[walked.length];
            for (int i = 0; i < was.length; i++) was[i] = new Vector3f(n.people.get(i).pos);
            run(n, 1, FAR, () -> fail("honk with nobody about"));
            for (int i = 0; i < was.length; i++) walked[i] += was[i].distance(n.people.get(i).pos);
        }
        int sitting = 0;
        for (int i = 0; i < walked.length; i++) {
            Npc.Person p = n.people.get(i);
            if (p.sitting) sitting++;
            else assertTrue(toRoute(p.path, p.pos.x, p.pos.z) < 1e-3);
            // seated ones stay put, walkers go at their speed (corners cut a little)
            assertEquals(p.sitting ? 0 : 2 * p.speed, walked[i], .1f * p.speed);
        }
        assertEquals(22, sitting);                     // on every third bench, at most 22
        for (int i = 0; i < carWas.length; i++) {
            Npc.Car c = n.cars.get(i);
            assertTrue(c.pos.distance(carWas[i]) > 5);
            // on the lane rectangle round the block, corners rounded to radius 7
            float lx = c.hx + c.lane - 7, lz = c.hz + c.lane - 7, dx = c.pos.x - c.bx, dz = c.pos.z - c.bz;
            assertEquals(7, Math.hypot(dx - Math.max(-lx, Math.min(lx, dx)), dz - Math.max(-lz, Math.min(lz, dz))), 1e-2);
        }
    }

    @Test public void carStopsAndHonksForFigureInItsLane() {
        Npc n = npc();
        Npc.Car c = null;                              // one mid-way along a side
        for (Npc.Car k : n.cars) if (k.t % 1 > .35f && k.t % 1 < .45f) { c = k; break; }
        Vector3f fwd = new Vector3f((float) Math.sin(c.yaw), 0, (float) Math.cos(c.yaw));
        Vector3f figure = new Vector3f(fwd).mul(5).add(c.pos);
        int[] honks = {0};
        run(n, 40, figure, () -> honks[0]++);
        assertEquals(1, honks[0]);                     // once per 4 s
        assertTrue(c.speed < .05f);
        float cf = new Vector3f(figure).sub(c.pos).dot(fwd);
        assertTrue(cf > 0 && cf < 5);                  // short of the figure
        figure.add(new Vector3f(c.bx, 0, c.bz).sub(figure).normalize(3)); // 3 m aside, off the road
        run(n, 60, figure, () -> honks[0]++);
        assertEquals(1, honks[0]);
        assertTrue(c.speed > c.maxSpeed * .8f);
    }

    @Test public void collidePushesOutOfACar() {
        Npc n = npc();
        Npc.Car c = n.cars.get(0);
        float cs = (float) Math.cos(c.yaw), sn = (float) Math.sin(c.yaw);
        float[][] local = {{.5f, .2f, 1.15f, .2f}, {.1f, 1.9f, .1f, 2.4f}}; // across, along → after (r .3)
        for (float[] l : local) {
            Vector3f p = new Vector3f(c.pos.x + l[0] * cs + l[1] * sn, 0, c.pos.z - l[0] * sn + l[1] * cs);
            n.collide(p, .3f);
            float dx = p.x - c.pos.x, dz = p.z - c.pos.z;
            assertEquals(l[2], dx * cs - dz * sn, 1e-3);
            assertEquals(l[3], dx * sn + dz * cs, 1e-3);
        }
    }
}
