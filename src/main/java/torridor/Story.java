/*
 * The saved game: the mode, the hero's Shop, hp, the weapon, the chosen hero, the active snus
 * effect and the collected crystals. save() writes it as JSON with org.json into Plat.saveFile();
 * load() reads that file back at start, and a missing or broken file starts a new game.
 * The story itself: memes that walk to the nearest outdoor player and hurt on contact, snowballs
 * and the beam, hp, the waves of story mode with their dialog lines, and the sandbox. The host
 * (or a single player) simulates the memes; the write…/apply… pairs carry them, the state and
 * the dialog.
 */
package torridor;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.json.JSONArray;
import org.json.JSONObject;

/** Сюжет и сохранение. */
final class Story {
    final Torridor g;
    int mode = 1, stage;
    Shop shop = new Shop();
    float hp = 100, maxHp = 100;
    int weapon;
    boolean holstered, needTeleport;
    /** кооператив: ключ облачного сохранения хоста; клиент не сохраняет ничего */
    String coopKey;
    boolean client;
    /** собранные вайб-кристаллы по номеру в world.orbs */
    final boolean[] orbs;
    /** действующий эффект снюса и сколько ему осталось */
    SnusFx fx;
    float fxT;
    /** красная виньетка от урона и снежок в лицо, гаснут со временем */
    float hurtT, puffT;

    Story(Torridor g) {
        this.g = g;
        orbs = new boolean[g.world.orbs.size()];
    }

    /** угол a к b на долю k коротким путём */
    static float lerpAng(float a, float b, float k) {
        float d = (float) Math.atan2(Math.sin(b - a), Math.cos(b - a));
        return a + d * k;
    }

    // ===================================================================== мемы, оружие, волны

    /** виды мемов: имя, цвет, здоровье, скорость, урон за касание, награда */
    static final String[] KINDS = {"Доге", "Пепе", "67"};
    static final float[][] COL = {{.95f, .72f, .25f}, {.3f, .75f, .3f}, {.85f, .2f, .6f}};
    static final float[] KHP = {40, 90, 60}, KSPD = {2.8f, 1.6f, 3.6f}, KDMG = {8, 18, 12};
    static final int[] KPAY = {20, 45, 30};
    /** волны сюжета: сколько мемов каждого вида */
    static final int[][] WAVES = {{3, 0, 0}, {2, 2, 1}, {2, 3, 3}};
    /** реплики: перед каждой волной и в конце */
    static final String[][] LINES = {
            {"Шлёпа", "Во двор лезут мемы. Снежок — «Огонь», луч — «Оружие». Отобьёмся?"},
            {"Скала", "Неплохо. Но это были только Доге. Идут Пепе и какие-то «67»."},
            {"Вайбика", "Их всё больше! Держи двор, я за мандаринами."},
            {"Шлёпа", "Двор чист. Зима 2021 спасена. Мур."}};

    static final class Meme {
        int id, kind;
        final Vector3f pos = new Vector3f();
        float yaw, hp, atkT;
    }

    static final class Ball {
        final Vector3f pos = new Vector3f(), vel = new Vector3f();
        float dmg, t;
        boolean mine, big;
    }

    /** цель мемов: грудь игрока и его uid (null — герой) */
    static final class Target {
        final Vector3f p;
        final String uid;

        Target(Vector3f p, String uid) { this.p = p; this.uid = uid; }
    }

    final ArrayList<Meme> memes = new ArrayList<>();
    final ArrayList<Ball> balls = new ArrayList<>();
    int nextId = 1, left;
    /** волна текущей стадии уже вышла; пауза до следующей */
    boolean waveOn;
    float waveT, shotT, beamT;
    final Vector3f b0 = new Vector3f(), b1 = new Vector3f();
    /** реплика на экране: номер в LINES (-1 нет) и сколько ей осталось */
    int dlg = -1;
    float dlgT;
    private Gl.Mesh[] memeMesh;
    private Gl.Mesh ballMesh, beamMesh;

