/*
 * Builds a snowy city block by block: each block method emits meshes into a Gl.Builder and records
 * the same objects as box and circle obstacles, lights, map rectangles and open floppaAreas. Every
 * block method calls origin with its grid position before anything else, and later geometry uses
 * local coordinates. The one exception is floppaAreas, which are stored in world coordinates by
 * adding gx and gz. Trees are scattered by rejection sampling against blockedL, so anything placed
 * earlier in a block keeps trees away. ensureGrid buckets the obstacle lists lazily, and is only
 * redone after the lists grow.
 */
package torridor;

import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;

final class World {
    final ArrayList<float[]> boxes = new ArrayList<>();
    /**
     * Box entries use index 0 and 1 as the centre, and ensureGrid folds index 3 and 4 into a
     * gridding radius.
     */
    final ArrayList<float[]> circles = new ArrayList<>();    // {x, z, r}
    /**
     * Each entry is {minX, minZ, maxX, maxZ, 0} in world coordinates, unlike the local obstacle
     * entries.
     */
    final ArrayList<float[]> floppaAreas = new ArrayList<>();
    private ArrayList<float[]>[] gBox, gCir;
    /**
     * These hold the list sizes seen at the last grid build; -1 forces the first call to build,
     * because a size is never negative.
     */
    private int gBoxN = -1, gCirN = -1;
    /**
     * birch adds these to local coordinates before onRoad, so they act as the current block's
     * world offset.
     */
    float ox, oz;

    /**
     * panelBlock and schoolBlock overwrite these before calling building and restore 5, -1 and
     * false right after, so later buildings get the defaults again.
     */
    int bFloors = 5, bMat = -1; boolean noEntr;

    private void stadiumBlock(Gl.Builder b, float gx, float gz, Random r) {
        origin(gx, gz);
        float W = 62, D = 40;
        b.em(0).color(0.85f, 0.88f, 0.92f).mat(1);
        b.box(new Matrix4f().translate(0, 0.05f, 0).scale(W, 0.1f, D)); // pitch (raised, painted)
        b.color(0.75f, 0.2f, 0.3f).mat(5);
        b.box(new Matrix4f().translate(0, 0.11f, 0).scale(0.3f, 0.02f, D)); // center line
        b.box(new Matrix4f().translate(0, 0.11f, 0).scale(W, 0.02f, 0.3f));
        // side -1 and 1 mirror the goals and stands onto both ends, goals along x and stands along
        // z.
        for (int side = -1; side <= 1; side += 2) {
            // Goals
            b.color(0.9f, 0.9f, 0.92f).mat(5);
            b.box(new Matrix4f().translate(side * 30, 1.2f, 0).scale(0.15f, 2.4f, 7));
            b.box(new Matrix4f().translate(side * 30, 2.4f, 0).scale(0.15f, 0.15f, 7));
            // Stands: 6 tiers
            for (int tier = 0; tier < 6; tier++) {
                // Each tier rises 0.9 and steps out 1.2; tier 5 sits at h 5.1 and z ±30, so the
                // rows span z 24 to 30.
                float h = 0.6f + tier * 0.9f, sz = side * (24 + tier * 1.2f);
                b.color(0.3f + tier * 0.04f, 0.32f, 0.38f).mat(5);
                b.box(new Matrix4f().translate(0, h, sz).scale(70, 1, 1.3f));
                b.color(0.86f, 0.9f, 1).mat(1);
                b.box(new Matrix4f().translate(0, h + 0.53f, sz).scale(70, 0.08f, 1.3f));
            }
            // One obstacle per side, centred at z ±27.5, the middle of the tier rows.
            addBox(new float[]{0, side * 27.5f, 0, 35, 4});
        }
        for (int i = 0; i < 4; i++) { // floodlight towers at corners
            // i % 2 picks the x sign and i < 2 the z sign, giving (-38,-32), (38,-32), (-38,32)
            // and (38,32).
            float x = (i % 2 == 0 ? -1 : 1) * 38, z = (i < 2 ? -1 : 1) * 32;
            b.color(0.35f, 0.35f, 0.38f).mat(4);
            b.cyl(new Matrix4f().translate(x, 0, z), 0.45f, 0.3f, 28, 8, false);
            b.color(1, 0.97f, 0.9f).em(9).mat(0);
            // atan2(-x, -z) turns each lamp panel toward the pitch centre.
            b.box(new Matrix4f().translate(x, 28.5f, z).rotateY((float) Math.atan2(-x, -z)).scale(4, 2.2f, 0.3f));
            b.em(0);
            addCircle(new float[]{x, z, 0.5f});
            // The light sits at 0.7 of the tower position and 18 high, so it falls inside the
            // stands.
            addLight(new float[]{x * 0.7f, 18, z * 0.7f, 1, 0.97f, 0.9f, 18, 45});
        }
        mapRect(0, 0, 0, W + 8, D + 20, 3);
    }

