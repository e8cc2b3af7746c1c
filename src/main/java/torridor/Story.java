/*
 * The saved game: the mode, the hero's Shop, hp, the weapon, the chosen hero, the active snus
 * effect and the collected crystals. save() writes it as JSON with org.json into Plat.saveFile();
 * load() reads that file back at start, and a missing or broken file starts a new game.
 */
package torridor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BiConsumer;

import org.joml.Matrix4f;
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

    void update(float dt) {
        hurtT = Math.max(0, hurtT - dt);
        puffT = Math.max(0, puffT - dt);
        if (fx != null && (fxT -= dt) <= 0) fx = null;
    }

    /** мемы и выстрелы поверх мира */
    void draw(BiConsumer<Gl.Mesh, Matrix4f> emit) {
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
