/*
 * Generates the geometry of one snowy apartment block and records where its doors and lamps sit.
 * building lays out the body, roof clutter, snow and a grid of windows on each face, then calls
 * window, balcony and entrance for each cell or door. All three draw through the same Gl.Builder
 * and the same Random, so the order of random draws fixes the layout for a given seed. Fields set
 * up a block before building runs (floors, material, carve, noEntr, ox/oz) and collect its outputs
 * afterwards (entrancesW, homeEntrance, homeSpawn). openWindow is state shared between building
 * and window, and it is true only around a single call.
 */
package torridor;

import java.util.ArrayList;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds the settings for each block and collects its outputs; entrancesW keeps growing across
 * calls, since building only ever adds to it.
 */
final class World {
    float[] carve;                        // {x0, x1, floor} of the home flat cut into a block, or null
    /**
     * When true, building makes zero doors, so no entrance, no entrancesW entry and no home
     * position are produced, even if carve is set.
     */
    boolean noEntr;
    /**
     * Read by window to skip the dark backing and glass, so only the frame and sill are drawn over
     * the opening cut for the carved flat.
     */
    boolean openWindow;
    float ox, oz;                         // module origin in world coords
    final ArrayList<float[]> entrancesW = new ArrayList<>();  // {x, z, isHome}
    /**
     * Set only when a home door is placed; otherwise it keeps its previous value.
     */
    final Vector3f homeEntrance = new Vector3f();
    final Vector3f homeSpawn = new Vector3f();
    /**
     * Floor count; each floor is 2.9 tall above a 0.8 plinth, so 5 floors give a body 15.3 high.
     */
    int bFloors = 5;
    /**
     * A negative value means the material is picked from the block index inside building.
     */
    int bMat = -1;