    private void panelBlock(Gl.Builder b, float gx, float gz, Random r) {
        origin(gx, gz);
        // Must be set before both building calls and reset before playground, or the sheds and
        // anything built later would use 9 floors.
        bFloors = 9; bMat = 10;
        building(b, 0, 0, -34, 0, 84, r);
        building(b, 0, 0, 30, (float) Math.PI, 84, r);
        mapRect(0, -34, 0, 84, 12, 0);
        mapRect(0, 30, 0, 84, 12, 0);
        bFloors = 5; bMat = -1;
        playground(b);
        for (int i = 0; i < 10; i++) { // sheds with colored doors
            // The +63 jump splits the ten sheds into two rows of five: i 0 to 4 at x -45 to -31.4,
            // and i 5 to 9 at x 35 to 48.6.
            float x = -45 + i * 3.4f + (i >= 5 ? 63 : 0), z = 4;
            b.em(0).color(0.42f, 0.4f, 0.38f).mat(5);
            b.box(new Matrix4f().translate(x, 1.25f, z).scale(3.3f, 2.5f, 6));
            float[] door = new float[][]{{0.25f, 0.3f, 0.2f}, {0.3f, 0.2f, 0.15f}, {0.2f, 0.25f, 0.35f}}[r.nextInt(3)];
            b.color(door[0], door[1], door[2]).mat(4);
            b.box(new Matrix4f().translate(x, 1.1f, z + 3.02f).scale(2.6f, 2.1f, 0.06f));
            b.color(0.86f, 0.9f, 1).mat(1);
            b.box(new Matrix4f().translate(x, 2.6f, z).scale(3.4f, 0.22f, 6.1f));
        }
        addBox(new float[]{-37.649998f, 4, 0, 8.6f, 3.1f});
        addBox(new float[]{25.35f, 4, 0, 8.6f, 3.1f});
        int placed = 0;
        // The loop stops after 20 trees or 400 tries, whichever comes first, so a crowded block
        // simply gets fewer trees.
        for (int i = 0; i < 400 && placed < 20; i++) {
            float tx = (r.nextFloat() - 0.5f) * 90, tz = r.nextFloat() * 40 - 22;
            // This keeps the central rectangle, |x| < 10 and |z| < 8.5, clear of trees.
            if (Math.abs(tx) < 10 && Math.abs(tz) < 8.5f) continue;
            if (blockedL(tx, tz, 2.6f)) continue;
            tree(b, tx, tz, 0.9f + r.nextFloat() * 0.6f, r); placed++;
        }
        floppaAreas.add(new float[]{gx - 30, gz - 18, gx + 30, gz + 18, 0});
    }

