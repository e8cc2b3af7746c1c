/*
 * Builds the whole static city once. The order is terrain, tree templates, the central yard, one
 * chunk per cell between the road lines XS and ZS, a far-scenery chunk, moving props, interiors
 * and orbs. Geometry goes into the builder held in gb, and flush() turns it into a Chunk that
 * takes every tree queued in pendingTrees since the previous flush. The add* helpers shift
 * coordinates by the current origin (ox, oz), so origin() must be set before a block adds
 * anything. One Random seeded 2021 drives all placement, so changing the call order changes the
 * layout.
 */
package torridor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * World geometry and collision: the build methods emit each place into a {@link Gl.Builder} and
 * register its collision shapes, lights and areas.
 * <p>
 * {@code boxes} hold rotated collision boxes ({@code [cx, cz, yawRad, halfX, halfZ]}), {@code circles}
 * hold round collision props ({@code [cx, cz, radius]}); {@link #blocked} tests a circle against both.
 */
final class World {

    static final float LIMIT = 512;
    /**
     * Road centre lines. Blocks lie between neighbouring entries, giving 9 by 7 cells; the cell
     * between -47/47 and -45/45 is centred on 0,0, which is why RX and RZ equal those half-widths.
     */
    static final float[] XS = {-487, -377, -267, -157, -47, 47, 157, 267, 377, 487};
    /**
     * Road centre lines along z, using the same spacing pattern and width as XS.
     */
    static final float[] ZS = {-485, -375, -265, -155, -45, 45, 155, 265};
    /**
     * From GX0 = -580 with GC = 8, the 146 columns reach x = 588 and the 175 rows reach z = 820.
     */
    static final int GNX = 146, GNZ = 175; static final float GX0 = -580, GZ0 = -580, GC = 8, GPAD = 3.5f; // сетка коллизий
    static final float RX = 47, RZ = 45;
    /**
     * True when the point is within 4 + r of any road line and inside the grid span widened by 6.
     * For example, x = -45 with r = 1 is 2 from line -47, under 5, so it is on the road when -491
     * < z < 271.
     */
    static boolean onRoad(float x, float z, float r) {
        for (float rx : XS) if (Math.abs(x - rx) < 4f + r && z > ZS[0] - 6 && z < ZS[ZS.length - 1] + 6) return true;
        for (float rz : ZS) if (Math.abs(z - rz) < 4f + r && x > XS[0] - 6 && x < XS[XS.length - 1] + 6) return true;
        return false;
    }
    static final class TreeInst {
        Matrix4f m; float x, z, s; int v;
    }
    /**
     * r is the value passed to flush: 100000 for the roads and far scenery, 75 for the centre yard
     * and 85 for each block.
     */
    static final class Chunk {
        Gl.Mesh mesh; float x, z, r; ArrayList<TreeInst> trees = new ArrayList<>();
        Chunk(Gl.Mesh m, float x, float z, float r) { mesh = m; this.x = x; this.z = z; this.r = r; }
    }

    Gl.Builder gb;
    /**
     * Set to {15, 21, 4} only while building 0 is generated and reset before apartment(); 15 and
     * 21 match APT_X0 and APT_X1.
     */
    float[] carve;             // вырез в строящемся здании под квартиру
    static final float ROOM_W = 26, ROOM_D = 18, ROOM_H = 4.6f;
    static final int FLOORS = 5; static final float FLOOR_H = 3.0f;
    /**
     * courtyardBlock overrides bFloors and bMat only around its building calls and then restores 5
     * and -1. An early return between the two points would leave the override in place.
     */
    int bFloors = FLOORS, bMat = -1;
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
    /**
     * Added to the positions stored in lightsOut, swings, slides and carousels, but not to those
     * passed to addBox, addCircle or addLight.
     */
    float ox, oz;
    /**
     * Each entry holds eight floats: a position (x, y, z), an RGB colour, then two further values.
     * buildStairwell adds one entry per level.
     */
    final ArrayList<float[]> lightsStair = new ArrayList<>();
    // Collision broadphase: 146 x 175 cells of 8 units, starting at -580 on both axes. Each shape is
    // listed in every cell its bounds plus a 3.5-unit margin touch, so a probe no wider than that
    // margin only has to check the shapes of its own cell.
    private ArrayList<float[]>[] gBox, gCir;
    /**
     * These hold the list sizes seen at the last grid build; -1 forces the first call to build,
     * because a size is never negative.
     */
    private int gBoxN = -1, gCirN = -1;
    Gl.Mesh terrain;
    Gl.Mesh scenery;

    // --- Квартира ---
    static final float APT_X0 = 15.0f, APT_X1 = 21.0f, APT_Y = 12.4f, APT_Z0 = -32.7f, APT_Z1 = -21.3f;
    /**
     * Each entry is {minX, minZ, maxX, maxZ} in world units, usually a few centimetres larger than
     * the furniture it covers; entries are only ever appended.
     */
    final ArrayList<float[]> aptBoxes = new ArrayList<>();
    final ArrayList<float[]> entrancesW = new ArrayList<>();  // {x, z, isHome}
    final Vector3f aptSpawn = new Vector3f(16.4f, APT_Y, -31.5f), aptDoor = new Vector3f(16.4f, APT_Y, -32.3f);
    /**
     * Interior positions sit near IZ2 on Z, so they never overlap the street.
     */
    final Vector3f stairSpawn = new Vector3f(0, 0, 2602.2f), stairExit = new Vector3f(0, 0, 2602.75f);

    /**
     * Set only when a home door is placed; otherwise it keeps its previous value.
     */
    final Vector3f homeEntrance = new Vector3f();
    final Vector3f homeSpawn = new Vector3f();
    // --- Входы в здания ---
    /**
     * Both vectors are final and allocated once, so they are updated in place.
     */
    static final class Door { final Vector3f out = new Vector3f(), spawn = new Vector3f(); } // где на фасаде + где спавнимся внутри
    /**
     * Each shop appends one door here, holding a world-space point outside its entrance and a
     * spawn point a little further out.
     */
    final ArrayList<Door> doors = new ArrayList<>();
    /**
     * One world-space point per kiosk, 2.6 units in front of its hatch.
     */
    final ArrayList<Vector3f> kiosks = new ArrayList<>();
    /**
     * Each entry is {x, z, rotation in radians, length, height, type}, stored in world space;
     * every call in this class passes type 0.
     */
    final ArrayList<float[]> mapRects = new ArrayList<>(); // {cx,cz,angle,len,width,elev} — куда реально можно идти
    /**
     * Entries are {minX, minZ, maxX, maxZ, 0}, built from the absolute cx, cz rather than ox/oz.
     * For example, a courtyard at cx=100, cz=0 adds {70, -20, 130, 20, 0}.
     */
    final ArrayList<float[]> floppaAreas = new ArrayList<>();

    // --- Динамика ---
    final ArrayList<float[]> swings = new ArrayList<>(), slides = new ArrayList<>(), carousels = new ArrayList<>();
    /**
     * Entries have the layout given in collide: x, z, angle in radians, and the half extents along
     * local x and z.
     */
    final ArrayList<float[]> boxes = new ArrayList<>();
    /**
     * Box entries use index 0 and 1 as the centre, and ensureGrid folds index 3 and 4 into a
     * gridding radius.
     */
    final ArrayList<float[]> circles = new ArrayList<>();    // {x, z, r}
    /**
     * Each entry is {x, y, z, r, g, b, 15, 18}, with x and z already shifted by ox and oz; only
     * streetLamp adds entries.
     */
    final ArrayList<float[]> lightsOut = new ArrayList<>();
    /**
     * Each entry added here holds x, y, z (already shifted by 2000), an RGB colour and two further
     * values. There is one entry per ceiling panel, twelve in all.
     */
    final ArrayList<float[]> lightsIn = new ArrayList<>();
    final ArrayList<Vector3f> orbs = new ArrayList<>();
    final ArrayList<float[]> benches = new ArrayList<>();
    /**
     * Each entry holds the shelf face x (unit x ± 1.3), the z centre 1997.5, the side as -1 or 1,
     * and the category index into Shop.CATS.
     */
    final ArrayList<float[]> shelves = new ArrayList<>();

    // --- Магазин ---
    final Vector3f shopDoorIn = new Vector3f(0, 0, 2008.2f), shopSpawnIn = new Vector3f(0, 0, 2006.8f);
    /**
     * Shop positions use Z around IZ, like the shop door fields above.
     */
    final Vector3f kassa = new Vector3f(-4.2f, 0, 2004.6f);
    final Vector3f catSpot = new Vector3f(12.3f, 0, -18);
    float catSpotYaw = .35f;

    Gl.Mesh interior, stairMesh, cabinMesh, liftDoorMesh, swingMesh, carouselMesh, orbMesh;

    ArrayList<TreeInst> pendingTrees = new ArrayList<>();
    final ArrayList<Chunk> chunks = new ArrayList<>();
    /**
     * One shared empty list returned for cells that hold nothing; it is only iterated, never added
     * to.
     */
    private static final ArrayList<float[]> NONE = new ArrayList<>();

    static final float SR = .86f, SG = .90f, SB = 1f;
    static final int BIRCH_V = 6, TREE_V = 8;
    static final float RIVER_Z = 290, IZ = 2000, IZ2 = 2600; // река; интерьеры вынесены далеко по Z
    /**
     * Height is -2.5 beyond z 292 and falls linearly from 0 at z 289 to -2.5 at 292. Elsewhere d
     * measures how far past the land edge the point is. Inland (d <= 0) the height is 0; past the
     * edge it rises as d² × 0.0016 plus a wave whose amplitude is capped at 3. For example, x =
     * 575, z = 0 gives d = 50, a base of 4, and a final height between 1 and 7.
     */
    static float height(float x, float z) {
        if (z > RIVER_Z + 2) return -2.5f;
        if (z > RIVER_Z - 1) return (z - RIVER_Z + 1) * -2.5f / 3;
        float d = Math.max(Math.abs(x) - 525, -z - 520); // «берег»: за краем суши рельеф поднимается
        if (d <= 0) return 0;
        return (float) (d * d * 0.0016 + Math.sin(x * .05) * Math.cos(z * .06) * Math.min(d * .1, 3));
    }
    /**
     * Always updates ox and oz. The builder's pre-transform is cleared for the zero origin and is
     * otherwise a translation, so gb must already hold the current builder.
     */
    void origin(float x, float z) { ox = x; oz = z; if (gb != null) gb.pre = (x == 0 && z == 0) ? null : new Matrix4f().translate(x, 0, z); }
    /**
     * Gives the collected pendingTrees list to the new chunk and starts an empty one, so each tree
     * belongs to the chunk flushed right after it was added.
     */
    Chunk flush(Gl.Builder b, float cx, float cz, float r) {
        if (Torridor.PROF) System.out.printf("CHUNK %.0f,%.0f verts=%d trees=%d%n", cx, cz, b.vn / 11, pendingTrees.size());
        Chunk c = new Chunk(b.build(), cx, cz, r); c.trees = pendingTrees; pendingTrees = new ArrayList<>(); chunks.add(c); return c;
    }
    /**
     * Position is converted to world space before sampling height(). Translation, then rotation,
     * then scale keeps the trunk base on the ground at any scale.
     */
    void addTree(float x, float z, float scale, float rot, int variant) {
        TreeInst t = new TreeInst(); t.x = x + ox; t.z = z + oz; t.s = scale; t.v = variant;
        t.m = new Matrix4f().translate(t.x, height(t.x, t.z), t.z).rotateY(rot).scale(scale);
        pendingTrees.add(t);
    }
    // координаты задаются относительно текущего origin
    void addBox(float[] b) { b[0] += ox; b[1] += oz; boxes.add(b); }
    /**
     * Like addBox, these change the caller's array in place, so an array must not be passed twice.
     * Lights shift indices 0 and 2 because their layout is {x, y, z, …}.
     */
    void addCircle(float[] c) { c[0] += ox; c[1] += oz; circles.add(c); }
    void addLight(float[] l) { l[0] += ox; l[2] += oz; lightsOut.add(l); }
    void addBench(float[] b) { b[0] += ox; b[1] += oz; benches.add(b); }
    boolean blockedL(float x, float z, float r) { return blocked(x + ox, z + oz, r); }
    /**
     * Slots 0–7 are branching trees from seeds 100 to 107 and slots 8–13 are birches from seeds
     * 200 to 205, matching TREE_V and BIRCH_V. Fixed seeds make the templates identical on every
     * run. Each birch tilts up to ±0.05 rad, and its six dark boxes and six branches all share
     * that tilt.
     */
    private void buildTreeTemplates() {
        treeTpl = new Gl.Mesh[TREE_V + BIRCH_V];
        for (int i = 0; i < TREE_V; i++) { Gl.Builder b = new Gl.Builder().em(0); branch(b, new Matrix4f(), .22f, 4.5f, 0, new Random(100 + i)); treeTpl[i] = b.build(); }
        for (int i = 0; i < BIRCH_V; i++) { // берёза
            Gl.Builder b = new Gl.Builder().em(0); Random r = new Random(200 + i);
            Matrix4f m = new Matrix4f().rotateZ((r.nextFloat() - .5f) * .10f);
            b.color(.85f, .84f, .80f).mat(5).cyl(m, .16f, .08f, 7.0f, 8, false);
            b.color(.05f, .05f, .05f);
            for (int k = 0; k < 6; k++) b.box(new Matrix4f(m).translate(0, 1.0f * k + .6f, 0).rotateY(1.3f * k).translate(.1f, 0, 0).scale(.06f, .06f, .12f));
            for (int k = 0; k < 6; k++) branch(b, new Matrix4f(m).translate(0, 3.0f + .7f * k, 0).rotateY(2.1f * k).rotateZ(.6f + r.nextFloat() * .3f), .05f, 2.2f, 2, r);
            treeTpl[TREE_V + i] = b.build();
        }
    }
    Gl.Mesh[] treeTpl;

    /*** ГОРОД ***/

    static final float RINK_X = -102, RINK_Z = 0, RINK_A = 21.5f, RINK_B = 14.4f;

    /**
     * buildTerrain and buildTreeTemplates run first, so the templates exist before any tree is
     * placed.
     */
    void build() {
        Random r = new Random(2021);
        buildTerrain();
        buildTreeTemplates();
        // центр города: дороги, четыре дома, двор
        {
            Gl.Builder b = gb = new Gl.Builder();
            origin(0, 0);
        floppaAreas.add(new float[]{-22, -18, 22, 18, 0});
        floppaAreas.add(new float[]{-22, -18, 22, 18, 0});
        floppaAreas.add(new float[]{-22, -18, 22, 18, 0});
        floppaAreas.add(new float[]{-11, IZ - 8, 11, IZ + 6, 1});
        floppaAreas.add(new float[]{-11, IZ - 8, 11, IZ + 6, 1});
        // Rows are {cx, cz, angle, len, width}; an elevation of 0 is appended to match the
        // mapRects layout. They are the four road strips around the central yard.
        float[][] rs = {{0, -27, 0, 54, 12}, {0, 27, 0, 54, 12}, {-31, 0, 1.5708f, 34, 12}, {31, 0, 1.5708f, 34, 12}};
        for (float[] d : rs) mapRects.add(new float[]{d[0], d[1], d[2], d[3], d[4], 0});
            roads(b);
            // Roads are flushed as a separate chunk before the buildings start a fresh builder.
            flush(b, 0, 0, 100000);
            b = gb = new Gl.Builder();
            origin(0, 0);
            // Each row gives the building's road-side position and its facing angle. Opposite
            // sides differ by π so that every facade faces the yard.
            float[][] sd = {{0, -27, 0, 54}, {0, 27, (float) Math.PI, 54}, {-31, 0, 1.5707964f, 34}, {31, 0, -1.5707964f, 34}};
            for (int i = 0; i < 4; i++) {
                carve = i == 0 ? new float[]{APT_X0, APT_X1, 4} : null;
                float[] sdi = sd[i]; building(b, i, sdi[0], sdi[1], sdi[2], sdi[3], r);
            }
            carve = null;
            apartment(b);
            playground(b);
            // озеленение двора: случайные деревья вне центральной площадки
            int placed = 0;
            // Rejection sampling with at most 600 tries for 26 trees inside ±22 by ±17. It skips
            // the central 18 × 15 area and any spot blocked by geometry already added, so it must
            // run after the buildings and the playground.
            for (int tries = 0; tries < 600 && placed < 26; tries++) {
                float tx = (r.nextFloat() - .5f) * 46, tz = (r.nextFloat() - .5f) * 34;
                if (Math.abs(tx) < 9 && Math.abs(tz) < 7.5f) continue;
                if (Math.abs(tx) > 22 || Math.abs(tz) > 17) continue;
                if (blockedL(tx, tz, 2.6f)) continue;
                tree(b, tx, tz, .8f + r.nextFloat() * .5f, r); placed++;
            }
            // припаркованные машины
        float[][] car = {{-15, -17.6f, 0}, {-10.5f, -17.6f, 0}, {19.5f, -17.6f, 0}, {-17, 17.8f, (float) Math.PI}, {16, 17.8f, (float) Math.PI},
            {22.5f, -6, 1.5707964f}, {22.5f, 7, 1.5707964f}, {-22.5f, 9, -1.5707964f}};
        int[] col = {0xE8E4D8, 0x8B1C1C, 0x2B4F86, 0x4B2A5E, 0xC9B27A, 0x2F6B3C, 0xD0D0D0, 0x6B6B6B};
        for (int ci = 0; ci < 8; ci++) {
            // Each car yaw gets up to ±0.05 rad of jitter. The collision box below uses the
            // unjittered angle plus π/2.
            car(b, new Matrix4f().translate(car[ci][0], 0, car[ci][1]).rotateY(car[ci][2] + (r.nextFloat() - .5f) * .10f), col[ci], true, false);
            addBox(new float[]{car[ci][0], car[ci][1], car[ci][2] + 1.5707964f, 2.15f, .9f});
        }
        b.color(.12f, .32f, .18f).mat(5).em(0);
        // Three units sit at x 23.5, 25 and 26.5; the single box at x 25 below covers all of them.
        for (int i = 0; i < 3; i++) { b.box(new Matrix4f().translate(23.5f + i * 1.5f, .6f, -17).scale(1.30f, 1.2f, 1)); b.color(.86f, .9f, 1).mat(1).box(new Matrix4f().translate(23.5f + i * 1.5f, 1.25f, -17).scale(1.32f, .12f, 1.02f)).color(.12f, .32f, .18f).mat(5); }
        addBox(new float[]{25, -17, 0, 2.4f, .6f});
        b.color(.3f, .3f, .32f).mat(4);
        // Two posts at z 7 and 13 are 6 apart, which is why the three thin boxes after them are
        // 6.0 long.
        for (int s = -1; s <= 1; s += 2) { b.cyl(new Matrix4f().translate(-14, 0, 10 + s * 3), .05f, .05f, 2.2f, 8, true); b.box(new Matrix4f().translate(-14, 2.2f, 10 + s * 3).scale(1.6f, .06f, .06f)); addCircle(new float[]{-14, 10 + s * 3, .2f}); }
        b.color(.8f, .8f, .8f).mat(0);
        for (int i = -1; i <= 1; i++) b.box(new Matrix4f().translate(-14 + i * .7f, 2.15f, 10).scale(.015f, .015f, 6.0f));
        origin(0, 0);
        flush(b, 0, 0, 75);
        }
        // кварталы
        for (int gx = 0; gx < XS.length - 1; gx++) for (int gz = 0; gz < ZS.length - 1; gz++) {
            // Skips gx = 4, gz = 4, the cell centred on 0,0, which was built above.
            if (gx - 2 == 2 && gz - 2 == 2) continue;     // центр уже построен
            float cx = (XS[gx] + XS[gx + 1]) / 2, cz = (ZS[gz] + ZS[gz + 1]) / 2;
            Gl.Builder b = gb = new Gl.Builder();
            // The inner 5 × 5 cells (gx and gz from 2 to 6) get blocks chosen by their offset key;
            // all other cells become outskirts.
            if (gx - 2 >= 0 && gx - 2 <= 4 && gz - 2 >= 0 && gz - 2 <= 4) {
            String key = (gx - 2) + "," + (gz - 2);
            switch (key) {
                case "0,2": marketBlock(b, cx, cz, r); break;
                case "0,0": case "4,4": panelBlock(b, cx, cz, r); break;
                case "2,0": churchBlock(b, cx, cz, r); break;
                case "1,2": parkBlock(b, cx, cz, r, true); break;
                case "4,2": parkBlock(b, cx, cz, r, false); break;
                case "3,2": schoolBlock(b, cx, cz, r); break;
                case "2,1": panelBlock(b, cx, cz, r); break;
                case "2,3": squareBlock(b, cx, cz, r); break;
                default: {
                    int[] floors = {5, 9, 5, 5, 9}, mats = {7, 8, 10, 7, 8};
                    // Picks among five floor and material presets. For key "1,1": (7 + 3) % 5 = 0,
                    // which gives 5 floors and material 7.
                    int k = ((gx - 2) * 7 + (gz - 2) * 3) % 5;
                    boolean extension = key.equals("3,3") || key.equals("2,4") || key.equals("0,1");
                    courtyardBlock(b, cx, cz, floors[k], mats[k], extension, r);
                    break;
                }
            }
            } else { outskirts(b, gx, gz, cx, cz, r); }
            // Resets the origin so the next cell starts without an offset left by the block
            // builders.
            origin(0, 0); flush(b, cx, cz, 85);
        }
        {
            Gl.Builder bx = gb = new Gl.Builder();
            origin(0, 0);
            volga(bx, r);
            skyline(bx, r);
            flush(bx, 0, 0, 100000);
        }
        scenery = null;
        buildDynamicMeshes();

        interior = buildInterior(r);
        buildStairwell(r);
        // One small mesh shared by every orb position below.
        Gl.Builder ob = new Gl.Builder().color(.7f, .35f, 1f).em(6).mat(4);
        ob.octa(new Matrix4f().scale(.16f));
        orbMesh = ob.build();
        float[][] os = {{-18, -12}, {18, 12}, {0, -20.5f}, {-15, 120}, {0, -100}, {-102, 22}, {125, -10}, {-110, -95}, {108, -125}, {-95, 120}};
        for (float[] o : os) {
            float ox = o[0], oz = o[1];
            // Up to 40 retries within ±6 of the nominal spot while it is blocked; after the 40th
            // it keeps the last try. These local ox and oz shadow the fields, so the origin is
            // untouched.
            for (int t = 0; t < 40 && blocked(ox, oz, .8f); t++) { ox = o[0] + (r.nextFloat() - .5f) * 12; oz = o[1] + (r.nextFloat() - .5f) * 12; }
            orbs.add(new Vector3f(ox, .55f, oz));
        }
    }

    /**
     * Swing parts are placed below the origin, with the seat at y -1.56.
     */
    private void buildDynamicMeshes() {
        Gl.Builder sw = new Gl.Builder();
        sw.color(.3f, .3f, .3f).mat(4).em(0);
        for (int s = -1; s <= 1; s += 2) sw.box(new Matrix4f().translate(s * .22f, -.78f, 0).scale(.02f, 1.56f, .02f));
        sw.color(.2f, .35f, .75f).box(new Matrix4f().translate(0, -1.56f, 0).scale(.55f, .05f, .3f));
        sw.color(.86f, .9f, 1).mat(1).box(new Matrix4f().translate(.08f, -1.52f, 0).scale(.36f, .04f, .26f));
        swingMesh = sw.build();
        Gl.Builder cr = new Gl.Builder();
        // A disc at y 0.3 holds 8 slats 45° apart, 4 seats and 4 rails 90° apart. A pole on the
        // centre axis finishes it.
        cr.color(.25f, .6f, .3f).mat(4).em(0).cyl(new Matrix4f().translate(0, .3f, 0), 1.3f, 1.3f, .1f, 32, true);
        cr.color(.9f, .3f, .2f).mat(4);
        for (int i = 0; i < 8; i++) cr.box(new Matrix4f().translate(0, .41f, 0).rotateY(i * 0.785f).translate(.65f, 0, 0).scale(1.2f, .012f, .18f));
        cr.color(.86f, .9f, 1).mat(1);
        for (int i = 0; i < 4; i++) cr.sphere(new Matrix4f().translate(0, .4f, 0).rotateY(i * 1.57f + .4f).translate(.8f, 0, 0).scale(.3f, .06f, .25f), 10, 6);
        cr.color(.9f, .85f, .2f).mat(4);
        for (int i = 0; i < 4; i++) { Matrix4f m = new Matrix4f().rotateY(i * 1.5708f);
            cr.cyl(new Matrix4f(m).translate(1.1f, .4f, 0), .03f, .03f, .55f, 6, false);
            cr.box(new Matrix4f(m).translate(.55f, .95f, 0).scale(1.1f, .04f, .04f)); }
        cr.cyl(new Matrix4f(), .07f, .07f, 1f, 8, true);
        carouselMesh = cr.build();
    }

    /*
     * Procedurally lays out one city block at a time. outskirts picks a block kind from the grid cell,
     * and the block method draws its geometry through the builder. It also records footprints with
     * mapRect, shapes with addBox and addCircle, lights with addLight, and one rectangle in
     * floppaAreas. Each block method calls origin(cx, cz) first, and mapRect relies on that because it
     * adds ox/oz to local coordinates. Every variation comes from one shared Random, so changing the
     * order or number of its draws changes every block generated after that point.
     */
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
                grove(builder, cx, cz, rng);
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
            grove(builder, cx, cz, rng);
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

    /*
     * Builds a snowy city block by block: each block method emits meshes into a Gl.Builder and records
     * the same objects as box and circle obstacles, lights, map rectangles and open floppaAreas. Every
     * block method calls origin with its grid position before anything else, and later geometry uses
     * local coordinates. The one exception is floppaAreas, which are stored in world coordinates by
     * adding gx and gz. Trees are scattered by rejection sampling against blockedL, so anything placed
     * earlier in a block keeps trees away. ensureGrid buckets the obstacle lists lazily, and is only
     * redone after the lists grow.
     */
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
            // and i 5 to 9 at x 18 to 31.6, each row inside its box below.
            float x = -45 + (i % 5) * 3.4f + (i >= 5 ? 63 : 0), z = 4;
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
        addTree(x, z, s, r.nextFloat() * 6, TREE_V + r.nextInt(BIRCH_V));
        // The trunk obstacle grows with the tree's scale; s 1.2 gives radius 0.24.
        addCircle(new float[]{x, z, s * 0.2f});
    }

    // Rebuilds the spatial lookup grids when obstacles were added since the last build.
    private void ensureGrid() {
        // Only a change in the list sizes triggers a rebuild; matching sizes reuse the old grids.
        if (gBoxN == boxes.size() && gCirN == circles.size()) return;
        gBox = new ArrayList[GNX * GNZ];
        gCir = new ArrayList[GNX * GNZ];
        // hypot of entries 3 and 4 gives each box a radius around its extents, which gridAdd uses
        // to cover every cell the box may reach.
        for (float[] o : boxes) gridAdd(gBox, o, o[0], o[1], (float) Math.hypot(o[3], o[4]));
        for (float[] c : circles) gridAdd(gCir, c, c[0], c[1], c[2]);
        // The sizes are recorded only after both grids are filled, so the next call skips the
        // rebuild.
        gBoxN = boxes.size();
        gCirN = circles.size();
    }

    /*
     * Builds the static world into a Gl.Builder and answers circle-against-shape collision queries.
     * The build methods (grove, churchBlock, marketBlock, volga) emit meshes and pass collision boxes,
     * circles, lights and area rectangles to helpers. grove and churchBlock draw random spots from the
     * Random they are given and reject those blockedL reports, so the order of build calls affects
     * what each one may place. blocked calls ensureGrid before every query. It then uses near to read
     * candidates from the broadphase grids gBox and gCir, or falls back to the full boxes and circles
     * lists.
     */
    /**
     * Lists b in every cell from floor((c - radius - 3.5 + 580) / 8) to floor((c + radius + 3.5 +
     * 580) / 8) on each axis. For example, cx = 0 with radius 1 gives 575.5 / 8 and 584.5 / 8, so
     * columns 71 to 73.
     */
    private static void gridAdd(ArrayList<float[]>[] grid, float[] b, float cx, float cz, float radius) {
        int i0 = (int) Math.floor((cx - radius - GPAD - GX0) / GC);
        int i1 = (int) Math.floor((cx + radius + GPAD - GX0) / GC);
        int j0 = (int) Math.floor((cz - radius - GPAD - GZ0) / GC);
        int j1 = (int) Math.floor((cz + radius + GPAD - GZ0) / GC);
        // Only the low ends are raised to 0 and only the high ends lowered to the last cell. A
        // shape lying wholly past an edge gets an empty range and is listed nowhere; near covers
        // that case by scanning everything for probes outside the grid.
        i0 = Math.max(0, i0);
        j0 = Math.max(0, j0);
        i1 = Math.min(GNX - 1, i1);
        j1 = Math.min(GNZ - 1, j1);
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                // Cells are stored column by column, with 175 cells per i, so j must stay below
                // 175 for the index to stay inside the column.
                int idx = i * GNZ + j;
                // Cells are created lazily, so an empty cell stays null and near maps it to NONE.
                if (grid[idx] == null) {
                    grid[idx] = new ArrayList<>(4);
                }
                grid[idx].add(b);
            }
        }
    }

    /**
     * Picks the probe's own cell, which is enough because every shape is listed in every cell
     * within 3.5 units of its bounds. For example, x = 3 and z = -580 give i = floor(583 / 8) = 72
     * and j = 0.
     */
    private ArrayList<float[]> near(ArrayList<float[]>[] grid, ArrayList<float[]> all, float x, float z, float radius) {
        if (radius > GPAD) {
            return all; // wider than the cell margin — scan everything
        }
        int i = (int) Math.floor((x - GX0) / GC);
        int j = (int) Math.floor((z - GZ0) / GC);
        // Shapes beyond the grid edges are not listed in any cell, so probes outside it must check
        // the full list.
        if (i < 0 || j < 0 || i >= GNX || j >= GNZ) {
            return all;
        }
        ArrayList<float[]> c = grid[i * GNZ + j];
        return c == null ? NONE : c;
    }

    /** Whether a circle of the given radius at (x, z) overlaps any collision circle or rotated box. */
    boolean blocked(float x, float z, float radius) {
        ensureGrid();
        for (float[] c : near(gCir, circles, x, z, radius)) {
            // The comparison is strict, so a probe exactly touching a circle (distance equal to
            // the summed radii) is not blocked.
            if (Math.hypot(x - c[0], z - c[1]) < c[2] + radius) {
                return true;
            }
        }
        for (float[] b : near(gBox, boxes, x, z, radius)) {
            // Rotates the probe's offset into the box's own axes by its yaw. With yaw 0 this gives
            // lx = rx and lz = rz.
            float cy = (float) Math.cos(b[2]), sy = (float) Math.sin(b[2]);
            float rx = x - b[0], rz = z - b[1];
            float lx = rx * cy - rz * sy, lz = rx * sy + rz * cy;
            // Each half-extent is grown by the probe radius on its own axis. The tested region is
            // therefore a larger rectangle with square corners, which also counts probes slightly
            // diagonal to a corner as blocked.
            if (Math.abs(lx) < b[3] + radius && Math.abs(lz) < b[4] + radius) {
                return true;
            }
        }
        return false;
    }

    // ---- small math + parametric builders ----------------------------------------------------

    // Returns {x, z} on the rectangle with half-extents (47 + inset, 45 + inset) at parameter {@code t}:
    // each whole unit of t walks one side, repeating every 4 units.
    static float[] loopPoint(float t, float inset) {
        // s picks the side and f is the fraction along it. For example, t = 1.25 and inset = 0 give s
        // = 1, f = 0.25, hx = 47 and hz = 45, which yields {47, 22.5}.
        int s = (int) Math.floor(t) % 4;
        float f = t - (float) Math.floor(t);
        float hx = RX + inset, hz = inset + RZ;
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
            if (Math.abs(gx) < 3 || Math.abs(gz) < 3 || blockedL(gx, gz, 2.6f)) {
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
            if ((Math.abs(x) < 14 && Math.abs(z) < 24) || blockedL(x, z, 2.5f)) {
                continue;
            }
            tree(b, x, z, 1.0f + r.nextFloat() * 0.5f, r);
            done++;
        }
        for (int i = 0; i < 6; i++) {
            // Six benches at x = -12, -7.2, …, 12 along z = 27, turned by π.
            bench(b, -12 + i * 4.8f, 27, (float) Math.PI);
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
                if (Math.abs(rx - sx) < 3f) {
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

    /*
     * Builds part of the static scene geometry with the passed builder: a seeded ring and strip of
     * dark skyline towers with randomly lit windows, and a furnished apartment interior with its own
     * lights. Tower placement takes terrain height from height, and the apartment registers point
     * lights through addLight. Axis-aligned floor-plan rectangles for the bulkier interior pieces are
     * appended to aptBoxes. Both methods set builder colour and other state before each run of shapes,
     * so the order of calls within a run matters.
     */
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
        float[][] piers = { {15.0f, 15.8f}, {17.2f, 18.8f}, {20.2f, 21.0f} };
        for (float[] w : piers) {
            // The three pieces cover x 15.0-15.8, 17.2-18.8 and 20.2-21.0 between the sill top at
            // y 13.2 and lintel bottom at 14.7, leaving the two openings that windowXs centres on.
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
        float windowXs[] = {16.5f, 19.5f};
        // 16.5 and 19.5 are the centres of the two window openings.
        for (float bx : windowXs) {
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

    /*
     * Builds the static meshes for a scene: a five-level stairwell near z 2600, a lift cabin, a lift
     * door and a heightfield terrain grid. Each build method sets colour, material and emission state
     * on a Gl.Builder, emits shapes through transform matrices and stores the built mesh in a field.
     * That state carries over between calls, so each emissive piece is followed by an em(0) reset.
     * buildStairwell also adds one light per level to lightsStair and draws from the given Random, so
     * the same seed gives the same doors and posters.
     */
    private void buildStairwell(Random rng) {
        final float FW = 3.0f;

        Gl.Builder b = new Gl.Builder();

        // S moves each level's origin to height baseY and z = IZ2, so the coordinates below are
        // local to the level; for example, LVL 3 sits at baseY 9.
        for (int LVL = 0; LVL < FLOORS; LVL++) {
            final float baseY = LVL * FLOOR_H;
            Matrix4f S = new Matrix4f().translate(0, baseY, IZ2);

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
                Matrix4f D = new Matrix4f(S).translate(sd * 2.94f, 0, 0.5f).rotateY(-sd * 1.5708f);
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
            lightsStair.add(new float[]{0, baseY + 2.6f, IZ2 + 0.5f, 1.0f, 0.8f, 0.55f, 5.0f, 7.0f});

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

    /*
     * Generates the geometry of one snowy apartment block and records where its doors and lamps sit.
     * building lays out the body, roof clutter, snow and a grid of windows on each face, then calls
     * window, balcony and entrance for each cell or door. All three draw through the same Gl.Builder
     * and the same Random, so the order of random draws fixes the layout for a given seed. Fields set
     * up a block before building runs (floors, material, carve, noEntr, ox/oz) and collect its outputs
     * afterwards (entrancesW, homeEntrance, homeSpawn). openWindow is state shared between building
     * and window, and it is true only around a single call.
     */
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
                        if (carve != null && front
                                && (fl == (int) carve[2] && (cx > carve[0] && cx < carve[1]))) {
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
                                boolean nearCarve;
                                // Balconies are left out within one floor and 2 units sideways of
                                // the flat, which keeps them clear of its openings.
                                if (carve != null && front && Math.abs(fy - carve[2]) <= 1.0F) {
                                    nearCarve = cx > carve[0] - 2.0F && cx < carve[1] + 2.0F;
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

    /*
     * Builds a grid of roads and one playground by sending shape calls to a Gl.Builder, and records
     * colliders, lights and animated props as it goes. roads() lays full-length strips along every XS
     * and ZS line. roadSegment() then fills each stretch between crossings with dashes, curbs, lamps,
     * flattened spheres and cars, and calls streetLamp() for each lamp. playground() and bench() place
     * props around the local origin. Entries stored in lightsOut, swings, slides and carousels have ox
     * and oz added, but coordinates passed to the add* calls stay unshifted, so ox and oz must be set
     * before building.
     */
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
        addTree(wx, wz, h, rnd.nextFloat() * 6.0f, rnd.nextInt(TREE_V));
        addCircle(new float[]{wx, wz, h * 0.30f});
    }

    /*
     * Builds the town's scenery into a Gl.Builder: a recursive tree, a car, a shop, a kiosk and an old
     * house, each placed by a Matrix4f and drawn from boxes, cylinders, prisms, spheres and textured
     * quads. Colour, material, emission and detail are set on the builder and persist until changed,
     * so each piece sets or resets them before drawing. Geometry is built in local coordinates, while
     * door and kiosk positions are stored in world space by adding the ox, oz offset. Each building
     * also registers a collision footprint through addBox, and lit fronts add a light through
     * addLight.
     */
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
                    .rotateY(i * 2.4f + rng.nextFloat()).rotateZ(0.45f + rng.nextFloat() * 0.45f);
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
        // Stored in world space, 2.6 from the centre: 1.1 in front of the hatch, which faces world
        // -z at cz - 1.5.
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

    /*
     * Builds the shop interior as one mesh and records the collision shapes, lights and shelf slots
     * that go with it. It also resolves a moving circle against those shapes. The interior is modelled
     * around the origin and then shifted by a single translation of 2000 along z. That is why the
     * recorded z values (1997.5, 2004.6, each light's z plus 2000) and the indoor clamp band from 1991
     * to 2009 all sit in that shifted frame. buildInterior fills boxes, lightsIn and shelves as it
     * emits geometry. collide calls ensureGrid and then reads candidates from near, over gBox with
     * boxes and over gCir with circles.
     */
    /**
     * Emits all parts into one builder in a fixed order and returns the built mesh. The builder's
     * colour, emission and material settings carry over between calls, so em(0) is reset after
     * every glowing part. r only varies how many copies of a product stand together. Each call
     * appends to lightsIn and shelves again.
     */
    private Gl.Mesh buildInterior(Random r) {
        Gl.Builder b = new Gl.Builder();
        Matrix4f m = new Matrix4f().translate(0, 0, IZ);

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
        b.box(new Matrix4f(m).translate(0, 2.3f, -9.1f).scale(ROOM_W, ROOM_H, 0.2f));
        b.box(new Matrix4f(m).translate(0, 2.3f, 9.1f).scale(ROOM_W, ROOM_H, 0.2f));
        b.box(new Matrix4f(m).translate(-13.1f, 2.3f, 0).scale(0.2f, ROOM_H, ROOM_D));
        b.box(new Matrix4f(m).translate(13.1f, 2.3f, 0).scale(0.2f, ROOM_H, ROOM_D));
        b.color(0.95f, 0.95f, 0.95f).box(new Matrix4f(m).translate(0, 4.7f, 0).scale(26.4f, 0.2f, 18.4f));

        b.color(0.8f, 0.06f, 0.08f).mat(5);
        // Offsets of 8.99 and 12.99 put the bands just inside the wall faces at 9 and 13, so the
        // walls do not hide them.
        b.box(new Matrix4f(m).translate(0, 3.3f, -8.99f).scale(ROOM_W, 0.5f, 0.04f));
        b.box(new Matrix4f(m).translate(-12.99f, 3.3f, 0).scale(0.04f, 0.5f, ROOM_D));
        b.box(new Matrix4f(m).translate(12.99f, 3.3f, 0).scale(0.04f, 0.5f, ROOM_D));
        b.color(0.1f, 0.6f, 0.2f);
        b.box(new Matrix4f(m).translate(0, 2.95f, -8.99f).scale(ROOM_W, 0.12f, 0.04f));
        b.box(new Matrix4f(m).translate(-12.99f, 2.95f, 0).scale(0.04f, 0.12f, ROOM_D));
        b.box(new Matrix4f(m).translate(12.99f, 2.95f, 0).scale(0.04f, 0.12f, ROOM_D));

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
                lightsIn.add(new float[]{lx, 4.1f, lz + IZ, 0.95f, 0.97f, 1f, 7, 11});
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
            Matrix4f unit = new Matrix4f(m).translate(x, 0, -2.5f);
            b.color(0.85f, 0.85f, 0.86f).mat(4).box(new Matrix4f(unit).translate(0, 1.05f, 0).scale(0.15f, 2.1f, 9));
            b.color(0.7f, 0.1f, 0.1f).mat(5).box(new Matrix4f(unit).translate(0, 0.08f, 0).scale(1.2f, 0.16f, 9));
            for (int tt = 0; tt < 4; tt++)
                b.color(0.88f, 0.88f, 0.90f).mat(4).box(new Matrix4f(unit).translate(0, 0.25f + 0.5f * tt, 0).scale(1.2f, 0.04f, 9));
            // The footprint of 1.3 by 9.1 is slightly larger than the 1.2 by 9 base.
            addBox(new float[]{x, 1997.5f, 0, 0.65f, 4.55f});
            for (int side = -1; side <= 1; side += 2) {
                int c = cat++;
                List<Shop.Product> prods = Shop.inCat(Shop.CATS[c]);
                // Turning unit by ±90 degrees about y makes sm's local x run along the unit and its
                // local z point out of the chosen side. The same offsets therefore serve both
                // faces.
                Matrix4f sm = new Matrix4f(unit).rotateY(side > 0 ? 1.5708f : -1.5708f);
                b.tquad(new Matrix4f(sm).translate(0, 2.6f, 0.035f).scale(2.4f, 0.6f, 1), Atlas.catSign(c), 0.6f);
                b.color(0.85f, 0.85f, 0.86f).mat(4).box(new Matrix4f(unit).translate(0, 2.3f, 0).scale(0.05f, 0.5f, 0.05f));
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

        // fx is the x offset, giving two counters at x -6.5 and -2.0 and z 4.6. Each
        // footprint is 1.0 by 2.7.
        for (int fr = 0; fr < 2; fr++) {
            float fx = -6.5f + fr * 4.5f;
            Matrix4f m2 = new Matrix4f(m).translate(fx, 0, 4.6f);
            b.color(0.25f, 0.25f, 0.28f).mat(4).box(new Matrix4f(m2).translate(0, 0.45f, 0).scale(0.9f, 0.9f, 2.6f));
            b.color(0.05f, 0.05f, 0.05f).mat(4).box(new Matrix4f(m2).translate(0, 0.92f, 0.2f).scale(0.7f, 0.04f, 2));
            b.color(0.15f, 0.15f, 0.18f).box(new Matrix4f(m2).translate(-0.2f, 1.15f, -1f).scale(0.35f, 0.35f, 0.3f));
            b.color(0.3f, 0.8f, 0.4f).em(2.5f).mat(0).box(new Matrix4f(m2).translate(-0.2f, 1.2f, -0.84f).scale(0.28f, 0.18f, 0.02f));
            b.em(0).color(0.8f, 0.1f, 0.1f).mat(5).cyl(new Matrix4f(m2).translate(0.3f, 0, -1.6f), 0.04f, 0.04f, 2.2f, 8, false);
            b.color(1, 1, 1).em(2).mat(0).box(new Matrix4f(m2).translate(0.3f, 2.35f, -1.6f).scale(0.5f, 0.3f, 0.05f));
            b.em(0);
            addBox(new float[]{fx, 2004.6f, 0, 0.5f, 1.35f});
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
            pos.x = Math.max(-LIMIT, Math.min(LIMIT, pos.x));
            pos.z = Math.max(-LIMIT, Math.min(700f, pos.z));
        }
    }

    /**
     * Tests for strictly inside an ellipse centred at (-102, 0) with semi-axes 21.5 in x and 14.4
     * in z. For example, x -80.5, z 0 gives a = 1, so it is not on the rink.
     */
    static boolean onRink(float x, float z) {
        float a = (x - RINK_X) / RINK_A, b = (z - RINK_Z) / RINK_B;
        return a * a + b * b < 1;
    }
}