    /**
     * Builds one block centred at (x, z) and turned by yaw, with width along local x and a fixed
     * depth of 12 along local z, so its faces lie at z = ±6. idx picks the default material, the
     * plate and sign textures, and the graffiti on block 1.
     */
    private void building(Gl.Builder b, int idx, float x, float z, float yaw, float width, Random r) {
        float floors = bFloors;
        float height = floors * 2.9F + 0.8F;
        int bMat = this.bMat;
        if (bMat < 0) {
            // Blocks with idx 2 and up default to material 7, which is treated as brick below;
            // lower indices get 8.
            if (idx >= 2) {
                bMat = 7;
            } else {
                bMat = 8;
            }
        }
        boolean brick = bMat == 7;
        // Each colour channel follows the material: 7 gives a reddish brown, 10 a cool grey, and
        // anything else a warm grey.
        float cr;
        if (brick) {
            cr = 0.5F;
        } else if (bMat == 10) {
            cr = 0.6F;
        } else {
            cr = 0.66F;
        }
        float cg;
        if (brick) {
            cg = 0.23F;
        } else if (bMat == 10) {
            cg = 0.6F;
        } else {
            cg = 0.63F;
        }
        float cb;
        if (brick) {
            cb = 0.16F;
        } else if (bMat == 10) {
            cb = 0.62F;
        } else {
            cb = 0.58F;
        }
        // Every part is placed from a copy of this matrix, because translate and scale change the
        // matrix they are called on.
        Matrix4f base = new Matrix4f().translate(x, 0.0F, z).rotateY(yaw);
        float halfW = width / 2.0F;
        // The array holds the centre, the yaw and half-extents padded 0.2 beyond the half-width
        // and the 6.0 half-depth.
        addBox(new float[]{x, z, yaw, halfW + 0.2F, 6.2F});
        b.em(0.0F);
        float[] carve = this.carve;
        if (carve == null) {
            b.color(cr, cg, cb).mat(bMat)
                    .box(new Matrix4f(base).translate(0.0F, height / 2.0F, 0.0F).scale(width, height, 12.0F));
        } else {
            // block body split around the carved-out home flat
            float cx0 = carve[0];
            float cx1 = carve[1];
            // The flat spans one storey: floor index 1 gives cy0 = 3.7 and cy1 = 6.6.
            float cy0 = carve[2] * 2.9F + 0.8F;
            float cy1 = cy0 + 2.9F;
            b.color(cr, cg, cb).mat(bMat);
            Matrix4f left = new Matrix4f(base);
            float midY = height / 2.0F;
            // The left slab runs from -halfW to cx0 and the right slab from cx1 to halfW; each is
            // centred on the midpoint of its span. With width 42 and cx0 = -3, the left slab is
            // centred at (-21 - 3)/2 = -12 and is 18 wide.
            b.box(left.translate((-width / 2.0F + cx0) / 2.0F, midY, 0.0F).scale(cx0 + halfW, height, 12.0F));
            b.box(new Matrix4f(base).translate((cx1 + halfW) / 2.0F, midY, 0.0F).scale(halfW - cx1, height, 12.0F));
            Matrix4f below = new Matrix4f(base);
            float cmx = (cx0 + cx1) / 2.0F;
            Matrix4f belowAt = below.translate(cmx, cy0 / 2.0F, 0.0F);
            float cw = cx1 - cx0;
            // Between cx0 and cx1 the body becomes a slab below the flat, an optional slab above
            // it, a back wall and a front wall with openings, which leaves the room hollow.
            b.box(belowAt.scale(cw, cy0, 12.0F));
            // Skipped when the flat is on the top floor, where cy1 equals height.
            if (height > cy1) {
                b.box(new Matrix4f(base).translate(cmx, (cy1 + height) / 2.0F, 0.0F).scale(cw, height - cy1, 12.0F));
            }
            // The back wall sits 0.15 inside the -6 face, matching its 0.3 thickness.
            b.box(new Matrix4f(base).translate(cmx, (cy0 + cy1) / 2.0F, -5.85F).scale(cw, 2.9F, 0.3F));
            // The front wall keeps an opening from 0.8 to 2.3 above the flat's floor. This matches
            // the 1.5 tall window centred at wy in the loop below.
            float sillY = cy0 + 0.8F;
            float lintelY = sillY + 1.5F;
            b.box(new Matrix4f(base).translate(cmx, (cy0 + sillY) / 2.0F, 5.85F).scale(cw, sillY - cy0, 0.3F));
            b.box(new Matrix4f(base).translate(cmx, (lintelY + cy1) / 2.0F, 5.85F).scale(cw, cy1 - lintelY, 0.3F));
            // wall pieces between the flat's window openings
            float[][] piers = {{cx0, cx0 + 0.8F}, {cx0 + 2.2F, cx0 + 3.8F}, {cx0 + 5.2F, cx1}};
            // The piers leave two gaps 1.4 wide, at cx0+0.8..2.2 and cx0+3.8..5.2. With cx0 = -3
            // these gaps centre on -1.5 and 1.5, which lie on the window grid when the column
            // count is even.
            for (int p = 0; p < 3; p++) {
                float[] pier = piers[p];
                b.box(new Matrix4f(base).translate((pier[0] + pier[1]) / 2.0F, (sillY + lintelY) / 2.0F, 5.85F)
                        .scale(pier[1] - pier[0], 1.5F, 0.3F));
            }
        }
        // The plinth, cornice and snow cap are slightly wider and deeper than the body, so they
        // overhang it.
        b.color(0.36F, 0.36F, 0.38F).mat(5.0F)
                .box(new Matrix4f(base).translate(0.0F, 0.4F, 0.0F).scale(0.15F + width, 0.8F, 12.15F));
        b.color(0.4F, 0.4F, 0.42F).mat(5.0F)
                .box(new Matrix4f(base).translate(0.0F, height + 0.3F, 0.0F).scale(0.4F + width, 0.6F, 12.4F));
        b.color(0.86F, 0.9F, 1.0F).mat(1.0F)
                .box(new Matrix4f(base).translate(0.0F, 0.68F + height, 0.0F).scale(width + 0.3F, 0.16F, 12.3F));
        // rooftop boxes with antennas
        for (int n = 0; n < 4; n++) {
            // Ranges from -width/2+4 to width/2-4, keeping the boxes 4 units from the ends.
            float px = -width / 2.0F + 4.0F + r.nextFloat() * (width - 8.0F);
            b.color(0.35F, 0.34F, 0.36F).mat(5.0F)
                    .box(new Matrix4f(base).translate(px, height + 1.3F, 6.0F * (r.nextFloat() - 0.5F))
                    .scale(1.2F, 1.3F, 0.9F));
            Gl.Builder dark = b.color(0.1F, 0.1F, 0.1F).mat(4.0F);
            Matrix4f mast = new Matrix4f(base);
            // The mast is offset 1.5 from its box at a fixed local z of 2, unlike the box, whose z
            // is random.
            float antX = px + 1.5F;
            dark.cyl(mast.translate(antX, 0.7F + height, 2.0F), 0.03F, 0.02F, 3.2F, 6, false);
            b.box(new Matrix4f(base).translate(antX, 3.4F + height, 2.0F).scale(1.4F, 0.04F, 0.04F));
        }
        // snow drifts along both long sides
        for (int side = -1; side <= 1; side += 2) {
            // One drift for every 6 units of width; width 42 gives 7 per side. They sit at z ±6.3,
            // just outside the 6 half-depth, with random jitter in position and length.
            for (int k = 0; k < (int) (width / 6.0F); k++) {
                b.color(0.86F, 0.9F, 1.0F).mat(1.0F)
                        .sphere(new Matrix4f(base)
                        .translate(-width / 2.0F + 3.0F + k * 6 + r.nextFloat() * 2.0F, 0.0F, side * 6.3F)
                        .scale(r.nextFloat() + 1.8F, 0.45F, 0.6F), 14, 8);
            }
        }
        // Window columns are 3 apart and centred on the block: width 42 gives 14 columns from x0 =
        // -19.5 to 19.5.
        int cols = (int) (width / 3.0F);
        int last = cols - 1;
        float x0 = -last * 3.0F / 2.0F;
        int doors;
        if (noEntr) {
            doors = 0;
        } else {
            // About one door per 14 units, with at least one; width 42 gives 3.
            doors = Math.max(1, Math.round(width / 14.0F));
        }
        // door positions snapped to the window column grid
        float[] doorX = new float[doors];
        // Each door starts at the centre of its equal share of the width, rounds to a multiple of
        // 3, then shifts by 1.5 when cols is even, because the grid then lies on odd multiples of
        // 1.5. For width 42, -14 becomes -15 and then -13.5 (column 2); the other two doors land
        // on 1.5 and 16.5.
        for (int d = 0; d < doors; d++) {
            doorX[d] = Math.round((-width / 2.0F + (d + 0.5F) * width / doors) / 3.0F) * 3.0F + (cols % 2 == 0 ? 1.5F : 0.0F);
        }
        // The ground-floor lamp columns mirror each other about the centre: 14 columns give 3 and
        // 10.
        int lampA = cols / 4;
        int lampB = last - lampA;
        for (int side = 0; side < 2; side++) {
            boolean front = side == 0;
            float offZ = front ? 6.0F : -6.0F;
            // The back face is turned by pi, so its local x runs opposite to the block's; lx
            // negates cx to keep each column at the same block x on both faces.
            Matrix4f face = new Matrix4f(base).translate(0.0F, 0.0F, offZ).rotateY(front ? 0.0F : 3.1415927F);
            for (int col = 0; col < cols; col++) {
                float cx = x0 + col * 3.0F;
                float lx;
                if (front) {
                    lx = cx;
                } else {
                    lx = -cx;
                }
                boolean doorCol = false;
                if (front) {
                    for (int d = 0; d < doors; d++) {
                        // Columns are 3 apart, so the 1.6 tolerance matches only the door's own
                        // column.
                        if (Math.abs(cx - doorX[d]) < 1.6F) {
                            doorCol = true;
                        }
                    }
                }
                for (int fl = 0; fl < floors; fl++) {
                    float fy = fl;
                    // Each window centre is 1.55 above its floor level; the flat's front wall uses
                    // the same offsets.
                    float wy = 0.8F + fy * 2.9F + 1.55F;
                    // The ground cell of a door column is left empty for the entrance.
                    if (!doorCol || fl != 0) {
                        float[] carveA = this.carve;
                        if (carveA != null && front
                                && (fl == (int) carveA[2] && (cx > carveA[0] && cx < carveA[1]))) {
                            openWindow = true;
                            window(b, new Matrix4f(face).translate(lx, wy, 0.01F), 1.4F, 1.5F, r,
                                    false);
                            // Must be reset here, or every later window would also be drawn open.
                            openWindow = false;
                        } else {
                            // Lit windows skip one random draw inside window.
                            boolean lit = front && fl == 0 && (col == lampA || col == lampB);
                            if (doorCol) {
                                // small stairwell window above the entrance
                                window(b, new Matrix4f(face).translate(lx, wy - 0.5F, 0.01F), 0.9F, 1.1F, r, false);
                            } else {
                                window(b, new Matrix4f(face).translate(lx, wy, 0.01F), 1.4F, 1.5F, r,
                                        lit);
                                float[] carveB = this.carve;
                                boolean nearCarve;
                                // Balconies are left out within one floor and 2 units sideways of
                                // the flat, which keeps them clear of its openings.
                                if (carveB != null && front && Math.abs(fy - carveB[2]) <= 1.0F) {
                                    float[] carveC = this.carve;
                                    nearCarve = cx > carveC[0] - 2.0F && cx < carveC[1] + 2.0F;
                                } else {
                                    nearCarve = false;
                                }
                                // Only odd front columns above the ground floor get a balcony,
                                // with a 75% chance. The chance is drawn only after the other
                                // tests pass, so reordering these tests shifts every later random
                                // value.
                                if (front && fl >= 1 && col % 2 == 1 && !nearCarve && r.nextFloat() < 0.75F) {
                                    balcony(b, new Matrix4f(face).translate(lx, wy, 0.0F), r);
                                }
                            }
                        }
                    }
                }
            }
            if (front) {
                for (int d = 0; d < doors; d++) {
                    // The sign index idx*4+d gives every door a distinct number as long as no
                    // block has more than 4 doors.
                    entrance(b, new Matrix4f(face).translate(doorX[d], 0.0F, 0.0F), idx * 4 + d, idx, d);
                    // The door point is taken 1.3 in front of the face in local space, then
                    // shifted by ox, oz into world coordinates; y is dropped.
                    Vector3f door = new Matrix4f(face).transformPosition(new Vector3f(doorX[d], 0.0F, 1.3F));
                    // the last door of a carved block leads to the home flat
                    boolean home = this.carve != null && d == doors - 1;
                    // The third value is 1 for the home door and 0 otherwise.
                    entrancesW.add(new float[]{door.x + ox, door.z + oz, home ? 1.0F : 0.0F});
                    if (home) {
                        homeEntrance.set(door.x + ox, 0.0F, door.z + oz);
                        // The spawn sits 2.4 out, farther than the door point and just beyond the
                        // canopy posts at 1.4.
                        Vector3f spawn = new Matrix4f(face).transformPosition(new Vector3f(doorX[d], 0.0F, 2.4F));
                        homeSpawn.set(spawn.x + ox, 0.0F, spawn.z + oz);
                    }
                }
                int[] lampCols = new int[2];
                lampCols[0] = lampA;
                lampCols[1] = lampB;
                for (int n = 0; n < 2; n++) {
                    int lampCol = lampCols[n];
                    // Lamps sit 2.1 up and 1.4 out over the lamp columns. They are converted
                    // through face but, unlike the entrance points, are not offset by ox, oz.
                    Vector3f lamp = new Matrix4f(face)
                            .transformPosition(new Vector3f(x0 + lampCol * 3.0F, 2.1F, 1.4F));
                    addLight(new float[]{lamp.x, lamp.y, lamp.z, 0.62F, 0.25F, 1.0F, 9.0F, 13.0F});
                }
            } else {
                // Back face only. Because face's x is flipped, halfW - 1.5 places the plate at the
                // block's negative-x end.
                b.tquad(new Matrix4f(face).translate(halfW - 1.5F, 3.4F, 0.03F).scale(1.2F, 0.6F, 1.0F),
                        Atlas.plate(idx), 0.3F);
                if (idx == 1) {
                    b.tquad(new Matrix4f(face).translate(-8.0F, 1.8F, 0.03F).scale(4.2F, 2.1F, 1.0F),
                            Atlas.GRAFFITI, 0.0F);
                }
            }
        }
    }

