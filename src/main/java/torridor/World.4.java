/*
 * Builds the static world into a Gl.Builder and answers circle-against-shape collision queries.
 * The build methods (grove, churchBlock, marketBlock, volga) emit meshes and pass collision boxes,
 * circles, lights and area rectangles to helpers. grove and churchBlock draw random spots from the
 * Random they are given and reject those blockedL reports, so the order of build calls affects
 * what each one may place. blocked calls ensureGrid before every query. It then uses near to read
 * candidates from the broadphase grids gBox and gCir, or falls back to the full boxes and circles
 * lists.
 */
package torridor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.joml.Matrix4f;

/**
 * World geometry and collision: the build methods emit each place into a {@link Gl.Builder} and
 * register its collision shapes, lights and areas.
 * <p>
 * {@code boxes} hold rotated collision boxes ({@code [cx, cz, yawRad, halfX, halfZ]}), {@code circles}
 * hold round collision props ({@code [cx, cz, radius]}); {@link #blocked} tests a circle against both.
 */
final class World {
    /**
     * Each entry is {x0, z0, x1, z1, 0}: an 80 by 80 rectangle centred on the ox, oz passed to
     * grove or marketBlock.
     */
    final ArrayList<float[]> floppaAreas = new ArrayList<>();
    final ArrayList<float[]> boxes = new ArrayList<>();   // [cx, cz, yawRad, hx, hz]
    final ArrayList<float[]> circles = new ArrayList<>(); // [cx, cz, radius]

    // Collision broadphase: 146 x 175 cells of 8 units, starting at -580 on both axes. Each shape is
    // listed in every cell its bounds plus a 3.5-unit margin touch, so a probe no wider than that
    // margin only has to check the shapes of its own cell.
    private ArrayList<float[]>[] gBox, gCir;

