/*
 * The game: startMobile builds the district, its people and cats, the atlas, the shaders and the
 * render targets, starts the synth and loads the story; frameTick then updates by the real elapsed
 * time and renders every pass that Shaders describes, with the overlay from Ui on top. Touches the
 * overlay does not take drive a move stick (left part of the screen) and the look drag (right
 * part). Everything here runs on the GL thread.
 */
package torridor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BiConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL33C;

/** Игра: район, герой, камера, рендер и касания. */
final class Torridor {
    /**
     * MENU and PAUSE skip update() in frameTick but rendering continues, and touchEvent ignores
     * touches the overlay does not take unless the state is GAME.
     */
    enum State { MENU, GAME, PAUSE }

    /** печатать статистику чанков при сборке */
    static boolean PROF;
    /**
     * Indexed by charIdx; drawHero treats 0 to 3 as people, 4 as the plush and 5 as the cat.
     */
    static final String[] HEROES = {"Вайбер", "Вайбика", "Скала", "Тень", "Плюшик", "Шлёпа"};
    /**
     * 512 texels over 64 m gives 8 texels per metre, so one texel covers 12.5 cm of snow.
     */
    static final int TRAIL = 512;          // текстура следов: TRAIL×TRAIL на TRAIL_M метров
    static final float TRAIL_M = 64;

    /**
     * H is always 720 game pixels and W follows the surface aspect. screenW and screenH are the
     * real surface pixels that the final pass and photo() use.
     */
    int W = 1280, H = 720, screenW = 1, screenH = 1, frame;
    State state = State.MENU;
    World world;
    Npc npc;
    final Synth synth = new Synth();
    Net net;
    Story story;
    Ui ui;
    final ArrayList<Cat> cats = new ArrayList<>();
    /**
     * Only drawn when charIdx is 5; update() copies the hero's position, yaw, jump and speed into
     * it each frame.
     */
    final Cat heroCat = new Cat();
    int charIdx;

    // герой: ноги, взгляд, прыжок; 0 улица, 1 магазин, 2 подъезд; квартира 17; что катит (0 ничего)
    final Vector3f pos = new Vector3f();
    /**
     * yaw is the hero's facing; jumpY is the height above the floor and is zero when standing.
     */
    float yaw, jumpY;
    int interior;
    boolean inApt;
    int ride;
    /**
     * pitch stays within −0.2 to 1.2 through touch; phase is the walk cycle, advanced by distance;
     * stepAcc is the distance since the last footstep; fade goes from 0 to 1 and homeUpdate raises
     * it by 2 per second.
     */
    float camYaw, pitch = .35f, vy, time, phase, speed, stepAcc, fade = 1;
    /**
     * Horizontal velocity; only on the rink does it carry over between frames, elsewhere hero()
     * overwrites it from the stick.
     */
    final Vector3f vel = new Vector3f();
    final Random rnd = new Random();
    /**
     * nanoTime of the previous frame; 0 marks the first frame, which is given a dt of 1/60 s.
     */
    private long last;

    // касания: стик слева, обзор справа
    int stickId = -1, lookId = -1;
    /**
     * stickX/stickY is where the stick finger went down; stickDx/stickDy is its offset scaled to
     * −1..1; lookX/lookY is the look finger's last point.
     */
    float stickX, stickY, stickDx, stickDy, lookX, lookY;
    /**
     * Set by input and consumed in the next hero() or rideStep call.
     */
    boolean jumpReq;
    /** кнопка E: подпись и действие здесь, или null */
    String actLabel;
    /**
     * Rebuilt by context() on every update, so it always matches the hero's current surroundings.
     */
    Runnable action;

    // рендер
    private Gl.Shader scene, shadow, pre, sky, snow, ssao, down, blur, fin;
    private Gl.ShadowMap sm;
    private Gl.DepthTarget depth;
    private Gl.Target hdr, ao;
    private Gl.MsTarget ms;
    /**
     * Three bloom levels, each a ping-pong pair: blur goes from bl to bt and back, so every
     * level's result ends in bl.
     */
    private final Gl.Target[] bl = new Gl.Target[3], bt = new Gl.Target[3];
    private Gl.Mesh snowMesh;
    private int vao, atlasTex, uiTex, trailTex, tw, th;
    /**
     * Row-major with z as the row: index = pz * TRAIL + px; a footprint texel holds 200.
     */
    final byte[] trail = new byte[TRAIL * TRAIL];
    /**
     * World x and z at the centre of the trail texture.
     */
    float trailX, trailZ;
    private boolean trailDirty;
    final Matrix4f proj = new Matrix4f(), view = new Matrix4f(), vp = new Matrix4f(), lightVP = new Matrix4f();
    final Vector3f cam = new Vector3f();
    static final Vector3f MOON = new Vector3f(-.45f, .55f, .7f).normalize();
    /**
     * Packed three floats per light for up to MAXL lights; numL says how many are filled.
     */
    private final float[] lPos = new float[Shaders.MAXL * 3], lCol = new float[Shaders.MAXL * 3], lRad = new float[Shaders.MAXL];
    private int numL;

    // ===================================================================== старт