    void update(float dt) {
        hurtT = Math.max(0, hurtT - dt);
        puffT = Math.max(0, puffT - dt);
        beamT = Math.max(0, beamT - dt);
        dlgT = Math.max(0, dlgT - dt);
        shotT -= dt;
        if (fx != null && fx.regen != 0) {
            hp = Math.min(maxHp, hp + fx.regen * dt);
            if (hp <= 0) wake();
        }
        if (fx != null && (fxT -= dt) <= 0) fx = null;
        if (!holstered && g.ui.held("Огонь")) fire();
        balls(dt);
        if (g.net.client()) return;   // мемы ведёт хост
        ArrayList<Target> ts = targets();
        if (mode == 1 && stage < WAVES.length && !ts.isEmpty()) waves(dt);
        if (!ts.isEmpty()) memes(dt, ts);
        left = memes.size();
    }

    /** кого мемы видят: игроки на улице (друзья добавляются здесь же) */
    ArrayList<Target> targets() {
        ArrayList<Target> t = new ArrayList<>();
        if (g.outside()) t.add(new Target(new Vector3f(g.pos).add(0, 1.2f, 0), null));
        if (g.net.host()) for (Net.Remote r : g.net.remotes.values()) if (r.outside()) t.add(new Target(r.chest(), r.uid));
        return t;
    }

    /** урон цели от мема */
    void hurt(Target t, float dmg) {
        if (t.uid == null) damagePlayer(dmg);
        else g.net.hurtRemote(t.uid, dmg);
    }

    private void memes(float dt, ArrayList<Target> ts) {
        for (Meme m : memes) {
            Target near = null;
            float best = 1e9f;
            for (Target t : ts) {
                float d = (float) Math.hypot(t.p.x - m.pos.x, t.p.z - m.pos.z);
                if (d < best) { best = d; near = t; }
            }
            m.atkT -= dt;
            m.yaw = lerpAng(m.yaw, (float) Math.atan2(near.p.x - m.pos.x, near.p.z - m.pos.z), Math.min(1, dt * 6));
            if (best > .9f) {
                float k = Math.min(best - .8f, KSPD[m.kind] * dt) / best;
                m.pos.x += (near.p.x - m.pos.x) * k;
                m.pos.z += (near.p.z - m.pos.z) * k;
                g.world.collide(m.pos, .4f, false);
                m.pos.y = World.height(m.pos.x, m.pos.z);
            }
            if (best < 1.2f && Math.abs(near.p.y - 1.2f - m.pos.y) < 2 && m.atkT <= 0) {
                m.atkT = 1;
                if (m.kind == 2) g.synth.sixSeven();
                hurt(near, KDMG[m.kind]);
            }
        }
    }

    /** сюжет: волна стадии вокруг двора; очищена — реплика и следующая */
    private void waves(float dt) {
        if (!waveOn) {
            if (dlg < 0 && stage == 0) say(0);
            if ((waveT -= dt) > 0) return;
            int[] w = WAVES[stage];
            Vector3f c = g.world.homeSpawn;
            for (int k = 0; k < w.length; k++) for (int i = 0; i < w[k]; i++) {
                float a = g.rnd.nextFloat() * 6.283f;
                spawn(k, c.x + (float) Math.sin(a) * 14, c.z + (float) Math.cos(a) * 14);
            }
            waveOn = true;
        } else if (memes.isEmpty()) {
            waveOn = false;
            waveT = 4;
            say(++stage);
            if (stage == WAVES.length) g.ui.toast("Сюжет пройден", "Двор свободен от мемов");
        }
    }

    void say(int i) {
        dlg = i;
        dlgT = 7;
    }

    String dialogKey() {
        return dlgT > 0 ? "d" + dlg : "";
    }

    /** мем вида kind у точки (x, z), на свободном месте улицы */
    Meme spawn(int kind, float x, float z) {
        Meme m = new Meme();
        m.id = nextId++;
        m.kind = kind;
        m.hp = KHP[kind];
        for (int t = 0; t < 20 && g.world.blocked(x, z, .5f); t++) { x += (g.rnd.nextFloat() - .5f) * 4; z += (g.rnd.nextFloat() - .5f) * 4; }
        m.pos.set(x, World.height(x, z), z);
        memes.add(m);
        if (kind == 2) g.synth.sixSeven();
        return m;
    }

