/*
 * Walks the home route in a running game: from the sandbox start the hero goes into his own
 * entrance, rides the lift up to level 4, enters flat 17, clears the 5×5 craft board and returns
 * to the street, checking story flags, toasts, positions and the ride state on the way. The second
 * test checks that another entrance stays locked and that the craft panel closes by back or by the
 * cross without a win. ride waits out one lift trip frame by frame, and solve finds taps that
 * clear a board.
 */
package torridor;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    Host h;

    /**
     * h stays null when a test fails before creating its Host.
     */
    @After public void end() { if (h != null) h.close(); }

    /** поставить героя и дать кадр, чтобы кнопка E узнала, где он */
    void at(float x, float y, float z) {
        h.gl(() -> h.g().pos.set(x, y, z));
        h.frames(1);
    }

    /** доехать на лифте; по пути кабина едет, двери открываются, экран темнеет */
    void ride(String label) {
        Torridor g = h.g();
        h.tap("E · " + label);
        // Ride state 4 lasts for the whole trip; the loop ends when it changes or after ten
        // seconds, recording the darkest fade and the widest door opening.
        assertEquals(4, g.ride);
        float minFade = 1, maxOpen = 0;
        for (float t0 = g.time; g.ride == 4 && g.time < t0 + 10; ) {
            h.frames(1);
            minFade = Math.min(minFade, g.fade);
            for (float o : g.liftOpen) maxOpen = Math.max(maxOpen, o);
        }
        assertEquals(0, g.ride);
        assertTrue(minFade < .5f);
        assertTrue(maxOpen > .5f);
        assertEquals(g.level * World.FLOOR_H, g.liftY, 1e-4f);
    }

    boolean toasted(Torridor g, String title) {
        // Needs an exact title, unlike DistrictTest's substring match.
        for (Object[] t : g.ui.toasts) if (t[0].equals(title)) return true;
        return false;
    }

    @Test public void homeToFlat17PlayCraftAndBackToTheStreet() {
        h = new Host(1280, 720);
        Torridor g = h.g();
        h.frames(1);
        h.tap("Песочница");
        h.frames(1);
        h.tap("E · Домой");                       // у своего подъезда после старта
        assertEquals(2, g.interior);
        assertEquals(0, g.level);
        at(0, 0, 2597.4f);
        ride("Лифт наверх");
        assertEquals(4, g.level);
        assertEquals(12, g.pos.y, 1e-4f);
        at(-2.6f, 12, 2600.5f);
        h.tap("E · Квартира 17");
        assertTrue(g.inApt);
        assertTrue(g.story.shop.wasHome);
        assertTrue(toasted(g, "Задание выполнено"));
        at(17.5f, 0, -25.8f);                      // в диван не войти: выталкивает к ближнему краю
        // The hero asked for z -25.8 ends at -25.6, and y is set to APT_Y although 0 was passed.
        assertEquals(-25.6f, g.pos.z, 1e-3f);
        assertEquals(World.APT_Y, g.pos.y, 0);
        at(17.2f, 0, -29.2f);
        h.tap("E · ВайбКрафт");
        assertEquals("craft", g.ui.panel);
        g.ui.toasts.clear();
        // solve works on a clone so the live board is left alone; each index picks one of the 25
        // cells, the buttons labelled with a single space, in list order.
        for (int i : solve(g.ui.craft.clone())) {
            ArrayList<Ui.Btn> cells = new ArrayList<>();
            for (Ui.Btn b : g.ui.btns) if (b.label.equals(" ")) cells.add(b);
            assertEquals(25, cells.size());
            Ui.Btn b = cells.get(i);
            h.touch(MotionEvent.ACTION_DOWN, b.x + b.w / 2, b.y + b.h / 2);
            h.touch(MotionEvent.ACTION_UP, b.x + b.w / 2, b.y + b.h / 2);
            h.frames(1);
        }
        assertEquals(0, g.ui.craftLeft());
        assertNull(g.ui.panel);
        assertTrue(g.story.shop.wonCraft);
        assertTrue(toasted(g, "Задание выполнено"));
        at(16.4f, 0, -32.3f);
        h.tap("E · В подъезд");
        assertFalse(g.inApt);
        assertEquals(4, g.level);
        at(0, 12, 2597.4f);
        ride("Лифт вниз");
        assertEquals(0, g.pos.y, 1e-4f);
        at(0, 0, 2602.7f);
        h.tap("E · На улицу");
        assertTrue(g.outside());
        assertEquals(g.world.homeSpawn.x, g.pos.x, .01f);
        assertEquals(g.world.homeSpawn.z, g.pos.z, .01f);
    }

    @Test public void otherEntrancesAreLockedAndCraftClosesByBackOrCross() {
        h = new Host(1280, 720);
        Torridor g = h.g();
        h.frames(1);
        h.tap("Песочница");
        float[] e = null;
        for (float[] x : g.world.entrancesW) if (x[2] == 0) { e = x; break; }
        at(e[0], 0, e[1]);
        h.tap("E · Подъезд");
        assertTrue(toasted(g, "Подъезд закрыт"));
        assertTrue(g.outside());
        // Setting inApt and the flat position directly reaches the craft spot without the lift
        // ride.
        h.gl(() -> { g.inApt = true; g.pos.set(17.2f, World.APT_Y, -29.2f); });
        h.frames(1);
        h.tap("E · ВайбКрафт");
        assertTrue(g.ui.craftLeft() > 0);
        h.back();
        assertNull(g.ui.panel);
        assertEquals(Torridor.State.GAME, g.state);
        h.frames(1);
        h.tap("E · ВайбКрафт");
        h.tap("✕");
        assertNull(g.ui.panel);
        assertFalse(g.story.shop.wonCraft);
    }

    /** решение «погаси всё»: перебор первой строки, дальше гоним вниз */
    static ArrayList<Integer> solve(boolean[] start) {
        // Bit i of mask chooses whether first-row cell i is tapped, e.g. mask 5 taps cells 0 and
        // 2; the 32 masks cover every first-row choice.
        for (int mask = 0; mask < 32; mask++) {
            boolean[] c = start.clone();
            ArrayList<Integer> taps = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                // A later cell is tapped only when the cell above it is lit; that tap clears it,
                // and no later tap touches that row again, so every row but the last ends dark.
                if (i < 5 ? (mask >> i & 1) == 0 : !c[i - 5]) continue;
                taps.add(i);
                int x = i % 5, y = i / 5;
                // Neighbours off the board are skipped, so a corner tap toggles 3 cells and a
                // middle one 5.
                for (int[] d : new int[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                    if (x + d[0] >= 0 && x + d[0] < 5 && y + d[1] >= 0 && y + d[1] < 5) c[(y + d[1]) * 5 + x + d[0]] ^= true;
            }
            boolean clear = true;
            for (boolean b : c) clear &= !b;
            if (clear) return taps;
        }
        // Reached only when no first-row pattern clears the board.
        throw new AssertionError("нет решения");
    }
}
