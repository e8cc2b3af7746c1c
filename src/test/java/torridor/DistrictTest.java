/*
 * Drives the running game through Host in sandbox mode and checks the district's interactions end
 * to end: petting and feeding the cat, a walker's bubble, hugging a plush, the swing, carousel and
 * slide rides, gliding on the rink, taking a crystal, saving a frame as a picture, the music tab
 * and drawing every hero. Most tests place the hero with at, tap an E label and then read state
 * from Torridor, its story flags and the ui toasts. Each test gets a fresh Host from start, which
 * end closes.
 */
package torridor;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DistrictTest {
    Host h;
    Torridor g;

    @Before public void start() {
        h = new Host(1280, 720);
        g = h.g();
        h.frames(1);
        h.tap("Песочница");
    }

    @After public void end() { h.close(); }

    /** поставить героя в (x, z) и прогнать кадр */
    void at(float x, float z) {
        // camYaw is reset along with the position, so coast can count on a forward stick push
        // moving the hero towards +z.
        h.gl(() -> { g.pos.set(x, 0, z); g.camYaw = 0; });
        h.frames(1);
    }

    boolean toasted(String text) {
        // Title and body are joined with a space, so text found in either part, or across the
        // join, passes.
        for (Object[] t : g.ui.toasts) if ((t[0] + " " + t[1]).contains(text)) return true;
        return false;
    }

    @Test public void catIsPettedThenFedFromTheBag() {
        Cat c = g.cats.get(0);
        // The cat's position is read afresh before each tap, so the hero is put 0.8 beside it
        // again after every step.
        at(c.pos.x + .8f, c.pos.z);
        h.tap("E · Погладить Шлёпу");
        assertTrue(c.petT > 0);
        assertTrue(g.story.shop.pettedFloppa);
        assertTrue(toasted("Задание выполнено"));
        // Two of item 37 go into the bag, so the first feed leaves one and the second empties it,
        // after which the E prompt falls back to petting.
        g.story.shop.bag.put(37, 2);
        at(c.pos.x + .8f, c.pos.z);
        h.tap("E · Покормить Шлёпу");
        assertEquals(1, (int) g.story.shop.bag.get(37));
        assertTrue(g.story.shop.fedFloppa);
        assertTrue(toasted("хрустит"));
        at(c.pos.x + .8f, c.pos.z);
        h.tap("E · Покормить Шлёпу");
        assertFalse(g.story.shop.has(37));   // последний корм ушёл из сумки
        assertTrue(h.button("E · Погладить").label.endsWith("Погладить Шлёпу"));
    }

    @Test public void walkerSaysALineInABubble() {
        Npc.Person p = g.npc.people.get(0);
        // Falls back to the first person when nobody is sitting.
        for (Npc.Person q : g.npc.people) if (q.sitting) { p = q; break; }
        Vector3f w = p.pos;
        at(w.x, w.z - 1.5f);
        assertTrue(p.talkT > 0);
        assertNotNull(p.say);
        float[] q = g.ui.project(w, 1.95f);
        int px = g.ui.img.getRGB(Math.round(q[0]), Math.round(q[1] - 28 * g.ui.s));
        // The mask keeps only each channel's high nibble and drops alpha, so the pixel passes only
        // if every channel is at least 0xF0: 0xF5F8FA passes, 0xE0FFFF does not.
        assertEquals(0xFFFFFF, px & 0xF0F0F0 | 0x0F0F0F);   // белое облачко
    }

    @Test public void plushIsHugged() {
        Npc.Plush p = g.npc.plushes.get(0);
        at(p.pos.x + .7f, p.pos.z);
        h.tap("E · Обнять плюшика");
        assertTrue(p.hugT > 2);
        assertTrue(g.story.shop.huggedPlush);
    }

    @Test public void swingSwingsWithTheHeroUntilJump() {
        float[] s = g.world.swings.get(0);
        at(s[0], s[2]);
        h.tap("E · Качаться");
        assertEquals(1, g.ride);
        assertTrue(g.story.shop.rodePlayground);
        float max = 0;
        // Runs frames until the swing angle s[3] reaches 0.3 either way or ten game seconds pass;
        // the assert after it tells the timeout apart.
        for (float t0 = g.time; max < .3f && g.time < t0 + 10; ) { h.frames(1); max = Math.max(max, Math.abs(s[3])); }
        assertTrue(max >= .3f);
        // The seat hangs 1.56 from the pivot, so at angle 0.3 the hero's z sits about 0.46 below
        // s[2].
        assertEquals(s[2] - 1.56f * (float) Math.sin(s[3]), g.pos.z, .3f);   // на сиденье
        h.tap("Прыжок");
        assertEquals(0, g.ride);
        assertTrue(g.jumpY > 0);
        // Three seconds are let pass first, then the peak angle over the next second must stay
        // under 90% of the peak while ridden.
        h.run(3);
        float late = 0, t0 = g.time;
        while (g.time < t0 + 1) { h.frames(1); late = Math.max(late, Math.abs(s[3])); }
        assertTrue(late < max * .9f);   // пустые качели затихают
    }

    @Test public void carouselTurnsTheRiderAndSlideBringsHimDown() {
        float[] c = g.world.carousels.get(0);
        at(c[0] + 1.5f, c[1]);
        h.tap("E · Карусель");
        float a0 = c[2];
        h.run(1);
        // c[2] is the carousel's angle; one second of riding must turn it by more than 0.1, while
        // the rider stays at radius 0.85 from the centre.
        assertTrue(c[2] > a0 + .1f);
        assertEquals(.85f, Math.hypot(g.pos.x - c[0], g.pos.z - c[1]), .01f);
        h.tap("E · Слезть");
        assertEquals(0, g.ride);
        assertTrue(Math.hypot(g.pos.x - c[0], g.pos.z - c[1]) > 1.3f);   // диск выталкивает
        float[] sl = g.world.slides.get(0);
        at(sl[6], sl[7]);
        h.tap("E · С горки");
        assertEquals(3, g.ride);
        for (float t0 = g.time; g.ride == 3 && g.time < t0 + 5; ) h.frames(1);
        assertEquals(0, g.ride);
        assertEquals(sl[3], g.pos.x, .5f);
    }

    /** толкаем стиком вперёд на 3 м, отпускаем: сколько проехал ещё за 5 кадров */
    float coast(float x, float z) {
        at(x, z);
        // The stick is dragged 120 pixels up at x 200 and held until the hero has gone 3 along z
        // or six seconds pass; the return is the drift over the half second after release.
        h.touch(MotionEvent.ACTION_DOWN, 200, 500);
        h.touch(MotionEvent.ACTION_MOVE, 200, 380);
        for (float t0 = g.time; g.pos.z < z + 3 && g.time < t0 + 6; ) h.frames(1);
        h.touch(MotionEvent.ACTION_UP, 200, 380);
        h.frames(1);
        float z0 = g.pos.z;
        h.run(.5f);
        return g.pos.z - z0;
    }

    @Test public void rinkGlidesAfterTheStickIsLetGo() {
        assertTrue(coast(-102, -8) > .05f);
        assertTrue(g.story.shop.skated);
        assertEquals(0, coast(0, -12), 1e-4f);   // на асфальте стоит сразу
    }

    @Test public void crystalIsTakenOnceByTouch() {
        Vector3f o = g.world.orbs.get(0);
        at(o.x, o.z);
        assertTrue(g.story.orbs[0]);
        assertEquals(1, g.story.shop.crystals);
        assertTrue(toasted("1 из " + g.world.orbs.size()));
        // Two more frames on the same spot must not raise the count, so a crystal is taken only
        // once.
        h.frames(2);
        assertEquals(1, g.story.shop.crystals);
    }

    @Test public void vibeTokSavesTheFrameAsPng() throws Exception {
        h.tap("ВайбТок");
        File[] fs = Plat.pictures().listFiles();
        // Expects exactly one file, so the pictures directory must hold no earlier picture.
        assertEquals(1, fs.length);
        assertTrue(toasted(fs[0].getName()));
        assertEquals(1280, vawt.ImageIO.read(fs[0]).getWidth());
        assertTrue(g.story.shop.postedVideo);
    }

    @Test public void musicTabDrivesTheSynth() {
        h.back();
        h.frames(1);
        h.tap("Музыка");
        Synth sy = g.synth;
        Synth.Track t = sy.track();
        h.tap("Следующий");
        assertNotSame(t, sy.track());
        h.tap("Пауза");   // на паузе место в треке стоит: синтезатор здесь играет быстрее реального времени
        assertFalse(sy.playing);
        h.tap("Перемотка 20");
        // The expected position is 20.5/40 of the track's length within 2, so a 120 s track gives
        // about 61.5 s.
        assertEquals(20.5f / 40 * sy.track().seconds(), sy.position(), 2);
        h.tap("Музыка −");
        assertEquals(.55f, sy.musicVol, 1e-4f);
        for (int i = 0; i < 3; i++) h.tap("Общая +");
        assertEquals(1, sy.masterVol, 0);   // не выше 1
        h.tap("Случайно");
        assertTrue(sy.shuffle);
        h.tap("Карта");
        assertEquals("Карта", g.ui.tab);
    }

    @Test public void everyHeroIsDrawnAndTheCatJumps() {
        for (int ch = 0; ch < 6; ch++) {
            int c = ch;
            ArrayList<Matrix4f> out = new ArrayList<>();
            h.gl(() -> { g.charIdx = c; g.update(1 / 60f); g.drawHero((m, mx) -> out.add(mx), c, g.pos, g.yaw, 0, 0, 0); });
            assertFalse(out.isEmpty());
            // m30 is the translation x of the first collected matrix, which must lie within 1.5 of
            // the hero for each of the six characters.
            assertEquals(g.pos.x, out.get(0).m30(), 1.5f);
        }
        h.tap("Прыжок");
        assertTrue(g.heroCat.jumpY > 0);
        assertFalse(g.heroCat.onGround);
        assertEquals(g.pos.x, g.heroCat.pos.x, 1e-4f);
    }
}
