/*
 * Drives the game through Host by tapping on-screen buttons by their labels and by stepping
 * frames, then reads the Story state in between. The sandbox test spawns memes and kills them with
 * snowballs and then with the second weapon, and it checks the weapon cycle. The health test
 * checks meme damage, damage scaled by a frail effect, no damage under an invulnerable effect, and
 * waking at home from low health. The waves test clears each story wave in turn, follows the
 * dialog keys to the end, and checks that save and load keep the progress. Direct changes to state
 * run inside h.gl.
 */
package torridor;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryTest {
    Host h;

    @After public void end() { if (h != null) h.close(); }

    /** один Доге в d метрах от героя, камера на него */
    static Story.Meme ahead(Torridor g, float d) {
        g.story.memes.clear();
        // Places a kind 0 meme d metres along the camera heading, using sin for x and cos for z.
        // For example, with camYaw 0 and d 5 it lands at pos.z + 5.
        Story.Meme m = g.story.spawn(0, g.pos.x + (float) Math.sin(g.camYaw) * d, g.pos.z + (float) Math.cos(g.camYaw) * d);
        // The yaw is recomputed with atan2 from the meme's actual position, so the camera points
        // straight at it even if spawn moved it.
        g.camYaw = (float) Math.atan2(m.pos.x - g.pos.x, m.pos.z - g.pos.z);
        return m;
    }

    @Test public void sandboxSpawnsAndSnowballAndBeamKill() {
        h = new Host(1280, 720);
        Torridor g = h.g();
        Story st = g.story;
        h.frames(1);
        h.tap("Песочница");
        h.gl(() -> g.rnd.setSeed(1));   // мемы встают вокруг точки перед героем по случаю: случай задан
        h.tap("Мем");
        // One Meme tap adds three memes, all within 11 m of the hero.
        assertEquals(3, st.memes.size());
        for (Story.Meme m : st.memes) assertTrue(m.pos.distance(g.pos) < 11);
        int money = st.shop.money;
        h.gl(() -> ahead(g, 5));
        // Keeps firing until the memes are gone or 5 game seconds pass. The time bound stops the
        // loop from running forever if a shot misses.
        for (float t0 = g.time; !st.memes.isEmpty() && g.time < t0 + 5; ) h.tap("Огонь");
        assertTrue(st.memes.isEmpty());
        // Each kind 0 kill pays KPAY[0].
        assertEquals(money + Story.KPAY[0], st.shop.money);
        h.tap("Оружие");
        assertEquals(1, st.weapon);
        h.gl(() -> { ahead(g, 6); st.shotT = 0; });
        h.tap("Огонь");
        assertTrue(st.memes.isEmpty());
        assertEquals(money + 2 * Story.KPAY[0], st.shop.money);
        // The two endpoints b0 and b1 left by the shot lie more than 4 apart.
        assertTrue(st.b0.distance(st.b1) > 4);
        h.tap("Оружие");
        assertTrue(st.holstered);
        h.gl(() -> { ahead(g, 6); st.shotT = 0; st.balls.clear(); });   // прежние снежки ещё могут лететь
        // While holstered, firing kills nothing and throws no snowball.
        h.tap("Огонь");
        assertEquals(1, st.memes.size());
        assertTrue(st.balls.isEmpty());
        h.tap("Оружие");
        assertFalse(st.holstered);
        // The fourth tap brings back weapon 0, so the cycle is weapon 0, weapon 1, holstered.
        assertEquals(0, st.weapon);
    }

    @Test public void memeHurtsUnlessInvulnAndZeroHpWakesAtHome() {
        h = new Host(1280, 720);
        Torridor g = h.g();
        Story st = g.story;
        h.frames(1);
        h.tap("Песочница");
        h.gl(() -> ahead(g, .5f));
        h.frames(1);
        // A meme half a metre away strikes within one frame, which costs KDMG[0] and starts hurtT.
        assertEquals(100 - Story.KDMG[0], st.hp, 1e-3);
        assertTrue(st.hurtT > 0);
        SnusFx frail = null, shield = null;
        // Takes the first bad effect whose damage factor taken is above 1 and the first good
        // effect with invuln set.
        for (SnusFx f : SnusFx.BAD) if (f.taken > 1) { frail = f; break; }
        for (SnusFx f : SnusFx.GOOD) if (f.invuln) { shield = f; break; }
        SnusFx fr = frail, sh = shield;
        // Resetting atkT to 0 lets the meme strike again on the next frame, now scaled by taken.
        h.gl(() -> { st.hp = 100; st.fx = fr; st.fxT = 10; st.memes.get(0).atkT = 0; });
        h.frames(1);
        assertEquals(100 - Story.KDMG[0] * fr.taken, st.hp, 1e-3);
        h.gl(() -> { st.hp = 100; st.fx = sh; st.fxT = 10; st.memes.get(0).atkT = 0; });
        h.frames(3);
        assertEquals(100, st.hp, 0);
        h.gl(() -> {   // герой далеко от дома, почти без здоровья
            st.fx = null;
            st.hp = 3;
            g.pos.set(g.world.homeSpawn);
            g.pos.x += 25;
            // y is set to the ground height so the hero stands on the terrain 25 m from home.
            g.pos.y = World.height(g.pos.x, g.pos.z);
            ahead(g, .5f);
        });
        h.frames(1);
        // One frame later the hero has full maxHp, stands within half a metre of homeSpawn and
        // gets a toast.
        assertEquals(st.maxHp, st.hp, 0);
        assertEquals(g.world.homeSpawn.x, g.pos.x, .5f);
        assertEquals(g.world.homeSpawn.z, g.pos.z, .5f);
        assertTrue(g.ui.toasts.stream().anyMatch(t -> ((String) t[0]).startsWith("Ты очнулся")));
    }

    @Test public void wavesAdvanceDialogToTheEndAndProgressIsSaved() {
        h = new Host(1280, 720);
        Torridor g = h.g();
        Story st = g.story;
        h.frames(1);
        h.tap("Сюжет");
        h.frames(1);
        // Story mode opens with wave 0: three memes and dialog d0.
        assertEquals(3, st.memes.size());
        assertEquals("d0", st.dialogKey());
        for (int s = 1; s <= Story.WAVES.length; s++) {
            // Copying to an array first lets hit remove memes from the list during the loop.
            h.gl(() -> { for (Story.Meme m : st.memes.toArray(new Story.Meme[0])) st.hit(m, 1e4f); });
            h.frames(1);
            assertEquals(s, st.stage);
            assertEquals("d" + s, st.dialogKey());
            // After the last wave no further wave is spawned, so the loop stops here.
            if (s == Story.WAVES.length) break;
            // Zeroing waveT brings the next wave in on the next frame, and its size is the sum of
            // WAVES[s].
            h.gl(() -> st.waveT = 0);
            h.frames(1);
            int n = 0;
            for (int k : Story.WAVES[s]) n += k;
            assertEquals(n, st.memes.size());
        }
        assertTrue(g.ui.toasts.stream().anyMatch(t -> t[0].equals("Сюжет пройден")));
        h.gl(() -> {
            // A save followed by load must bring back the final stage and mode 1.
            st.save();
            Story back = Story.load(g);
            assertEquals(Story.WAVES.length, back.stage);
            assertEquals(1, back.mode);
        });
    }
}
