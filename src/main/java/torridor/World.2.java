/*
 * Procedurally lays out one city block at a time. outskirts picks a block kind from the grid cell,
 * and the block method draws its geometry through the builder. It also records footprints with
 * mapRect, shapes with addBox and addCircle, lights with addLight, and one rectangle in
 * floppaAreas. Each block method calls origin(cx, cz) first, and mapRect relies on that because it
 * adds ox/oz to local coordinates. Every variation comes from one shared Random, so changing the
 * order or number of its draws changes every block generated after that point.
 */
package torridor;

import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {
    /**
     * mapRect adds these to every local coordinate. That is why each block method calls origin
     * before its first mapRect.
     */
    float ox;
    float oz;
    /**
     * Each entry is {x, z, rotation in radians, length, height, type}, stored in world space;
     * every call in this class passes type 0.
     */
    final ArrayList<float[]> mapRects = new ArrayList<>();
    /**
     * Entries are {minX, minZ, maxX, maxZ, 0}, built from the absolute cx, cz rather than ox/oz.
     * For example, a courtyard at cx=100, cz=0 adds {70, -20, 130, 20, 0}.
     */
    final ArrayList<float[]> floppaAreas = new ArrayList<>();

    /**
     * courtyardBlock overrides bFloors and bMat only around its building calls and then restores 5
     * and -1. An early return between the two points would leave the override in place.
     */
    int bFloors = 5;
    int bMat = -1;

    /**
     * Four buildings ring the local origin: rows at z=±32 are 70 long, and rows at x=±40 are 36
     * long, each rotated by π, π/2 or -π/2. When roadSide is set, the z=-32 row is left out and a
     * shop and kiosk are placed on that side instead.
     */
    private void courtyardBlock(Gl.Builder builder, float cx, float cz, int floors, int windowMat, boolean roadSide, Random rng) {
        origin(cx, cz);
        bFloors = floors;
        bMat = windowMat;
        // A single style draw is shared by all four buildings, so the ring looks uniform.
        int style = rng.nextInt(4);
        if (!roadSide) {
            building(builder, style, 0f, -32f, 0f, 70f, rng);
        }
        building(builder, style, 0f, 32f, (float) Math.PI, 70f, rng);
        building(builder, style, -40f, 0f, (float) Math.PI / 2f, 36f, rng);
        building(builder, style, 40f, 0f, -(float) Math.PI / 2f, 36f, rng);
        if (!roadSide) {
            mapRect(0f, -32f, 0f, 70f, 12f, 0);
        }
        mapRect(0f, 32f, 0f, 70f, 12f, 0);
        // 1.5708 is π/2 rounded, matching the side buildings' rotation.
        mapRect(-40f, 0f, 1.5708f, 36f, 12f, 0);
        mapRect(40f, 0f, 1.5708f, 36f, 12f, 0);
        bFloors = 5;
        bMat = -1;
        playground(builder);
        if (roadSide) {
            shopExterior(builder, 8f, -38f);
            kioskBuild(builder, -16f, -44f);
        }
        // This loop tries up to 400 random spots in x∈[-32,32), z∈[-20,20) to place at most 22
        // trees. Spots inside |x|<10, |z|<8.5, around the origin where playground is built, are
        // rejected. For example, nextFloat 0.5 for both gives (0, 0), which is skipped.
        int placed = 0;
        for (int attempt = 0; attempt < 400 && placed < 22; attempt++) {
            float tx = (rng.nextFloat() - 0.5f) * 64f;
            float tz = (rng.nextFloat() - 0.5f) * 40f;
            if (Math.abs(tx) < 10f && Math.abs(tz) < 8.5f) continue;
            if (blockedL(tx, tz, 2.6f)) continue;
            tree(builder, tx, tz, 0.8f + rng.nextFloat() * 0.5f, rng);
            placed++;
        }
        int[] CAR = {0xE8E4D8, 0x8B1C1C, 0x2B4F86, 0x4B2A5E, 0xC9B27A, 0x2F6B3C, 0xD0D0D0, 0x6B6B6B};
        int cars = 0;
        // Cars go on the lines z=±22.5 with x in [-28,28), at most 7 from 60 tries. On a roadside
        // block, the z=-22.5 lane is skipped. Cars on the +z lane face π, others face 0, with up
        // to ±0.05 rad jitter.
        for (int attempt = 0; attempt < 60 && cars < 7; attempt++) {
            float cxr = (rng.nextFloat() - 0.5f) * 56f;
            float side = rng.nextBoolean() ? 22.5f : -22.5f;
            if (roadSide && side < 0f) continue;
            if (blockedL(cxr, side, 2.6f)) continue;
            float rot = side > 0f ? (float) Math.PI : 0f;
            car(builder, new Matrix4f().translate(cxr, 0f, side).rotateY(rot + (rng.nextFloat() - 0.5f) * 0.1f), CAR[rng.nextInt(CAR.length)], true, false);
            // The recorded box leaves out the jitter and is turned a quarter turn from the car's
            // matrix. The last two values, 2.15 and 0.90, follow the half-extent pattern used
            // elsewhere.
            addBox(new float[]{cxr, side, rot + (float) Math.PI / 2f, 2.15f, 0.90f});
            cars++;
        }
        // The recorded area is a 60×40 rectangle centred on the block.
        floppaAreas.add(new float[]{cx - 30f, cz - 20f, cx + 30f, cz + 20f, 0f});
    }

    /**
     * Call this only after origin for the current block; otherwise the rect lands relative to the
     * previous block.
     */
    void mapRect(float lx, float lz, float ry, float len, float height, int type) {
        mapRects.add(new float[]{lx + ox, lz + oz, ry, len, height, type});
    }

    /**
     * The checks run in order. (4,1) is the stadium. gx≤1 gives a private sector, the small
     * version plus a grove when (gx+gz)%3==2. gx≥7 with gz≥2 gives garages when gx+gz is even,
     * otherwise a closed 12-floor courtyard. (6,0) is a grove only. Everything else is a
     * courtyard. For example, (3,2) has sum 5, giving 12 floors, material 7 and roadSide=true.
     */
    private void outskirts(Gl.Builder builder, int gx, int gz, float cx, float cz, Random rng) {
        boolean west = gx <= 1;
        boolean east = gx >= 7;
        boolean north = gz <= 1;
        if (gx == 4 && gz == 1) {
            stadiumBlock(builder, cx, cz, rng);
            return;
        }
        if (west) {
            if ((gx + gz) % 3 == 2) {
                privateSector(builder, cx, cz, rng, true);
                grove(builder, 0f, 0f, rng);
            } else {
                privateSector(builder, cx, cz, rng, false);
            }
            return;
        }
        if (east && !north) {
            if ((gx + gz) % 2 == 0) {
                garagesBlock(builder, cx, cz, rng);
            } else {
                courtyardBlock(builder, cx, cz, 12, 10, false, rng);
            }
            return;
        }
        if (gx == 6 && gz == 0) {
            origin(cx, cz);
            grove(builder, 0f, 0f, rng);
            return;
        }
        courtyardBlock(builder, cx, cz, (gx + gz) % 2 == 0 ? 16 : 12, (gx + gz) % 3 == 0 ? 10 : 7, (gx + gz) % 4 == 1, rng);
    }

    /**
     * Houses sit in rows at z=±26, three plots when small and six otherwise. South-row houses use
     * rotation 0 and north-row houses use π. Both are pulled 2 toward z=0 and jittered by ±1.5 in
     * x. Fences, the woodpile and trees use the unjittered plot centre.
     */
    private void privateSector(Gl.Builder builder, float cx, float cz, Random rng, boolean small) {
        origin(cx, cz);
        float[][] houses = small
            ? new float[][]{{-28f, -26f}, {28f, -26f}, {-28f, 26f}}
            : new float[][]{{-30f, -26f}, {0f, -26f}, {30f, -26f}, {-30f, 26f}, {0f, 26f}, {30f, 26f}};
        for (float[] h : houses) {
            float hx = h[0];
            float hz = h[1];
            boolean south = hz > 0f;
            float ry = south ? 0f : (float) Math.PI;
            woodHouse(builder, hx + (rng.nextFloat() - 0.5f) * 3f, hz + (south ? -2f : 2f), ry, rng);
            float gz = hz;
            // face is the plot edge away from z=0 and back is the edge toward it. For hz=26, that
            // gives face 36 and back 16.
            float face = south ? gz + 10f : gz - 10f;
            float back = south ? gz - 10f : gz + 10f;
            float[] pal = rng.nextBoolean() ? new float[]{0.32f, 0.22f, 0.14f} : new float[]{0.20f, 0.32f, 0.26f};
            builder.em(0f).color(pal[0], pal[1], pal[2]).mat(5f);
            // The side fences are at hx±13. The front is split into two 10.5-wide pieces centred
            // at ±7.75, covering 2.5 to 13 on each side, which leaves a 5-wide gap at the plot
            // centre.
            for (int s = -1; s <= 1; s += 2) {
                builder.box(new Matrix4f().translate(hx + 13f * s, 0.8f, gz).scale(0.12f, 1.6f, 20f));
                addBox(new float[]{hx + 13f * s, gz, 0f, 0.1f, 10f});
                builder.box(new Matrix4f().translate(hx + s * 7.75f, 0.8f, face).scale(10.5f, 1.6f, 0.12f));
                addBox(new float[]{hx + s * 7.75f, face, 0f, 5.25f, 0.1f});
            }
            builder.box(new Matrix4f().translate(hx, 0.8f, back).scale(26f, 1.6f, 0.12f));
            addBox(new float[]{hx, back, 0f, 13f, 0.1f});
            // Thin pale strips are laid on top of each fence, at 1.63, just above the 1.6-high
            // fence tops.
            builder.color(0.86f, 0.9f, 1f).mat(1f);
            for (int s = -1; s <= 1; s += 2) {
                builder.box(new Matrix4f().translate(hx + 13f * s, 1.63f, gz).scale(0.18f, 0.06f, 20f));
            }
            builder.box(new Matrix4f().translate(hx, 1.63f, back).scale(26f, 0.06f, 0.18f));
            float dx = hx + (rng.nextBoolean() ? 9f : -9f);
            // The woodpile sits 2.5 inside the back fence and 9 to either side of the plot centre.
            float dz = back + (south ? 2.5f : -2.5f);
            builder.color(0.45f, 0.32f, 0.2f).mat(5f);
            for (int k = 0; k < 3; k++) {
                for (int i = 0; i < 6; i++) {
                    // Logs are stacked 3 layers by 6 logs, spaced 0.5 apart with 0.45 between
                    // layers. The translate after rotateX moves each log by half its 1.2 length
                    // along its own axis, so each log is centred on dz.
                    builder.cyl(new Matrix4f().translate(dx - 1.5f + i * 0.5f, 0.25f + k * 0.45f, dz).rotateX((float) Math.PI/2f).translate(0f,-0.6f,0f), 0.22f, 0.22f, 1.2f, 6, true);
                }
            }
            builder.color(0.86f, 0.9f, 1f).mat(1f).box(new Matrix4f().translate(dx, 1.45f, dz).scale(3.4f, 0.12f, 1.4f));
            addBox(new float[]{dx, dz, 0f, 1.7f, 0.7f});
            // Two tree attempts are made 4 inside the back fence. A blocked spot is skipped, not
            // retried.
            for (int t = 0; t < 2; t++) {
                float tx = hx + (rng.nextFloat() - 0.5f) * 20f;
                float tz = back + (south ? 4f : -4f);
                if (blockedL(tx, tz, 2.0f)) continue;
                if (rng.nextBoolean()) {
                    birch(builder, tx, tz, 0.8f + rng.nextFloat() * 0.4f, rng);
                } else {
                    tree(builder, tx, tz, 0.8f + rng.nextFloat() * 0.3f, rng);
                }
            }
            mapRect(hx, gz, 0f, 22f, 18f, 0);
        }
        // The three lamp posts stand on z=0 at x = -15, 15 and 45. Each bulb is offset 0.7 along
        // the arm, and its light is placed just below the bulb.
        for (int i = -1; i <= 1; i++) {
            float lx = i * 30f + 15f;
            builder.color(0.25f, 0.18f, 0.12f).mat(5f).cyl(new Matrix4f().translate(lx, 0f, 0f), 0.14f, 0.11f, 7f, 6, false);
            builder.box(new Matrix4f().translate(lx, 6.6f, 0f).scale(1.6f, 0.12f, 0.12f));
            builder.color(1f, 0.7f, 0.35f).em(8f).mat(0f).box(new Matrix4f().translate(lx + 0.7f, 6.35f, 0f).scale(0.25f, 0.12f, 0.25f));
            builder.em(0f);
            addCircle(new float[]{lx, 0f, 0.15f});
            addLight(new float[]{lx + 0.7f, 6.1f, 0f, 1f, 0.66f, 0.32f, 5f, 13f});
        }
        floppaAreas.add(new float[]{cx - 40f, cz - 8f, cx + 40f, cz + 8f, 0f});
    }

    /**
     * Every part copies woodTransform with new Matrix4f(...) because JOML's translate, rotate and
     * scale change the matrix in place. Without the copy, transforms would pile up from one part
     * to the next.
     */
    private void woodHouse(Gl.Builder builder, float px, float pz, float ry, Random rng) {
        Matrix4f woodTransform = new Matrix4f().translate(px, 0f, pz).rotateY(ry);
        // The recorded half-extents of 4.7 and 3.7 give a small margin around the 9×7 body.
        addBox(new float[]{px, pz, ry, 4.7f, 3.7f});
        float[][] WALL = {{0.40f, 0.27f, 0.16f}, {0.35f, 0.24f, 0.15f}, {0.30f, 0.36f, 0.42f}, {0.42f, 0.36f, 0.22f}};
        float[] wall = WALL[rng.nextInt(WALL.length)];
        builder.em(0f).color(wall[0], wall[1], wall[2]).mat(5f)
            .box(new Matrix4f(woodTransform).translate(0f, 1.7f, 0f).scale(9f, 3.4f, 7f));
        builder.color(wall[0] * 0.7f, wall[1] * 0.7f, wall[2] * 0.7f);
        // Nine thin strips at 0.38 spacing sit at z=±3.54, just outside the wall's 3.5 half-depth.
        for (int row = 0; row < 9; row++) {
            builder.box(new Matrix4f(woodTransform).translate(0f, 0.2f + row * 0.38f, 3.54f).scale(9.4f, 0.07f, 0.08f));
            builder.box(new Matrix4f(woodTransform).translate(0f, 0.2f + row * 0.38f, -3.54f).scale(9.4f, 0.07f, 0.08f));
        }
        builder.color(0.22f, 0.24f, 0.28f).mat(4f).prism(new Matrix4f(woodTransform).translate(0f, 3.4f, 0f), 9.8f, 7.8f, 2.6f);
        // A second prism, slightly larger and 0.08 higher, is drawn over the roof.
        builder.color(0.86f, 0.9f, 1f).mat(1f).prism(new Matrix4f(woodTransform).translate(0f, 3.48f, 0f), 9.9f, 7.9f, 2.65f);
        builder.color(0.5f, 0.2f, 0.15f).mat(5f).box(new Matrix4f(woodTransform).translate(2.25f, 5.6000004f, -0.8f).scale(0.7f, 1.8f, 0.7f));
        builder.color(0.86f, 0.9f, 1f).mat(1f).box(new Matrix4f(woodTransform).translate(2.25f, 6.54f, -0.8f).scale(0.8f, 0.1f, 0.8f));
        for (int window = 0; window < 3; window++) {
            // The integer expression gives window x positions of -3, 0 and 3.
            Matrix4f windowTransform = new Matrix4f(woodTransform).translate(-3 + window * 3, 1.75f, 3.56f);
            // Each window is lit with 70% chance, and lit windows get emission between 2.6 and
            // 4.1.
            boolean lit = rng.nextFloat() < 0.7f;
            builder.color(lit ? 1f : 0.05f, lit ? 0.72f : 0.05f, lit ? 0.38f : 0.06f).em(lit ? 2.6f + rng.nextFloat() * 1.5f : 0f).mat(0f)
                .box(new Matrix4f(windowTransform).scale(1f, 1.2f, 0.04f));
            builder.em(0f).color(0.92f, 0.92f, 0.95f).mat(5f);
            builder.box(new Matrix4f(windowTransform).translate(0f, 0.72f, 0.03f).scale(1.4f, 0.22f, 0.08f));
            builder.box(new Matrix4f(windowTransform).translate(0f, -0.68f, 0.03f).scale(1.3f, 0.12f, 0.10f));
            builder.box(new Matrix4f(windowTransform).translate(0.6f, 0f, 0.03f).scale(0.10f, 1.3f, 0.08f));
            builder.box(new Matrix4f(windowTransform).translate(-0.6f, 0f, 0.03f).scale(0.10f, 1.3f, 0.08f));
            builder.color(0.30f, 0.45f, 0.60f).box(new Matrix4f(windowTransform).translate(0.95f, 0f, 0.02f).scale(0.40f, 1.25f, 0.05f));
            builder.box(new Matrix4f(windowTransform).translate(-0.95f, 0f, 0.02f).scale(0.40f, 1.25f, 0.05f));
            if (lit && window == 1) {
                // Only the middle window adds a light, and only when it is lit. transformPosition
                // puts the light 1.2 in front of the pane, so it follows the house's position and
                // rotation.
                Vector3f windowLight = new Matrix4f(windowTransform).transformPosition(new Vector3f(0f, 0f, 1.2f));
                addLight(new float[]{windowLight.x, windowLight.y, windowLight.z, 1f, 0.7f, 0.4f, 2.5f, 6f});
            }
        }
        builder.color(0.86f, 0.9f, 1f).mat(1f).sphere(new Matrix4f(woodTransform).translate(-5.1f, 0f, 1f).scale(1.4f, 0.7f, 2.4f), 8, 4);
    }

    private void garagesBlock(Gl.Builder builder, float cx, float cz, Random rng) {
        origin(cx, cz);
        float[][] DOOR = {{0.35f, 0.18f, 0.12f}, {0.20f, 0.28f, 0.22f}, {0.45f, 0.42f, 0.38f}, {0.22f, 0.25f, 0.35f}, {0.50f, 0.30f, 0.12f}};
        // The three garage rows are centred at z = -40, -26 and -12. Each is 72 long, centred on
        // x=-6, so it spans -42 to 30, and is recorded with half-extents 36 and 3.
        for (int row = 0; row < 3; row++) {
            float gz = -40f + row * 14f;
            builder.em(0f).color(0.42f, 0.40f, 0.40f).mat(5f).box(new Matrix4f().translate(-6f, 1.3f, gz).scale(72f, 2.6f, 6f));
            builder.color(0.86f, 0.9f, 1f).mat(1f).box(new Matrix4f().translate(-6f, 2.68f, gz).scale(72.3f, 0.16f, 6.3f));
            addBox(new float[]{-6f, gz, 0f, 36f, 3f});
            for (int slot = 0; slot < 18; slot++) {
                // The doors are at x = -40, -36, …, 28 and are drawn on both long faces, at
                // gz±3.03.
                float dx = -40f + slot * 4f;
                float[] door = DOOR[rng.nextInt(DOOR.length)];
                builder.color(door[0], door[1], door[2]).mat(5f).box(new Matrix4f().translate(dx, 1.05f, gz + 3.03f).scale(3.2f, 2.1f, 0.06f));
                builder.box(new Matrix4f().translate(dx, 1.05f, gz - 3.03f).scale(3.2f, 2.1f, 0.06f));
                if (rng.nextFloat() < 0.5f) {
                    builder.color(0.86f, 0.9f, 1f).mat(1f).sphere(new Matrix4f().translate(dx, 0f, gz + 4.2f).scale(1.6f, 0.5f, 1.1f), 8, 4);
                }
            }
            // Each row gets a single lamp, at its west end x=-41, with a light 0.8 further out.
            builder.color(1f, 0.60f, 0.25f).em(7f).mat(0f).box(new Matrix4f().translate(-41f, 2.4f, gz + 3.2f).scale(0.3f, 0.15f, 0.3f));
            builder.em(0f);
            addLight(new float[]{-41f, 2.2f, gz + 4f, 1f, 0.60f, 0.25f, 5f, 12f});
        }
        // The 70×14×22 building behind the garages spans z 19 to 41. Its front windows at 18.95
        // and back windows at 41.05 sit just outside those faces.
        builder.color(0.36f, 0.34f, 0.33f).mat(5f).box(new Matrix4f().translate(0f, 7f, 30f).scale(70f, 14f, 22f));
        builder.color(0.86f, 0.9f, 1f).mat(1f).box(new Matrix4f().translate(0f, 14.1f, 30f).scale(70.4f, 0.2f, 22.4f));
        addBox(new float[]{0f, 30f, 0f, 35f, 11f});
        for (int window = 0; window < 12; window++) {
            boolean lit = rng.nextFloat() < 0.55f;
            float wx = -30f + window * 5.4f;
            builder.color(lit ? 1f : 0.04f, lit ? 0.85f : 0.04f, lit ? 0.55f : 0.05f).em(lit ? 2.2f : 0f).mat(0f)
                .box(new Matrix4f().translate(wx, 9f, 18.95f).scale(3.6f, 2.2f, 0.05f));
            // back wall windows in the same column
            for (int row = 0; row < 2; row++) {
                boolean backLit = rng.nextFloat() < 0.5f;
                builder.color(backLit ? 1f : 0.04f, backLit ? 0.85f : 0.04f, backLit ? 0.55f : 0.05f).em(backLit ? 2.2f : 0f).mat(0f)
                    .box(new Matrix4f().translate(wx, 4f + row * 5f, 41.05f).scale(3.6f, 2.2f, 0.05f));
            }
        }
        builder.em(0f);
        // Eight 5-high cylinders are stacked from the roof at y=14 up to y=54. Each top radius
        // equals the next bottom radius, so the column tapers smoothly from 2.2 to 1.24 with
        // alternating colours.
        for (int tank = 0; tank < 8; tank++) {
            builder.color(tank % 2 == 0 ? 0.62f : 0.88f, tank % 2 == 0 ? 0.12f : 0.86f, tank % 2 == 0 ? 0.10f : 0.84f).mat(5f)
                .cyl(new Matrix4f().translate(26f, 14f + tank * 5f, 30f), 2.2f - tank * 0.12f, 2.2f - (tank + 1) * 0.12f, 5f, 16, false);
        }
        for (int beacon = 0; beacon < 3; beacon++) {
            builder.color(1f, 0.05f, 0.05f).em(9f).mat(0f).sphere(new Matrix4f().translate(27.4f, 30f + beacon * 10f, 30f).scale(0.3f), 8, 6);
        }
        builder.em(0f);
        mapRect(0f, 30f, 0f, 70f, 22f, 0);
        // The rect covers all three garage rows: z runs from -43 to -9, which is 34 deep around
        // z=-26.
        mapRect(-6f, -26f, 0f, 72f, 34f, 0);
    }
}
