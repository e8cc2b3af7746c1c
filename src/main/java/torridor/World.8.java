/*
 * Builds a grid of roads and one playground by sending shape calls to a Gl.Builder, and records
 * colliders, lights and animated props as it goes. roads() lays full-length strips along every XS
 * and ZS line. roadSegment() then fills each stretch between crossings with dashes, curbs, lamps,
 * flattened spheres and cars, and calls streetLamp() for each lamp. playground() and bench() place
 * props around the local origin. Entries stored in lightsOut, swings, slides and carousels have ox
 * and oz added, but coordinates passed to the add* calls stay unshifted, so ox and oz must be set
 * before building.
 */
package torridor;

import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    /**
     * Road centre lines along x. Neighbours are 110 apart, except the middle pair at 94. Roads are
     * 8 wide, so each crossing spans its coordinate ±4.
     */
    static final float[] XS = {-487f, -377f, -267f, -157f, -47f, 47f, 157f, 267f, 377f, 487f};
    /**
     * Road centre lines along z, using the same spacing pattern and width as XS.
     */
    static final float[] ZS = {-485f, -375f, -265f, -155f, -45f, 45f, 155f, 265f};

    /**
     * Added to the positions stored in lightsOut, swings, slides and carousels, but not to those
     * passed to addBox, addCircle or addLight.
     */
    float ox, oz;

    final ArrayList<float[]> swings = new ArrayList<>();
    final ArrayList<float[]> slides = new ArrayList<>();
    final ArrayList<float[]> carousels = new ArrayList<>();

    /**
     * Each entry is {x, y, z, r, g, b, 15, 18}, with x and z already shifted by ox and oz; only
     * streetLamp adds entries.
     */
    final ArrayList<float[]> lightsOut = new ArrayList<>();

    /**
     * Draws the bench in a frame at (x,z) rotated by rot about y: side frames at ±0.7, three seat
     * slats and two back slats. Its collider half-length of 0.90 slightly exceeds half the 1.7
     * slat length.
     */
    void bench(Gl.Builder b, float x, float z, float rot) {
        Matrix4f m = new Matrix4f().translate(x, 0, z).rotateY(rot);
        b.em(0).color(0.18f, 0.18f, 0.2f).mat(4);
        for (int side = -1; side <= 1; side += 2) {
            // Every part copies m, so offsets never accumulate across iterations.
            b.box(new Matrix4f(m).translate(side * 0.7f, 0.22f, 0f).scale(0.06f, 0.44f, 0.45f));
            b.box(new Matrix4f(m).translate(side * 0.7f, 0.65f, -0.2f).scale(0.06f, 0.45f, 0.05f));
        }
        b.color(0.35f, 0.2f, 0.12f).mat(3);
        for (int i = 0; i < 3; i++)
            b.box(new Matrix4f(m).translate(0, 0.45f, -0.15f + i * 0.15f).scale(1.7f, 0.04f, 0.12f));
        for (int i = 0; i < 2; i++)
            b.box(new Matrix4f(m).translate(0, 0.65f + i * 0.17f, -0.22f).scale(1.7f, 0.12f, 0.04f));
        b.color(0.86f, 0.9f, 1f).mat(1).box(new Matrix4f(m).translate(0.25f, 0.50f, 0).scale(1.0f, 0.06f, 0.42f));
        b.box(new Matrix4f(m).translate(0, 0.92f, -0.22f).scale(1.7f, 0.05f, 0.07f));
        addBox(new float[]{x, z, rot, 0.90f, 0.3f});
        addBench(new float[]{x, z, rot});
    }

    private void roads(Gl.Builder b) {
        float x0 = XS[0] - 4, x1 = XS[XS.length - 1] + 4;
        float z0 = ZS[0] - 4, z1 = ZS[ZS.length - 1] + 4;
        b.em(0).color(0.05f, 0.05f, 0.06f).mat(6);
        for (float z : ZS)
            b.box(new Matrix4f().translate((x0 + x1) / 2, 0.02f, z).scale(x1 - x0, 0.04f, 8f));
        for (float x : XS)
            b.box(new Matrix4f().translate(x, 0.021f, (z0 + z1) / 2).scale(8f, 0.04f, z1 - z0));
        // Segments run from one crossing's edge to the next. For example, XS[0]=-487 and
        // XS[1]=-377 give ax=-483 and bx=-381, a segment 102 long.
        for (int i = 0; i < ZS.length; i++) {
            for (int j = 0; j < XS.length - 1; j++)
                roadSegment(b, XS[j] + 4, ZS[i], XS[j + 1] - 4, ZS[i], true);
        }
        for (int j = 0; j < XS.length; j++) {
            for (int i = 0; i < ZS.length - 1; i++)
                roadSegment(b, XS[j], ZS[i] + 4, XS[j], ZS[i + 1] - 4, false);
        }
        b.color(0.9f, 0.9f, 0.88f).mat(5);
        float lineZ = 45;
        // Seven 0.5-wide stripes at 1.0 spacing, centred on x=8 and x=110, laid across the road
        // line at ZS[5]=45.
        for (float ax : new float[]{8f, 110f})
            for (int m = 0; m < 7; m++)
                b.box(new Matrix4f().translate(ax - 3 + m * 1.0f, 0.046f, lineZ).scale(0.5f, 0.01f, 6.5f));
        // The pole stands at z=40.4, 0.6 outside the road edge at 41. Its two spheres sit 0.16 in
        // front of it, at heights 3.05 and 3.55.
        float px = 2.8f, pz = 40.4f;
        b.color(0.1f, 0.1f, 0.1f).mat(4).cyl(new Matrix4f().translate(px, 0, pz), 0.07f, 0.07f, 3.0f, 8, true);
        b.box(new Matrix4f().translate(px, 3.3f, pz).scale(0.35f, 0.9f, 0.3f));
        b.color(0.2f, 1f, 0.4f).em(6).mat(0).sphere(new Matrix4f().translate(px, 3.05f, 40.56f).scale(0.1f), 8, 6);
        b.color(0.3f, 0.05f, 0.05f).em(0.2f).sphere(new Matrix4f().translate(px, 3.55f, 40.56f).scale(0.1f), 8, 6);
        b.em(0);
        addCircle(new float[]{px, pz, 0.15f});
    }

    /**
     * Only the coordinate along the axis chosen by horiz enters len, so callers must pass equal
     * perpendicular coordinates and the larger value as the end.
     */
    private void roadSegment(Gl.Builder b, float ax, float az, float bx, float bz, boolean horiz) {
        float len = horiz ? (bx - ax) : (bz - az);
        b.em(0).color(0.75f, 0.75f, 0.72f).mat(5);
        // Dashes 2 long every 4 units, stopping 2 short of the end; a 102-long segment gets 25.
        for (float t = 2; t < len - 2; t += 4)
            if (horiz)
                b.box(new Matrix4f().translate(ax + t, 0.045f, az).scale(2.0f, 0.01f, 0.15f));
            else
                b.box(new Matrix4f().translate(ax, 0.045f, az + t).scale(0.15f, 0.01f, 2.0f));
        b.color(0.55f, 0.55f, 0.56f).mat(5);
        for (int s = -1; s <= 1; s += 2) {
            if (horiz)
                b.box(new Matrix4f().translate(ax + len / 2, 0.08f, az + s * 8f / 2).scale(len, 0.16f, 0.2f));
            else
                b.box(new Matrix4f().translate(ax + s * 8f / 2, 0.08f, az + len / 2).scale(0.2f, 0.16f, len));
        }
        // One lamp per whole 22 units: 102 gives 4 lamps, at t = 12.75, 38.25, 63.75 and 89.25.
        // They alternate sides 5.2 out, just past the curb at 4. A segment shorter than 22 gets no
        // lamps.
        int lamps = (int) (len / 22);
        for (int k = 0; k < lamps; k++) {
            float t = (k + 0.5f) * len / lamps;
            int side = (k % 2 == 0) ? 1 : -1;
            float lx = horiz ? ax + t : ax + side * 5.2f;
            float lz = horiz ? az + side * 5.2f : az + t;
            // The facing angle turns the arm, which runs along local +z, back over the road. For a
            // horiz segment with side +1, PI maps +z to -z, toward az.
            if (!blocked(lx, lz, 0.60f))
                streetLamp(b, lx, lz, horiz ? (side > 0 ? (float) Math.PI : 0f) : (side > 0 ? -(float) Math.PI / 2 : (float) Math.PI / 2));
        }
        // Seeding from the segment start makes every build place the same shapes and cars. Both
        // loops below draw from this generator, so changing the first loop's draws moves every
        // car.
        Random lr = new Random((long) (ax * 31 + az * 17));
        // detail is lowered to 1 only for the flattened spheres and restored before the cars are
        // drawn.
        int savedD = b.detail;
        b.detail = 1;
        for (int s = -1; s <= 1; s += 2) {
            // Steps are 5 to 8 long and a quarter of positions are skipped. Shapes sit 3.55 from
            // the centre, inside the curbs, and are 4 to 8 wide and 0.22 to 0.47 tall.
            for (float t = 3; t < len - 3; t += 5 + lr.nextFloat() * 3) {
                if (lr.nextFloat() < 0.25f) continue;
                float lx = horiz ? ax + t : ax + s * 3.55f;
                float lz = horiz ? az + s * 3.55f : az + t;
                float bw = 4 + lr.nextFloat() * 4;
                float bh = 0.22f + lr.nextFloat() * 0.25f;
                b.color(0.79980004f, 0.837f, 0.95f).mat(1).em(0)
                 .sphere(new Matrix4f().translate(lx, 0.02f, lz)
                     .rotateY(horiz ? 0f : (float) Math.PI / 2)
                     .scale(bw / 2, bh, 0.55f), 8, 4);
            }
        }
        b.detail = savedD;
        int[] carc = {0xE8E4D8, 0x8B1C1C, 0x2B4F86, 0x4B2A5E, 0xC9B27A,
                       0x2F6B3C, 0xD0D0D0, 0x6B6B6B, 0x1A1A1A};
        // Car slots start 12 in, step 26 to 56, and 45% of them are skipped. A car sits 2.9 off
        // centre on a random side, and a slot that blocked() rejects at radius 1.8 draws nothing.
        for (float t = 12; t < len - 12; t += 26 + lr.nextFloat() * 30) {
            if (lr.nextFloat() < 0.45f) continue;
            int side = lr.nextBoolean() ? 1 : -1;
            float lx = horiz ? ax + t : ax + side * 2.9f;
            float lz = horiz ? az + side * 2.9f : az + t;
            if (blocked(lx, lz, 1.8f)) continue;
            float rot = horiz ? (side > 0 ? -(float) Math.PI / 2 : (float) Math.PI / 2)
                              : (side > 0 ? (float) Math.PI : 0f);
            // The ±0.03 radian wobble tilts only the drawn car; the collider uses rot plus PI/2.
            float lane = (lr.nextFloat() - 0.5f) * 0.06f;
            car(b, new Matrix4f().translate(lx, 0, lz).rotateY(rot + lane),
                carc[lr.nextInt(carc.length)], true, false);
            addBox(new float[]{lx, lz, rot + (float) Math.PI / 2, 2.15f, 0.90f});
        }
    }

    private void streetLamp(Gl.Builder b, float x, float z, float facing) {
        b.em(0).color(0.12f, 0.12f, 0.14f).mat(4);
        b.cyl(new Matrix4f().translate(x, 0, z), 0.09f, 0.06f, 6.5f, 8, false);
        // The head sits at 6.4 on the 6.5 pole. The arm is centred 0.9 along the head's local +z,
        // and the housing and glowing panel are at 1.8.
        Matrix4f head = new Matrix4f().translate(x, 6.4f, z).rotateY(facing);
        b.box(new Matrix4f(head).translate(0, 0, 0.9f).scale(0.08f, 0.08f, 1.8f));
        b.box(new Matrix4f(head).translate(0, -0.05f, 1.8f).scale(0.35f, 0.12f, 0.60f));
        b.color(1.0f, 0.55f, 0.18f).em(5.5f).mat(0).box(new Matrix4f(head).translate(0, -0.13f, 1.8f).scale(0.28f, 0.04f, 0.50f));
        b.em(0);
        addCircle(new float[]{x, z, 0.15f});
        // The light point lies 0.3 below the housing end and is mapped to grid space by the head
        // matrix, then shifted by ox and oz.
        Vector3f lp = new Matrix4f(head).transformPosition(new Vector3f(0, -0.3f, 1.8f));
        lightsOut.add(new float[]{lp.x + ox, lp.y, lp.z + oz, 1.0f, 0.55f, 0.20f, 15, 18});
    }

    private void playground(Gl.Builder b) {
        float px = -5.1f, pz = -3.0f;
        b.em(0).color(0.20f, 0.45f, 0.30f).mat(4);
        // Posts stand every 1.5 along z=±7 and x=±9, except where the coordinate is within 1.2 of
        // 0. That leaves a gap in the middle of each side: 0 is dropped and ±1.5 stay.
        for (float x = -9; x <= 9; x += 1.5f)
            for (int s = -1; s <= 1; s += 2)
                if (Math.abs(x) > 1.2f)
                    b.box(new Matrix4f().translate(x, 0.4f, s * 7f).scale(0.05f, 0.8f, 0.05f));
        for (float z = -7; z <= 7; z += 1.5f)
            for (int s = -1; s <= 1; s += 2)
                if (Math.abs(z) > 1.2f)
                    b.box(new Matrix4f().translate(s * 9f, 0.4f, z).scale(0.05f, 0.8f, 0.05f));
        // Rails follow the gaps. Centred at ±5.1 and 7.8 long, they span 1.2 to 9; the side rails
        // at ±4.1, 5.8 long, span 1.2 to 7. Colliders use half those lengths, 3.9 and 2.9.
        for (int s = -1; s <= 1; s += 2) {
            b.box(new Matrix4f().translate(px, 0.75f, s * 7f).scale(7.8f, 0.06f, 0.06f));
            b.box(new Matrix4f().translate(px + 10.2f, 0.75f, s * 7f).scale(7.8f, 0.06f, 0.06f));
            b.box(new Matrix4f().translate(s * 9f, 0.75f, -4.1f).scale(0.06f, 0.06f, 5.8f));
            b.box(new Matrix4f().translate(s * 9f, 0.75f, 4.1f).scale(0.06f, 0.06f, 5.8f));
            addBox(new float[]{px, s * 7f, 0, 3.9f, 0.10f});
            addBox(new float[]{px + 10.2f, s * 7f, 0, 3.9f, 0.10f});
            addBox(new float[]{s * 9f, -4.1f, 0, 0.10f, 2.9f});
            addBox(new float[]{s * 9f, 4.1f, 0, 0.10f, 2.9f});
        }
        b.color(0.75f, 0.12f, 0.10f).mat(4);
        for (int s = -1; s <= 1; s += 2) {
            // Legs stand at x=-6.2 and -2.8 and lean ±0.30 radians toward z=pz.
            for (int t = -1; t <= 1; t += 2)
                b.cyl(new Matrix4f().translate(-4.5f + s * 1.7f, 0, -3.0f + t * 0.75f).rotateX(-t * 0.30f), 0.05f, 0.05f, 2.48f, 8, false);
        }
        b.color(0.95f, 0.75f, 0.1f);
        b.cyl(new Matrix4f().translate(-6.2f, 2.38f, pz).rotateZ(-1.5708f), 0.06f, 0.06f, 3.4f, 8, true);
        // Swing entries at x -5.1 and -3.9, hanging from bar height 2.38, are shifted by ox and
        // oz; the two trailing values start at 0.
        for (int k = 0; k < 2; k++) swings.add(new float[]{px + k * 1.2f + ox, 2.38f, pz + oz, 0, 0});
        addCircle(new float[]{-6.1f, pz, 0.30f});
        addCircle(new float[]{-2.9f, pz, 0.30f});
        b.color(0.2f, 0.4f, 0.8f).mat(4);
        // Four posts on a unit square around (4.5,-2.5): k%2 selects x 4.0 or 5.0, and k/2 selects
        // z -3.0 or -2.0.
        for (int k = 0; k < 4; k++)
            b.cyl(new Matrix4f().translate(4.5f + (k % 2) * 1.0f - 0.5f, 0, -2.5f + (k / 2) * 1.0f - 0.5f), 0.05f, 0.05f, 2.4f, 8, false);
        b.color(0.95f, 0.75f, 0.1f).box(new Matrix4f().translate(4.5f, 1.5f, -2.5f).scale(1.1f, 0.08f, 1.1f));
        b.color(0.86f, 0.9f, 1f).mat(1).box(new Matrix4f().translate(4.5f, 1.56f, -2.5f).scale(1.05f, 0.06f, 1.05f));
        b.color(0.85f, 0.2f, 0.15f).mat(4)
            .box(new Matrix4f().translate(6.45f, 0.78f, -2.5f).rotateZ(-0.6f).scale(3.4f, 0.06f, 0.75f));
        b.color(0.86f, 0.9f, 1f).mat(1)
            .box(new Matrix4f().translate(6.45f, 0.83f, -2.5f).rotateZ(-0.6f).scale(3.3f, 0.04f, 0.60f));
        b.color(0.2f, 0.4f, 0.8f).mat(4);
        for (int k = 0; k < 6; k++)
            b.box(new Matrix4f().translate(3.7f, 0.25f + k * 0.25f, -2.5f).scale(0.06f, 0.05f, 0.9f));
        addBox(new float[]{5.4f, -2.5f, 0, 2.1f, 0.60f});
        slides.add(new float[]{4.85f + ox, 1.62f, -2.5f + oz, 8.1f + ox, 0.25f, -2.5f + oz, 3.2f + ox, -2.5f + oz});
        carousels.add(new float[]{ox, oz + 3f, 0, 0});
        addCircle(new float[]{0f, 3f, 1.35f});
        b.color(0.4f, 0.24f, 0.12f).mat(3);
        for (int s = -1; s <= 1; s += 2) {
            b.box(new Matrix4f().translate(-4.5f, 0.15f, 3.6f + s * 1.3f).scale(2.8f, 0.3f, 0.15f));
            b.box(new Matrix4f().translate(-4.5f + s * 1.3f, 0.15f, 3.6f).scale(0.15f, 0.3f, 2.8f));
        }
        b.color(0.86f, 0.9f, 1f).mat(1).sphere(new Matrix4f().translate(-4.5f, 0.1f, 3.6f).scale(1.25f, 0.28f, 1.25f), 16, 8);
        b.color(0.8f, 0.3f, 0.2f).mat(4).cyl(new Matrix4f().translate(-4.5f, 0, 3.6f), 0.05f, 0.05f, 1.8f, 8, false);
        b.color(0.9f, 0.4f, 0.2f).cyl(new Matrix4f().translate(-4.5f, 1.8f, 3.6f), 1.0f, 0.02f, 0.5f, 6, true);
        addBox(new float[]{-4.5f, 3.6f, 0f, 1.45f, 1.45f});
        b.color(0.9f, 0.6f, 0.1f).mat(4);
        for (int s = -1; s <= 1; s += 2) {
            // Traces a half ellipse about x=5, radius 1.6 in x and 1.8 in y, once for each rail at
            // z=3.5±0.6. The loop runs to 10, so i<10 limits it to ten segments. Rungs at i 1..9
            // are drawn only on the s=1 pass, so each appears once.
            for (int i = 0; i <= 10; i++) {
                float a0 = (float) Math.PI * i / 10, a1 = (float) Math.PI * (i + 1) / 10;
                if (i < 10) {
                    float x0 = 5f + (float) Math.cos(a0) * 1.6f, y0 = (float) Math.sin(a0) * 1.8f;
                    float x1 = 5f + (float) Math.cos(a1) * 1.6f, y1 = (float) Math.sin(a1) * 1.8f;
                    // Each box is centred between consecutive points and rotated by their atan2
                    // angle. It is lengthened by 0.03 so the joints overlap. For i=0 the segment
                    // runs from (6.6,0) to about (6.52,0.56), about 0.56 long.
                    float len = (float) Math.hypot(x1 - x0, y1 - y0), ang = (float) Math.atan2(y1 - y0, x1 - x0);
                    b.box(new Matrix4f().translate((x0 + x1) / 2, (y0 + y1) / 2, 3.5f + s * 0.6f).rotateZ(ang).scale(len + 0.03f, 0.06f, 0.06f));
                }
                if (s == 1 && i > 0 && i < 10)
                    b.box(new Matrix4f().translate(5f + (float) Math.cos(a0) * 1.6f, (float) Math.sin(a0) * 1.8f, 3.5f).scale(0.04f, 0.04f, 1.2f));
            }
        }
        addBox(new float[]{5.0f, 3.5f, 0, 1.70f, 0.70f});
        for (int s = -1; s <= 1; s += 2) {
            // Lamps stand at opposite corners, (7.5,-5.5) and (-7.5,5.5). Their lights go to
            // addLight unshifted.
            float lx = s * 7.5f, lz = -s * 5.5f;
            b.color(0.10f, 0.10f, 0.12f).mat(4).cyl(new Matrix4f().translate(lx, 0, lz), 0.07f, 0.05f, 3.5f, 8, false);
            b.color(1.0f, 0.78f, 0.55f).em(7).mat(0).sphere(new Matrix4f().translate(lx, 3.6f, lz).scale(0.25f), 14, 10);
            b.em(0).color(0.86f, 0.9f, 1f).mat(1).sphere(new Matrix4f().translate(lx, 3.8f, lz).scale(0.2f, 0.06f, 0.2f), 10, 6);
            addLight(new float[]{lx, 3.4f, lz, 1.0f, 0.72f, 0.45f, 7, 12});
            addCircle(new float[]{lx, lz, 0.15f});
        }
        bench(b, -7.5f, 1.5f, 1.5708f);
        bench(b, 7.5f, -1.5f, -1.5708f);
        bench(b, 2.0f, -6.2f, 0f);
    }

    private void tree(Gl.Builder b, float wx, float wz, float h, Random rnd) {
        // The road test uses coordinates shifted by ox and oz, while addTree and addCircle get
        // unshifted ones. Returning before any rnd draw means a rejected tree does not alter later
        // trees' draws. The collider radius is 30% of h.
        if (onRoad(ox + wx, oz + wz, 2.5f)) return;
        addTree(wx, wz, h, rnd.nextFloat() * 6.0f, rnd.nextInt(8));
        addCircle(new float[]{wx, wz, h * 0.30f});
    }
}