    /** хост: count мемов вида kind (-1 любой) вокруг точки */
    void netSpawn(int kind, int count, float x, float y, float z) {
        for (int i = 0; i < count; i++) {
            float a = g.rnd.nextFloat() * 6.283f, r = 1 + g.rnd.nextFloat() * 2;
            spawn(kind < 0 || kind >= KINDS.length ? g.rnd.nextInt(KINDS.length) : kind, x + (float) Math.sin(a) * r, z + (float) Math.cos(a) * r);
        }
    }

    /** песочница: мемы перед героем */
    void spawnMemes() {
        Vector3f p = new Vector3f(g.pos.x + (float) Math.sin(g.yaw) * 7, g.pos.y, g.pos.z + (float) Math.cos(g.yaw) * 7);
        if (g.net.client()) g.net.room("w", g.net.new Msg(Net.SPAWN).b(-1).b(3).v(p));
        else netSpawn(-1, 3, p.x, p.y, p.z);
    }

    /** Оружие: снежок → луч → убрано → снежок */
    void nextWeapon() {
        if (holstered) { holstered = false; weapon = 0; }
        else if (weapon == 0) weapon = 1;
        else holstered = true;
    }

    /** выстрел туда, куда смотрит камера, с разбросом и темпом снюса */
    void fire() {
        if (holstered || shotT > 0 || !g.outside()) return;
        float rate = fx != null ? fx.rate : 1, spread = fx != null ? fx.spread : 1, dmg = fx != null ? fx.dmg : 1;
        shotT = (weapon == 0 ? .35f : .6f) * rate;
        float a = g.camYaw + (g.rnd.nextFloat() - .5f) * .08f * spread;
        Vector3f dir = new Vector3f((float) Math.sin(a), (g.rnd.nextFloat() - .5f) * .04f * spread, (float) Math.cos(a)).normalize();
        Vector3f from = new Vector3f(g.pos).add(0, 1.3f + g.jumpY, 0).fma(.5f, dir);
        if (weapon == 0) {
            g.synth.shoot();
            Ball b = ball(from, dir, dmg > 1);
            b.mine = true;
            b.dmg = 25 * dmg;
            if (g.net.playing) g.net.room("w", g.net.new Msg(Net.SHOT).b(0).b(dmg > 1 ? 1 : 0).v(from).v(dir));
        } else {
            g.synth.zap();
            Meme hit = null;
            float best = 40;
            for (Meme m : memes) {
                Vector3f c = new Vector3f(m.pos).add(0, .7f, 0).sub(from);
                float t = c.dot(dir);
                if (t > 0 && t < best && c.fma(-t, dir).length() < .9f) { best = t; hit = m; }
            }
            b0.set(from);
            from.fma(best, dir, b1);
            beamT = .15f;
            if (g.net.playing) g.net.room("w", g.net.new Msg(Net.BEAM).v(b0).v(b1));
            if (hit != null) hit(hit, 40 * dmg);
        }
    }

    Ball ball(Vector3f from, Vector3f dir, boolean big) {
        Ball b = new Ball();
        b.pos.set(from);
        b.vel.set(dir).mul(20).add(0, 1.5f, 0);
        b.big = big;
        balls.add(b);
        return b;
    }

    /** чужой выстрел: снежок летит и здесь, луч только слышен */
    void netShot(int weapon, boolean boosted, Vector3f from, Vector3f dir) {
        if (weapon == 0) ball(from, dir, boosted);
        if (from.distance(g.pos) < 30) { if (weapon == 0) g.synth.shoot(); else g.synth.zap(); }
    }

    /** снежки: гравитация; свой попадает в мема, чужой — в лицо герою */
    private void balls(float dt) {
        Vector3f chest = new Vector3f(g.pos).add(0, 1.3f + g.jumpY, 0);
        for (Iterator<Ball> it = balls.iterator(); it.hasNext(); ) {
            Ball b = it.next();
            Vector3f was = new Vector3f(b.pos);
            b.vel.y -= 9.8f * dt;
            b.pos.fma(dt, b.vel);
            b.t += dt;
            boolean gone = b.t > 3 || b.pos.y < World.height(b.pos.x, b.pos.z);
            if (b.mine) {   // по отрезку пути за кадр, чтобы быстрый снежок не проскочил
                for (Meme m : memes) if (seg(was, b.pos, new Vector3f(m.pos).add(0, .7f, 0)) < .9f) { hit(m, b.dmg); gone = true; break; }
            } else if (g.outside() && seg(was, b.pos, chest) < .6f) { puffT = 1; gone = true; }
            if (gone) it.remove();
        }
    }

