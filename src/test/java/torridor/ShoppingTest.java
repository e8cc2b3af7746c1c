/*
 * Shopping in a started game: in through a shop door, a shelf into the cart, paying at the till,
 * out to that door; the till's refusals, the snus at the till and the kiosk; the bag's Использовать
 * with a quest told once and a snus effect that runs out after its duration.
 */
package torridor;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import java.util.Random;

import org.joml.Vector3f;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShoppingTest {
    Host h;
    Torridor g;

    @After public void end() { if (h != null) h.close(); }

    void start() {
        h = new Host(1280, 720);
        g = h.g();
        h.frames(1);
        h.tap("Песочница");
    }

    /**
     * Moves the hero to p's x and z, shifted dx along x, and keeps its height. The move runs on
     * the GL thread, then one frame runs from the new spot before the next tap.
     */
    void at(Vector3f p, float dx) {
        h.gl(() -> { g.pos.set(p.x + dx, g.pos.y, p.z); });
        h.frames(1);
    }

    /** n-я кнопка с ровно такой подписью */
    void tapNth(String label, int n) {
        // Unlike Host.tap, this matches the whole label and takes the n-th match; get() throws if
        // there are fewer than n+1. The button's overlay coordinates are used as surface pixels
        // without scaling, so this relies on the 1280×720 surface that start uses.
        Ui.Btn b = g.ui.btns.stream().filter(x -> x.label.equals(label)).skip(n).findFirst().get();
        h.touch(MotionEvent.ACTION_DOWN, b.x + b.w / 2, b.y + b.h / 2);
        h.touch(MotionEvent.ACTION_UP, b.x + b.w / 2, b.y + b.h / 2);
        h.frames(1);
    }

    long toasts(String sub) { return g.ui.toasts.stream().filter(t -> t[1].equals(sub)).count(); }

    @Test public void inThroughADoorShelfTillAndOutToThatDoor() {
        start();
        // Uses the last door in the list, and the exit later must return the hero to this same
        // door.
        World.Door d = g.world.doors.get(g.world.doors.size() - 1);
        at(d.out, 0);
        h.tap("E · Войти");
        assertEquals(1, g.interior);
        assertEquals(g.world.shopSpawnIn.z, g.pos.z, .01f);
        float[] sh = g.world.shelves.get(0);   // пряники
        at(new Vector3f(sh[0], 0, sh[1]), sh[2] * .2f);
        h.tap("E · Полка");
        assertEquals("Полка", g.ui.panel);
        // The first two "+" buttons put one of each of the first two goods in the cart: 89 + 119 =
        // 208, which the bag later holds as ids 0 and 1.
        tapNth("+", 0);
        tapNth("+", 1);
        Shop s = g.story.shop;
        assertEquals(2, s.cartCount());
        assertEquals(89 + 119, s.cartTotal());
        at(g.world.kassa, 0);
        h.tap("E · Касса");
        h.tap("Оплатить");
        // A new game starts with 1500 ₽ (see brokenSaveStartsNewGame), so paying 208 leaves 1292.
        assertEquals(1500 - 208, s.money);
        assertEquals(Integer.valueOf(1), s.bag.get(0));
        assertEquals(Integer.valueOf(1), s.bag.get(1));
        assertTrue(s.cart.isEmpty());
        assertEquals("\u2212208 ₽ · Подтёрочка · 2 шт.", s.history.get(0));
        // Buying the gingerbread finishes quest 0, and its toast appears once.
        assertEquals(1, toasts(s.quests.get(0).text));   // пряник куплен
        at(g.world.shopDoorIn, 0);
        h.tap("E · Выйти");
        assertEquals(0, g.interior);
        assertNull(g.ui.panel);
        // Leaving puts the hero at the door's spawn, on free ground and still close enough to the
        // door for the act label to read "Войти".
        assertEquals(d.spawn.x, g.pos.x, .05f);
        assertEquals(d.spawn.z, g.pos.z, .05f);
        assertFalse(g.world.blocked(g.pos.x, g.pos.z, .25f));
        assertEquals("Войти", g.actLabel);   // дверь рядом, не в стене
    }

    @Test public void tillRefusesEmptyCartAndShortPurseSellsSnusAndKioskSellsShawarma() {
        start();
        Shop s = g.story.shop;
        // Sets the interior directly, without going through a door, to reach the till quickly.
        h.gl(() -> g.interior = 1);
        at(g.world.kassa, 0);
        h.tap("E · Касса");
        h.tap("Оплатить");
        assertEquals("Корзина пуста", g.ui.toasts.get(g.ui.toasts.size() - 1)[0]);
        h.gl(() -> { s.addCart(Shop.byId(3)); s.money = 100; });
        h.tap("Оплатить");
        assertEquals("Недостаточно денег: нужно 349 ₽", g.ui.toasts.get(g.ui.toasts.size() - 1)[0]);
        assertEquals(100, s.money);
        assertTrue(s.bag.isEmpty() && s.history.isEmpty());
        assertEquals(1, s.cartCount());
        // With 100 ₽, the 300 ₽ snus at the till is refused and the bag stays empty.
        h.tap("Купить");   // снюс за 300 ₽: не хватает
        assertTrue(s.bag.isEmpty());
        h.gl(() -> s.money = 1000);
        h.tap("Купить");
        assertEquals(Integer.valueOf(1), s.bag.get(Shop.SNUS));
        assertEquals(700, s.money);
        h.back();
        h.gl(() -> g.interior = 0);
        at(g.world.kiosks.get(0), 0);
        h.tap("E · Ларёк");
        h.tap("Купить");
        assertEquals(Integer.valueOf(1), s.bag.get(1000));
        assertEquals(700 - 199, s.money);
        assertEquals("\u2212199 ₽ · Ларёк · Шаурма классическая", s.history.get(0));
        // Calls earn directly, without the UI, to check how a negative amount is written in the
        // history.
        s.earn(-170, "Снюс: Штраф");   // минус снюса пишется минусом, не «+-»
        assertEquals("\u2212170 ₽ · Снюс: Штраф", s.history.get(0));
    }

    @Test public void bagUsesGingerbreadOnceQuestedAndSnusRunsOut() {
        start();
        Shop s = g.story.shop;
        // Searches seeds from 0 for a roll with a duration above 0 and at most 8 s, so the run-out
        // below ends well within the 30 s loop.
        long seed = 0;   // эффект с короткой ненулевой длительностью
        for (SnusFx f; (f = SnusFx.roll(new Random(seed))).duration == 0 || f.duration > 8; ) seed++;
        long sd = seed;
        h.gl(() -> { s.bag.put(0, 2); s.bag.put(Shop.SNUS, 1); });
        h.tap("Меню");
        h.tap("Сумка");
        String quest = s.quests.get(0).text;
        tapNth("Использовать", 0);
        assertEquals(Integer.valueOf(1), s.bag.get(0));
        assertTrue(s.ateGinger && s.quests.get(0).done);
        assertEquals(1, toasts(quest));
        tapNth("Использовать", 0);
        assertFalse(s.bag.containsKey(0));
        assertEquals(1, toasts(quest));   // второй раз не объявляется
        // Seeds the game's own Random with the seed found above, just before the snus is used.
        h.gl(() -> g.rnd.setSeed(sd));
        tapNth("Использовать", 0);
        SnusFx fx = g.story.fx;
        assertNotNull(fx);
        assertTrue(s.bag.isEmpty());
        assertEquals(fx.name, g.ui.toasts.get(g.ui.toasts.size() - 1)[0]);
        assertEquals(fx.desc(), g.ui.toasts.get(g.ui.toasts.size() - 1)[1]);
        h.tap("Продолжить");
        float[] t = {g.story.fxT, 0};
        // Steps the game 0.05 s at a time without rendering until the effect clears or 30 s pass.
        // t[1] sums the elapsed time, and this must match the fxT read after Продолжить to within
        // about one step.
        h.gl(() -> { for (; g.story.fx != null && t[1] < 30; t[1] += .05f) g.update(.05f); });   // игровой цикл без рендера
        assertNull(g.story.fx);
        assertEquals(t[0], t[1], .06f);
    }
}