    private void squareBlock(Gl.Builder b, float gx, float gz, Random r) {
        origin(gx, gz);
        float cx = 0, cz = 8;
        shopExterior(b, 8, -38);
        kioskBuild(b, -14, -44);
        float topY = 0;
        // rr shrinks from 5.6 at tier 0 to about 0.98 at tier 8, while y climbs 1.45 per tier;
        // topY ends at 12.8 + 2.6 = 15.4, and the star goes 0.6 above it.
        for (int tier = 0; tier < 9; tier++) { // christmas tree
            float y = 1.2f + tier * 1.45f, rr = 5.2f * (1 - tier / 9f) + 0.4f;
            b.em(0).color(0.025f, 0.08f, 0.05f).mat(5);
            b.cyl(new Matrix4f().translate(cx, y, cz).rotateY(tier), rr, 0.05f, 2.6f, 14, true);
            b.color(0.86f, 0.9f, 1).mat(1); // snow
            b.cyl(new Matrix4f().translate(cx, y + 0.7f, cz).rotateY(tier + 0.4f), rr * 0.75f, 0, 1.8f, 14, false);
            topY = y + 2.6f;
        }
        b.color(0.25f, 0.15f, 0.1f).mat(3);
        b.cyl(new Matrix4f().translate(cx, 0, cz), 0.5f, 0.4f, 1.4f, 10, false);
        // spiraling garland lights
        float[][] lc = {{0.75f, 0.3f, 1f}, {1, 0.3f, 0.8f}, {0.3f, 0.5f, 1}, {1, 0.8f, 0.3f}};
        for (int i = 0; i < 160; i++) {
            // ang = 40t winds about 6.4 turns; the radius falls from about 5.13 at i 0 to about
            // 0.39 at i 159, while y rises from 1.4 to about 14.3.
            float t = i / 160f, rr = 5.4f * (1 - t * 0.93f) * 0.95f, ang = t * 40, y = 1.4f + t * 13;
            float[] c = lc[i % 4];
            b.color(c[0], c[1], c[2]).em(7).mat(0);
            b.sphere(new Matrix4f().translate(cx + (float) Math.cos(ang) * rr, y,
                cz + (float) Math.sin(ang) * rr).scale(0.11f), 8, 6);
        }
        b.color(1, 0.85f, 0.4f).em(14).mat(0); // star
        b.octa(new Matrix4f().translate(cx, topY + 0.6f, cz).scale(0.6f));
        b.em(0);
        // The circle's 5.4 radius matches the widest garland ring, so walkers stay outside the
        // lights.
        addCircle(new float[]{cx, cz, 5.4f});
        addLight(new float[]{cx, 6, cz, 0.75f, 0.35f, 1, 30, 20});
        b.tquad(new Matrix4f().translate(cx, 5, -4.5f).rotateY((float) Math.PI)
            .scale(12, 1.5f, 1), Atlas.XMAS, 3);          // big XMAS sign over the square
        b.color(0.12f, 0.12f, 0.14f).mat(4);
        // The posts at x ±6.2 stand just outside the 12-wide sign's edges.
        for (int side = -1; side <= 1; side += 2) {        // posts holding the sign
            b.cyl(new Matrix4f().translate(side * 6.2f, 0, -4.5f), 0.08f, 0.08f, 5.8f, 8, true);
            addCircle(new float[]{side * 6.2f, -4.5f, 0.15f});
        }
        for (int i = 0; i < 6; i++) { // benches around the tree
            // 1.047 is about 60 degrees, so six benches ring (0, 8), the tree centre, at radius
            // 11; atan2 turns each one to face the tree.
            float a = i * 1.047f + 0.5f;
            bench(b, (float) Math.cos(a) * 11, 8 + (float) Math.sin(a) * 11,
                (float) Math.atan2(-Math.cos(a), -Math.sin(a)));
        }
        // old houses
        float[][] houses = {{-34, 22, (float) Math.PI}, {34, 22, (float) Math.PI}, {-34, -16, 0}, {34, -16, 0}};
        for (float[] h : houses) oldHouse(b, h[0], h[1], h[2], r);
        int placed = 0;           // scatter trees
        for (int i = 0; i < 300 && placed < 14; i++) {
            // Trees here go only in the strip z 30 to 48, behind the houses at z 22.
            float tx = (r.nextFloat() - 0.5f) * 90, tz = 30 + r.nextFloat() * 18;
            if (blockedL(tx, tz, 2.6f)) continue;
            tree(b, tx, tz, 1 + r.nextFloat() * 0.5f, r); placed++;
        }
        mapRect(8, -38, 0, 24, 14, 1);        // shop zone
        floppaAreas.add(new float[]{gx - 20, gz - 4, gx + 20, gz + 22, 0}); // open plaza
    }