    /**
     * Draws one window centred on m's origin: a dark backing and glass unless openWindow is set,
     * then the frame, mullion, transom bar, sill and snow on the sill.
     */
    private void window(Gl.Builder b, Matrix4f m, float w, float h, Random r, boolean lit) {
        float roll;
        if (lit) {
            roll = 0.0F;
        } else {
            // roll picks the glass variant: below 0.5 for half the windows, 0.5 to 0.64 for 14%,
            // 0.64 to 0.71 for 7%, 0.71 to 0.75 for 4%, and the remaining 25% above that. Lit
            // windows force roll to 0, which gives the first variant.
            roll = r.nextFloat();
        }
        // The backing sits 0.03 behind the glass plane.
        if (!openWindow) {
            b.color(0.02F, 0.02F, 0.03F).em(0.0F).mat(5.0F)
                    .boxF(new Matrix4f(m).translate(0.0F, 0.0F, -0.03F).scale(w, h, 0.04F), 1);
        }
        // Open windows skip the random draws inside these branches, so the number of draws per
        // window depends on openWindow and on the branch taken.
        if (!openWindow) {
            if (roll < 0.5F) {
                b.winQuad(new Matrix4f(m).translate(0.0F, 0.0F, 0.0F), w, h, 0.0F,
                        r.nextFloat() * 2.2F + 2.6F);
            } else if (roll < 0.64F) {
                b.winQuad(new Matrix4f(m), w, h, 0.25F, r.nextFloat() * 1.6F + 2.0F);
            } else if (roll < 0.71F) {
                b.winQuad(new Matrix4f(m), w, h, 0.5F, 2.4F);
            } else if (roll < 0.75F) {
                b.winQuad(new Matrix4f(m), w, h, 0.75F, 2.0F);
            } else {
                b.winQuad(new Matrix4f(m), w, h, 1.0F, r.nextFloat() * 0.4F + 0.25F);
            }
        }
        b.em(0.0F).color(0.82F, 0.8F, 0.76F).mat(5.0F);
        // detail is 1 only for the frame and sill pieces and goes back to 0 before returning;
        // balcony and entrance never set it, so they depend on this reset.
        b.detail = 1;
        Matrix4f top = new Matrix4f(m).translate(0.0F, h / 2.0F + 0.04F, 0.05F);
        // The top and bottom bars overhang by 0.06 on each side; the side bars sit 0.03 beyond the
        // glass edge.
        float frameW = w + 0.12F;
        b.boxF(top.scale(frameW, 0.08F, 0.08F), 49);
        Matrix4f bottomBar = new Matrix4f(m);
        float bottom = -h / 2.0F;
        b.boxF(bottomBar.translate(0.0F, bottom - 0.04F, 0.05F).scale(frameW, 0.08F, 0.08F), 49);
        b.boxF(new Matrix4f(m).translate(w / 2.0F + 0.03F, 0.0F, 0.05F).scale(0.08F, h, 0.08F), 13);
        b.boxF(new Matrix4f(m).translate(-w / 2.0F - 0.03F, 0.0F, 0.05F).scale(0.08F, h, 0.08F), 13);
        Matrix4f mullion = new Matrix4f(m);
        // The vertical mullion is off centre at 0.1w; the horizontal bar is 0.6w long, ends at the
        // mullion and sits 0.22h up.
        float mullX = 0.1F * w;
        b.boxF(mullion.translate(mullX, 0.0F, 0.05F).scale(0.06F, h, 0.06F), 1);
        b.boxF(new Matrix4f(m).translate(mullX - w * 0.3F, h * 0.22F, 0.05F).scale(0.6F * w, 0.05F, 0.05F),
                1);
        // The sill sticks out 0.12, and snow sits on top of it.
        b.color(0.5F, 0.5F, 0.52F).mat(5.0F)
                .boxF(new Matrix4f(m).translate(0.0F, bottom - 0.12F, 0.12F).scale(w + 0.3F, 0.06F, 0.24F), 17);
        b.color(0.86F, 0.9F, 1.0F).mat(1.0F)
                .boxF(new Matrix4f(m).translate(0.0F, bottom - 0.06F, 0.13F).scale(w + 0.25F, 0.07F, 0.22F), 17);
        b.detail = 0;
    }