    /** расстояние от точки c до отрезка a–b */
    static float seg(Vector3f a, Vector3f b, Vector3f c) {
        Vector3f ab = new Vector3f(b).sub(a);
        float t = ab.lengthSquared() > 0 ? Math.max(0, Math.min(1, new Vector3f(c).sub(a).dot(ab) / ab.lengthSquared())) : 0;
        return c.distance(a.x + ab.x * t, a.y + ab.y * t, a.z + ab.z * t);
    }

    /** урон мему от героя; убит — взрыв и деньги */
    void hit(Meme m, float dmg) {
        if (g.net.client()) g.net.room("w", g.net.new Msg(Net.HIT).i(m.id).f(dmg));   // хост решает; здесь — сразу
        if ((m.hp -= dmg) > 0) return;
        kill(m);
        shop.earn(KPAY[m.kind], "Мем «" + KINDS[m.kind] + "»");
    }

    private void kill(Meme m) {
        memes.remove(m);
        g.synth.boom();
    }

    /** хост: попадание друга по мему id */
    void netHit(int id, float dmg) {
        for (Meme m : memes) if (m.id == id) {
            if ((m.hp -= dmg) <= 0) kill(m);
            return;
        }
    }

    void damagePlayer(float dmg) {
        if (fx != null && fx.invuln) return;
        hp -= dmg * (fx != null ? fx.taken : 1);
        hurtT = 1;
        g.synth.hurt();
        if (hp <= 0) wake();
    }

    /** здоровье кончилось: очнулся дома целым */
    void wake() {
        hp = maxHp;
        g.spawnHome();
        g.ui.toast("Ты очнулся во дворе", "Мемы оказались сильнее. Здоровье восстановлено");
    }

    /** мемы и выстрелы поверх мира */
    void draw(BiConsumer<Gl.Mesh, Matrix4f> emit) {
        if (!g.outside()) return;
        if (memeMesh == null) {
            memeMesh = new Gl.Mesh[KINDS.length];
            for (int k = 0; k < KINDS.length; k++) {
                Gl.Builder b = new Gl.Builder().color(COL[k][0], COL[k][1], COL[k][2]).em(.6f);
                if (k == 1) b.octa(new Matrix4f().translate(0, .7f, 0).scale(.7f));
                else b.box(0, k == 0 ? .5f : .8f, 0, k == 0 ? 1 : .6f, k == 0 ? 1 : 1.6f, k == 0 ? 1 : .6f);
                memeMesh[k] = b.build();
            }
            ballMesh = new Gl.Builder().color(.95f, .97f, 1).octa(new Matrix4f().scale(.12f)).build();
            beamMesh = new Gl.Builder().color(.7f, .4f, 1).em(8).box(0, 0, .5f, .06f, .06f, 1).build();
        }
        for (Meme m : memes) emit.accept(memeMesh[m.kind], new Matrix4f().translate(m.pos).rotateY(m.yaw));
        for (Ball b : balls) emit.accept(ballMesh, new Matrix4f().translate(b.pos).scale(b.big ? 1.5f : 1));
        if (beamT > 0) beam(emit, b0, b1);
        for (Net.Remote r : g.net.remotes.values()) if (r.beamT > 0 && r.outside()) beam(emit, r.b0, r.b1);
    }

    /** луч от a до b */
    private void beam(BiConsumer<Gl.Mesh, Matrix4f> emit, Vector3f a, Vector3f b) {
        Vector3f d = new Vector3f(b).sub(a);
        emit.accept(beamMesh, new Matrix4f().translate(a).rotateTowards(d, new Vector3f(0, 1, 0)).scale(1, 1, d.length()));
    }

    // ===================================================================== сеть: мир, состояние, реплика

    /** мемы: id, вид, место, поворот, здоровье */
    Net.Msg netWorld(Net.Msg m) {
        m.sh(memes.size());
        for (Meme x : memes) m.i(x.id).b(x.kind).v(x.pos).f(x.yaw).f(x.hp);
        return m;
    }