    private void parkBlock(Gl.Builder b, float gx, float gz, Random r, boolean lake) {
        origin(gx, gz);
        // Without a lake the block is handed entirely to grove, and none of the lake code below
        // runs.
        if (!lake) { grove(b, gx, gz, r); return; }
        // lake (water)
        b.em(0).color(0.42f, 0.55f, 0.75f).mat(4);
        // Scaling z by 0.68 makes the 22-radius disc an ellipse about 22 by 15, which the rim
        // spheres at 22.6 and 15 trace.
        b.cyl(new Matrix4f().translate(0, 0, 0).scale(1, 1, 0.68f), 22, 22, 0.05f, 48, true);
        for (int i = 0; i < 48; i++) { // rim
            float a = i / 48f * 6.2832f;
            b.color(0.86f, 0.9f, 1).mat(1);
            b.sphere(new Matrix4f().translate((float) Math.cos(a) * 22.6f, 0, (float) Math.sin(a) * 15).scale(2.2f, 0.5f, 1.4f), 12, 6);
        }
        mapRect(0, 0, 0, 44, 30, 3);
        for (int i = 0; i < 8; i++) { // lamps and benches around the lake
            float a = i / 8f * 6.2832f, x = (float) Math.cos(a) * 26, z = (float) Math.sin(a) * 19;
            b.color(0.1f, 0.1f, 0.12f).mat(4);
            b.cyl(new Matrix4f().translate(x, 0, z), 0.07f, 0.05f, 3.6f, 8, false);
            b.color(1, 0.78f, 0.55f).em(7).mat(0);
            b.sphere(new Matrix4f().translate(x, 3.7f, z).scale(0.25f), 12, 8);
            b.em(0);
            addCircle(new float[]{x, z, 0.15f});
            // Only even i adds a light, so the eight lamps give four lights.
            if (i % 2 == 0) addLight(new float[]{x, 3.4f, z, 1, 0.72f, 0.45f, 8, 13});
            // Each bench is pushed out past the lamp ring, then moved 2.4 along the tangent (a +
            // 1.57), so it sits beside its lamp and not on it; its angle faces the lake centre.
            float outx = x * 1.1f, outz = z * 1.12f; // bench outside the ring
            bench(b, outx + (float) Math.cos(a + 1.57) * 2.4f, outz + (float) Math.sin(a + 1.57) * 2.4f,
                (float) Math.atan2(-x, -z));
        }
        b.color(0.9f, 0.88f, 0.84f).mat(5); // gazebo columns
        for (int i = 0; i < 8; i++) {
            // 0.785 is about 45 degrees, placing eight columns on a 3.5 ring around the gazebo at
            // (30, -32).
            float a = i * 0.785f;
            b.cyl(new Matrix4f().translate(30 + (float) Math.cos(a) * 3.5f, 0, -32 + (float) Math.sin(a) * 3.5f),
                0.12f, 0.12f, 3.2f, 8, false);
            addCircle(new float[]{30 + (float) Math.cos(a) * 3.5f, -32 + (float) Math.sin(a) * 3.5f, 0.15f});
        }
        b.cyl(new Matrix4f().translate(30, 0, -32), 4, 4, 0.3f, 20, true);
        b.color(0.2f, 0.35f, 0.3f).mat(4);
        b.cyl(new Matrix4f().translate(30, 3.2f, -32), 4.4f, 0.1f, 2.2f, 16, true);
        b.color(0.86f, 0.9f, 1).mat(1);
        b.cyl(new Matrix4f().translate(30, 3.35f, -32), 4.2f, 0.1f, 2.0f, 16, false);
        int placed = 0;
        for (int i = 0; i < 1000 && placed < 70; i++) { // white birches — dense grove
            float tx = (r.nextFloat() - 0.5f) * 100, tz = (r.nextFloat() - 0.5f) * 98;
            // This rejects points inside an ellipse with semi-axes 28 and 21, wider than the lake
            // and its lamp ring.
            if (tx * tx / 784 + tz * tz / 441 < 1) continue; // lake zone
            if (blockedL(tx, tz, 3)) continue;
            birch(b, tx, tz, 0.9f + r.nextFloat() * 0.5f, r); placed++;
        }
        floppaAreas.add(new float[]{gx - 45, gz - 45, gx + 45, gz + 45, 0});
    }

