/*
 * Shop: checkout refuses an empty cart and a short purse and otherwise moves the cart into the bag;
 * buyNow skips the cart; use spends bag items and sets the flags that finish quests, each reported
 * once.
 */
package torridor;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class ShopTest {
    @Test public void checkoutNeedsGoodsAndMoney() {
        Shop s = new Shop();
        Shop.Product milk = Shop.byId(10);
        assertEquals("Корзина пуста", s.checkout("Подтёрочка"));
        s.addCart(milk); s.addCart(milk); s.money = 100;
        assertEquals("Недостаточно денег: нужно 158 ₽", s.checkout("Подтёрочка"));
        assertEquals(100, s.money); assertEquals(2, s.cartCount()); assertTrue(s.bag.isEmpty());
        s.money = 1000;
        assertNull(s.checkout("Подтёрочка"));
        assertEquals(842, s.money); assertEquals(Integer.valueOf(2), s.bag.get(10)); assertTrue(s.cart.isEmpty());
        assertEquals("\u2212158 ₽ · Подтёрочка · 2 шт.", s.history.get(0));
    }

    @Test public void buyNowSkipsTheCart() {
        Shop s = new Shop();
        Shop.Product ginger = Shop.byId(0);   // 89 ₽
        s.money = 50; s.addCart(Shop.byId(10));
        assertEquals("Недостаточно денег", s.buyNow(ginger, "Подтёрочка"));
        assertEquals(50, s.money); assertFalse(s.has(0));
        s.money = 100;
        assertNull(s.buyNow(ginger, "Подтёрочка"));
        assertEquals(11, s.money); assertTrue(s.has(0)); assertEquals(1, s.cartCount());
    }

    @Test public void useSetsFlagsAndQuestsAreReportedOnce() {
        Shop s = new Shop();
        assertNull(s.use(10));   // нет в сумке
        s.buyNow(Shop.byId(10), "x"); s.buyNow(Shop.byId(37), "x"); s.buyNow(Shop.KIOSK.get(0), "ларёк");
        assertEquals(List.of(s.quests.get(1).text), s.updateQuests());
        assertTrue(s.updateQuests().isEmpty());
        assertNotNull(s.use(10));
        assertTrue(s.drankMilk); assertFalse(s.has(10));
        assertTrue(s.use(37).startsWith("Корм для Шлёпы")); assertTrue(s.has(37));   // корм остаётся для кота
        assertNotNull(s.use(1000));
        assertTrue(s.ateShawarma);
        assertEquals(List.of(s.quests.get(5).text), s.updateQuests());
        assertTrue(s.updateQuests().isEmpty());
    }
}