    void startMobile(int w, int h) {
        // Render targets are not made here: hdr stays null, so the first render() call sizes and
        // creates them.
        screenW = w;
        screenH = h;
        size();
        world = new World();
        world.build();
        npc = new Npc();
        // npc.build needs the finished world. The eyebrow callback reads story only when it fires,
        // so story must be loaded by then.
        npc.build(world);
        npc.eyebrow = () -> { synth.eyebrow(); story.shop.metRock = true; quests(); };
        heroCat.build();
        // Each area is x0,z0,x1,z1 plus a flag; the cat starts in the middle, and a flag above 0
        // makes it a shop cat.
        for (float[] a : world.floppaAreas) {
            Cat c = new Cat();
            c.area = Arrays.copyOf(a, 4);
            c.inside = a[4] > 0;
            c.pos.set((a[0] + a[2]) / 2, 0, (a[1] + a[3]) / 2);
            cats.add(c);
        }
        // Needs at least one floppa area; the first cat is moved to the fixed cat spot and
        // heading.
        cats.get(0).pos.set(world.catSpot);
        cats.get(0).yaw = world.catSpotYaw;
        atlasTex = Atlas.upload();
        String hd = Plat.glslHeader();
        // Every shader is the platform GLSL header followed by its sources; the final pass also
        // gets Shaders.COMMON.
        scene = new Gl.Shader(hd + Shaders.SCENE_VS, hd + Shaders.sceneFs(2));
        shadow = new Gl.Shader(hd + Shaders.SHADOW_VS, hd + Shaders.SHADOW_FS);
        pre = new Gl.Shader(hd + Shaders.SCENE_VS, hd + Shaders.PRE_FS);
        sky = new Gl.Shader(hd + Shaders.FULL_VS, hd + Shaders.SKY_FS);
        snow = new Gl.Shader(hd + Shaders.SNOW_VS, hd + Shaders.SNOW_FS);
        ssao = new Gl.Shader(hd + Shaders.FULL_VS, hd + Shaders.SSAO_FS);
        down = new Gl.Shader(hd + Shaders.FULL_VS, hd + Shaders.DOWN_FS);
        blur = new Gl.Shader(hd + Shaders.FULL_VS, hd + Shaders.BLUR_FS);
        fin = new Gl.Shader(hd + Shaders.FULL_VS, hd + Shaders.COMMON + Shaders.FINAL_FS);
        vao = Gl.emptyVao();
        sm = new Gl.ShadowMap(Plat.shadowSize());
        Gl.Builder sb = new Gl.Builder();
        // Each pass adds three random points, so the count rounds up to a multiple of 3 (3001
        // gives 3003). Positions fill a 60×24×60 box that matches uBox in render(), and the normal
        // slot carries a speed of 0.6 to 1.4 and a seed from 0 to 1.
        for (int i = 0; i < Plat.snowCount(); i += 3) {   // точки снега: скорость и зерно в нормали
            int a = sb.vcount();
            for (int k = 0; k < 3; k++)
                sb.vert(rnd.nextFloat() * 60, rnd.nextFloat() * 24, rnd.nextFloat() * 60, .6f + rnd.nextFloat() * .8f, rnd.nextFloat(), 0);
            sb.tri(a, a + 1, a + 2);
        }
        snowMesh = sb.build();
        // Switching to points makes the triangle indices draw single points.
        snowMesh.mode = GL33C.GL_POINTS;
        // The texture gets no storage here; trailDirty makes the next render() upload the whole
        // trail array.
        trailTex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, trailTex);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        trailDirty = true;
        ui = new Ui(this);
        story = Story.load(this);
        net = new Net(this);
        synth.start();
        synth.play(0);
        // Only key presses reach key(); repeats and releases are dropped.
        GLFW.keyCb = (win, key, sc, action, mods) -> { if (action == GLFW.GLFW_PRESS) key(key); };
        spawnHome();
    }

    /** игровые пиксели из пикселей поверхности: H = 720 */
    private void size() {
        // Example: a 2400×1080 surface gives W = round(720 × 2400 / 1080) = 1600. The max(1, …)
        // guards a zero height.
        H = 720;
        W = Math.round(720f * screenW / Math.max(1, screenH));
    }

    /** цели рендера под текущий размер экрана */
    private void targets() {
        // Bloom levels are 1/2, 1/4 and 1/8 size, never below 1 pixel: 1280×720 gives 640×360,
        // 320×180 and 160×90. The depth target and the half-size AO target exist only with SSAO;
        // ms is null when MSAA is 0.
        tw = W;
        th = H;
        hdr = new Gl.Target(W, H, GL33C.GL_RGBA16F, true);
        ms = Plat.msaa() > 0 ? new Gl.MsTarget(W, H, Plat.msaa()) : null;
        if (Plat.ssao()) {
            depth = new Gl.DepthTarget(W, H);
            ao = new Gl.Target(W / 2, H / 2, GL33C.GL_RGBA16F, false);
        }
        for (int i = 0; i < 3; i++) {
            int s = 2 << i;
            bl[i] = new Gl.Target(Math.max(1, W / s), Math.max(1, H / s), GL33C.GL_RGBA16F, false);
            bt[i] = new Gl.Target(Math.max(1, W / s), Math.max(1, H / s), GL33C.GL_RGBA16F, false);
        }
        // The UI texture has game resolution and allocated storage only; each frame Plat.uploadUi
        // fills it.
        uiTex = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, uiTex);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA, W, H, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        ui.resize(W, H);
    }

    /** во двор у своего подъезда */
    void spawnHome() {
        // Resets every location flag so the hero is on the street and riding nothing, whatever
        // state he was in.
        interior = 0;
        inApt = false;
        ride = 0;
        pos.set(world.homeSpawn);
        pos.y = World.height(pos.x, pos.z);
        // With forward being (sin yaw, cos yaw), atan2(−x, −z) faces the world origin: from (10,
        // 0) the yaw is −π/2, which points along −x.
        yaw = camYaw = (float) Math.atan2(-pos.x, -pos.z);
    }

    /**
     * True only on the street: not in the shop, the stairwell or the apartment.
     */
    boolean outside() { return interior == 0 && !inApt; }

    // ===================================================================== цикл

    void frameTick() {
        long now = System.nanoTime();
        // The step is capped at 0.1 s, so a 0.5 s stall advances the game by only 0.1 s.
        float dt = last == 0 ? 1 / 60f : Math.min(.1f, (now - last) / 1e9f);
        last = now;
        time += dt;
        // Network runs in every state; game logic only in GAME.
        net.update(dt);
        if (state == State.GAME) update(dt);
        synth.windAmt = outside() ? .06f : .01f;
        render(dt);
        frame++;
    }

    void update(float dt) {
        // Movement comes first so that context() and the NPCs see this frame's position. The NPC
        // update gets the hero's position, whether he is indoors, a honk sound and an empty second
        // callback.
        hero(dt);
        context();
        npc.update(dt, pos, !outside(), synth::honk, p -> {});
        Vector3f chest = new Vector3f(pos).add(0, .5f, 0);
        for (Cat c : cats) {
            // Cats leave prints through stamp and turn toward the hero's chest within 5 m.
            c.wander(dt, world, rnd, pos, this::stamp);
            c.animate(dt, time, c.pos.distance(pos) < 5 ? chest : null);
        }
        // For the cat hero, heroCat mirrors the hero so drawHero can draw it.
        if (charIdx == 5) {
            heroCat.pos.set(pos);
            heroCat.yaw = yaw;
            heroCat.jumpY = jumpY;
            heroCat.speed = speed;
            heroCat.onGround = jumpY <= 0;
            heroCat.animate(dt, time, null);
        }
        districtUpdate(dt);
        homeUpdate(dt);
        story.update(dt);
    }

    /** ходьба по стику, прыжок, коллизии, шаги */
    void hero(float dt) {
        // rideStep returns true while riding, which skips walking. After a jump dismount it
        // returns false, so walking runs in the same frame.
        if (ride != 0 && rideStep(dt)) return;
        SnusFx fx = story.fx;
        // Stick up (negative dy) moves along the camera's forward vector. With camYaw 0, stickDy =
        // −1 gives (mx, mz) = (0, 1), and stickDx = 1 gives (−1, 0).
        float fx0 = (float) Math.sin(camYaw), fz0 = (float) Math.cos(camYaw);
        float mx = -stickDy * fx0 - stickDx * fz0, mz = -stickDy * fz0 + stickDx * fx0;
        float len = (float) Math.hypot(mx, mz);
        // Limits a diagonal push to unit length: (1, 1) becomes about (0.707, 0.707).
        if (len > 1) { mx /= len; mz /= len; }
        // A base of 4 m/s, scaled by the active snus effect if there is one.
        float spd = 4f * (fx != null ? fx.speed : 1);
        boolean rink = outside() && World.onRink(pos.x, pos.z);
        // On ice the velocity closes the gap to 1.3× the target at a rate of 1.2 per second: at 60
        // fps that is 2% per frame, so the hero drifts after releasing the stick.
        if (rink) {   // на катке скользим: скорость меняется медленно
            vel.x += (mx * spd * 1.3f - vel.x) * Math.min(1, dt * 1.2f);
            vel.z += (mz * spd * 1.3f - vel.z) * Math.min(1, dt * 1.2f);
        } else vel.set(mx * spd, 0, mz * spd);
        pos.x += vel.x * dt;
        pos.z += vel.z * dt;
        speed = (float) Math.hypot(vel.x, vel.z);
        // Turns only when the stick is pushed past 0.1, so letting go keeps the last heading.
        if (len > .1f) yaw = Story.lerpAng(yaw, (float) Math.atan2(mx, mz), Math.min(1, dt * 10));
        // The walk cycle advances 2.4 radians per metre travelled.
        phase += speed * dt * 2.4f;
        // A jump starts only on the ground: 5.5 m/s against gravity of 15 m/s² peaks at about 1.01
        // m and lands after about 0.73 s. The request is cleared either way, so a press in the air
        // is dropped.
        if (jumpReq && jumpY <= 0) vy = 5.5f * (fx != null ? fx.jump : 1);
        jumpReq = false;
        if (jumpY > 0 || vy > 0) {
            jumpY += vy * dt;
            vy -= 15 * dt;
            if (jumpY <= 0) { jumpY = 0; vy = 0; }
        }
        // Collision runs after the move and also sets pos.y for the current space.
        collide();
        stepAcc += speed * dt;
        // Footsteps come every 0.7 m on foot and every 1.6 m on the rink, and never in the air;
        // the distance keeps adding up there, so a step fires on landing. Prints are stamped only
        // on the street.
        if (stepAcc > (rink ? 1.6f : .7f) && jumpY <= 0) {
            stepAcc = 0;
            if (rink) { synth.skate(); story.shop.skated = true; quests(); }
            else synth.step();
            if (outside()) stamp(pos.x, pos.z);
        }
    }

    /** стены и пол там, где герой */
    void collide() {
        if (inApt) {
            // Keeps 0.3 m, the hero's radius, from the apartment walls.
            pos.x = Math.max(World.APT_X0 + .3f, Math.min(World.APT_X1 - .3f, pos.x));
            pos.z = Math.max(World.APT_Z0 + .3f, Math.min(World.APT_Z1 - .3f, pos.z));
            for (float[] b : world.aptBoxes) {   // мебель и перегородка: выталкиваем по меньшему заходу
                // Each box is grown by the 0.3 m radius, and l, r, n, f are the overlaps on each
                // side. Example: box x 0..2 with pos.x 0.1 gives l 0.4 and r 2.2; if the z
                // overlaps are larger, x moves back to −0.3.
                float l = pos.x - b[0] + .3f, r = b[2] + .3f - pos.x, n = pos.z - b[1] + .3f, f = b[3] + .3f - pos.z;
                if (l <= 0 || r <= 0 || n <= 0 || f <= 0) continue;
                float mn = Math.min(Math.min(l, r), Math.min(n, f));
                if (mn == l) pos.x -= l; else if (mn == r) pos.x += r; else if (mn == n) pos.z -= n; else pos.z += f;
            }
            pos.y = World.APT_Y;
        } else if (interior == 1) {
            world.collide(pos, .3f, true);
            pos.y = 0;
        } else if (interior == 2) {
            // The stairwell is a fixed box around z ≈ 2600, and the height comes only from the
            // current floor.
            pos.x = Math.max(-2.7f, Math.min(2.7f, pos.x));
            pos.z = Math.max(2597.3f, Math.min(2602.7f, pos.z));
            pos.y = level * World.FLOOR_H;
        } else {
            // Street: buildings first, then NPC bodies, then the hero is snapped to the terrain
            // height.
            world.collide(pos, .3f, false);
            npc.collide(pos, .3f);
            pos.y = World.height(pos.x, pos.z);
        }
    }

    /** след на снегу: текстура TRAIL_M метров вокруг героя */
    void stamp(float x, float z) {
        // When the hero moves more than 25.6 m (40% of 64) from the texture centre on either axis,
        // the trail is wiped and recentred on him, so old prints vanish but new ones always fall
        // inside the ±32 m texture.
        if (Math.abs(x - trailX) > TRAIL_M * .4f || Math.abs(z - trailZ) > TRAIL_M * .4f) {
            Arrays.fill(trail, (byte) 0);
            trailX = x;
            trailZ = z;
        }
        // World to texel: 8 texels per metre from the centre at 256. Example: x = trailX + 3 gives
        // cx = 3 / 64 × 512 + 256 = 280.
        int cx = (int) ((x - trailX) / TRAIL_M * TRAIL + TRAIL / 2), cz = (int) ((z - trailZ) / TRAIL_M * TRAIL + TRAIL / 2);
        // A 5×5 stamp minus its four corners (where i² + j² = 8 > 5) marks 21 texels; texels off
        // the texture are skipped.
        for (int j = -2; j <= 2; j++) for (int i = -2; i <= 2; i++) {
            int px = cx + i, pz = cz + j;
            if (px >= 0 && pz >= 0 && px < TRAIL && pz < TRAIL && i * i + j * j <= 5) trail[pz * TRAIL + px] = (byte) 200;
        }
        // The changed array is uploaded in the next render().
        trailDirty = true;
    }

    /** что можно сделать рядом; первое предложенное побеждает */
    void context() {
        // Cleared first, then filled in priority order, because offer keeps only the first action:
        // shop beats district beats home.
        actLabel = null;
        action = null;
        shopContext();
        districtContext();
        homeContext();
    }

    void offer(String label, Runnable r) {
        // Later offers are ignored once one is set.
        if (action == null) { actLabel = label; action = r; }
    }

    void act() {
        if (action != null) action.run();
    }

    // ===================================================================== магазин

    /** через какую дверь вошли в магазин */
    int shopDoor;

    void shopContext() {
        if (interior == 1) {
            if (near(world.shopDoorIn, 1.2f)) offer("Выйти", () -> {   // к той двери, снаружи у фасада
                // Uses the door index saved on entry, so the hero leaves by the door he came in
                // and lands on the terrain outside it.
                World.Door d = world.doors.get(shopDoor);
                interior = 0;
                ui.panel = null;
                pos.set(d.spawn);
                pos.y = World.height(pos.x, pos.z);
                yaw = camYaw = (float) Math.PI;   // магазины смотрят в −z
            });
            if (near(world.kassa, 1.2f)) offer("Касса", () -> ui.panel = "Касса");
            // Picks the shelf nearest in x within 1.2 m whose z is within 4.6 m. shelfCat is
            // written as soon as a shelf is near, before any button press.
            float best = 1.2f;
            for (float[] sh : world.shelves) {
                float dx = Math.abs(pos.x - sh[0]);
                if (dx < best && Math.abs(pos.z - sh[1]) < 4.6f) { best = dx; ui.shelfCat = (int) sh[3]; }
            }
            if (best < 1.2f) offer("Полка", () -> ui.panel = "Полка");
        } else if (outside()) {
            // di copies i so that each lambda enters through its own door. If two doors are in
            // reach, the lower index wins.
            for (int i = 0; i < world.doors.size(); i++) if (near(world.doors.get(i).out, 1.5f)) {
                int di = i;
                offer("Войти", () -> {
                    shopDoor = di;
                    interior = 1;
                    ui.panel = null;
                    pos.set(world.shopSpawnIn);
                    yaw = camYaw = (float) Math.PI;
                });
            }
            for (Vector3f k : world.kiosks) if (near(k, 1.5f)) offer("Ларёк", () -> ui.panel = "Ларёк");
        }
    }

    /** герой ближе r к точке по горизонтали */
    boolean near(Vector3f p, float r) { return near(p.x, p.z, r); }

    /** купить сразу (ларёк, снюс у кассы): ответ тостом, иначе монетка */
    void buy(Shop.Product p, String where) {
        // A non-null answer from buyNow is shown as the reason; null counts as success, and
        // history entry 0 is shown as the purchase.
        String m = story.shop.buyNow(p, where);
        if (m != null) { ui.toast(m, p.name); return; }
        synth.coin();
        ui.toast("Куплено", story.shop.history.get(0));
        quests();
    }

    /** оплатить корзину на кассе */
    void pay() {
        // Same pattern as buy() for the whole cart, with the shop name passed as the place.
        String m = story.shop.checkout("Подтёрочка");
        if (m != null) { ui.toast(m, null); return; }
        synth.coin();
        ui.toast("Оплачено", story.shop.history.get(0));
        quests();
    }

    /** использовать вещь из сумки; снюс даёт случайный эффект */
    void use(int id) {
        Shop sh = story.shop;
        String m = sh.use(id);
        // For snus, a non-null answer starts an effect instead of a toast. HP is clamped to
        // 0..maxHp, and a money loss is capped at the balance: with 30 money and fx.money −50,
        // earn(−30) leaves 0.
        if (m != null && id == Shop.SNUS) {
            SnusFx fx = SnusFx.roll(rnd);
            story.fx = fx;
            story.fxT = fx.duration;
            story.hp = Math.max(0, Math.min(story.maxHp, story.hp + fx.hpNow));
            if (fx.money != 0) sh.earn(Math.max(fx.money, -sh.money), "Снюс: " + fx.name);
            ui.toast(fx.name, fx.desc());
        } else if (m != null) ui.toast(m, null);
        quests();
    }

    /** новые выполненные задания: тост и фанфары */
    void quests() {
        // updateQuests yields only the newly completed quests; each one gets its own toast and
        // fanfare.
        for (String q : story.shop.updateQuests()) {
            ui.toast("Задание выполнено", q);
            synth.fanfare();
        }
    }

    // ===================================================================== район

    /** где герой был на улице последним: середина карты */
    final Vector3f street = new Vector3f();
    /** номер аттракциона в его списке; угол посадки на карусели; пройденная доля горки */
    int rideI;
    /**
     * rideA is the seat angle relative to the carousel disc, so the hero stays where he climbed
     * on; rideT goes from 0 to 1 down a slide.
     */
    float rideA, rideT;
    /** ВайбТок: снять кадр, когда он дорисован */
    boolean shotReq;

    boolean near(float x, float z, float r) { return Math.hypot(x - pos.x, z - pos.z) < r; }

    void districtContext() {
        // While riding, only dismounting is offered, and only for rides 1 to 3; the return blocks
        // every other offer, including the lift's.
        if (ride != 0) { if (ride < 4) offer("Слезть", this::getOff); return; }   // 4 — лифт, его ведёт дом
        // Shop cats are reachable only in the shop, the others only on the street.
        for (Cat c : cats) if ((c.inside ? interior == 1 : outside()) && near(c.pos.x, c.pos.z, 1.6f)) {
            if (story.shop.has(37)) offer("Покормить Шлёпу", () -> {   // корм уходит из сумки
                // Takes one from the count; at 1 the lambda returns null, which removes the item
                // from the bag.
                story.shop.bag.computeIfPresent(37, (k, n) -> n > 1 ? n - 1 : null);
                story.shop.fedFloppa = true;
                synth.purr();
                ui.toast("Шлёпа", "Шлёпа хрустит кормом «Шлёпа Премиум». Мурр!");
                quests();
            });
            else offer("Погладить Шлёпу", () -> { c.petT = 3; synth.purr(); story.shop.pettedFloppa = true; quests(); });
        }
        // Everything below exists only on the street.
        if (!outside()) return;
        for (Npc.Plush p : npc.plushes)
            if (near(p.pos.x, p.pos.z, 1.8f)) offer("Обнять плюшика", () -> { p.hugT = 3; story.shop.huggedPlush = true; quests(); });
        for (int i = 0; i < world.swings.size(); i++) {
            float[] s = world.swings.get(i);
            int k = i;
            // A swing is x, pivot y, z, angle and angular speed; boarding adds 1 rad/s to get it
            // moving.
            if (near(s[0], s[2], 1f)) offer("Качаться", () -> { board(1, k); s[4] += 1; });
        }
        for (int i = 0; i < world.carousels.size(); i++) {
            float[] c = world.carousels.get(i);
            int k = i;
            // A carousel is centre x, centre z, disc angle and spin speed; the hero's angle around
            // the centre, minus the disc angle, becomes his seat.
            if (near(c[0], c[1], 2f)) offer("Карусель", () -> { board(2, k); rideA = (float) Math.atan2(pos.x - c[0], pos.z - c[1]) - c[2]; });
        }
        for (int i = 0; i < world.slides.size(); i++) {
            float[] sl = world.slides.get(i);
            int k = i;
            // A slide is top x,y,z, bottom x,y,z and the x,z of its boarding spot.
            if (near(sl[6], sl[7], 1.4f)) offer("С горки", () -> board(3, k));
        }
    }

    /** сесть на аттракцион: 1 качели, 2 карусель, 3 горка */
    void board(int r, int i) {
        // Clears any jump and any rink momentum so the ride starts from rest.
        ride = r;
        rideI = i;
        rideT = 0;
        jumpY = vy = 0;
        vel.set(0);
        story.shop.rodePlayground = true;
        quests();
    }

    /** слезть; с горки — внизу */
    void getOff() {
        // Off a slide the hero lands at its bottom. Otherwise he stays at the seat, and collide()
        // snaps him to walls and the ground.
        if (ride == 3) {
            float[] sl = world.slides.get(rideI);
            pos.set(sl[3], sl[4], sl[5]);
        }
        ride = 0;
        collide();
    }

    /** герой на аттракционе; false — слез (Прыжок) или съехал */
    boolean rideStep(float dt) {
        // The lift cannot be left by jumping; homeUpdate moves the hero and ends the ride.
        if (ride == 4) return true;   // в лифте героя везёт homeUpdate
        // jumpReq is still set when hero() continues, and jumpY is 0, so getting off also starts a
        // jump.
        if (jumpReq) { getOff(); return false; }
        speed = 0;
        if (ride == 1) {   // стоит на сиденье качелей: 1.56 под перекладиной
            float[] s = world.swings.get(rideI);
            // Stands on a seat hung 1.56 m below the pivot and swung about the x axis. At angle 0
            // the feet are 1.51 m below the pivot.
            pos.set(s[0], s[1] - 1.56f * (float) Math.cos(s[3]) + .05f, s[2] - 1.56f * (float) Math.sin(s[3]));
            yaw = 0;
        } else if (ride == 2) {   // едет по кругу вместе с диском
            float[] c = world.carousels.get(rideI);
            float a = c[2] + rideA;
            // Rides at 0.85 m from the centre, 0.42 m up, facing along the direction of travel.
            pos.set(c[0] + .85f * (float) Math.sin(a), .42f, c[1] + .85f * (float) Math.cos(a));
            yaw = a + (float) Math.PI / 2;
        } else {   // горка: сверху вниз с разгоном
            float[] sl = world.slides.get(rideI);
            // Progress speeds up as it grows: dT/dt = 0.35 + 1.5T, so the first 60 fps frame moves
            // about 0.006 and the end moves 1.85 per second. Position is a straight line from top
            // to bottom.
            rideT = Math.min(1, rideT + dt * (.35f + rideT * 1.5f));
            pos.set(sl[0] + (sl[3] - sl[0]) * rideT, sl[1] + (sl[4] - sl[1]) * rideT, sl[2] + (sl[5] - sl[2]) * rideT);
            yaw = (float) Math.atan2(sl[3] - sl[0], sl[5] - sl[2]);
            if (rideT >= 1) getOff();
        }
        return true;
    }

    void districtUpdate(float dt) {
        // g / L for a 1.56 m pendulum, about 6.28.
        float k = 9.8f / 1.56f;
        for (int i = 0; i < world.swings.size(); i++) {   // маятник: седок раскачивает до ~0.7 рад, пустые затухают
            float[] s = world.swings.get(i);
            // e is the swing's energy per unit; want is the energy of a 0.7 rad swing when this
            // one is ridden and 0 otherwise. Speed grows 80% per second below it and shrinks 60%
            // per second above it, so a ridden swing settles near 0.7 rad and an empty one dies
            // out.
            float e = .5f * s[4] * s[4] + k * (1 - (float) Math.cos(s[3]));
            float want = ride == 1 && rideI == i ? k * (1 - (float) Math.cos(.7f)) : 0;
            // Speed is updated before angle, which keeps the pendulum from gaining energy on its
            // own.
            s[4] -= k * (float) Math.sin(s[3]) * dt;
            s[4] *= 1 + (e < want ? .8f : -.6f) * dt;
            s[3] += s[4] * dt;
        }
        for (int i = 0; i < world.carousels.size(); i++) {   // с седоком разгоняется, без него встаёт
            float[] c = world.carousels.get(i);
            // Spin speed eases toward 1.2 rad/s when ridden and toward 0 when empty, at a rate of
            // 1.5 per second.
            c[3] += ((ride == 2 && rideI == i ? 1.2f : 0) - c[3]) * Math.min(1, dt * 1.5f);
            c[2] += c[3] * dt;
        }
        if (!outside()) return;
        street.set(pos);
        // story.orbs runs parallel to world.orbs; a taken orb is never counted again.
        for (int i = 0; i < world.orbs.size(); i++) {   // кристалл берётся касанием
            Vector3f o = world.orbs.get(i);
            if (story.orbs[i] || !near(o.x, o.z, .9f)) continue;
            story.orbs[i] = true;
            story.shop.crystals++;
            synth.coin();
            ui.toast("Вайб-кристалл", story.shop.crystals + " из " + world.orbs.size());
            quests();
        }
    }

    /** ВайбТок: готовый кадр с экрана в PNG в Plat.pictures() */
    void photo() {
        // Cleared first, so a failed save is not retried every frame.
        shotReq = false;
        int w = screenW, h = screenH;
        java.nio.ByteBuffer px = java.nio.ByteBuffer.allocateDirect(w * h * 4);
        // Reads the default framebuffer at surface size right after the final pass, so the photo
        // includes the overlay.
        GL33C.glReadPixels(0, 0, w, h, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, px);
        vawt.BufferedImage img = new vawt.BufferedImage(w, h, vawt.BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {   // GL читает снизу вверх
            for (int x = 0; x < w; x++) {
                // GL rows start at the bottom, so image row y comes from GL row h − 1 − y; alpha
                // is dropped.
                int i = ((h - 1 - y) * w + x) * 4;
                row[x] = (px.get(i) & 255) << 16 | (px.get(i + 1) & 255) << 8 | px.get(i + 2) & 255;
            }
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        // A millisecond timestamp names each file; mkdirs' result is ignored.
        java.io.File dir = Plat.pictures(), f = new java.io.File(dir, "vaibtok_" + System.currentTimeMillis() + ".png");
        try {
            dir.mkdirs();
            vawt.ImageIO.write(img, "png", f);
        } catch (java.io.IOException e) {
            // On a write error the quest flag is not set.
            ui.toast("ВайбТок", "не сохранилось: " + e.getMessage());
            return;
        }
        ui.toast("ВайбТок", f.getName());
        story.shop.postedVideo = true;
        quests();
    }

    // ===================================================================== дом

    // подъезд: этаж героя; лифт: откуда, куда, время поездки, высота кабины, открытость дверей по этажам
    int level, liftFrom, liftTo;
    /**
     * liftT is seconds since the ride began; liftY is the cabin floor height used for drawing.
     */
    float liftT, liftY;
    /**
     * Door opening per floor from 0 (shut) to 1 (open); it closes by itself at 2 per second unless
     * homeUpdate holds it.
     */
    final float[] liftOpen = new float[World.FLOORS];
    /**
     * The cabin's inside, the landing in front of it and the apartment door's line, all in
     * stairwell z.
     */
    static final float SHAFT_Z = 2596.2f, LIFT_Z = 2597.5f, APT_DOOR_Z = 2600.5f;
    static final Vector3f DESK = new Vector3f(17f, World.APT_Y, -29.2f);   // перед экраном на столе

    void homeContext() {
        // No door or lift offers while on any ride, the lift included.
        if (ride != 0) return;
        if (inApt) {
            // Comes out on the top floor beside the apartment door; fade 0 makes the screen fade
            // in again.
            if (pos.distance(world.aptDoor) < .7f) offer("В подъезд", () -> {
                inApt = false;
                interior = 2;
                level = World.FLOORS - 1;
                pos.set(-2.2f, level * World.FLOOR_H, APT_DOOR_Z);
                yaw = camYaw = (float) Math.PI / 2;
                fade = 0;
            });
            else if (pos.distance(DESK) < .8f) offer("ВайбКрафт", () -> ui.craftOpen(rnd));
        } else if (interior == 2) {
            boolean top = level == World.FLOORS - 1;
            // The lift is offered only on the ground and top floors, in front of the shaft; from
            // the top it goes to 0, otherwise to the top.
            if ((level == 0 || top) && Math.abs(pos.x) < .8f && pos.z < 2598f) offer(top ? "Лифт вниз" : "Лифт наверх", () -> {
                ride = 4;
                liftT = 0;
                liftFrom = level;
                liftTo = top ? 0 : World.FLOORS - 1;
            });
            else if (top && pos.x < -2f && Math.abs(pos.z - APT_DOOR_Z) < .8f) offer("Квартира 17", () -> {
                interior = 0;
                inApt = true;
                pos.set(world.aptSpawn);
                yaw = camYaw = 0;
                fade = 0;
                story.shop.wasHome = true;
                quests();
            });
            else if (level == 0 && pos.distance(world.stairExit) < .45f) offer("На улицу", () -> { spawnHome(); fade = 0; });
        } else if (interior == 0) {
            // Only the first entrance within 1.6 m makes an offer; e[2] > 0 marks the hero's own
            // entrance.
            for (float[] e : world.entrancesW) {
                if (Math.hypot(pos.x - e[0], pos.z - e[1]) > 1.6f) continue;
                if (e[2] > 0) offer("Домой", () -> {
                    interior = 2;
                    level = 0;
                    pos.set(world.stairSpawn);
                    yaw = camYaw = (float) Math.PI;
                    fade = 0;
                });
                else offer("Подъезд", () -> ui.toast("Подъезд закрыт", "Домофон не отвечает"));
                break;
            }
        }
    }

    /** после дверей экран проявляется; поездка лифта: двери, кабина по шахте, звонок */
    void homeUpdate(float dt) {
        // A fade from 0 reaches full in 0.5 s.
        fade = Math.min(1, fade + dt * 2);
        for (int i = 0; i < liftOpen.length; i++) liftOpen[i] = Math.max(0, liftOpen[i] - dt * 2);
        if (ride != 4) return;
        // Timeline: 0–0.6 s doors open and the hero walks in; 0.6–1.1 s doors close; 1.1–3.1 s the
        // cabin travels with smoothstep; 3.1–3.7 s doors open and he walks out. At t = 2.1, m =
        // 0.5, the cabin is halfway, and fade is 1 − 0.9 = 0.1, the darkest point.
        float t = liftT += dt, a = liftFrom * World.FLOOR_H, b = liftTo * World.FLOOR_H;
        float m = Math.max(0, Math.min(1, (t - 1.1f) / 2)), k = m * m * (3 - 2 * m);
        liftY = a + (b - a) * k;
        jumpY = vy = 0;
        if (t < .6f) {   // двери открываются, герой входит
            liftOpen[liftFrom] = t / .6f;
            pos.set(0, a, LIFT_Z + (SHAFT_Z - LIFT_Z) * t / .6f);
            yaw = (float) Math.PI;
        } else if (t < 3.1f) {   // двери закрываются, кабина едет в темноте
            // Closing runs from 1 at 0.6 s down to 0 at 1.1 s.
            if (t < 1.1f) liftOpen[liftFrom] = (1.1f - t) / .5f;
            pos.set(0, liftY, SHAFT_Z);
            yaw = 0;
            fade = 1 - .9f * (float) Math.sin(Math.PI * m);
        } else if (t < 3.7f) {   // приехали: звонок, двери открываются, герой выходит
            // Rings only on the frame that crosses 3.1 s.
            if (t - dt < 3.1f) synth.ding();
            liftOpen[liftTo] = 1;
            pos.set(0, b, SHAFT_Z + (LIFT_Z - SHAFT_Z) * (t - 3.1f) / .6f);
        } else {
            // Ends the ride and sets the floor, so the lift offers now match the new level.
            ride = 0;
            level = liftTo;
            pos.set(0, b, LIFT_Z);
        }
    }

    // ===================================================================== ввод

    void touchEvent(int type, int id, float x, float y) {
        // The overlay sees every touch first. Types are 0 for down, 1 for move and anything else
        // for up.
        if (ui.touch(type, id, x, y)) return;
        if (state != State.GAME) return;
        if (type == 0) {
            // A finger in the left 40% of the width takes the stick if it is free; any other
            // finger takes the look drag if that is free; a third finger is ignored.
            if (x < W * .4f && stickId < 0) { stickId = id; stickX = x; stickY = y; stickDx = stickDy = 0; }
            else if (lookId < 0) { lookId = id; lookX = x; lookY = y; }
        } else if (type == 1) {
            if (id == stickId) {
                // The stick's full throw is 90 × uiScale pixels: at scale 1, dragging 45 px right
                // gives stickDx 0.5.
                float r = 90 * Plat.uiScale();
                stickDx = Math.max(-1, Math.min(1, (x - stickX) / r));
                stickDy = Math.max(-1, Math.min(1, (y - stickY) / r));
            } else if (id == lookId) {
                // 0.006 radians of yaw and 0.004 of pitch per pixel, measured from the last move.
                camYaw -= (x - lookX) * .006f;
                pitch = Math.max(-.2f, Math.min(1.2f, pitch + (y - lookY) * .004f));
                lookX = x;
                lookY = y;
            }
        } else {
            // Lifting the stick finger recentres movement so the hero stops.
            if (id == stickId) { stickId = -1; stickDx = stickDy = 0; }
            if (id == lookId) lookId = -1;
        }
    }

    /** клавиши GLFW: Esc закрывает панель, иначе игра ↔ пауза */
    void key(int key) {
        // 69 is GLFW's key code for E, which runs the offered action. Escape first closes an open
        // panel through ui.back; only then does it toggle pause, and it has no effect in MENU.
        if (key == 69 && state == State.GAME) act();
        if (key != GLFW.GLFW_KEY_ESCAPE) return;
        if (ui.back()) return;
        if (state == State.GAME) state = State.PAUSE;
        else if (state == State.PAUSE) state = State.GAME;
    }

    /** начать одиночную игру в режиме (1 сюжет, 0 песочница) из сохранения */
    void startSolo(int mode) {
        // Keeps the story already loaded at start.
        story.mode = mode;
        state = State.GAME;
    }

    // ===================================================================== друзья

    /** хост кооператива: сюжет из облачного сохранения лобби (или новый), сохраняется под key */
    void startCoopHost(int mode, String key, String saveText) {
        // Saves the hero's own story first. A save text that fails to parse gives a fresh story
        // instead, and coopKey marks where the shared game saves.
        story.save();
        Story s = new Story(this);
        if (saveText != null) try { s.fromJson(saveText); } catch (Exception e) { s = new Story(this); }
        s.mode = mode;
        s.coopKey = key;
        story = s;
        ui.panel = null;
        ui.friends = false;
        state = State.GAME;
    }

    /** клиент: мемы ведёт хост, героя ставим рядом с ним */
    void startClientGame(int mode) {
        // The client's own story is saved and set aside for a blank one; needTeleport asks for the
        // hero to be placed near the host.
        story.save();
        story = new Story(this);
        story.mode = mode;
        story.client = true;
        story.needTeleport = true;
        ui.panel = null;
        ui.friends = false;
        state = State.GAME;
    }

    /** обратно к своей игре из story.sav */
    void leaveClientGame() {
        // Reloads the saved story and returns to the menu at home.
        story = Story.load(this);
        spawnHome();
        state = State.MENU;
    }

    /** сохранить и выйти */
    void quit() {
        story.save();
        Plat.quit();
    }

    // ===================================================================== рендер

    private void camera() {
        // The camera orbits 4.2 m from a point 1.4 m above the feet, jump included. Dizziness
        // sways the yaw by up to 0.35 × dizzy radians. At pitch 0.35 it sits about 1.43 m up and
        // 3.95 m back.
        float d = 4.2f, cp = (float) Math.cos(pitch);
        Vector3f t = new Vector3f(pos.x, pos.y + jumpY + 1.4f, pos.z);
        SnusFx fx = story.fx;
        float sway = fx != null && fx.dizzy > 0 ? (float) Math.sin(time * 2.3f) * .35f * fx.dizzy : 0;
        float cy = camYaw + sway;
        cam.set(t.x - (float) Math.sin(cy) * cp * d, t.y + (float) Math.sin(pitch) * d, t.z - (float) Math.cos(cy) * cp * d);
        // Moves 35% toward the target, from 4.2 m to about 2.73 m.
        if (!outside()) cam.lerp(t, .35f);   // в тесноте камера ближе
        // Vertical field of view of 1.1 radians, near plane 0.1, far plane 900.
        proj.setPerspective(1.1f, W / (float) H, .1f, 900f);
        view.setLookAt(cam, t, new Vector3f(0, 1, 0));
        proj.mul(view, vp);
    }

    /** до MAXL ближайших к камере огней той части мира, где герой */
    private void lights() {
        // Sorts a copy by distance to the camera, so the world's lists keep their order. A record
        // is position, colour, intensity and radius, with intensity folded into the colour.
        ArrayList<float[]> src = interior == 1 ? world.lightsIn : interior == 2 ? world.lightsStair : world.lightsOut;
        ArrayList<float[]> l = new ArrayList<>(src);
        l.sort((a, b) -> Float.compare(cam.distanceSquared(a[0], a[1], a[2]), cam.distanceSquared(b[0], b[1], b[2])));
        numL = Math.min(Shaders.MAXL, l.size());
        for (int i = 0; i < numL; i++) {
            float[] e = l.get(i);
            for (int k = 0; k < 3; k++) { lPos[i * 3 + k] = e[k]; lCol[i * 3 + k] = e[3 + k] * e[6]; }
            lRad[i] = e[7];
        }
    }

    private void setLights(Gl.Shader s) {
        // Whole arrays are sent every time; uNumL tells the shader how many entries are valid.
        s.set("uNumL", numL);
        s.set3v("uLPos", lPos);
        s.set3v("uLCol", lCol);
        s.set1v("uLRad", lRad);
    }

    /** всё, что видно отсюда: в проход теней и в сцену */
    void drawWorld(Gl.Shader sh) {
        // The shadow, depth and scene passes all call this one method, so they draw the same
        // geometry.
        BiConsumer<Gl.Mesh, Matrix4f> emit = (m, mx) -> { sh.set("uModel", mx); m.draw(); };
        Matrix4f id = new Matrix4f();
        if (interior == 1) emit.accept(world.interior, id);
        else if (interior == 2) {
            emit.accept(world.stairMesh, id);
            emit.accept(world.cabinMesh, new Matrix4f().translate(0, liftY, SHAFT_Z));
            // Each floor has two door halves at x = ±(0.3 + 0.55 × open): 0.3 m when shut and 0.85
            // m when fully open.
            for (int i = 0; i < World.FLOORS; i++) for (int sd = -1; sd <= 1; sd += 2)   // две створки, разъезжаются
                emit.accept(world.liftDoorMesh, new Matrix4f().translate(sd * (.3f + .55f * liftOpen[i]), i * World.FLOOR_H, 2596.9f));
        }
        else {
            emit.accept(world.terrain, id);
            for (World.Chunk c : world.chunks) {
                // A chunk is drawn only when the camera is within c.r of it horizontally.
                float d = (float) Math.hypot(c.x - cam.x, c.z - cam.z);
                if (d > c.r) continue;
                emit.accept(c.mesh, id);
                for (World.TreeInst t : c.trees) {
                    Gl.Mesh tm = world.treeTpl[t.v];
                    float td = (float) Math.hypot(t.x - cam.x, t.z - cam.z);
                    // Trees share one template mesh per variant, so the LOD is set just before
                    // each draw: under 35 m uses 0, under 80 m uses 1, and beyond that 2.
                    tm.lod = td < 35 ? 0 : td < 80 ? 1 : 2;
                    emit.accept(tm, t.m);
                }
            }
            for (float[] s : world.swings) emit.accept(world.swingMesh, new Matrix4f().translate(s[0], s[1], s[2]).rotateX(s[3]));
            for (float[] c : world.carousels) emit.accept(world.carouselMesh, new Matrix4f().translate(c[0], 0, c[1]).rotateY(c[2]));
            for (int i = 0; i < world.orbs.size(); i++) if (!story.orbs[i]) {
                Vector3f o = world.orbs.get(i);
                // An orb not yet taken bobs 0.08 m and spins at 2 rad/s, phase-shifted by its
                // index.
                emit.accept(world.orbMesh, new Matrix4f().translate(o.x, o.y + (float) Math.sin(time * 2 + i) * .08f, o.z).rotateY(time * 2));
            }
            npc.draw(emit, cam, 120);
        }
        // Shop cats are drawn only in the shop; street cats whenever interior is 0; no cats in the
        // stairwell.
        for (Cat c : cats) if (c.inside == (interior == 1) && interior != 2) c.draw(emit, time);
        drawHero(emit, charIdx, pos, yaw, phase, speed, jumpY);
        // Friends are drawn only in the hero's own space. A cat friend keeps its own Cat, created
        // on first sight.
        for (Net.Remote r : net.remotes.values()) if (r.interior == interior && r.inApt == inApt) {
            if (r.ch != 5) { drawHero(emit, r.ch, r.pos, r.yaw, r.phase, r.speed, r.jump); continue; }
            if (r.cat == null) r.cat = new Cat();
            r.cat.pos.set(r.pos);
            r.cat.yaw = r.yaw;
            r.cat.jumpY = r.jump;
            r.cat.speed = r.speed;
            r.cat.draw(emit, time);
        }
        story.draw(emit);
    }

    /** герой по номеру: 0–3 люди, 4 плюшик, 5 кот */
    void drawHero(BiConsumer<Gl.Mesh, Matrix4f> emit, int ch, Vector3f p, float yw, float ph, float spd, float jy) {
        Vector3f at = new Vector3f(p).add(0, jy, 0);
        // For ch 5 the shared heroCat is drawn where update() last put it, not at p.
        if (ch < 4) npc.drawCharacter(emit, ch, at, yw, ph, spd, 0);
        else if (ch == 4) npc.drawPlushAt(emit, at, yw, ph, spd);
        else heroCat.draw(emit, time);
    }

    private void full() {
        // Draws one triangle of three vertices from the empty VAO; every full-screen pass uses it.
        GL33C.glBindVertexArray(vao);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
    }

    private void tex(int unit, int t) {
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, t);
    }

    void render(float dt) {
        // Targets are rebuilt when the surface aspect changes W, and on the first frame.
        if (Math.round(720f * screenW / Math.max(1, screenH)) != W || hdr == null) { size(); targets(); }
        camera();
        lights();
        if (trailDirty) {
            tex(0, trailTex);
            // Uploads the whole 512×512 trail as a one-channel texture.
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_R8, TRAIL, TRAIL, 0, GL33C.GL_RED, GL33C.GL_UNSIGNED_BYTE,
                    java.nio.ByteBuffer.allocateDirect(trail.length).put(trail).flip());
            trailDirty = false;
        }
        // тени: орто-проекция вокруг героя вдоль луны
        Vector3f c = new Vector3f(pos.x, pos.y, pos.z);
        // The shadow box is 90×90 m centred on the hero, seen from 90 m along MOON, with depth
        // from 1 to 200.
        lightVP.setOrtho(-45, 45, -45, 45, 1, 200).lookAt(new Vector3f(MOON).mul(90).add(c), c, new Vector3f(0, 1, 0));
        GL33C.glEnable(GL33C.GL_DEPTH_TEST);
        GL33C.glDepthFunc(GL33C.GL_LEQUAL);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, sm.fbo);
        GL33C.glViewport(0, 0, sm.size, sm.size);
        GL33C.glClear(GL33C.GL_DEPTH_BUFFER_BIT);
        shadow.use().set("uLightVP", lightVP);
        drawWorld(shadow);
        float aoK = 0;
        // A depth prepass fills the depth target, then SSAO runs over it into the half-size
        // target. aoK 1 tells the final pass to apply the result.
        if (Plat.ssao()) {   // предпроход глубины и SSAO
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, depth.fbo);
            GL33C.glViewport(0, 0, depth.w, depth.h);
            GL33C.glClear(GL33C.GL_DEPTH_BUFFER_BIT);
            pre.use().set("uVP", vp);
            pre.set("uLightVP", lightVP);
            pre.set("uAtlas", 2);
            tex(2, atlasTex);
            drawWorld(pre);
            ao.bind();
            ssao.use().set("uDepth", 0);
            tex(0, depth.tex);
            ssao.set("uInvP", new Matrix4f(proj).invert());
            ssao.set("uP", proj);
            ssao.set("uTexel", 1f / depth.w, 1f / depth.h);
            GL33C.glDisable(GL33C.GL_DEPTH_TEST);
            full();
            GL33C.glEnable(GL33C.GL_DEPTH_TEST);
            aoK = 1;
        }
        // сцена в HDR
        if (ms != null) ms.bind(); else hdr.bind();
        GL33C.glClearColor(0, 0, 0, 1);
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
        Vector3f fog = outside() ? new Vector3f(.06f, .045f, .075f) : new Vector3f(.02f, .018f, .02f);
        // The sky writes no depth, so all scene geometry draws over it.
        GL33C.glDepthMask(false);
        sky.use().set("uInvVP", new Matrix4f(vp).invert());
        sky.set("uCam", cam);
        sky.set("uMoonDir", MOON);
        sky.set("uFogCol", fog);
        sky.set("uTime", time);
        sky.set("uAurora", 1f);
        full();
        GL33C.glDepthMask(true);
        // Texture units: 0 shadow map, 1 trail, 2 atlas. Indoors the moon is dim, fog is thinner
        // and ambient is 2.5 times stronger.
        scene.use().set("uVP", vp);
        scene.set("uLightVP", lightVP);
        scene.set("uCam", cam);
        scene.set("uMoonDir", MOON);
        scene.set("uMoonCol", outside() ? .55f : .08f, outside() ? .6f : .08f, outside() ? .8f : .1f);
        scene.set("uSkyCol", .05f, .06f, .12f);
        scene.set("uGndCol", .06f, .06f, .08f);
        scene.set("uFogCol", fog);
        scene.set("uFogD", outside() ? .012f : .002f);
        scene.set("uTime", time);
        scene.set("uEmBoost", 1.4f);
        scene.set("uShTexel", 1f / sm.size);
        scene.set("uScatter", outside() ? .03f : .01f);
        scene.set("uAmbK", outside() ? 1f : 2.5f);
        scene.set("uTrailInfo", trailX, trailZ, TRAIL_M);
        scene.set("uShadow", 0);
        scene.set("uTrail", 1);
        scene.set("uAtlas", 2);
        tex(0, sm.tex);
        tex(1, trailTex);
        tex(2, atlasTex);
        setLights(scene);
        drawWorld(scene);
        // The snow box matches the 60×24×60 generation box. uNoMin lies above uNoMax, an inverted
        // box.
        if (outside()) {   // снег точками
            GL33C.glEnable(GL33C.GL_BLEND);
            GL33C.glBlendFunc(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA);
            GL33C.glDepthMask(false);
            snow.use().set("uV", view);
            snow.set("uP", proj);
            snow.set("uCam", cam);
            snow.set("uBox", 60f, 24f, 60f);
            snow.set("uTime", time);
            snow.set("uSize", 1f);
            snow.set("uVH", (float) H);
            snow.set("uWind", .5f, .2f);
            snow.set("uMoonCol", .55f, .6f, .8f);
            snow.set("uNoMin", 1e6f, 1e6f, 1e6f);
            snow.set("uNoMax", -1e6f, -1e6f, -1e6f);
            setLights(snow);
            snow.set("uModel", new Matrix4f());
            snowMesh.draw();
            GL33C.glDepthMask(true);
            GL33C.glDisable(GL33C.GL_BLEND);
        }
        if (ms != null) ms.resolve(hdr);
        GL33C.glDisable(GL33C.GL_DEPTH_TEST);
        // свечение: порог в половину, ещё два уровня, размытие по x и y
        Gl.Target src = hdr;
        for (int i = 0; i < 3; i++) {
            bl[i].bind();
            down.use().set("uTex", 0);
            tex(0, src.tex);
            down.set("uTexel", 1f / src.w, 1f / src.h);
            down.set("uThresh", i == 0 ? 1f : 0f);
            full();
            for (int k = 0; k < 2; k++) {
                Gl.Target a = k == 0 ? bl[i] : bt[i], b = k == 0 ? bt[i] : bl[i];
                b.bind();
                blur.use().set("uTex", 0);
                tex(0, a.tex);
                blur.set("uDir", k == 0 ? 1f / a.w : 0, k == 0 ? 0 : 1f / a.h);
                full();
            }
            src = bl[i];
        }
        // The overlay is drawn into ui.img and uploaded at game resolution for the final pass.
        ui.draw(dt);
        Plat.uploadUi(ui.img, null, null, uiTex, W, H);
        // The final pass draws to the window at surface size.
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        GL33C.glViewport(0, 0, screenW, screenH);
        fin.use().set("uHdr", 0);
        fin.set("uB1", 1);
        fin.set("uB2", 2);
        fin.set("uB3", 3);
        fin.set("uUi", 4);
        fin.set("uAo", 5);
        tex(0, hdr.tex);
        tex(1, bl[0].tex);
        tex(2, bl[1].tex);
        tex(3, bl[2].tex);
        tex(4, uiTex);
        // Without SSAO, hdr fills the AO slot and aoK stays 0.
        tex(5, Plat.ssao() ? ao.tex : hdr.tex);
        fin.set("uAoK", aoK);
        fin.set("uExposure", 1.1f);
        fin.set("uBloom", .6f);
        fin.set("uTime", time);
        fin.set("uFade", fade);
        fin.set("uUiOn", 1f);
        fin.set("uRes", (float) W, (float) H);
        SnusFx fx = story.fx;
        // Snus darkness is capped at 0.6 and the red hurt vignette at 0.7.
        fin.set("uOvl", 0, 0, 0, fx != null ? Math.min(.6f, fx.dark * .5f) : 0);
        fin.set("uVigC", .8f, 0, 0, Math.min(.7f, story.hurtT));
        fin.set("uVigP", .35f, .6f);
        fin.set("uGradC", 0, 0, 0, 0);
        fin.set("uGradX", 0, 0, 1, 0);
        fin.set("uPuff", W / 2f, H / 2f, W * .35f, Math.min(1, story.puffT));
        full();
        // The photo is taken last, once the final image is complete.
        if (shotReq) photo();
    }
}
