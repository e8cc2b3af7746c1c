/*
 * Builds the shop interior as one mesh and records the collision shapes, lights and shelf slots
 * that go with it. It also resolves a moving circle against those shapes. The interior is modelled
 * around the origin and then shifted by a single translation of 2000 along z. That is why the
 * recorded z values (1997.5, 2004.6, each light's z plus 2000) and the indoor clamp band from 1991
 * to 2009 all sit in that shifted frame. buildInterior fills boxes, lightsIn and shelves as it
 * emits geometry. collide calls ensureGrid and then reads candidates from near, over gBox with
 * boxes and over gCir with circles.
 */
package torridor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    /**
     * Entries have the layout given in collide: x, z, angle in radians, and the half extents along
     * local x and z.
     */
    final ArrayList<float[]> boxes = new ArrayList<>();
    /**
     * Entries are centre x, centre z and radius, as read by collide's circle pass.
     */
    final ArrayList<float[]> circles = new ArrayList<>();
    /**
     * Each entry added here holds x, y, z (already shifted by 2000), an RGB colour and two further
     * values. There is one entry per ceiling panel, twelve in all.
     */
    final ArrayList<float[]> lightsIn = new ArrayList<>();
    /**
     * Each entry holds the shelf face x (unit x ± 1.3), the z centre 1997.5, the side as -1 or 1,
     * and the category index into Shop.CATS.
     */
    final ArrayList<float[]> shelves = new ArrayList<>();
    /**
     * Emits all parts into one builder in a fixed order and returns the built mesh. The builder's
     * colour, emission and material settings carry over between calls, so em(0) is reset after
     * every glowing part. r only varies how many copies of a product stand together. Each call
     * appends to lightsIn and shelves again.
     */
    private Gl.Mesh buildInterior(Random r) {
        Gl.Builder b = new Gl.Builder();
        Matrix4f m = new Matrix4f().translate(0, 0, 2000f);

        // 13 by 9 tiles of 1.98 on a 2-unit pitch cover x -12..12 and z -8..8, leaving 0.02 seams.
        // The parity of zi+xi alternates the two greys.
        for (int zi = 0; zi < 13; zi++)
            for (int xi = 0; xi < 9; xi++) {
                float c = (zi + xi) % 2 == 0 ? 0.78f : 0.7f;
                b.em(0).color(c, c, 1.02f * c).mat(4).box(new Matrix4f(m)
                        .translate(-12 + zi * 2f, -0.05f, -8 + xi * 2f).scale(1.98f, 0.1f, 1.98f));
            }

        // The walls' inner faces lie at x ±13 and z ±9, matching the indoor clamp in collide; the
        // ceiling slab sits at y 4.7.
        b.color(0.92f, 0.92f, 0.90f).mat(5);
        b.box(new Matrix4f(m).translate(0, 2.3f, -9.1f).scale(26, 4.6f, 0.2f));
        b.box(new Matrix4f(m).translate(0, 2.3f, 9.1f).scale(26, 4.6f, 0.2f));
        b.box(new Matrix4f(m).translate(-13.1f, 2.3f, 0).scale(0.2f, 4.6f, 18));
        b.box(new Matrix4f(m).translate(13.1f, 2.3f, 0).scale(0.2f, 4.6f, 18));
        b.color(0.95f, 0.95f, 0.95f).box(new Matrix4f(m).translate(0, 4.7f, 0).scale(26.4f, 0.2f, 18.4f));

        b.color(0.8f, 0.06f, 0.08f).mat(5);
        // Offsets of 8.99 and 12.99 put the bands just inside the wall faces at 9 and 13, so the
        // walls do not hide them.
        b.box(new Matrix4f(m).translate(0, 3.3f, -8.99f).scale(26, 0.5f, 0.04f));
        b.box(new Matrix4f(m).translate(-12.99f, 3.3f, 0).scale(0.04f, 0.5f, 18));
        b.box(new Matrix4f(m).translate(12.99f, 3.3f, 0).scale(0.04f, 0.5f, 18));
        b.color(0.1f, 0.6f, 0.2f);
        b.box(new Matrix4f(m).translate(0, 2.95f, -8.99f).scale(26, 0.12f, 0.04f));
        b.box(new Matrix4f(m).translate(-12.99f, 2.95f, 0).scale(0.04f, 0.12f, 18));
        b.box(new Matrix4f(m).translate(12.99f, 2.95f, 0).scale(0.04f, 0.12f, 18));

        b.tquad(new Matrix4f(m).translate(-6, 2f, -8.97f).scale(1.8f, 1.8f, 1), Atlas.POSTER_PRYANIK, 0.4f);
        b.tquad(new Matrix4f(m).translate(0, 2f, -8.97f).scale(1.8f, 1.8f, 1), Atlas.POSTER_SALE, 0.4f);
        b.tquad(new Matrix4f(m).translate(6, 2f, -8.97f).scale(1.8f, 1.8f, 1), Atlas.POSTER_CAT, 0.4f);
        // Rotated by pi so the sign on the z = 9 wall faces into the room.
        b.tquad(new Matrix4f(m).translate(0, 3.9f, 8.99f).rotateY((float) Math.PI).scale(4.8f, 1.2f, 1), Atlas.SHOP_SIGN, 0.8f);

        for (int ix = 0; ix < 4; ix++)
            for (int iz = 0; iz < 3; iz++) {
                // Panels sit at x -9, -3, 3, 9 and z -6, 0, 6. Each light is recorded at y 4.1,
                // below its panel at 4.55.
                float lx = -9 + ix * 6f, lz = -6 + iz * 6f;
                b.color(0.95f, 0.98f, 1).em(6).mat(0).box(new Matrix4f(m).translate(lx, 4.5499997f, lz).scale(1.2f, 0.06f, 2.4f));
                lightsIn.add(new float[]{lx, 4.1f, lz + 2000f, 0.95f, 0.97f, 1f, 7, 11});
            }

        b.em(0);
        // Emission is zeroed before and after this panel so it does not leak into the parts that
        // follow.
        b.color(0.65f, 0.95f, 0.8f).em(1.2f).mat(0).box(new Matrix4f(m).translate(0, 1.3f, 8.98f).scale(2.2f, 2.6f, 0.05f));
        b.em(0);

        // Four double-sided units at these x values, centred at z -2.5 (world 1997.5). cat
        // advances once per side, so the eight sides take Shop.CATS[0] to CATS[7] in order.
        float[] ux = {-9, -3, 3, 9};
        int cat = 0;
        for (int u = 0; u < 4; u++) {
            float x = ux[u];
            Matrix4f z = new Matrix4f(m).translate(x, 0, -2.5f);
            b.color(0.85f, 0.85f, 0.86f).mat(4).box(new Matrix4f(z).translate(0, 1.05f, 0).scale(0.15f, 2.1f, 9));
            b.color(0.7f, 0.1f, 0.1f).mat(5).box(new Matrix4f(z).translate(0, 0.08f, 0).scale(1.2f, 0.16f, 9));
            for (int tt = 0; tt < 4; tt++)
                b.color(0.88f, 0.88f, 0.90f).mat(4).box(new Matrix4f(z).translate(0, 0.25f + 0.5f * tt, 0).scale(1.2f, 0.04f, 9));
            // The footprint of 1.3 by 9.1 is slightly larger than the 1.2 by 9 base.
            addBox(new float[]{x, 1997.5f, 0, 0.65f, 4.55f});
            for (int side = -1; side <= 1; side += 2) {
                int c = cat++;
                List<Shop.Product> prods = Shop.inCat(Shop.CATS[c]);
                // Turning z by ±90 degrees about y makes sm's local x run along the unit and its
                // local z point out of the chosen side. The same offsets therefore serve both
                // faces.
                Matrix4f sm = new Matrix4f(z).rotateY(side > 0 ? 1.5708f : -1.5708f);
                b.tquad(new Matrix4f(sm).translate(0, 2.6f, 0.035f).scale(2.4f, 0.6f, 1), Atlas.catSign(c), 0.6f);
                b.color(0.85f, 0.85f, 0.86f).mat(4).box(new Matrix4f(z).translate(0, 2.3f, 0).scale(0.05f, 0.5f, 0.05f));
                shelves.add(new float[]{x + side * 1.3f, 1997.5f, side, c});
                int idx = 0;
                // Four tiers at y 0.27 to 1.77, just above the boards at 0.25 + 0.5·tt. Groups are
                // filled from -4.2 along the 8.4-unit shelf.
                for (int tt = 0; tt < 4; tt++) {
                    float y = 0.27f + 0.5f * tt;
                    float sx = -4.2f;
                    while (sx < 4.1f) {
                        // idx carries over between tiers, so products keep cycling through the
                        // category. An empty category makes the modulo throw ArithmeticException.
                        Shop.Product p = prods.get(idx++ % prods.size());
                        int n = 2 + r.nextInt(2);
                        float used = sx;
                        // Places 2 or 3 copies, each advancing used by the width product returns,
                        // and stops once used reaches 4.2. Example: three PACKs from -4.2 end at
                        // -3.63, so the tag is centred at -3.915 and the next group starts at
                        // -3.55.
                        for (int q = 0; q < n && used < 4.2f; q++)
                            used += product(b, new Matrix4f(sm).translate(-used, y, 0.30f), p, r);
                        float fc = (sx + used) / 2;
                        b.tquad(new Matrix4f(sm).translate(-fc, y - 0.03f, 0.61f).scale(0.18f, 0.09f, 1), Atlas.tag(p.id), 0.15f);
                        sx = used + 0.08f;
                    }
                }
            }
        }

        // fz serves as an x offset, giving two counters at x -6.5 and -2.0 and z 4.6. Each
        // footprint is 1.0 by 2.7.
        for (int fr = 0; fr < 2; fr++) {
            float fz = -6.5f + fr * 4.5f;
            Matrix4f m2 = new Matrix4f(m).translate(fz, 0, 4.6f);
            b.color(0.25f, 0.25f, 0.28f).mat(4).box(new Matrix4f(m2).translate(0, 0.45f, 0).scale(0.9f, 0.9f, 2.6f));
            b.color(0.05f, 0.05f, 0.05f).mat(4).box(new Matrix4f(m2).translate(0, 0.92f, 0.2f).scale(0.7f, 0.04f, 2));
            b.color(0.15f, 0.15f, 0.18f).box(new Matrix4f(m2).translate(-0.2f, 1.15f, -1f).scale(0.35f, 0.35f, 0.3f));
            b.color(0.3f, 0.8f, 0.4f).em(2.5f).mat(0).box(new Matrix4f(m2).translate(-0.2f, 1.2f, -0.84f).scale(0.28f, 0.18f, 0.02f));
            b.em(0).color(0.8f, 0.1f, 0.1f).mat(5).cyl(new Matrix4f(m2).translate(0.3f, 0, -1.6f), 0.04f, 0.04f, 2.2f, 8, false);
            b.color(1, 1, 1).em(2).mat(0).box(new Matrix4f(m2).translate(0.3f, 2.35f, -1.6f).scale(0.5f, 0.3f, 0.05f));
            b.em(0);
            addBox(new float[]{fz, 2004.6f, 0, 0.5f, 1.35f});
        }

        for (int i = 0; i < 4; i++) {
            // Takes products 27 to 30, so Shop.ALL needs at least 31 entries.
            Shop.Product p = Shop.ALL.get(27 + i);
            float x = 4 + i * 1.4f;
            b.color(0.5f, 0.32f, 0.16f).mat(3).box(new Matrix4f(m).translate(x, 0.35f, 4.5f).scale(1.2f, 0.7f, 0.9f));
            // Three rows of six spheres along z; k/6%2 raises the middle row by 0.05.
            for (int k = 0; k < 18; k++)
                b.color(p.color.getRed() / 255f, p.color.getGreen() / 255f, p.color.getBlue() / 255f).mat(4)
                        .sphere(new Matrix4f(m).translate(x - 0.45f + (k % 6) * 0.18f, 0.74f + (k / 6 % 2) * 0.05f, 4.2f + (k / 6) * 0.25f).scale(0.075f), 10, 8);
            b.tquad(new Matrix4f(m).translate(x, 0.5f, 4.96f).scale(0.4f, 0.2f, 1), Atlas.tag(p.id), 0.2f);
        }
        // One footprint for all four crates: centre 6.1 with half width 2.8 spans 3.3..8.9,
        // covering crates from 3.4 to 8.8.
        addBox(new float[]{6.1f, 2004.5f, 0, 2.8f, 0.5f});

        b.color(0.6f, 0.85f, 1).em(1.5f).mat(0).box(new Matrix4f(m).translate(-12.5f, 1.2f, -2f).scale(0.6f, 2f, 8));
        b.em(0);
        addBox(new float[]{-12.5f, 1998f, 0, 0.4f, 4});
        return b.build();
    }

    /**
     * Draws one product extending along m's negative local x from its origin. Returns the shelf
     * width it takes, which buildInterior adds to its running position. Each width is the body
     * plus a small gap; for example, a bottle of radius 0.045 yields 0.11.
     */
    private float product(Gl.Builder b, Matrix4f m, Shop.Product p, Random r) {
        float cr = p.color.getRed() / 255f, cg = p.color.getGreen() / 255f, cb = p.color.getBlue() / 255f;
        b.em(0).color(cr, cg, cb).mat(5);
        return switch (p.shape) {
            case BOTTLE -> {
                b.mat(4).cyl(new Matrix4f(m).translate(-0.05f, 0, -0.05f), 0.045f, 0.045f, 0.24f, 10, true);
                b.cyl(new Matrix4f(m).translate(-0.05f, 0.24f, -0.05f), 0.045f, 0.015f, 0.06f, 10, false);
                // The cap colour replaces the product colour for the rest of this call.
                b.color(0.9f, 0.9f, 0.9f).cyl(new Matrix4f(m).translate(-0.05f, 0.30f, -0.05f), 0.017f, 0.017f, 0.03f, 8, true);
                b.tquad(new Matrix4f(m).translate(-0.05f, 0.12f, 0).scale(0.085f, 0.085f, 1), Atlas.label(p.id), 0.1f);
                yield 0.11f;
            }
            case JAR -> {
                b.mat(4).cyl(new Matrix4f(m).translate(-0.06f, 0, -0.05f), 0.055f, 0.055f, 0.12f, 12, true);
                b.color(0.85f, 0.75f, 0.2f).cyl(new Matrix4f(m).translate(-0.06f, 0.12f, -0.05f), 0.057f, 0.057f, 0.02f, 12, true);
                b.tquad(new Matrix4f(m).translate(-0.06f, 0.06f, 0.006f).scale(0.09f, 0.09f, 1), Atlas.label(p.id), 0.1f);
                yield 0.13f;
            }
            case ROUND -> {
                b.color(0.5f, 0.32f, 0.16f).mat(3).box(new Matrix4f(m).translate(-0.17f, 0.06f, -0.12f).scale(0.32f, 0.12f, 0.24f));
                // The crate's brown is replaced by the product colour before the 3 by 2 spheres
                // are drawn.
                b.color(cr, cg, cb).mat(4);
                for (int i = 0; i < 6; i++)
                    b.sphere(new Matrix4f(m).translate(-0.07f - (i % 3) * 0.1f, 0.15f, -0.06f - (i / 3) * 0.12f).scale(0.05f), 8, 6);
                yield 0.35f;
            }
            case PACK -> {
                b.box(new Matrix4f(m).translate(-0.09f, 0.08f, -0.05f).scale(0.17f, 0.16f, 0.09f));
                b.tquad(new Matrix4f(m).translate(-0.09f, 0.08f, 0).scale(0.16f, 0.16f, 1), Atlas.label(p.id), 0.1f);
                yield 0.19f;
            }
            case BAG -> {
                b.box(new Matrix4f(m).translate(-0.09f, 0.12f, -0.06f).scale(0.17f, 0.24f, 0.11f));
                b.box(new Matrix4f(m).translate(-0.09f, 0.25f, -0.06f).scale(0.14f, 0.03f, 0.05f));
                b.tquad(new Matrix4f(m).translate(-0.09f, 0.13f, 0).scale(0.16f, 0.16f, 1), Atlas.label(p.id), 0.1f);
                yield 0.19f;
            }
            default -> {
                b.box(new Matrix4f(m).translate(-0.1f, 0.13f, -0.06f).scale(0.18f, 0.26f, 0.12f));
                b.tquad(new Matrix4f(m).translate(-0.1f, 0.13f, 0).scale(0.17f, 0.17f, 1), Atlas.label(p.id), 0.1f);
                yield 0.2f;
            }
        };
    }

    private ArrayList<float[]>[] gBox, gCir;

    /**
     * Moves pos so a circle of radius r no longer overlaps nearby boxes or circles, then clamps
     * it; y is never changed. Shapes are resolved one at a time in list order, so a later push can
     * move pos back into an earlier shape.
     */
    void collide(Vector3f pos, float r, boolean indoor) {
        ensureGrid();
        // box: x, z, angle, half-extent along local x, half-extent along local z
        for (float[] box : near(gBox, boxes, pos.x, pos.z, r)) {
            // Rotates the offset into the box frame, where the box is axis aligned and grown by r
            // on every side.
            float cos = (float) Math.cos(box[2]);
            float sin = (float) Math.sin(box[2]);
            float dx = pos.x - box[0], dz = pos.z - box[1];
            float lx = dx * cos - dz * sin;
            float lz = dx * sin + dz * cos;
            float ex = box[3] + r, ez = box[4] + r;
            if (Math.abs(lx) < ex && Math.abs(lz) < ez) {
                // Pushes out along the axis of smaller penetration. Example: angle 0, half extent
                // 0.65, r 0.3, dx 0.8, dz 0 gives ex 0.95. The x overlap of 0.15 is the smaller,
                // so pos.x becomes box x + 0.95.
                if (ex - Math.abs(lx) < ez - Math.abs(lz)) lx = Math.signum(lx) * ex;
                else lz = Math.signum(lz) * ez;
                // Applies the inverse rotation back to world space.
                pos.x = box[0] + lx * cos + lz * sin;
                pos.z = box[1] - lx * sin + lz * cos;
            }
        }
        for (float[] c : near(gCir, circles, pos.x, pos.z, r)) {
            float dx = pos.x - c[0], dz = pos.z - c[1];
            float d = (float) Math.hypot(dx, dz);
            float md = c[2] + r;
            // A centre within 1e-4 is skipped because dx/d would divide by nearly zero.
            if (d < md && d > 1e-4) { pos.x = c[0] + dx / d * md; pos.z = c[1] + dz / d * md; }
        }
        if (indoor) {
            // Indoors, the clamp keeps the whole circle inside the wall faces. Outdoors, only the
            // centre is clamped, to x ±512 and z -512..700.
            pos.x = Math.max(r + -13f, Math.min(13f - r, pos.x));
            pos.z = Math.max(r + 1991f, Math.min(2009f - r, pos.z));
        } else {
            pos.x = Math.max(-512f, Math.min(512f, pos.x));
            pos.z = Math.max(-512f, Math.min(700f, pos.z));
        }
    }

    /**
     * Tests for strictly inside an ellipse centred at (-102, 0) with semi-axes 21.5 in x and 14.4
     * in z. For example, x -80.5, z 0 gives a = 1, so it is not on the rink.
     */
    static boolean onRink(float x, float z) {
        float a = (x - -102f) / 21.5f, b = (z - 0f) / 14.4f;
        return a * a + b * b < 1;
    }

    static final class TreeInst {
        Matrix4f m;
        float x, z, s;
        int v;
    }

    /**
     * Pairs a mesh with x, z and r and an initially empty tree list.
     */
    static final class Chunk {
        Gl.Mesh mesh;
        ArrayList<TreeInst> trees = new ArrayList<>();
        float x, z, r;
        Chunk(Gl.Mesh mesh, float x, float z, float r) { this.mesh = mesh; this.x = x; this.z = z; this.r = r; }
    }

    /**
     * Both vectors are final and allocated once, so they are updated in place.
     */
    static final class Door {
        final Vector3f out = new Vector3f();
        final Vector3f spawn = new Vector3f();
    }
}
