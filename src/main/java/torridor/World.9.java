/*
 * Builds the town's scenery into a Gl.Builder: a recursive tree, a car, a shop, a kiosk and an old
 * house, each placed by a Matrix4f and drawn from boxes, cylinders, prisms, spheres and textured
 * quads. Colour, material, emission and detail are set on the builder and persist until changed,
 * so each piece sets or resets them before drawing. Geometry is built in local coordinates, while
 * door and kiosk positions are stored in world space by adding the ox, oz offset. Each building
 * also registers a collision footprint through addBox, and lit fronts add a light through
 * addLight.
 */
package torridor;

import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    /**
     * Each shop appends one door here, holding a world-space point outside its entrance and a
     * spawn point a little further out.
     */
    final ArrayList<Door> doors = new ArrayList<>();
    /**
     * World-space offset added to local build coordinates whenever a position is stored in doors
     * or kiosks.
     */
    float ox, oz;
    /**
     * One world-space point per kiosk, 2.6 units in front of its hatch.
     */
    final ArrayList<Vector3f> kiosks = new ArrayList<>();

    static final class Door {
        final Vector3f out = new Vector3f();
        final Vector3f spawn = new Vector3f();
    }

    // ========== buildings ==========

    // Recursive tree: trunk and branches as tapered cylinders, pale clumps on the thin tips.
    private void branch(Gl.Builder g, Matrix4f m, float r, float len, int depth, Random rng) {
        // Raises mesh detail for thinner levels (0 for depth 0–1, 1 for depth 2, 2 from depth 3)
        // without ever lowering the caller's level, and restores det0 afterwards.
        int det0 = g.detail; g.detail = Math.max(det0, depth >= 3 ? 2 : (depth == 2 ? 1 : 0));
        g.color(0.13f, 0.11f, 0.10f).mat(5f).cyl(m, r, r * 0.65f, len, depth >= 2 ? 5 : 7, false);
        // Radius shrinks by 0.62 per level, so a 0.3 trunk gives about 0.186, 0.115 and then
        // 0.071, which means clumps appear from depth 3 on.
        if (depth > 0 && r < 0.09f) { // clumps at the ends
            g.detail = 2;
            g.color(0.86f, 0.90f, 1.00f).mat(1f).cyl(new Matrix4f(m).translate(0, len * 0.15f, r * 0.45f), r * 0.55f, r * 0.30f, len * 0.6f, 5, false);
        }
        g.detail = det0;
        // Depth 4 is the last level; a full tree makes 1 + 5 + 15 + 45 + 135 = 201 calls.
        if (depth >= 4) return;
        int n = (depth == 0) ? 4 : 3;
        for (int i = 0; i < n; i++) {
            // Trunk branches sit at fixed heights of 0.55, 0.68, 0.81 and 0.94 of its length,
            // while deeper ones are randomised within 0.55–0.95.
            float t = 0.55f + (depth == 0 ? i * 0.13f : rng.nextFloat() * 0.4f);
            Matrix4f child = new Matrix4f(m).translate(0, len * t, 0)
                    .rotateY((float)i * 2.4f + rng.nextFloat()).rotateZ(0.45f + rng.nextFloat() * 0.45f);
            branch(g, child, r * 0.62f, len * (0.62f + rng.nextFloat() * 0.15f), depth + 1, rng);
        }
        if (depth == 0) { // leader continuing the trunk upwards
            Matrix4f child = new Matrix4f(m).translate(0, len * 0.95f, 0).rotateZ(0.15f);
            branch(g, child, r * 0.6f, len * 0.6f, depth + 1, rng);
        }
    }

    static void car(Gl.Builder g, Matrix4f m, int body, boolean parked, boolean night) {
        float br = night ? 9f : 0.30f; // headlight hotspots at night, subtle colour tint in daylight
        // body is packed as 0xRRGGBB; for example 0xC02020 gives 0.75, 0.125, 0.125. Emission is
        // zeroed first because the builder keeps the previous value.
        g.em(0).color(((body >> 16) & 255) / 255f, ((body >> 8) & 255) / 255f, (body & 255) / 255f).mat(4f);
        g.box(new Matrix4f(m).translate(0, 0.62f, 0).scale(1.62f, 0.55f, 4.1f));
        g.box(new Matrix4f(m).translate(0, 1.13f, -0.25f).scale(1.48f, 0.48f, 2.05f));
        g.color(0.03f, 0.04f, 0.07f).mat(4f); // windows
        g.box(new Matrix4f(m).translate(0, 1.13f, -0.25f).scale(1.5f, 0.38f, 1.8f));
        g.box(new Matrix4f(m).translate(0, 1.13f, -0.25f).scale(1.4f, 0.38f, 2.07f));
        g.color(0.75f, 0.75f, 0.78f).mat(4f); // bumpers
        g.box(new Matrix4f(m).translate(0, 0.45f, 2.08f).scale(1.66f, 0.12f, 0.1f));
        g.box(new Matrix4f(m).translate(0, 0.45f, -2.08f).scale(1.66f, 0.12f, 0.1f));
        g.color(0.08f, 0.08f, 0.08f).mat(5f).box(new Matrix4f(m).translate(0, 0.66f, 2.06f).scale(0.8f, 0.20f, 0.04f)); // plate
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2)
            g.color(0.03f, 0.03f, 0.03f).mat(5f)
                    .cyl(new Matrix4f(m).translate(sx * 0.72f, 0.31f, sz * 1.25f).rotateZ(1.5708f).translate(0, -0.1f, 0), 0.31f, 0.31f, 0.20f, 14, true); // wheels
        for (int sx = -1; sx <= 1; sx += 2) { // headlights
            g.color(1.0f, 0.92f, 0.75f).em(br).mat(0f)
                    .cyl(new Matrix4f(m).translate(sx * 0.55f, 0.66f, 2.05f).rotateX(1.5708f), 0.12f, 0.12f, 0.04f, 12, true);
            g.color(0.9f, 0.08f, 0.05f).em(night ? 5f : 0.4f).box(new Matrix4f(m).translate(sx * 0.6f, 0.68f, -2.06f).scale(0.3f, 0.14f, 0.04f)); // taillights
        }
        // Clears the taillight emission so the snow caps, and anything the caller draws next, are
        // not lit.
        g.em(0);
        if (parked) { // pale caps on roof, hood and trunk
            g.color(0.86f, 0.90f, 1.0f).mat(1f);
            g.box(new Matrix4f(m).translate(0, 1.42f, -0.25f).scale(1.42f, 0.12f, 1.95f));
            g.box(new Matrix4f(m).translate(0, 0.93f, 1.35f).scale(1.55f, 0.08f, 1.2f));
            g.box(new Matrix4f(m).translate(0, 0.93f, -1.75f).scale(1.55f, 0.08f, 0.6f));
        }
    }

    // shop turned to face -z, with a door pad + arrival spot
    private void shopExterior(Gl.Builder g, float cx, float cz) {
        Door d = new Door();
        // The rotation by PI makes local +z face world -z, so the front wall at local z = 7 lies
        // at cz - 7. out is 1.4 past that and spawn 2.6 past it.
        d.out.set(ox + cx, 0, oz + cz - 7f - 1.4f);
        d.spawn.set(ox + cx, 0, oz + cz - 7f - 2.6f);
        doors.add(d);
        Matrix4f m = new Matrix4f().translate(cx, 0, cz).rotateY((float) Math.PI);
        float W = 24, D = 14, H = 5f;
        // Footprint is the 24 by 14 walls given as half extents of 12 by 7.
        addBox(new float[]{cx, cz, 0f, W * 0.5f, D * 0.5f});
        g.em(0).color(0.85f, 0.84f, 0.80f).mat(5f).box(new Matrix4f(m).translate(0, H / 2, 0).scale(W, H, D)); // walls
        g.color(0.75f, 0.06f, 0.08f).mat(5f).box(new Matrix4f(m).translate(0, 4.4f, 0.05f + D - 7f).scale(W + 0.2f, 1.2f, 0.12f)); // red stripe
        g.color(0.12f, 0.6f, 0.22f).box(new Matrix4f(m).translate(0, 0.25f, 0.05f + D - 7f).scale(W + 0.2f, 0.5f, 0.12f));
        g.color(0.86f, 0.9f, 1.0f).mat(1f).box(new Matrix4f(m).translate(0, 5.1f, 0).scale(W + 0.3f, 0.25f, D + 0.3f)); // roof cap
        for (int i = -2; i <= 2; i++) { // shop-window bays, most with a poster
            // Index 0 is left for the entrance, which is drawn separately.
            if (i == 0) continue;
            Matrix4f bm = new Matrix4f(m).translate(i * 4.2f, 2.1f, 7.02f);
            g.color(0.8f, 0.95f, 0.85f).em(2.6f).mat(0f).box(new Matrix4f(bm).scale(3.6f, 2.6f, 0.05f));
            g.em(0).color(0.2f, 0.2f, 0.2f).mat(4f).box(new Matrix4f(bm).translate(0, 0, 0.04f).scale(0.06f, 2.6f, 0.06f));
            int[] tex = (i == -1) ? Atlas.POSTER_PRYANIK : ((i == 1) ? Atlas.POSTER_SALE : ((i == 2) ? Atlas.POSTER_CAT : Atlas.POSTER_SALE));
            // The leftmost bay gets no poster.
            if (i != -2) g.tquad(new Matrix4f(bm).translate(-0.85f, -0.1f, 0.06f).scale(1.4f, 1.4f, 1f), tex, 1.6f);
        }
        g.color(0.65f, 0.95f, 0.8f).em(1.8f).mat(0f).box(new Matrix4f(m).translate(0, 1.3f, 7.03f).scale(2.2f, 2.6f, 0.05f));
        g.em(0).color(0.15f, 0.15f, 0.15f).mat(4f).box(new Matrix4f(m).translate(0, 1.3f, 7.07f).scale(0.06f, 2.6f, 0.06f));
        g.box(new Matrix4f(m).translate(0, 2.65f, 7.07f).scale(2.4f, 0.1f, 0.08f));
        g.tquad(new Matrix4f(m).translate(0, 4.4f, 0.05f + 7.08f).scale(9.6f, 2.4f, 1f), Atlas.SHOP_SIGN, 3.2f); // sign
        g.color(0.6f, 0.62f, 0.66f).mat(4f);
        // Rotated, these three boxes land near world x cx + 7.9 to cx + 8.5 and z cz - 8, which
        // the small addBox below covers.
        for (int k = 0; k < 3; k++) g.box(new Matrix4f(m).translate(-8.5f + k * 0.3f, 0.6f, 8.0f).scale(0.6f, 0.7f, 0.9f));
        // doorZ is the front wall in local build coordinates without ox/oz, because addBox and
        // addLight take local positions here.
        float doorZ = cz - D * 0.5f;
        addBox(new float[]{cx + 8.2f, doorZ - 1.0f, 0f, 0.7f, 0.5f});
        addLight(new float[]{cx, 2.6f, doorZ - 2.0f, 0.7f, 1.0f, 0.8f, 10.0f, 12.0f});
    }

    // kiosk (павильон) with a lit hatch, a serving counter, a sign and a menu board
    private void kioskBuild(Gl.Builder g, float cx, float cz) {
        // Stored in world space, 2.6 in front of the hatch, which faces world -z at cz - 1.5.
        kiosks.add(new Vector3f(ox + cx, 0, oz + cz - 2.6f));
        Matrix4f m = new Matrix4f().translate(cx, 0, cz).rotateY((float) Math.PI);
        // Footprint half extents of 2.2 by 1.6 are slightly larger than the 4 by 3 body.
        addBox(new float[]{cx, cz, 0f, 2.2f, 1.6f});
        g.em(0).color(0.85f, 0.75f, 0.55f).mat(5f).box(new Matrix4f(m).translate(0, 1.4f, 0).scale(4.0f, 2.8f, 3.0f));
        g.color(1.0f, 0.7f, 0.35f).em(3f).mat(0f).box(new Matrix4f(m).translate(0.4f, 1.5f, 1.5f + 0.02f).scale(2.2f, 1.2f, 0.04f));
        g.em(0).color(0.4f, 0.4f, 0.42f).mat(4f).box(new Matrix4f(m).translate(0.4f, 0.85f, 1.5f + 0.25f).scale(2.4f, 0.06f, 0.5f)); // serving counter
        g.tquad(new Matrix4f(m).translate(0, 3.25f, 1.55f).scale(4.2f, 1.05f, 1f), Atlas.KIOSK_SIGN, 2.5f); // sign
        g.tquad(new Matrix4f(m).translate(-1.45f, 1.6f, 1.5f + 0.03f).scale(1.0f, 0.5f, 1f), Atlas.KIOSK_MENU, 1.2f); // menu board by the counter
        g.color(0.30f, 0.12f, 0.08f).mat(5f).box(new Matrix4f(m).translate(0, 2.85f, 0.2f).scale(4.3f, 0.12f, 3.6f));
        g.color(0.86f, 0.9f, 1.0f).mat(1f).box(new Matrix4f(m).translate(0, 2.95f, 0.2f).scale(4.2f, 0.1f, 3.5f));
        addLight(new float[]{cx, 2.0f, cz - 2.5f, 1.0f, 0.6f, 0.3f, 6.0f, 9.0f});
    }

    // old-town two-story with a mansard roof
    private void oldHouse(Gl.Builder g, float cx, float cz, float rot, Random rng) {
        // The base is lifted to the terrain height at the centre, unlike the shop and kiosk, which
        // sit at y = 0.
        Matrix4f m = new Matrix4f().translate(cx, height(cx, cz), cz).rotateY(rot);
        float W = 8f, D = 5f, H = 7.5f;
        addBox(new float[]{cx, cz, rot, W, D});
        float[][] wash = {{0.72f, 0.6f, 0.42f}, {0.55f, 0.62f, 0.66f}, {0.7f, 0.45f, 0.4f}, {0.62f, 0.66f, 0.5f}};
        float[] a = wash[rng.nextInt(wash.length)];
        g.em(0).color(a[0], a[1], a[2]).mat(5f).box(new Matrix4f(m).translate(0, H / 2, 0).scale(W * 2, H, D * 2)); // walls
        g.color(0.9f, 0.88f, 0.82f).box(new Matrix4f(m).translate(0, 3.6f, 5.05f).scale(W * 2 + 0.1f, 0.25f, 0.15f)); // storey band
        g.box(new Matrix4f(m).translate(0, H - 0.2f, 5.1f).scale(W * 2 + 0.4f, 0.4f, 0.3f)); // cornice
        g.color(0.25f, 0.27f, 0.3f).mat(4f).prism(new Matrix4f(m).translate(0, H, 0), W * 2 + 0.5f, D * 2 + 0.6f, 3.0f); // slate mansard roof
        // The snow prism is a little wider and 0.1 higher than the slate one, so it sits on top as
        // a cap.
        g.color(0.86f, 0.9f, 1.0f).mat(1f).prism(new Matrix4f(m).translate(0, H + 0.1f, 0), W * 2 + 0.6f, D * 2 + 0.7f, 3.05f);
        for (int r = 0; r < 2; r++) for (int c = 0; c < 5; c++) { // two rows of five windows
            // Columns fall at x = -6, -3, 0, 3 and 6, and rows at y = 1.9 and 5.3. z = 5.01 puts
            // them just in front of the wall face at D = 5.
            Matrix4f wm = new Matrix4f(m).translate(c * 3 - 6, 1.9f + r * 3.4f, 5.01f);
            window(g, wm, 1.1f, 1.8f, rng, false);
            g.color(0.9f, 0.88f, 0.82f).mat(5f).em(0).sphere(new Matrix4f(wm).translate(0, 1.0f, 0).scale(0.75f, 0.35f, 0.08f), 12, 6); // arch
        }
    }

}
