/*
 * Builds part of the static scene geometry with the passed builder: a seeded ring and strip of
 * dark skyline towers with randomly lit windows, and a furnished apartment interior with its own
 * lights. Tower placement takes terrain height from height, and the apartment registers point
 * lights through addLight. Axis-aligned floor-plan rectangles for the bulkier interior pieces are
 * appended to aptBoxes. Both methods set builder colour and other state before each run of shapes,
 * so the order of calls within a run matters.
 */
package torridor;

import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;

final class World {

    /**
     * Each entry is {minX, minZ, maxX, maxZ} in world units, usually a few centimetres larger than
     * the furniture it covers; entries are only ever appended.
     */
    final ArrayList<float[]> aptBoxes = new ArrayList<>();

    /**
     * Every shape depends on the sequence of rng draws, so adding or removing a nextFloat call
     * anywhere here reshuffles every later tower for the same seed.
     */
    private void skyline(Gl.Builder b, Random rng) {
        // The first 70 towers fill a strip x in [-900, 900), z in [940, 1340); the rest sit on a
        // ring of radius 640 to 840 around the origin, and ring towers with z above 270 are
        // dropped after their angle and radius have already used up rng draws.
        for (int i = 0; i < 260; i++) {
            float x, z;
            if (i < 70) { x = (rng.nextFloat() - .5f) * 1800f; z = 940f + rng.nextFloat() * 400f; }
            else { float th = rng.nextFloat() * 6.2832f, r = 640f + rng.nextFloat() * 200f; x = (float)Math.cos(th) * r; z = (float)Math.sin(th) * r; if (z > 270f) continue; }
            // Towers stand on the terrain height sampled at their base.
            float gy = height(x, z);
            // Height is 9 plus up to 45 with 30% odds, otherwise up to 20, so a few towers stand
            // much taller.
            float w = 14f + rng.nextFloat() * 30f, d = 10f + rng.nextFloat() * 6f, h = 9f + rng.nextFloat() * (rng.nextFloat() < .3f ? 45 : 20);
            // atan2(-x, -z) turns local +z, the lit face, toward the origin.
            float rotY = (float) Math.atan2(-x, -(z - (i < 70 ? 940f : 0f)));
            // Strip towers all use pi, so their lit face points toward negative z.
            if (i < 70) rotY = 3.1415927f;
            Matrix4f M = new Matrix4f().translate(x, gy, z).rotateY(rotY);
            // With a unit box centred on the origin, the centre offset (h-40)/2 and height 40+h
            // make the body span gy-40 to gy+h, burying 40 units below ground so slopes show no
            // gap.
            b.em(0f).color(0.05f, 0.05f, 0.07f).mat(5).box(new Matrix4f(M).translate(0, (h - 40) / 2, 0).scale(w, 40 + h, d));
            // Window grid is truncated, for example w = 30 gives 11 columns and h = 20 gives 6
            // rows.
            int cols = (int) (w / 2.6f), rows = (int) (h / 2.9f);
            for (int ix = 0; ix < cols; ix++) for (int iy = 0; iy < rows; iy++) {
                // About 45% of window slots are lit; the rest draw nothing.
                float t = rng.nextFloat(); if (t > .45f) continue;
                // t below .22 gives purple, .22 to .38 warm orange, .38 to .45 pale blue.
                float[] glow = t < .22f ? new float[]{.6f,.28f,1f} : new float[]{t<.38f? 1f:.4f, t<.38f? .65f:.55f, t<.38f? .35f:1f};
                // Windows sit .02 in front of the face at d/2 so they do not overlap the tower
                // surface.
                b.color(glow[0], glow[1], glow[2]).em(3f + rng.nextFloat() * 3).mat(0)
                    .box(new Matrix4f(M).translate(-w / 2 + 1.3f + ix * 2.6f, 1.6f + iy * 2.9f, d / 2 + .02f).scale(1.2f, 1.3f, .04f));
            }
            // em is set back to 0 so the next tower body starts from the same state.
            b.em(0f);
        }
    }

