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
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class World {

    static final float LIMIT = 512;
    /**
     * Road centre lines. Blocks lie between neighbouring entries, giving 9 by 7 cells; the cell
     * between -47/47 and -45/45 is centred on 0,0, which is why RX and RZ equal those half-widths.
     */
    static final float[] XS = {-487, -377, -267, -157, -47, 47, 157, 267, 377, 487};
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
    int bFloors = FLOORS, bMat = -1;
    boolean openWindow; boolean noEntr;
    float ox, oz;
    final ArrayList<float[]> lightsStair = new ArrayList<>();
    private ArrayList<float[]>[] gBox, gCir; private int gBoxN = -1, gCirN = -1; // сетка коллизий
    Gl.Mesh terrain;
    Gl.Mesh scenery;

    // --- Квартира ---
    static final float APT_X0 = 15.0f, APT_X1 = 21.0f, APT_Y = 12.4f, APT_Z0 = -32.7f, APT_Z1 = -21.3f;
    final ArrayList<float[]> aptBoxes = new ArrayList<>(), entrancesW = new ArrayList<>();
    final Vector3f aptSpawn = new Vector3f(16.4f, APT_Y, -31.5f), aptDoor = new Vector3f(16.4f, APT_Y, -32.3f);
    /**
     * Interior positions sit near IZ2 on Z, so they never overlap the street.
     */
    final Vector3f stairSpawn = new Vector3f(0, 0, 2602.2f), stairExit = new Vector3f(0, 0, 2602.75f);

    final Vector3f homeEntrance = new Vector3f(), homeSpawn = new Vector3f();
    // --- Входы в здания ---
    static final class Door { final Vector3f out = new Vector3f(), spawn = new Vector3f(); } // где на фасаде + где спавнимся внутри
    final ArrayList<Door> doors = new ArrayList<>();
    final ArrayList<Vector3f> kiosks = new ArrayList<>();
    final ArrayList<float[]> mapRects = new ArrayList<>(); // {cx,cz,angle,len,width,elev} — куда реально можно идти
    final ArrayList<float[]> floppaAreas = new ArrayList<>();

    // --- Динамика ---
    final ArrayList<float[]> swings = new ArrayList<>(), slides = new ArrayList<>(), carousels = new ArrayList<>();
    final ArrayList<float[]> boxes = new ArrayList<>(), circles = new ArrayList<>(); // {x,z,angle,w,d} , {x,z,r}
    final ArrayList<float[]> lightsOut = new ArrayList<>(), lightsIn = new ArrayList<>(); // {x,y,z,...}
    final ArrayList<Vector3f> orbs = new ArrayList<>();
    final ArrayList<float[]> benches = new ArrayList<>();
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
        treeTpl = new Gl.Mesh[8 + 6];
        for (int i = 0; i < 8; i++) { Gl.Builder b = new Gl.Builder().em(0); branch(b, new Matrix4f(), .22f, 4.5f, 0, new Random(100 + i)); treeTpl[i] = b.build(); }
        for (int i = 0; i < 6; i++) { // берёза
            Gl.Builder b = new Gl.Builder().em(0); Random r = new Random(200 + i);
            Matrix4f m = new Matrix4f().rotateZ((r.nextFloat() - .5f) * .10f);
            b.color(.85f, .84f, .80f).mat(5).cyl(m, .16f, .08f, 7.0f, 8, false);
            b.color(.05f, .05f, .05f);
            for (int k = 0; k < 6; k++) b.box(new Matrix4f(m).translate(0, 1.0f * k + .6f, 0).rotateY(1.3f * k).translate(.1f, 0, 0).scale(.06f, .06f, .12f));
            for (int k = 0; k < 6; k++) branch(b, new Matrix4f(m).translate(0, 3.0f + .7f * k, 0).rotateY(2.1f * k).rotateZ(.6f + r.nextFloat() * .3f), .05f, 2.2f, 2, r);
            treeTpl[8 + i] = b.build();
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
                carve = i == 0 ? new float[]{15, 21, 4} : null;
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
}