    /**
     * m is the window centre; the slab hangs 1.0 below it and 0.55 out. Half the calls build a
     * glazed box, the rest an open railing, and each call makes one or two random draws.
     */
    private void balcony(Gl.Builder b, Matrix4f m, Random r) {
        b.em(0.0F).color(0.45F, 0.45F, 0.47F).mat(5.0F)
                .box(new Matrix4f(m).translate(0.0F, -1.0F, 0.55F).scale(2.8F, 0.14F, 1.1F));
        if (r.nextFloat() < 0.5F) {
            // glazed-in balcony
            float[] paint = (new float[][]{{0.75F, 0.75F, 0.72F}, {0.55F, 0.35F, 0.25F}, {0.3F, 0.4F, 0.55F},
                    {0.6F, 0.58F, 0.4F}})[r.nextInt(4)];
            b.color(paint[0], paint[1], paint[2]).mat(5.0F)
                    .box(new Matrix4f(m).translate(0.0F, -0.55F, 1.1F).scale(2.8F, 0.8F, 0.06F));
            b.box(new Matrix4f(m).translate(1.4F, -0.55F, 0.55F).scale(0.06F, 0.8F, 1.1F));
            b.box(new Matrix4f(m).translate(-1.4F, -0.55F, 0.55F).scale(0.06F, 0.8F, 1.1F));
            // A dark glass band sits above the panels, topped by a painted cap and snow.
            b.color(0.04F, 0.05F, 0.08F).mat(4.0F)
                    .box(new Matrix4f(m).translate(0.0F, 0.35F, 1.1F).scale(2.8F, 1.0F, 0.04F));
            b.box(new Matrix4f(m).translate(1.4F, 0.35F, 0.55F).scale(0.04F, 1.0F, 1.1F));
            b.box(new Matrix4f(m).translate(-1.4F, 0.35F, 0.55F).scale(0.04F, 1.0F, 1.1F));
            b.color(paint[0], paint[1], paint[2]).mat(5.0F)
                    .box(new Matrix4f(m).translate(0.0F, 0.9F, 0.55F).scale(2.8999999F, 0.08F, 1.2F));
            b.color(0.86F, 0.9F, 1.0F).mat(1.0F)
                    .box(new Matrix4f(m).translate(0.0F, 0.97F, 0.58F).scale(2.8999999F, 0.08F, 1.16F));
        } else {
            // open balcony with railing bars
            b.color(0.18F, 0.18F, 0.2F).mat(4.0F);
            // Eleven bars 0.28 apart span -1.4 to 1.4 inclusive.
            for (int bar = 0; bar <= 10; bar++) {
                b.boxF(new Matrix4f(m).translate(-1.4F + bar * 2.8F / 10.0F, -0.5F, 1.1F)
                        .scale(0.025F, 0.9F, 0.025F), 13);
            }
            b.box(new Matrix4f(m).translate(0.0F, -0.05F, 1.1F).scale(2.8F, 0.05F, 0.05F));
            b.color(0.86F, 0.9F, 1.0F).mat(1.0F)
                    .box(new Matrix4f(m).translate(0.0F, -0.9F, 0.55F).scale(2.8F, 0.1F, 1.1F));
            b.box(new Matrix4f(m).translate(0.0F, -0.01F, 1.1F).scale(2.8F, 0.05F, 0.08F));
        }
    }