    /**
     * Lists b in every cell from floor((c - radius - 3.5 + 580) / 8) to floor((c + radius + 3.5 +
     * 580) / 8) on each axis. For example, cx = 0 with radius 1 gives 575.5 / 8 and 584.5 / 8, so
     * columns 71 to 73.
     */
    private static void gridAdd(ArrayList<float[]>[] grid, float[] b, float cx, float cz, float radius) {
        final float m = 3.5f;
        int i0 = (int) java.lang.Math.floor((cx - radius - m - -580.0f) / 8.0f);
        int i1 = (int) java.lang.Math.floor((cx + radius + m - -580.0f) / 8.0f);
        int j0 = (int) java.lang.Math.floor((cz - radius - m - -580.0f) / 8.0f);
        int j1 = (int) java.lang.Math.floor((cz + radius + m - -580.0f) / 8.0f);
        // Only the low ends are raised to 0 and only the high ends lowered to the last cell. A
        // shape lying wholly past an edge gets an empty range and is listed nowhere; near covers
        // that case by scanning everything for probes outside the grid.
        i0 = java.lang.Math.max(0, i0);
        j0 = java.lang.Math.max(0, j0);
        i1 = java.lang.Math.min(145, i1);
        j1 = java.lang.Math.min(174, j1);
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                // Cells are stored column by column, with 175 cells per i, so j must stay below
                // 175 for the index to stay inside the column.
                int idx = i * 175 + j;
                // Cells are created lazily, so an empty cell stays null and near maps it to NONE.
                if (grid[idx] == null) {
                    grid[idx] = new ArrayList<>(4);
                }
                grid[idx].add(b);
            }
        }
    }

    /**
     * One shared empty list returned for cells that hold nothing; it is only iterated, never added
     * to.
     */
    private static final ArrayList<float[]> NONE = new ArrayList<>();

    /**
     * Picks the probe's own cell, which is enough because every shape is listed in every cell
     * within 3.5 units of its bounds. For example, x = 3 and z = -580 give i = floor(583 / 8) = 72
     * and j = 0.
     */
    private ArrayList<float[]> near(ArrayList<float[]>[] grid, ArrayList<float[]> all, float x, float z, float radius) {
        if (radius > 3.5f) {
            return all; // wider than the cell margin — scan everything
        }
        int i = (int) java.lang.Math.floor((x - -580.0f) / 8.0f);
        int j = (int) java.lang.Math.floor((z - -580.0f) / 8.0f);
        // Shapes beyond the grid edges are not listed in any cell, so probes outside it must check
        // the full list.
        if (i < 0 || j < 0 || i >= 146 || j >= 175) {
            return all;
        }
        ArrayList<float[]> c = grid[i * 175 + j];
        return c == null ? NONE : c;
    }

    /** Whether a circle of the given radius at (x, z) overlaps any collision circle or rotated box. */
    boolean blocked(float x, float z, float radius) {
        ensureGrid();
        for (float[] c : near(gCir, circles, x, z, radius)) {
            // The comparison is strict, so a probe exactly touching a circle (distance equal to
            // the summed radii) is not blocked.
            if (java.lang.Math.hypot(x - c[0], z - c[1]) < c[2] + radius) {
                return true;
            }
        }
        for (float[] b : near(gBox, boxes, x, z, radius)) {
            // Rotates the probe's offset into the box's own axes by its yaw. With yaw 0 this gives
            // lx = rx and lz = rz.
            float cy = (float) java.lang.Math.cos(b[2]), sy = (float) java.lang.Math.sin(b[2]);
            float rx = x - b[0], rz = z - b[1];
            float lx = rx * cy - rz * sy, lz = rx * sy + rz * cy;
            // Each half-extent is grown by the probe radius on its own axis. The tested region is
            // therefore a larger rectangle with square corners, which also counts probes slightly
            // diagonal to a corner as blocked.
            if (java.lang.Math.abs(lx) < b[3] + radius && java.lang.Math.abs(lz) < b[4] + radius) {
                return true;
            }
        }
        return false;
    }

    // ---- small math + parametric builders ----------------------------------------------------

    // Returns {x, z} on the rectangle with half-extents (47 + y, 45 + y) at parameter {@code t}:
    // each whole unit of t walks one side, repeating every 4 units.
    static float[] loopPoint(float t, float y) {
        // s picks the side and f is the fraction along it. For example, t = 1.25 and y = 0 give s
        // = 1, f = 0.25, hx = 47 and hz = 45, which yields {47, 22.5}.
        int s = (int) java.lang.Math.floor((double) t) % 4;
        float f = t - (float) java.lang.Math.floor((double) t);
        float hx = 47f + y, hz = y + 45f;
        switch (s) {
            case 0:
                return new float[]{-hx + 2 * hx * f, +hz}; // z = +hz: x sweeps - -> +
            case 1:
                return new float[]{+hx, +hz - 2 * hz * f}; // x = +hx: z sweeps +hz -> -hz
            case 2:
                return new float[]{+hx - 2 * hx * f, -hz}; // z = -hz: x sweeps + -> -
            default:
                return new float[]{-hx, -hz + 2 * hz * f}; // x = -hx: z sweeps -hz -> +hz
        }
    }

    // ---- the grove --------------------------------------------------------------------------

    // birches and trees scattered around a lamp-lit path with benches beside the lamps.
    private void grove(Gl.Builder b, float ox, float oz, Random rnd) {
        // Tries at most 1200 random spots to place up to 90 trees. Positions stay within ±48 of
        // the local origin; ox and oz are used only for the area rectangle.
        int placed = 0;
        for (int n = 0; n < 1200 && placed < 90; n++) {
            float gx = (rnd.nextFloat() - 0.5f) * 96f, gz = 96f * (rnd.nextFloat() - 0.5f);
            if (java.lang.Math.abs(gx) < 3 || java.lang.Math.abs(gz) < 3 || blockedL(gx, gz, 2.6f)) {
                continue; // keep the paths along both axes clear
            }
            // 60% of the trees are birches scaled 0.9 to 1.4; the rest are trees scaled 1.0 to
            // 1.5.
            if (rnd.nextFloat() < 0.6f) {
                birch(b, gx, gz, 0.9f + rnd.nextFloat() * 0.5f, rnd);
            } else {
                tree(b, gx, gz, 1.0f + rnd.nextFloat() * 0.5f, rnd);
            }
            placed++;
        }
        // 8 lamps alternating on both sides of the path, every other one lit, each with a bench
        for (int i = 0; i < 8; i++) {
            int side = i % 2;
            float px;
            if (side == 0) {
                px = 2.2f;
            } else {
                px = -2.2f;
            }
            // Computed in int and then widened, giving z = -40, -29, …, 37.
            float pz = i * 11 - 40;
            b.color(0.1f, 0.1f, 0.12f).mat(4).em(0).cyl(new Matrix4f().translate(px, 0, pz), 0.07f, 0.05f, 3.6f, 8, false);
            b.color(1.0f, 0.78f, 0.55f).em(7).mat(0).sphere(new Matrix4f().translate(px, 3.7f, pz).scale(0.25f), 12, 8);
            // Resets emission so the bench and later parts are not drawn with the bulb's em 7.
            b.em(0);
            addCircle(new float[]{px, pz, 0.15f});
            // Only the lamps with even i register a light, giving four lights.
            if (side == 0) {
                addLight(new float[]{px, 3.4f, pz, 1.0f, 0.72f, 0.45f, 8.0f, 13.0f});
            }
            // Places the bench on the opposite side of the path and 3 units further along z. For
            // px = 2.2 this gives x = -3.3, turned +90°; for px = -2.2 it gives x = 3.3, turned
            // -90°.
            bench(b, -px * 1.5f, pz + 3, px > 0 ? 1.5707964f : -1.5707964f);
        }
        floppaAreas.add(new float[]{ox - 40, oz - 40, ox + 40, oz + 40, 0});
    }

    // ---- the church: nave, porch, tower, domes, windows, fences, trees, benches ------------

    private void churchBlock(Gl.Builder b, float ox, float oz, Random r) {
        // origin is called before any geometry or shape, and everything after it is written around
        // 0, 0.
        origin(ox, oz);
        b.em(0).color(0.88f, 0.8536f, 0.8096f).mat(5);
        b.box(new Matrix4f().translate(0, 6, 0).scale(14, 12, 20)); // nave
        b.box(new Matrix4f().translate(0, 4, 13).scale(9, 8, 6)); // porch
        b.box(new Matrix4f().translate(0, 9, -14).scale(7, 18, 7)); // tower
        b.box(new Matrix4f().translate(0, 20, -14).scale(5, 5, 5)); // bell stage
        // The collision boxes are 0.2 larger than the half-extents of the drawn blocks. The nave
        // is 14 by 20 (half-extents 7, 10, so 7.2, 10.2), the porch sits at z = 13 (4.5, 3, so
        // 4.7, 3.2) and the tower is 3.5 (so 3.7).
        addBox(new float[]{0, 0, 0, 7.2f, 10.2f});
        addBox(new float[]{0, 13, 0, 4.7f, 3.2f});
        addBox(new float[]{0, -14, 0, 3.7f, 3.7f});
        // nave roof
        b.color(0.3f, 0.45f, 0.75f).mat(4);
        b.prism(new Matrix4f().translate(0, 12, 0).rotateY(1.5708f), 14 + 6.5f, 10 + 4.5f, 3);
        // 6 domes: a big gold central one, four blue ones at the nave corners and one on the tower
        float[][] towers = {
                // {x, y, z, radius} - the radius scales the drum, dome, spire and cross
                {0f, 15f, 0f, 3.2f},
                {-4.5f, 13.5f, -6f, 1.5f}, {4.5f, 13.5f, -6f, 1.5f},
                {-4.5f, 13.5f, 6f, 1.5f}, {4.5f, 13.5f, 6f, 1.5f},
                {0f, 22.5f, -14f, 1.8f}
        };
        // Every part of a dome scales with its radius, so one table row fully describes it.
        for (float[] tw : towers) {
            float rad = tw[3];
            // base drum
            b.color(0.88f, 0.8536f, 0.8096f).mat(5).cyl(new Matrix4f().translate(tw[0], tw[1] - tw[3] * 1.5f / 3.2f * 2.0f, tw[2]), rad * 0.85f, rad * 0.85f, rad * 3.0f / 3.2f * 2.0f, 16, false);
            // the dome: gold for the big one, blue for the rest
            boolean gold = tw[3] > 3.0f;
            b.color(gold ? 0.95f : 0.2f, gold ? 0.7f : 0.35f, gold ? 0.25f : 0.8f).mat(4);
            b.sphere(new Matrix4f().translate(tw[0], tw[1] + tw[3] * 0.9f, tw[2]).scale(rad, 1.1f * rad, rad), 20, 14);
            // the spire on top of the dome
            b.cyl(new Matrix4f().translate(tw[0], tw[1] + tw[3] * 1.8f, tw[2]), rad * 0.4f, 0.02f, 1.2f * rad, 12, false);
            // the glowing cross
            b.color(1.0f, 0.85f, 0.4f).mat(4).em(1.5f);
            // The cross's vertical bar sits at y + 3.2r and its crossbar at y + 3.35r. For the
            // central dome these are 25.24 and 25.72.
            b.box(new Matrix4f().translate(tw[0], tw[1] + tw[3] * 3.2f, tw[2]).scale(0.08f, tw[3] * 0.9f, 0.08f));
            b.box(new Matrix4f().translate(tw[0], tw[1] + tw[3] * 3.35f, tw[2]).scale(tw[3] * 0.5f, 0.08f, 0.08f));
            b.em(0);
            // a pale flattened ring around the dome
            b.color(0.86f, 0.9f, 1.0f).mat(1).sphere(new Matrix4f().translate(tw[0], tw[1] + tw[3] * 1.5f, tw[2]).scale(rad * 0.7f, 0.25f * rad, rad * 0.7f), 14, 8);
        }
        // glowing arched windows, four on each long side
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 4; i++) {
                Matrix4f wm = new Matrix4f();
                // x = ±7.02 places the panes just outside the nave's 7-unit half-width, turned to
                // face outward. JOML's translate and scale change the matrix in place, so wm is
                // copied before each scale.
                wm = wm.translate(7.02f * side, 5, -7.5f + i * 5).rotateY(side * 1.5708f); // at z = -7.5 + 5*i, i in 0..3
                b.color(1.0f, 0.75f, 0.4f).em(3).mat(0).box(new Matrix4f(wm).scale(1.2f, 3, 0.05f));
                b.sphere(new Matrix4f(wm).translate(0, 1.5f, 0).scale(0.6f, 0.6f, 0.03f), 10, 6);
                b.em(0);
            }
        }
        // warm lights in front of the porch and beside the nave
        addLight(new float[]{0, 6, 22, 1.0f, 0.7f, 0.4f, 18f, 16f});
        addLight(new float[]{-10, 5, 0, 1.0f, 0.7f, 0.4f, 10f, 12f});
        addLight(new float[]{10, 5, 0, 1.0f, 0.7f, 0.4f, 10f, 12f});
        // iron fences at z = +-32: posts every 2 units and a top rail
        b.color(0.1f, 0.1f, 0.12f).mat(4);
        // Posts run from -30 to 30 in steps of 2, giving 31 on each fence; the 60-long rails span
        // the same range.
        for (float fx = -30; fx <= 30; fx += 2) {
            b.box(new Matrix4f().translate(fx, 0.8f, 32).scale(0.06f, 1.6f, 0.06f));
            b.box(new Matrix4f().translate(fx, 0.8f, -32).scale(0.06f, 1.6f, 0.06f));
        }
        b.box(new Matrix4f().translate(0, 1.5f, 32).scale(60, 0.06f, 0.06f));
        b.box(new Matrix4f().translate(0, 1.5f, -32).scale(60, 0.06f, 0.06f));
        // trees + benches
        int done = 0;
        // Skips spots inside the 28 by 48 rectangle around the church, as well as spots that
        // blockedL reports.
        for (int n = 0; n < 400 && done < 24; n++) {
            float x = (r.nextFloat() - 0.5f) * 90f, z = (r.nextFloat() - 0.5f) * 90f;
            if ((java.lang.Math.abs(x) < 14 && java.lang.Math.abs(z) < 24) || blockedL(x, z, 2.5f)) {
                continue;
            }
            tree(b, x, z, 1.0f + r.nextFloat() * 0.5f, r);
            done++;
        }
        for (int i = 0; i < 6; i++) {
            // Six benches at x = -12, -7.2, …, 12 along z = 27, turned by π.
            bench(b, -12 + i * 4.8f, 27, (float) java.lang.Math.PI);
        }
        mapRect(0, 0, 0, 14, 26, 2);
    }

    // ---- the market: four rows of stalls with awnings, goods and lamps, plus a kiosk --------

    private void marketBlock(Gl.Builder b, float ox, float oz, Random r) {
        origin(ox, oz);
        float[][] awnings = {{0.80f, 0.10f, 0.12f}, {0.10f, 0.45f, 0.20f}, {0.15f, 0.25f, 0.70f}, {0.85f, 0.60f, 0.10f}};
        // Nine stalls per row at x = -36 to 36 in steps of 9; the rows sit at z = -30, -12, 6 and
        // 24.
        for (int row = 0; row < 4; row++) {
            for (int i = 0; i < 9; i++) {
                float x = -36 + i * 9, z = -30 + row * 18;
                // (row + i) % 4 shifts the palette by one per row, so neighbouring stalls differ
                // in colour along both axes.
                float[] aw = awnings[(row + i) % 4];
                b.em(0).color(0.50f, 0.45f, 0.40f).mat(5).box(new Matrix4f().translate(x, 1.2f, z).scale(6, 2.4f, 3)); // stall counter
                b.color(aw[0], aw[1], aw[2]).mat(5).box(new Matrix4f().translate(x, 2.7f, z + 1.2f).rotateX(-0.35f).scale(6.4f, 0.08f, 2.4f)); // awning
                b.color(0.86f, 0.90f, 1.0f).mat(1).box(new Matrix4f().translate(x, 2.85f, z + 1.2f).rotateX(-0.35f).scale(6.3f, 0.06f, 2.3f)); // pale layer over the awning
                // z + 1.52 places the panel just beyond the counter's half-depth of 1.5.
                b.color(1.0f, 0.7f, 0.35f).em(2.5f).mat(0).box(new Matrix4f().translate(x, 1.3f, 1.52f + z).scale(5, 1.2f, 0.04f)); // lit front panel
                // goods on the counter (mixed colours)
                for (int k = 0; k < 6; k++) {
                    // Each stall draws 18 values from r, so changing the goods count shifts every
                    // later random draw in this build.
                    b.color(0.5f + r.nextFloat() * 0.5f, 0.2f + r.nextFloat() * 0.6f, 0.0f + r.nextFloat() * 0.3f).em(0.4f).mat(4).sphere(new Matrix4f().translate(x - 2.2f + k * 0.85f, 1.0f, z + 1.9f).scale(0.25f), 8, 6);
                }
                b.em(0);
                // The collision box is 0.1 larger than the counter's half-extents of 3 by 1.5.
                addBox(new float[]{x, z, 0, 3.1f, 1.6f});
                // Only i = 1, 4 and 7 get a light, which is three per row and twelve in total.
                if (i % 3 == 1) {
                    addLight(new float[]{x, 2.3f, z + 2.6f, 1.0f, 0.65f, 0.35f, 7.0f, 9.0f});
                }
            }
        }
        kioskBuild(b, 40, -44); // the kiosk at the corner
        floppaAreas.add(new float[]{ox - 40, oz - 40, ox + 40, oz + 40, 0});
    }

    // ---- the Volga: embankment, river and ice, parapet with stairways, lamps, bridge -------

    private void volga(Gl.Builder b, Random rnd) {
        // the embankment wall
        b.em(0).color(0.42f, 0.40f, 0.42f).mat(5).box(new Matrix4f().translate(0, -1.3f, 291.5f).scale(1400f, 2.6f, 1.2f));
        // the river surface
        b.color(0.36f, 0.42f, 0.55f).mat(4).box(new Matrix4f().translate(0, -2.52f, 690f).scale(1600f, 0.05f, 800f));
        for (int floe = 0; floe < 260; floe++) { // drifting ice floes
            // The 260 floes spread over x ±450 and z 296 to 796.
            float ix = (rnd.nextFloat() - 0.5f) * 900f, iz = 296f + rnd.nextFloat() * 500;
            b.color(0.86f, 0.9f, 1.0f).mat(1).sphere(new Matrix4f().translate(ix, -2.55f, iz).scale(3 + rnd.nextFloat() * 9, 0.18f, 2 + rnd.nextFloat() * 6), 12, 6);
        }
        // the parapet along the bank, interrupted at the five stairways
        float[] stairXs = {-100f, 0f, 100f, 210f, -210f};
        // Segments are 3 long and start at -600 + 3k. A segment is skipped when its start lies
        // within 3 of a stairway x.
        for (float rx = -600; rx < 600; rx += 3) {
            boolean stair = false;
            for (float sx : stairXs) {
                if (java.lang.Math.abs(rx - sx) < 3f) {
                    stair = true;
                }
            }
            if (!stair) {
                b.color(0.5f, 0.48f, 0.5f).mat(5).box(new Matrix4f().translate(rx + 1.5f, 0.5f, 290.6f).scale(3, 1, 0.5f));
                b.color(0.86f, 0.9f, 1.0f).mat(1).box(new Matrix4f().translate(rx + 1.5f, 1.05f, 290.6f).scale(3, 0.1f, 0.55f));
            }
        }
        // steps down to the water at each gap
        for (float stairX : stairXs) {
            for (int step = 0; step < 8; step++) {
                b.color(0.5f, 0.48f, 0.5f).mat(5).box(new Matrix4f().translate(stairX, -step * 0.32f - 0.15f, 290.4f + step * 0.38f).scale(5.6f, 0.3f, 0.4f));
            }
        }
        // collision: the parapet segments between the stairways
        Arrays.sort(stairXs);
        float segStart = -600f;
        for (float sx : stairXs) {
            addBox(new float[]{(segStart + sx - 3) / 2f, 290.6f, 0, (sx - 3 - segStart) / 2f, 0.4f});
            segStart = sx + 3;
        }
        // Closes the run from 213 to 600, giving centre 406.5 and half-length 193.5.
        addBox(new float[]{(segStart + 600f) / 2f, 290.6f, 0, (600f - segStart) / 2f, 0.4f});
        // lampposts along the bank
        for (float lampX = -500f; lampX <= 500f; lampX += 20) {
            b.color(0.10f, 0.10f, 0.12f).mat(4).cyl(new Matrix4f().translate(lampX, 0, 288.8f), 0.08f, 0.06f, 4.2f, 8, false);
            b.color(1.0f, 0.7f, 0.42f).em(7).mat(0).sphere(new Matrix4f().translate(lampX, 4.3f, 288.8f).scale(0.28f), 10, 8);
            b.em(0);
            addCircle(new float[]{lampX, 288.8f, 0.15f});
            // The cast applies before the division, and Java's remainder keeps the sign. For -500,
            // -25 % 3 is -1, so no light; lights fall at -480, -420, …, 480, which is 17 lights.
            if ((int) lampX / 20 % 3 == 0) {
                addLight(new float[]{lampX, 4.0f, 288.8f, 1.0f, 0.7f, 0.42f, 10.0f, 15.0f});
            } // every third lamp casts light
        }
        // the bridge deck across the river at x = 60
        b.color(0.35f, 0.35f, 0.38f).mat(5).box(new Matrix4f().translate(60, 10, 990).scale(16, 1.6f, 1400));
        // piers under the deck
        for (float pz = 330f; pz < 1690f; pz += 70f) {
            b.color(0.4f, 0.4f, 0.42f).mat(5).box(new Matrix4f().translate(60, 3.5f, pz).scale(10, 13, 4));
            addBox(new float[]{60, pz, 0, 5.2f, 2.2f});
        }
        // lamps on both edges of the deck
        for (float lz = 300f; lz < 1690f; lz += 24f) {
            for (int side = -1; side <= 1; side += 2) {
                float lx = side * 7.5f + 60f;
                b.color(0.15f, 0.15f, 0.17f).mat(4).cyl(new Matrix4f().translate(lx, 10.8f, lz), 0.1f, 0.08f, 6.0f, 6, false);
                b.color(1.0f, 0.6f, 0.25f).em(9).mat(0).sphere(new Matrix4f().translate(lx, 16.9f, lz).scale(0.35f), 8, 6);
                b.em(0);
            }
        }
        // railings along both edges of the deck
        b.color(0.25f, 0.25f, 0.28f).mat(4);
        for (int side = -1; side <= 1; side += 2) {
            // x = 52.1 and 67.9 keep the railings just inside the deck's half-width of 8.
            b.box(new Matrix4f().translate(side * 7.9f + 60f, 11.3f, 990).scale(0.15f, 1.0f, 1400));
        }
    }
}