    /** клиент: мемы как у хоста; пропавшие убиты */
    void applyWorld(DataInputStream in) throws IOException {
        ArrayList<Meme> now = new ArrayList<>();
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            Meme m = new Meme();
            m.id = in.readInt();
            m.kind = in.readUnsignedByte();
            m.pos.set(in.readFloat(), in.readFloat(), in.readFloat());
            m.yaw = in.readFloat();
            m.hp = in.readFloat();
            now.add(m);
        }
        for (Meme m : memes) if (now.stream().noneMatch(n -> n.id == m.id)) g.synth.boom();
        memes.clear();
        memes.addAll(now);
    }

    /** режим, стадия, сколько мемов осталось */
    Net.Msg netState(Net.Msg m) {
        return m.b(mode).b(stage).sh(memes.size());
    }

    void applyState(DataInputStream in) throws IOException {
        mode = in.readUnsignedByte();
        stage = in.readUnsignedByte();
        left = in.readUnsignedShort();
    }

    /** реплика: номер и сколько ей осталось */
    Net.Msg netDialog(Net.Msg m) {
        return m.b(dlg).f(dlgT);
    }

    void applyDialog(DataInputStream in) throws IOException {
        dlg = in.readByte();
        dlgT = in.readFloat();
    }

    // ===================================================================== сохранение

    String toJson() {
        JSONObject o = new JSONObject();
        JSONObject s = new JSONObject();
        try {
            o.put("mode", mode).put("stage", stage).put("hp", hp).put("weapon", weapon).put("charIdx", g.charIdx);
            s.put("money", shop.money).put("crystals", shop.crystals);
            JSONObject bag = new JSONObject();
            for (Map.Entry<Integer, Integer> e : shop.bag.entrySet()) bag.put(String.valueOf(e.getKey()), e.getValue());
            s.put("bag", bag).put("history", new JSONArray(shop.history));
            JSONArray q = new JSONArray();
            for (Shop.Quest x : shop.quests) q.put(x.done);
            s.put("quests", q);
            for (String f : FLAGS) s.put(f, Shop.class.getDeclaredField(f).getBoolean(shop));
            o.put("shop", s);
            JSONArray ob = new JSONArray();
            for (boolean b : orbs) ob.put(b);
            o.put("orbs", ob);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    void fromJson(String text) throws Exception {
        JSONObject o = new JSONObject(text);
        mode = o.getInt("mode");
        stage = o.getInt("stage");
        hp = (float) o.getDouble("hp");
        weapon = o.getInt("weapon");
        g.charIdx = o.getInt("charIdx");
        JSONObject s = o.getJSONObject("shop");
        shop.money = s.getInt("money");
        shop.crystals = s.getInt("crystals");
        JSONObject bag = s.getJSONObject("bag");
        for (java.util.Iterator<String> it = bag.keys(); it.hasNext(); ) {
            String k = it.next();
            shop.bag.put(Integer.parseInt(k), bag.getInt(k));
        }
        JSONArray h = s.getJSONArray("history");
        for (int i = 0; i < h.length(); i++) shop.history.add(h.getString(i));
        JSONArray q = s.getJSONArray("quests");
        for (int i = 0; i < q.length() && i < shop.quests.size(); i++) shop.quests.get(i).done = q.getBoolean(i);
        for (String f : FLAGS) Shop.class.getDeclaredField(f).setBoolean(shop, s.optBoolean(f));
        JSONArray ob = o.getJSONArray("orbs");
        for (int i = 0; i < ob.length() && i < orbs.length; i++) orbs[i] = ob.getBoolean(i);
    }

    /** флаги заданий Shop, сохраняются по имени */
    static final String[] FLAGS = {"pettedFloppa", "fedFloppa", "rodePlayground", "wonCraft", "skated", "ateShawarma",
            "postedVideo", "ateMandarin", "huggedPlush", "ateGinger", "drankMilk", "wasHome", "metRock"};

    void save() {
        if (client) return;
        if (coopKey != null) { g.net.publishSave(coopKey, toJson()); return; }
        try {
            File f = Plat.saveFile();
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), toJson().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("save failed: " + e);
        }
    }

    /** история из файла сохранения; нет файла или он битый — новая игра */
    static Story load(Torridor g) {
        Story s = new Story(g);
        File f = Plat.saveFile();
        if (!f.exists()) return s;
        try {
            s.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            return s;
        } catch (Exception e) {
            g.charIdx = 0;
            return new Story(g);
        }
    }
}
