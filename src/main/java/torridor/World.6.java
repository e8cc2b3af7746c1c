/*
 * Builds the static meshes for a scene: a five-level stairwell near z 2600, a lift cabin, a lift
 * door and a heightfield terrain grid. Each build method sets colour, material and emission state
 * on a Gl.Builder, emits shapes through transform matrices and stores the built mesh in a field.
 * That state carries over between calls, so each emissive piece is followed by an em(0) reset.
 * buildStairwell also adds one light per level to lightsStair and draws from the given Random, so
 * the same seed gives the same doors and posters.
 */
package torridor;

import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    Gl.Mesh terrain;

    Gl.Mesh stairMesh;
    Gl.Mesh cabinMesh;
    Gl.Mesh liftDoorMesh;
    /**
     * Each entry holds eight floats: a position (x, y, z), an RGB colour, then two further values.
     * buildStairwell adds one entry per level.
     */
    final ArrayList<float[]> lightsStair = new ArrayList<>();

    private void buildStairwell(Random rng) {
        final float FW = 3.0f;
        final float FLOOR_H = 3.0f;
        final float SZ = 2600.0f;

        Gl.Builder b = new Gl.Builder();

        // S moves each level's origin to height baseY and z = SZ, so the coordinates below are
        // local to the level; for example, LVL 3 sits at baseY 9.
        for (int LVL = 0; LVL < 5; LVL++) {
            final float baseY = LVL * FLOOR_H;
            Matrix4f S = new Matrix4f().translate(0, baseY, SZ);

            // Emission is cleared first because it carries over from earlier calls; the floor slab
            // and the ceiling slab are both 6 wide, covering the half-width FW of 3.
            b.em(0).color(0.42f, 0.32f, 0.26f).mat(5).box(new Matrix4f(S).translate(0, -0.05f, 0).scale(FW * 2, 0.1f, FW * 2));
            b.color(0.85f, 0.85f, 0.82f).mat(5).box(new Matrix4f(S).translate(0, 2.95f, 0).scale(FW * 2, 0.1f, FW * 2));

            float[][] walls = {
                {0, -FW, 6, 0.1f}, {0, FW, 6, 0.1f},
                {-FW, 0, 0.1f, 6}, {FW, 0, 0.1f, 6}
            };
            for (float[] wl : walls) {
                // The back wall is built as two halves centred at ±1.85 and 2.3 wide, which leaves
                // an opening from x -0.7 to 0.7 for the doorway framed below.
                if (wl[1] == -FW) {
                    // Every wall is two bands 1.5 high: a dark lower panel centred at 0.75 and a
                    // light upper band centred at 2.25.
                    float wh = FLOOR_H * 0.5f;
                    for (int sd = -1; sd <= 1; sd += 2) {
                        b.color(0.18f, 0.38f, 0.32f).mat(4).box(new Matrix4f(S).translate(sd * 1.85f, 0.75f, -FW).scale(2.3f, wh, 0.1f));
                        b.color(0.82f, 0.82f, 0.78f).mat(5).box(new Matrix4f(S).translate(sd * 1.85f, 2.25f, -FW).scale(2.3f, wh, 0.1f));
                    }
                    // Still uses the light band colour; fills the space above the opening.
                    b.box(new Matrix4f(S).translate(0, 2.6f, -FW).scale(1.4f, 0.8f, 0.1f));
                } else {
                    float wh = FLOOR_H * 0.5f;
                    b.color(0.18f, 0.38f, 0.32f).mat(4).box(new Matrix4f(S).translate(wl[0], 0.75f, wl[1]).scale(wl[2], wh, wl[3]));
                    b.color(0.82f, 0.82f, 0.78f).mat(5).box(new Matrix4f(S).translate(wl[0], 2.25f, wl[1]).scale(wl[2], wh, wl[3]));
                }
            }
            // The frame posts at ±0.72 border the ±0.7 opening and sit just in front of the back
            // wall at z -3.
            b.color(0.25f, 0.2f, 0.18f).mat(4);
            b.box(new Matrix4f(S).translate(-0.72f, 1.1f, -2.94f).scale(0.12f, 2.2f, 0.1f));
            b.box(new Matrix4f(S).translate(0.72f, 1.1f, -2.94f).scale(0.12f, 2.2f, 0.1f));
            b.box(new Matrix4f(S).translate(0, 2.24f, -2.94f).scale(1.56f, 0.1f, 0.1f));
            b.color(0.2f, 0.2f, 0.2f).mat(4).box(new Matrix4f(S).translate(1.0f, 1.2f, -2.93f).scale(0.12f, 0.2f, 0.04f));
            // A small emissive sphere on the plate beside the doorway; the next line clears
            // emission so later shapes do not glow.
            b.color(1.0f, 0.25f, 0.15f).em(4).mat(0).sphere(new Matrix4f(S).translate(1.0f, 1.2f, -2.9f).scale(0.03f), 6, 4);
            b.em(0);
            // The sign above the doorway shows atlas tile LVL, so levels 0 to 4 get tiles 0 to 4.
            b.tquad(new Matrix4f(S).translate(0, 2.5f, -2.93f).scale(0.5f, 0.25f, 1.0f), Atlas.tile(LVL), 0.3f);

            // One door per side wall; rotateY(-sd·π/2) turns each door toward the room. Each door
            // draws two booleans, for colour and material, so the order of the rng calls fixes the
            // result for a given seed.
            for (int sd = -1; sd <= 1; sd += 2) {
                float dx2 = sd * 2.94f;
                Matrix4f D = new Matrix4f(S).translate(dx2, 0, 0.5f).rotateY(-sd * 1.5708f);
                float[] dc = rng.nextBoolean()
                        ? new float[]{0.30f, 0.16f, 0.10f}
                        : new float[]{0.15f, 0.15f, 0.17f};
                b.color(dc[0], dc[1], dc[2]).mat(rng.nextBoolean() ? 3 : 4)
                        .box(new Matrix4f(D).translate(0, 1.05f, 0).scale(0.95f, 2.1f, 0.06f));
                b.color(0.8f, 0.7f, 0.3f).mat(4).sphere(new Matrix4f(D).translate(0.35f, 1.0f, 0.05f).scale(0.035f), 8, 6);
                b.color(0.9f, 0.9f, 0.85f).mat(5).box(new Matrix4f(D).translate(0.6f, 1.5f, 0.03f).scale(0.06f, 0.08f, 0.02f));
                if (LVL == 4 && sd < 0)
                    b.tquad(new Matrix4f(D).translate(0, 1.85f, 0.04f).scale(0.3f, 0.15f, 1.0f), Atlas.tile(5), 0.2f);
            }

            // Step st is 0.17·(st+1) high and placed at z -0.2+0.3·st; the +0.0f and -2.4f+2.4f
            // terms cancel.
            for (int st = 0; st < 9; st++) {
                float steph = 0.17f * (st + 1);
                float sz = -0.2f + st * 0.3f;
                b.color(0.5f, 0.48f, 0.46f).mat(5)
                        .box(new Matrix4f(S).translate(2.2f, steph - 0.085f + 0.0f, sz - 2.4f + 2.4f).scale(1.4f, steph, 0.3f));
            }
            b.color(0.2f, 0.12f, 0.08f).mat(3)
                    .box(new Matrix4f(S).translate(1.45f, 1.2f, 1.0f).rotateX(-0.5f).scale(0.06f, 0.06f, 3.0f));

            // Levels 1 to 4 get a dark emissive panel on the front wall; level 0 gets a door there
            // instead, below.
            if (LVL > 0) {
                b.color(0.08f, 0.1f, 0.2f).em(0.6f).mat(0)
                        .box(new Matrix4f(S).translate(0, 1.6f, 2.94f).scale(1.2f, 1.1f, 0.04f));
            }
            b.em(0);

            // The light entry added after this sphere uses the same x and z, with y 0.15 below the
            // sphere's centre.
            b.color(1.0f, 0.85f, 0.6f).em(8).mat(0).sphere(new Matrix4f(S).translate(0, 2.75f, 0.5f).scale(0.07f, 0.09f, 0.07f), 8, 6);
            b.em(0);
            lightsStair.add(new float[]{0, baseY + 2.6f, SZ + 0.5f, 1.0f, 0.8f, 0.55f, 5.0f, 7.0f});

            for (int p = 0; p < 4; p++) {
                // Poster tiles run through 8 to 16; for example, LVL 2 and p 3 give 8 + 11 % 9 =
                // tile 10.
                int tile = 8 + ((LVL * 4 + p) % 9);
                // Both random draws happen for every poster, even when px goes unused, so the
                // random sequence does not depend on the wall.
                float px = -2.0f + rng.nextFloat() * 3.4f;
                float py = 0.9f + rng.nextFloat() * 1.2f;
                // 0 selects the left wall, 1 the front wall and 2 the right wall.
                int wall = (LVL + p) % 3;
                Matrix4f P = wall == 0
                        ? new Matrix4f(S).translate(-2.94f, py, -1.8f + p * 0.3f).rotateY(1.5708f)
                        : wall == 1
                        ? new Matrix4f(S).translate(px * 0.5f, py, 2.94f).rotateY(3.1415927f)
                        : new Matrix4f(S).translate(2.94f, py, -2.2f + p * 0.25f).rotateY(-1.5708f);
                b.tquad(new Matrix4f(P).scale(1.3f, 0.65f, 1.0f), Atlas.tile(tile), 0.04f);
            }

            if (LVL == 0) {
                b.color(0.15f, 0.35f, 0.2f).mat(4).box(new Matrix4f(S).translate(-2.8f, 1.4f, -1.5f).scale(0.3f, 0.8f, 1.6f));
                b.color(0.85f, 0.85f, 0.85f).mat(4);
                for (int r = 0; r < 8; r++) {
                    // Places eight small boxes in two rows (rr) of four columns (cc), 0.4 apart.
                    int rr = r / 4, cc = r % 4;
                    b.box(new Matrix4f(S).translate(-2.64f, 1.15f + rr * 0.4f, -2.1f + cc * 0.4f).scale(0.02f, 0.05f, 0.25f));
                }
                b.color(0.25f, 0.1f, 0.08f).mat(4).box(new Matrix4f(S).translate(0, 1.1f, 2.94f).scale(1.2f, 2.2f, 0.06f));
                b.color(0.9f, 0.9f, 0.88f).mat(4);
                for (int c = 0; c < 8; c++)
                    b.box(new Matrix4f(S).translate(-1.4f + c * 0.12f, 0.5f, 2.85f).scale(0.08f, 0.6f, 0.08f));
            }
        }

        // Three boxes 15 high, centred at y 7.5, span all five levels. They enclose x ±1.15
        // between z 2595.4 and 2597.0, the strip behind each level's back-wall doorway.
        b.color(0.1f, 0.1f, 0.1f).mat(5);
        b.box(new Matrix4f().translate(0, 7.5f, 2595.4f).scale(2.4f, 15.0f, 0.1f));
        b.box(new Matrix4f().translate(-1.15f, 7.5f, 2596.2f).scale(0.1f, 15.0f, 1.6f));
        b.box(new Matrix4f().translate(1.15f, 7.5f, 2596.2f).scale(0.1f, 15.0f, 1.6f));
        stairMesh = b.build();

        // The cabin is built around the origin in its own mesh: 1.5 by 1.3 by 2.3, with walls at
        // the back and sides but none on the +z side.
        Gl.Builder lb = new Gl.Builder();
        lb.em(0).color(0.2f, 0.18f, 0.17f).mat(5).box(new Matrix4f().translate(0, 0.02f, 0).scale(1.5f, 0.04f, 1.3f));
        lb.color(0.45f, 0.28f, 0.15f).mat(3);
        lb.box(new Matrix4f().translate(0, 1.15f, -0.65f).scale(1.5f, 2.3f, 0.04f));
        lb.box(new Matrix4f().translate(-0.75f, 1.15f, 0).scale(0.04f, 2.3f, 1.3f));
        lb.box(new Matrix4f().translate(0.75f, 1.15f, 0).scale(0.04f, 2.3f, 1.3f));
        lb.color(0.85f, 0.85f, 0.8f).mat(5).box(new Matrix4f().translate(0, 2.3f, 0).scale(1.5f, 0.04f, 1.3f));
        lb.color(1.0f, 0.9f, 0.7f).em(4).mat(0).box(new Matrix4f().translate(0, 2.27f, 0).scale(0.6f, 0.02f, 0.3f));
        lb.em(0).color(0.75f, 0.75f, 0.75f).mat(4).box(new Matrix4f().translate(0.73f, 1.25f, 0.35f).scale(0.02f, 0.6f, 0.22f));
        // Six buttons made from cylinders turned 90° about Z, stacked 0.08 apart up the side wall.
        for (int bt = 0; bt < 6; bt++)
            lb.color(0.2f, 0.2f, 0.2f).mat(4).cyl(new Matrix4f().translate(0.72f, 1.05f + bt * 0.08f, 0.35f).rotateZ(1.5708f), 0.025f, 0.025f, 0.02f, 10, true);
        lb.tquad(new Matrix4f().translate(0, 1.4f, -0.62f).scale(0.8f, 0.4f, 1.0f), Atlas.tile(10), 0.05f);
        cabinMesh = lb.build();

        Gl.Builder db = new Gl.Builder();
        db.em(0).color(0.42f, 0.30f, 0.20f).mat(4).box(new Matrix4f().translate(0, 1.07f, 0).scale(0.6f, 2.14f, 0.04f));
        liftDoorMesh = db.build();
    }

    private void buildTerrain() {
        // S cells per side give (S+1)² = 103,041 vertices covering -640 to 640 in steps of 4.
        final int S = 320;
        Gl.Builder b = new Gl.Builder().color(0.86f, 0.90f, 1.0f).mat(1.0f).xf(new Matrix4f());
        float half = 640.0f;
        float st = 1280.0f / S;
        for (int j = 0; j <= S; j++) {
            for (int i = 0; i <= S; i++) {
                float x = -half + i * st;
                float z = -half + j * st;
                // Central differences 0.2 either side: the 0.4 in y equals the sample spacing, so
                // n points along (-dh/dx, 1, -dh/dz).
                float hL = height(x - 0.2f, z), hR = height(x + 0.2f, z);
                float hD = height(x, z - 0.2f), hU = height(x, z + 0.2f);
                Vector3f n = new Vector3f(-(hR - hL), 0.4f, -(hU - hD)).normalize();
                b.vert(x, height(x, z), z, n.x, n.y, n.z);
            }
        }
        for (int j = 0; j < S; j++)
            for (int i = 0; i < S; i++) {
                // Vertices go in row by row, so v1 is the next row and v2 the next column; for j =
                // i = 0, the indices are 0, 321, 1 and 322.
                int v0 = j * (S + 1) + i, v1 = v0 + (S + 1), v2 = v0 + 1, v3 = v1 + 1;
                b.tri(v0, v1, v2);
                b.tri(v2, v1, v3);
            }
        terrain = b.build();
    }

}