    private void schoolBlock(Gl.Builder b, float gx, float gz, Random r) {
        origin(gx, gz);
        // noEntr joins the floor and material overrides for this one building and is cleared with
        // them on the next line.
        bFloors = 3; bMat = 8; noEntr = true;
        building(b, 0, 30, 0, -(float) Math.PI / 2, 70, r);
        bFloors = 5; bMat = -1; noEntr = false;
        b.em(0).color(0.55f, 0.55f, 0.57f).mat(5); // stairs porch
        // Steps i = 0 to 2 move 0.5 toward the building and grow wider and deeper each time, while
        // their heights shrink from 0.72 to 0.24.
        for (int i = 0; i < 3; i++) b.box(new Matrix4f().translate(23.2f - i * 0.5f, i * 0 + 0.12f, 0)
            .scale(1.2f + i, 0.24f * (3 - i), 7 + i));
        b.box(new Matrix4f().translate(21.2f, 3.6f, 0).scale(5.6f, 0.3f, 8.5f)); // roof
        b.color(0.86f, 0.9f, 1).mat(1);
        b.box(new Matrix4f().translate(21.2f, 3.82f, 0).scale(5.5f, 0.16f, 8.4f));
        b.color(0.88f, 0.86f, 0.82f).mat(5);
        // This gives four porch columns, at x 19 and 21.5 on each side, z ±3.8, each with its own
        // circle obstacle.
        for (int side = -1; side <= 1; side += 2) for (int x = 0; x < 2; x++) {
            b.cyl(new Matrix4f().translate(19 + 2.5f * x, 0, side * 3.8f), 0.22f, 0.2f, 3.5f, 12, false);
            addCircle(new float[]{19 + 2.5f * x, side * 3.8f, 0.25f});
        }
        b.color(1, 0.8f, 0.5f).em(2.2f).mat(0); // entrance glass
        b.box(new Matrix4f().translate(23.95f, 1.4f, 0).scale(0.06f, 2.6f, 2.6f));
        b.em(0).color(0.2f, 0.2f, 0.22f).mat(4);
        b.box(new Matrix4f().translate(23.9f, 1.4f, 0).scale(0.08f, 2.6f, 0.08f));
        b.color(1, 0.85f, 0.6f).em(8).mat(0); // porch lamp
        b.sphere(new Matrix4f().translate(21.2f, 3.35f, 0).scale(0.18f, 0.08f, 0.18f), 10, 6);
        b.em(0);
        addLight(new float[]{21, 3, 0, 1, 0.8f, 0.55f, 8, 10});
        mapRect(30, 0, 1.5708f, 70, 12, 2);
        b.tquad(new Matrix4f().translate(23.9f, 10.2f, 0).rotateY(-(float) Math.PI / 2)
            .scale(8, 2, 1), Atlas.SCHOOL, 1); // big school sign
        b.color(0.55f, 0.55f, 0.58f).mat(4);
        for (int side = -1; side <= 1; side += 2) {
            // Each fence runs along z from -30 to 30 at x -32 or 4; a step of 2.5 is exact in
            // float, so every line gets 25 posts.
            for (float x = -30; x <= 30; x += 2.5f) // steel fence
                b.box(new Matrix4f().translate(-14 + side * 18, 1, x).scale(0.06f, 2, 0.06f));
            b.box(new Matrix4f().translate(-14 + side * 18, 1.95f, 0).scale(0.05f, 0.05f, 60));
            addBox(new float[]{-14 + side * 18, 0, 0, 0.1f, 30});
            b.color(0.95f, 0.95f, 0.95f).mat(4);
            // The gate stands at z ±27 between posts at x -17.6 and -10.4, under a crossbar 7.3
            // wide.
            b.box(new Matrix4f().translate(-14, 1, side * 27).translate(-3.6f, 0, 0).scale(0.1f, 2, 0.1f));
            b.box(new Matrix4f().translate(-14, 1, side * 27).translate(3.6f, 0, 0).scale(0.1f, 2, 0.1f));
            b.box(new Matrix4f().translate(-14, 2, side * 27).scale(7.3f, 0.1f, 0.1f));
            // This restores fence grey after the white gate, so the next side's posts are not
            // drawn white.
            b.color(0.55f, 0.55f, 0.58f).mat(4);
        }
        for (int side = -1; side <= 1; side += 2) { // street lamps
            b.color(0.15f, 0.15f, 0.17f).mat(4);
            b.cyl(new Matrix4f().translate(-14 + side * 20, 0, 0), 0.2f, 0.15f, 12, 8, false);
            b.color(0.9f, 0.7f, 1).em(12).mat(0);
            b.box(new Matrix4f().translate(-14 + side * 20, 12, 0).scale(1.5f, 1, 0.4f));
            b.em(0);
            addCircle(new float[]{-14 + side * 20, 0, 0.3f});
            // The light sits at x -31 or 3, three units inward from its pole at -34 or 6.
            addLight(new float[]{-14 + side * 17, 9, 0, 0.75f, 0.5f, 1, 60, 30});
        }
        b.color(0.86f, 0.9f, 1).mat(1); // snowman
        b.sphere(new Matrix4f().translate(-14, 0.5f, -8).scale(0.7f), 20, 14);
        b.sphere(new Matrix4f().translate(-14, 1.4f, -8).scale(0.5f), 20, 14);
        b.sphere(new Matrix4f().translate(-14, 2.1f, -8).scale(0.34f), 20, 14);
        addCircle(new float[]{-14, -8, 0.7f});
        int placed = 0;
        for (int i = 0; i < 300 && placed < 16; i++) {
            // Trees here go only in the band x 8 to 20, between the fence and the school.
            float tx = 8 + r.nextFloat() * 12, tz = (r.nextFloat() - 0.5f) * 90;
            if (blockedL(tx, tz, 2.5f)) continue;
            tree(b, tx, tz, 1 + r.nextFloat() * 0.4f, r); placed++;
        }
    }