    /**
     * Room spans x 15 to 21, z -32.68 to -21.32, floor top near y 12.44 and ceiling near 15.27; a
     * partition at z -27.2 divides the front living area from the bedroom at the back.
     */
    private void apartment(Gl.Builder b) {
        // Floor
        b.em(0f).color(0.45f, 0.25f, 0.13f).mat(13).box(new Matrix4f().translate(18f, 12.42f, -27f).scale(5.959999f, 0.04f, 11.360001f));
        // Ceiling
        b.color(0.92f, 0.92f, 0.9f).mat(5).box(new Matrix4f().translate(18f, 15.2699995f, -27f).scale(5.959999f, 0.06f, 11.360001f));
        // Walls
        b.color(0.55f, 0.42f, 0.62f).mat(12);
        b.box(new Matrix4f().translate(15.02f, 13.849999f, -27f).scale(0.02f, 2.8999996f, 11.360001f));  // left
        b.box(new Matrix4f().translate(20.98f, 13.849999f, -27f).scale(0.02f, 2.8999996f, 11.360001f));  // right
        b.box(new Matrix4f().translate(18f, 13.849999f, -32.68f).scale(5.959999f, 2.8999996f, 0.02f));   // back
        // Front: solid sill below window
        b.box(new Matrix4f().translate(18f, 12.799999f, -21.32f).scale(5.959999f, 0.8000002f, 0.02f));
        // Front: lintel strip above the windows
        b.box(new Matrix4f().translate(18f, 15.0f, -21.32f).scale(5.959999f, 0.5999994f, 0.02f));
        // Front: wall pieces beside the two window openings (x 15.8..17.2 and 18.8..20.2)
        float[][] wins = { {15.0f, 15.8f}, {17.2f, 18.8f}, {20.2f, 21.0f} };
        for (float[] w : wins) {
            // The three pieces cover x 15.0-15.8, 17.2-18.8 and 20.2-21.0 between the sill top at
            // y 13.2 and lintel bottom at 14.7, leaving the two openings that bedXs centres on.
            b.box(new Matrix4f().translate((w[0] + w[1]) / 2f, 13.95f, -21.32f).scale(w[1] - w[0], 1.5f, 0.02f));
        }
        // Skirting boards
        b.color(0.3f,0.18f,0.1f).mat(3);
        b.box(new Matrix4f().translate(15.040001f, 12.45f, -27f).scale(0.03f, 0.10f, 11.360001f));
        b.box(new Matrix4f().translate(20.96f, 12.45f, -27f).scale(0.03f, 0.10f, 11.360001f));
        // Partition wall with a doorway on the right
        b.color(0.55f,0.42f,0.62f).mat(12)
            .box(new Matrix4f().translate(17.310001f, 13.849999f, -27.2f).scale(4.58f, 2.8999996f, 0.12f));
        // Wall above the doorway
        b.box(new Matrix4f().translate(20.29f, 14.849999f, -27.2f).scale(1.3799992f, 0.90f, 0.12f));
        // Collider covers only the solid partition part x 15.02 to 19.6, keeping the doorway from
        // 19.6 to 20.98 open.
        aptBoxes.add(new float[]{15.02f, -27.28f, 19.6f, -27.12f});   // partition wall collider

        // Door on the back wall and its knob
        b.color(0.35f,0.2f,0.12f).mat(3).box(new Matrix4f().translate(16.4f, 13.45f, -32.64f).scale(0.9f, 2.1f, 0.06f));
        b.color(0.8f,0.7f,0.3f).mat(4).sphere(new Matrix4f().translate(16.75f, 13.4f, -32.58f).scale(0.035f), 8, 6);

        // Under each window opening: sill, radiator, curtains and a potted plant
        float bedXs[] = {16.5f, 19.5f};
        // 16.5 and 19.5 are the centres of the two window openings.
        for (float bx : bedXs) {
            // Sill
            b.color(0.92f,0.92f,0.9f).mat(5).box(new Matrix4f().translate(bx, 13.17f, -21.47f).scale(1.7f, 0.06f, 0.32f));

            // Radiator fins
            b.color(0.9f,0.9f,0.88f).mat(4);
            // Nine fins at 0.15 spacing run from bx-0.6 to bx+0.6.
            for (int i = 0; i < 9; i++) {
                b.box(new Matrix4f().translate(bx - 0.6f + i * 0.15f, 12.849999f, -21.44f).scale(0.1f, 0.55f, 0.08f));
            }

            // Curtains on both sides
            b.color(0.95f,0.93f,0.97f).mat(5);
            // Curtains at bx plus or minus 0.85 overlap the opening edges at bx plus or minus 0.7.
            for(int i=-1; i<=1; i+=2) {
               b.box(new Matrix4f().translate(i * 0.85f + bx, 13.95f, -21.42f).scale(0.35f, 2.4999995f, 0.03f));
            }

            // Flower pot
            b.color(0.6f, 0.3f, 0.15f).mat(5).cyl(new Matrix4f().translate(bx + 0.4f, 13.20f, -21.47f), 0.08f, 0.10f, 0.14f, 10, true);
            // Plant
            b.color(0.15f, 0.45f, 0.18f).mat(2).sphere(new Matrix4f().translate(bx + 0.4f, 13.45f, -21.47f).scale(0.07f, 0.16f, 0.07f), 10, 8);
        }

        // LED strip under the ceiling
        b.color(0.7f,0.3f,1f).em(6).mat(0);
        // Side strips run from z -27.2 to -21.32, so they light only the front room, meeting the
        // strip along the partition.
        b.box(new Matrix4f().translate(15.070001f, 15.219999f, -24.26f).scale(0.03f, 0.03f, 5.880001f));
        b.box(new Matrix4f().translate(20.93f, 15.219999f, -24.26f).scale(0.03f, 0.03f, 5.880001f));
        b.box(new Matrix4f().translate(18f, 15.219999f, -27.1f).scale(5.959999f, 0.03f, 0.03f));

        // Pendant lamp: cord and three bulbs
        b.em(0f);
        b.color(0.8f, 0.7f, 0.4f).mat(4).cyl(new Matrix4f().translate(18f, 14.799999f, -24.3f), 0.01f, 0.01f, 0.45f, 6, false);
        // Angles 0, 2.09 and 4.18 rad spread the bulbs about 120 degrees apart on a 0.25 radius.
        for (int i = 0; i < 3; i++) {
            b.color(1f, 0.85f, 0.6f).em(6).mat(0).sphere(new Matrix4f().translate(18f + (float)Math.cos(i*2.09f)*0.25f, 14.749999f, -24.3f + (float)Math.sin(i*2.09f)*0.25f).scale(0.07f), 8, 6);
        }
        b.em(0f);
        // The first three values match the lamp and strip positions, and the next three their glow
        // colours.
        addLight(new float[]{18.0f, 14.599999f, -24.3f, 1.0f, 0.82f, 0.6f, 5.0f, 8.0f});
        addLight(new float[]{18.0f, 14.999999f, -25.0f, 0.7f, 0.3f, 1.0f, 2.5f, 7.0f});
        addLight(new float[]{18.0f, 14.699999f, -30.0f, 1.0f, 0.8f, 0.6f, 3.0f, 7.0f});

        // Sofa in front of the partition wall
        b.color(0.25f,0.12f,0.3f).mat(2);
        b.box(new Matrix4f().translate(17.5f, 12.65f, -26.4f).scale(2.2f, 0.5f, 0.9f));        // seat
        b.box(new Matrix4f().translate(17.5f, 13.099999f, -26.8f).scale(2.2f, 0.6f, 0.25f));   // backrest
        // Arms at x 16.4 and 18.6 cap the seat ends, which is why the sofa collider reaches 16.3
        // to 18.7.
        for(int i=-1; i<=1; i+=2) b.box(new Matrix4f().translate(i * 1.1f + 17.5f, 12.849999f, -26.4f).scale(0.2f, 0.5f, 0.9f)); // arms
        b.color(0.75f,0.3f,0.6f).mat(2).box(new Matrix4f().translate(16.9f, 13.0199995f, -26.6f).rotateZ(0.3f).scale(0.4f, 0.35f, 0.12f)); // small tilted pillow
        aptBoxes.add(new float[]{16.3f, -26.9f, 18.7f, -25.9f});   // sofa collider

        // Coffee table in front of the sofa
        b.color(0.35f,0.2f,0.12f).mat(3).box(new Matrix4f().translate(17.5f, 12.799999f, -24.9f).scale(1.0f, 0.05f, 0.55f));
        // Legs span y 12.4 to 12.8, meeting the underside of the top.
        for(int i=-1;i<=1;i+=2) for(int j=-1;j<=1;j+=2) b.box(new Matrix4f().translate(17.5f+i*0.45f, 12.599999f, -24.9f+j*0.22f).scale(0.04f, 0.4f, 0.04f));
        b.color(1f, 0.5f, 0.1f).mat(4); // Orange snacks
        // i%2 alternates the snacks between two rows 0.07 apart.
        for(int i=0; i<5; i++) b.sphere(new Matrix4f().translate(17.3f+i*0.08f, 12.86f, -24.9f+(i%2)*0.07f).scale(0.04f), 8, 6);
        aptBoxes.add(new float[]{16.95f, -25.2f, 18.05f, -24.6f});  // coffee table collider

        // Carpet hung on the left wall
        b.tquad(new Matrix4f().translate(15.05f, 14.0f, -24.3f).rotateY(1.5708f).scale(3.0f,1.5f,1f), Atlas.CARPET, 0.05f);

        // Rug under the coffee table
        b.tquad(new Matrix4f().translate(17.6f, 12.445f, -24.6f).rotateX(-1.5708f).scale(3.0f, 1.8f, 1f), Atlas.CARPET, 0.02f);

        // Wall unit on the right wall
        b.color(0.30f, 0.17f, 0.10f).mat(3).box(new Matrix4f().translate(20.68f, 13.5f, -25.9f).scale(0.55f, 2.2f, 1.2f)); // left cabinet
        b.box(new Matrix4f().translate(20.68f, 13.5f, -22.6f).scale(0.55f, 2.2f, 1.2f));              // right cabinet
        b.box(new Matrix4f().translate(20.68f, 12.7f, -24.25f).scale(0.55f, 0.6f, 2.1f));        // bottom shelf
        b.box(new Matrix4f().translate(20.68f, 14.4f, -24.25f).scale(0.55f, 0.4f, 2.1f));        // top shelf
        b.color(0.60f, 0.75f, 0.85f).mat(4);
        for (float mz : new float[]{-25.9f, -22.6f}) b.box(new Matrix4f().translate(20.41f, 13.9f, mz).scale(0.02f, 0.9f, 1.0f)); // glass doors
        b.color(0.12f, 0.12f, 0.13f).mat(4).box(new Matrix4f().translate(20.58f, 13.28f, -24.25f).scale(0.50f, 0.55f, 0.65f)); // dark case
        b.color(0.45f, 0.30f, 1.0f).em(3.0f).mat(0).box(new Matrix4f().translate(20.32f, 13.299999f, -24.25f).scale(0.02f, 0.38f, 0.50f)); // glowing front

        b.em(0f);
        // One rectangle covers both cabinets and the shelf between them, z -26.5 to -22.0 plus
        // margin.
        aptBoxes.add(new float[]{20.38f, -26.6f, 20.98f, -21.9f});

        // Bed: frame, blanket and pillow
        b.color(0.3f, 0.2f, 0.15f).mat(3).box(new Matrix4f().translate(19.8f, 12.62f, -31.4f).scale(1.6f, 0.44f, 2.1f));
        b.color(0.35f, 0.25f, 0.6f).mat(2).box(new Matrix4f().translate(19.8f, 12.90f, -31.2f).scale(1.5f, 0.14f, 1.7f));
        b.color(0.95f, 0.95f, 0.95f).mat(2).box(new Matrix4f().translate(19.8f, 12.95f, -32.2f).scale(1.1f, 0.15f, 0.4f));
        // Bed collider reaches z -32.7 to close the gap behind the frame at the back wall.
        aptBoxes.add(new float[]{18.95f, -32.7f, 20.65f, -30.3f});

        // Desk against the left wall with a glowing screen
        b.color(0.2f, 0.2f, 0.22f).mat(4).box(new Matrix4f().translate(15.55f, 13.15f, -29.2f).scale(0.9f, 0.05f, 1.6f));
        // Two side panels at z plus or minus 0.75 serve as desk legs.
        for(int i=-1; i<=1; i+=2) b.box(new Matrix4f().translate(15.55f, 12.7699995f, -29.2f + i*0.75f).scale(0.8f, 0.74f, 0.04f));
        b.color(0.05f, 0.05f, 0.06f).mat(4).box(new Matrix4f().translate(15.25f, 13.45f, -29.2f).scale(0.05f, 0.5f, 0.85f)); // Screen housing
        // Glowing panel sits just in front of the housing face at x 15.275, facing into the room.
        b.color(0.6f, 0.35f, 1.0f).em(2.5f).mat(0).box(new Matrix4f().translate(15.29f, 13.45f, -29.2f).scale(0.02f, 0.44f, 0.78f));
        b.em(0f);

        // Chair: seat and back
        b.color(0.1f, 0.1f, 0.12f).mat(2).box(new Matrix4f().translate(16.3f, 12.90f, -29.2f).scale(0.5f, 0.08f, 0.5f));
        b.box(new Matrix4f().translate(16.55f, 13.299999f, -29.2f).scale(0.08f, 0.8f, 0.5f));
        // Desk and chair share one collider from the left wall to the chair back.
        aptBoxes.add(new float[]{15.02f, -30.1f, 16.7f, -28.3f});

        // Poster on the right wall
        b.tquad(new Matrix4f().translate(20.949999f, 14.0f, -29.3f).rotateY(-1.5708f).scale(1f, 1f, 1f), Atlas.POSTER_CAT, 0.05f);

        // Picture on the back wall
        b.tquad(new Matrix4f().translate(18f, 14.099999f, -32.640003f).scale(0.6f, 0.3f, 1.0f), Atlas.tile(5), 0.1f);
    }
}