    /**
     * Draws a door, handle, step, canopy, posts, lamp and sign at m's origin, then places a bench
     * and two collision circles; sign selects the sign texture.
     */
    private void entrance(Gl.Builder b, Matrix4f m, int sign, int building, int door) {
        b.em(0.0F);
        b.color(0.25F, 0.1F, 0.08F).mat(4.0F)
                .box(new Matrix4f(m).translate(0.0F, 1.15F, 0.06F).scale(1.2F, 2.2F, 0.1F));
        b.color(0.7F, 0.7F, 0.7F).mat(4.0F)
                .box(new Matrix4f(m).translate(0.4F, 1.2F, 0.13F).scale(0.12F, 0.2F, 0.04F));
        b.color(0.5F, 0.5F, 0.52F).mat(5.0F)
                .box(new Matrix4f(m).translate(0.0F, 0.08F, 0.8F).scale(2.4F, 0.16F, 1.6F));
        b.box(new Matrix4f(m).translate(0.0F, 2.65F, 0.75F).scale(2.6F, 0.15F, 1.5F));
        b.color(0.86F, 0.9F, 1.0F).mat(1.0F)
                .box(new Matrix4f(m).translate(0.0F, 2.8F, 0.75F).scale(2.55F, 0.18F, 1.45F));
        b.color(0.5F, 0.5F, 0.52F).mat(5.0F);
        b.cyl(new Matrix4f(m).translate(1.15F, 0.0F, 1.4F), 0.05F, 0.05F, 2.6F, 8, false);
        b.cyl(new Matrix4f(m).translate(-1.15F, 0.0F, 1.4F), 0.05F, 0.05F, 2.6F, 8, false);
        // The lamp bulb is the only piece drawn with a nonzero em value; it is set back to 0 right
        // after, so the sign does not carry it.
        b.color(1.0F, 0.75F, 0.5F).em(8.0F).mat(0.0F)
                .sphere(new Matrix4f(m).translate(0.0F, 2.5F, 0.35F).scale(0.12F, 0.08F, 0.12F), 10, 6);
        b.em(0.0F);
        // sign % 8 keeps the index within 0..7 for Atlas.entrance.
        b.tquad(new Matrix4f(m).translate(0.0F, 2.4F, 0.03F).scale(1.0F, 0.25F, 1.0F),
                Atlas.entrance(sign % 8), 0.4F);
        // The bench sits 2.4 to the side of the door and 1.2 out from the face.
        Vector3f benchPos = new Matrix4f(m).transformPosition(new Vector3f(2.4F, 0.0F, 1.2F));
        // Because m's rotation comes only from rotateY calls, m20 and m22 hold the sine and cosine
        // of the total yaw, and atan2 recovers the door's facing for the bench.
        float facing = (float) Math.atan2(m.m20(), m.m22());
        bench(b, benchPos.x, benchPos.z, facing);
        // collision circles for the canopy posts
        addCircle(new float[]{new Matrix4f(m).transformPosition(new Vector3f(1.15F, 0.0F, 1.4F)).x,
                new Matrix4f(m).transformPosition(new Vector3f(1.15F, 0.0F, 1.4F)).z, 0.12F});
        addCircle(new float[]{new Matrix4f(m).transformPosition(new Vector3f(-1.15F, 0.0F, 1.4F)).x,
                new Matrix4f(m).transformPosition(new Vector3f(-1.15F, 0.0F, 1.4F)).z, 0.12F});
    }
}