    private void birch(Gl.Builder b, float x, float z, float s, Random r) {
        // onRoad gets world coordinates, while addTree and addCircle below get local ones.
        if (onRoad(ox + x, oz + z, 2.5f)) return;
        addTree(x, z, s, r.nextFloat() * 6, 8 + r.nextInt(6));
        // The trunk obstacle grows with the tree's scale; s 1.2 gives radius 0.24.
        addCircle(new float[]{x, z, s * 0.2f});
    }

    // Rebuilds the spatial lookup grids when obstacles were added since the last build.
    private void ensureGrid() {
        // Only a change in the list sizes triggers a rebuild; matching sizes reuse the old grids.
        if (gBoxN == boxes.size() && gCirN == circles.size()) return;
        gBox = new ArrayList[25550];
        gCir = new ArrayList[25550];
        // hypot of entries 3 and 4 gives each box a radius around its extents, which gridAdd uses
        // to cover every cell the box may reach.
        for (float[] o : boxes) gridAdd(gBox, o, o[0], o[1], (float) Math.hypot(o[3], o[4]));
        for (float[] c : circles) gridAdd(gCir, c, c[0], c[1], c[2]);
        // The sizes are recorded only after both grids are filled, so the next call skips the
        // rebuild.
        gBoxN = boxes.size();
        gCirN = circles.size();
    }
}
