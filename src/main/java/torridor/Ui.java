/*
 * The overlay: a W×H BufferedImage drawn with vawt every frame and uploaded over the 3D picture.
 * Buttons are laid out while drawing and remembered until the next frame, so touch() hit-tests
 * what is on screen now; a pointer that went down on a button stays with it until it is lifted.
 * It draws the title, the game screen (stick, buttons, money, hp, the next quest, speech
 * bubbles, open panels), the pause screen with its tabs, and the toasts on top of all.
 */
package torridor;

import java.util.ArrayList;
import java.util.HashMap;

import org.joml.Vector3f;
import org.joml.Vector4f;

import vawt.AlphaComposite;
import vawt.BufferedImage;
import vawt.Color;
import vawt.Font;
import vawt.Graphics2D;

/** Оверлей: кнопки, панели, тосты, экраны титула и паузы. */
final class Ui {
    /**
     * Panel, button and toast colours are translucent (alpha 200 to 235), so the scene behind
     * stays faintly visible.
     */
    static final Color PANEL = new Color(12, 6, 28, 200), BTN = new Color(40, 26, 80, 220), BTN_ON = new Color(120, 80, 220, 235),
            TEXT = Color.WHITE, DIM = new Color(190, 180, 220), GOOD = new Color(120, 230, 140), GOLD = new Color(255, 210, 90),
            HP = new Color(230, 60, 70);
    /**
     * The pause screen switches on these exact strings; the first entry has no case of its own and
     * falls to the default quest list.
     */
    static final String[] TABS = {"Задания", "Сумка", "Музыка", "Карта", "Друзья"};

    final Torridor g;
    /**
     * The image and its graphics are always replaced together in resize, so gr draws into the
     * current img.
     */
    BufferedImage img;
    Graphics2D gr;
    /**
     * Every pixel offset and font size below is multiplied by this factor.
     */
    final float s = Plat.uiScale();
    int w, h;

    /**
     * A hit rectangle in image pixels plus its label and action; new instances are made every
     * frame.
     */
    static final class Btn {
        float x, y, w, h;
        String label;
        Runnable run;
    }

    /**
     * touch reads btns, the previous frame's finished list, while draw fills next; the two are
     * swapped only when draw ends.
     */
    ArrayList<Btn> btns = new ArrayList<>(), next = new ArrayList<>();
    /**
     * Maps a pointer id to the button it went down on; move events keep the entry and a lift
     * removes it.
     */
    final HashMap<Integer, Btn> down = new HashMap<>();
    /**
     * Remaining time sits in a one-element float array so draw can count it down in place.
     */
    final ArrayList<Object[]> toasts = new ArrayList<>();   // {заголовок, подпись, float[]{осталось}}
    /** открытая панель игрового экрана или null */
    String panel;
    /**
     * The pause tab that is shown; set by the tab buttons.
     */
    String tab = TABS[0];
    /** вкладка «Друзья» поверх титула */
    boolean friends;

    Ui(Torridor g) {
        this.g = g;
        // Builds the first image, because img is still null here.
        resize(g.W, g.H);
    }

    void resize(int w, int h) {
        // draw calls this every frame, so the early return keeps the same image unless the size
        // really changed.
        if (img != null && w == this.w && h == this.h) return;
        this.w = w;
        this.h = h;
        img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        gr = img.createGraphics();
    }

    void toast(String title, String sub) {
        // A null subtitle becomes "" so drawing never gets null; each toast starts with 3.5 of the
        // dt units passed to draw, and only the newest four are kept, oldest removed first.
        toasts.add(new Object[] {title, sub == null ? "" : sub, new float[] {3.5f}});
        while (toasts.size() > 4) toasts.remove(0);
    }

    /** Назад: закрыть открытую панель; true, если было что закрывать */
    boolean back() {
        // The friends view on the title is closed before any game panel, so one back press closes
        // only one layer.
        if (friends) { friends = false; return true; }
        if (panel == null) return false;
        panel = null;
        return true;
    }

    /** нажата ли сейчас кнопка с такой подписью */
    boolean held(String label) {
        // Compares by label, because the held Btn object is from an older frame and the one drawn
        // now is a new instance with the same label.
        for (Btn b : down.values()) if (b != null && b.label.equals(label)) return true;
        return false;
    }

    /**
     * type 0 is a press and 2 a lift; any other type only reports whether the pointer is owned.
     * Returns true when the overlay takes the event.
     */
    boolean touch(int type, int id, float x, float y) {
        if (type == 0) {
            // Scans from the last drawn button down, so the one drawn on top, such as a panel's
            // close button, wins an overlap.
            for (int i = btns.size() - 1; i >= 0; i--) {
                Btn b = btns.get(i);
                if (x >= b.x && y >= b.y && x < b.x + b.w && y < b.y + b.h) {
                    down.put(id, b);
                    g.synth.click();
                    // The action runs on the press, not on the lift.
                    if (b.run != null) b.run.run();
                    return true;
                }
            }
            // A miss is still taken on the title and pause screens, and in the game only right of
            // 30% width while a panel is open; && binds before ||. Example: w=1000, panel open,
            // x=400 is taken, x=200 passes through.
            return g.state != Torridor.State.GAME || panel != null && x > w * .3f;
        }
        // Moves and lifts are taken only for pointers that went down on a button; others go on,
        // for example to the stick.
        if (!down.containsKey(id)) return false;
        // Only the lift frees the pointer; moves keep the button held.
        if (type == 2) down.remove(id);
        return true;
    }

    // ===================================================================== рисование

    Font font(float size, boolean bold) { return new Font("Segoe UI", bold ? Font.BOLD : Font.PLAIN, Math.round(size * s)); }

    /**
     * The size is scaled through font(), and the font is set anew on each call.
     */
    void text(String t, float x, float y, float size, Color c, boolean bold) {
        gr.setFont(font(size, bold));
        gr.setColor(c);
        gr.drawString(t, x, y);
    }

    /**
     * The font is set before measuring so that getFontMetrics reports the width at this size.
     * Example: a 100 px wide string at cx=500 starts at x=450.
     */
    void center(String t, float cx, float y, float size, Color c, boolean bold) {
        gr.setFont(font(size, bold));
        text(t, cx - gr.getFontMetrics().stringWidth(t) / 2f, y, size, c, bold);
    }

    /**
     * Coordinates are rounded to whole pixels; the corner radius scales with s.
     */
    void box(float x, float y, float bw, float bh, Color c) {
        gr.setColor(c);
        gr.fillRoundRect(Math.round(x), Math.round(y), Math.round(bw), Math.round(bh), Math.round(14 * s), Math.round(14 * s));
    }

    /** кнопка со словом; действие по нажатию */
    Btn button(String label, float x, float y, float bw, float bh, Runnable run) {
        // Each call makes a new Btn and queues it in next, so it becomes touchable only after this
        // draw finishes.
        Btn b = new Btn();
        b.x = x;
        b.y = y;
        b.w = bw;
        b.h = bh;
        b.label = label;
        b.run = run;
        next.add(b);
        // Drawn lit while any pointer holds a button with this label.
        box(x, y, bw, bh, down.containsValue(b) || held(label) ? BTN_ON : BTN);
        // The baseline sits 6*s below the vertical middle so the 16-size bold label looks centred.
        center(label, x + bw / 2, y + bh / 2 + 6 * s, 16, TEXT, true);
        return b;
    }

    void draw(float dt) {
        // Picks up window size changes before anything is drawn.
        resize(g.W, g.H);
        next = new ArrayList<>();
        // The Clear composite wipes every pixel to full transparency; SrcOver is restored at once
        // so later shapes blend normally.
        gr.setComposite(AlphaComposite.Clear);
        gr.fillRect(0, 0, w, h);
        gr.setComposite(AlphaComposite.SrcOver);
        // PAUSE draws the pause screen; any state other than MENU or PAUSE draws the game screen.
        if (g.state == Torridor.State.MENU) title();
        else if (g.state == Torridor.State.PAUSE) pause();
        else game();
        // Toasts stack down from 20*s below the top edge.
        float ty = 20 * s;
        // Walks backwards so removing index i does not skip the next entry; the subtraction
        // updates the stored array in place.
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Object[] t = toasts.get(i);
            float[] left = (float[]) t[2];
            if ((left[0] -= dt) <= 0) toasts.remove(i);
        }
        // Drawn after the screen so toasts cover it, oldest at the top, each 62*s below the last.
        for (Object[] t : toasts) {
            float tw = 420 * s;
            box(w / 2f - tw / 2, ty, tw, 56 * s, PANEL);
            center((String) t[0], w / 2f, ty + 24 * s, 16, GOLD, true);
            center((String) t[1], w / 2f, ty + 46 * s, 13, DIM, false);
            ty += 62 * s;
        }
        // Publishes this frame's buttons; touch hit-tests them until the next draw.
        btns = next;
    }

    private void title() {
        // A translucent veil over the scene behind the title.
        gr.setColor(new Color(12, 6, 28, 150));
        gr.fillRect(0, 0, w, h);
        // The friends view replaces the title menu; the return keeps the menu buttons out of next,
        // so they cannot be hit.
        if (friends) {
            friendsTab(w * .12f, 80 * s);
            button("Назад", w / 2f - 110 * s, h - 72 * s, 220 * s, 48 * s, () -> friends = false);
            return;
        }
        center("TORRIDOR", w / 2f, h * .22f, 56, TEXT, true);
        center("зима · 2021 · Саратов", w / 2f, h * .22f + 40 * s, 16, DIM, false);
        // A centred column starting at 36% height; y += st moves down one button plus a 12*s gap
        // each time, so with s=1 the second button sits 60 px lower.
        float bw = 260 * s, bh = 48 * s, x = w / 2f - bw / 2, y = h * .36f, st = bh + 12 * s;
        button("Сюжет", x, y, bw, bh, () -> g.startSolo(1));
        button("Песочница", x, y += st, bw, bh, () -> g.startSolo(0));
        button("С друзьями", x, y += st, bw, bh, () -> friends = true);
        // Cycles the hero index modulo HEROES.length; the label shows the current hero.
        button("Герой: " + Torridor.HEROES[g.charIdx], x, y += st, bw, bh, () -> g.charIdx = (g.charIdx + 1) % Torridor.HEROES.length);
        button("Выход", x, y += st, bw, bh, g::quit);
    }

    private void pause() {
        gr.setColor(new Color(8, 4, 20, 190));
        gr.fillRect(0, 0, w, h);
        center("Пауза", w / 2f, 60 * s, 30, TEXT, true);
        // The tab row is centred: five tabs of 150*s plus 8*s gaps, so with s=1 the row is 790 px
        // wide and starts at w/2 − 395.
        float tw = 150 * s, x = w / 2f - TABS.length * (tw + 8 * s) / 2;
        for (String t : TABS) {
            // Each lambda captures its own t from the loop.
            Btn b = button(t, x, 80 * s, tw, 40 * s, () -> tab = t);
            // A gold underline marks the active tab inside its button.
            if (t.equals(tab)) { gr.setColor(GOLD); gr.fillRect(b.x + 10 * s, b.y + b.h - 4 * s, b.w - 20 * s, 3 * s); }
            x += tw + 8 * s;
        }
        float px = w * .12f, py = 140 * s;
        // Anything not matched here, including "Задания", shows the quest list.
        switch (tab) {
            case "Сумка": bagTab(px, py); break;
            case "Музыка": musicTab(px, py); break;
            case "Карта": mapTab(px, py); break;
            case "Друзья": friendsTab(px, py); break;
            default:
                for (Shop.Quest q : g.story.shop.quests) {
                    // py is advanced before each line, so the first quest is drawn at 162*s.
                    text((q.done ? "✓ " : "○ ") + q.text, px, py += 22 * s, 15, q.done ? GOOD : TEXT, false);
                }
        }
        float bw = 220 * s, bh = 48 * s;
        // "Продолжить" sets the state back to GAME; both buttons are anchored 24*s above the
        // bottom.
        button("Продолжить", w / 2f - bw - 10 * s, h - bh - 24 * s, bw, bh, () -> g.state = Torridor.State.GAME);
        button("Выйти", w / 2f + 10 * s, h - bh - 24 * s, bw, bh, g::quit);
    }

    private void game() {
        Story st = g.story;
        // Top-left card: money, crystals and the hp bar.
        box(16 * s, 16 * s, 250 * s, 78 * s, PANEL);
        text(st.shop.money + " ₽", 30 * s, 44 * s, 20, GOLD, true);
        text("◆ " + st.shop.crystals, 160 * s, 44 * s, 18, new Color(200, 140, 255), true);
        gr.setColor(new Color(60, 20, 30));
        gr.fillRect(30 * s, 60 * s, 220 * s, 14 * s);
        gr.setColor(HP);
        // The red width is 220*s times hp/maxHp, with negatives drawn as an empty bar.
        gr.fillRect(30 * s, 60 * s, 220 * s * Math.max(0, st.hp / st.maxHp), 14 * s);
        // Shows only the first quest not yet done.
        for (Shop.Quest q : st.shop.quests) if (!q.done) { text("Задание: " + q.text, 20 * s, 116 * s, 14, TEXT, false); break; }
        bubbles();
        // Nicknames of remote players sharing the local interior and apartment are drawn 2.1 units
        // above their position.
        for (Net.Remote r : g.net.remotes.values())
            if (r.interior == g.interior && r.inApt == g.inApt) bubble(r.nick, r.pos, 2.1f);
        // стик
        if (g.stickId >= 0) {
            // Drawn only while a pointer drives the stick: a faint ring of radius 90*s around the
            // touch origin.
            gr.setColor(new Color(255, 255, 255, 50));
            float r = 90 * s;
            gr.fillOval(Math.round(g.stickX - r), Math.round(g.stickY - r), Math.round(2 * r), Math.round(2 * r));
            gr.setColor(new Color(255, 255, 255, 140));
            // The knob is offset by stickDx/stickDy times the ring radius; stickDx=1 puts its
            // centre on the ring's right edge.
            float kx = g.stickX + g.stickDx * r, ky = g.stickY + g.stickDy * r, k = 34 * s;
            gr.fillOval(Math.round(kx - k), Math.round(ky - k), Math.round(2 * k), Math.round(2 * k));
        } else center("← двигай пальцем →", w * .18f, h - 30 * s, 14, DIM, false);
        // bs is the side of the square action buttons and m the screen margin.
        float bs = 96 * s, m = 20 * s;
        button("Меню", w - 120 * s - m, m, 120 * s, 44 * s, () -> g.state = Torridor.State.PAUSE);
        button("Прыжок", w - bs - m, h - bs - m, bs, bs, () -> g.jumpReq = true);
        // The action button appears only while g.action is set.
        if (g.action != null) button("E · " + g.actLabel, w - bs * 2.9f - m, h - bs * .7f - m, bs * 1.7f, bs * .7f, g::act);
        districtButtons(bs, m);
        storyHud(bs, m);
        // The panel comes last, so it covers the HUD and its buttons are scanned first by touch.
        if (panel != null) drawPanel();
    }

    /** реплики над головами: прохожие, плюшики, скалы */
    private void bubbles() {
        // Speech bubbles are drawn only when the hero is outside.
        if (!g.outside()) return;
        // Each kind gets its own height above its position, and only while it has text and a
        // positive talkT.
        for (Npc.Person p : g.npc.people) if (p.say != null && p.talkT > 0) bubble(p.say, p.pos, 1.95f);
        for (Npc.Plush p : g.npc.plushes) if (p.say != null && p.talkT > 0) bubble(p.say, p.pos, 1.3f);
        for (Npc.Rock p : g.npc.rocks) if (p.say != null && p.talkT > 0) bubble(p.say, p.pos, 2.0f);
    }

    /** точка мира на экране, null если за камерой */
    float[] project(Vector3f p, float up) {
        // Lifts the point by up, then applies the view-projection matrix g.vp.
        Vector4f v = new Vector4f(p.x, p.y + up, p.z, 1).mul(g.vp);
        // A w at or below 0.1 means behind or almost at the camera, where dividing by w would flip
        // or blow up the point.
        if (v.w <= .1f) return null;
        // Maps clip x from −1..1 to 0..w and flips y because image rows grow downward; clip (0,0)
        // lands at (w/2, h/2), clip y=1 at row 0.
        return new float[] {(v.x / v.w * .5f + .5f) * w, (1 - (v.y / v.w * .5f + .5f)) * h};
    }

    void bubble(String t, Vector3f p, float up) {
        // Speakers more than 25 units from the hero get no bubble.
        if (p.distance(g.pos) > 25) return;
        float[] q = project(p, up);
        if (q == null) return;
        gr.setFont(font(14, false));
        // Box width is the text width plus 20*s of padding.
        float tw = gr.getFontMetrics().stringWidth(t) + 20 * s;
        // The box is 30*s tall and sits just above the projected point.
        box(q[0] - tw / 2, q[1] - 30 * s, tw, 30 * s, new Color(255, 255, 255, 230));
        center(t, q[0], q[1] - 10 * s, 14, Color.BLACK, false);
    }

    /** открытая панель: рамка справа и закрытие */
    private void drawPanel() {
        // The panel spans from 30% to 95% of the width, which is why touch only takes misses right
        // of w*.3 while a panel is open.
        float px = w * .3f, py = 70 * s, pw = w * .65f, ph = h - 140 * s;
        box(px, py, pw, ph, PANEL);
        button("✕", px + pw - 50 * s, py + 8 * s, 42 * s, 42 * s, () -> panel = null);
        // Both are called; each returns unless panel names its own kind, so at most one draws.
        shopPanel(px, py, pw, ph);
        craftPanel(px, py, pw, ph);
    }

    // ===================================================================== магазин

    /** категория полки, у которой стоит герой (Shop.CATS) */
    int shelfCat;

    /** полка, касса и ларёк: товары, корзина, оплата */
    void shopPanel(float x, float y, float pw, float ph) {
        // Returns for every panel except shelf, till and kiosk.
        if (!"Полка".equals(panel) && !"Касса".equals(panel) && !"Ларёк".equals(panel)) return;
        Shop sh = g.story.shop;
        // lx and rx are the left and right text columns, rh the row pitch, ty the running
        // baseline.
        float lx = x + 24 * s, rx = x + pw - 24 * s, bw = 44 * s, bh = 34 * s, rh = 42 * s, ty = y + 40 * s;
        if (panel.equals("Полка")) {
            center(Shop.CATS[shelfCat], x + pw / 2, ty, 20, GOLD, true);
            java.util.List<Shop.Product> ps = Shop.inCat(Shop.CATS[shelfCat]);
            // Rows shrink so the whole category fits. Example with s=1, ph=600: 10 products give
            // 49, so rh stays 42; 20 give 24.5. The division is in floats, so an empty category
            // gives infinity and rh stays 42*s.
            rh = Math.min(rh, (ph - 110 * s) / ps.size());
            // Buttons are kept 4*s shorter than a row.
            bh = Math.min(bh, rh - 4 * s);
            for (Shop.Product p : ps) {
                // The baseline advances before each row is drawn.
                ty += rh;
                text(p.name, lx, ty, 15, TEXT, false);
                text(p.price + " ₽", rx - 260 * s, ty, 15, GOLD, true);
                // Each row's buttons end 8*s below its text baseline.
                button("−", rx - 150 * s, ty - bh + 8 * s, bw, bh, () -> sh.removeCart(p));
                // The cart is keyed by product id; an absent id shows 0.
                center(String.valueOf(sh.cart.getOrDefault(p.id, 0)), rx - 78 * s, ty, 16, TEXT, true);
                button("+", rx - bw, ty - bh + 8 * s, bw, bh, () -> sh.addCart(p));
            }
            // Cart summary pinned 24*s above the panel bottom.
            text("В корзине: " + sh.cartCount() + " шт. · " + sh.cartTotal() + " ₽ — оплата на кассе", lx, y + ph - 24 * s, 16, TEXT, true);
        } else if (panel.equals("Касса")) {
            center("Касса «Подтёрочки»", x + pw / 2, ty, 20, GOLD, true);
            if (sh.cart.isEmpty()) text("Корзина пуста", lx, ty += rh, 15, DIM, false);
            for (java.util.Map.Entry<Integer, Integer> e : sh.cart.entrySet()) {
                // Stops listing once the baseline passes 170*s above the panel bottom, leaving
                // room for the total, the pay button and the bottom line, and shows an ellipsis.
                if (ty > y + ph - 170 * s) { text("…", lx, ty += 24 * s, 15, DIM, false); break; }
                Shop.Product p = Shop.byId(e.getKey());
                text(p.name + " ×" + e.getValue(), lx, ty += 28 * s, 15, TEXT, false);
                // Line total is unit price times quantity.
                text(p.price * e.getValue() + " ₽", rx - 100 * s, ty, 15, TEXT, false);
            }
            text("Итого: " + sh.cartCount() + " шт. · " + sh.cartTotal() + " ₽", lx, ty += rh, 17, GOLD, true);
            // The pay button is aligned with the total line.
            button("Оплатить", rx - 200 * s, ty - bh + 8 * s, 200 * s, bh, g::pay);
            // One product, looked up by Shop.SNUS, is offered with its own direct purchase on the
            // bottom line.
            Shop.Product snus = Shop.byId(Shop.SNUS);
            float sy = y + ph - 30 * s;
            text(snus.cat + ": " + snus.name + " · " + snus.price + " ₽", lx, sy, 15, TEXT, false);
            button("Купить", rx - 140 * s, sy - bh + 8 * s, 140 * s, bh, () -> g.buy(snus, "Подтёрочка"));
        } else {
            center("Ларёк «Шаурма»", x + pw / 2, ty, 20, GOLD, true);
            // Each kiosk item is bought at once, with no cart.
            for (Shop.Product p : Shop.KIOSK) {
                ty += rh;
                text(p.name, lx, ty, 15, TEXT, false);
                text(p.price + " ₽", rx - 260 * s, ty, 15, GOLD, true);
                button("Купить", rx - 140 * s, ty - bh + 8 * s, 140 * s, bh, () -> g.buy(p, "Ларёк"));
            }
        }
        // Current money is shown top-left on every shop panel.
        text(sh.money + " ₽", lx, y + 40 * s, 16, GOLD, true);
    }

    /** вкладка «Сумка»: вещи с количеством и «Использовать», под ними история */
    void bagTab(float x, float y) {
        Shop sh = g.story.shop;
        // bottom is the lowest baseline allowed, 100*s above the screen bottom.
        float bw = 150 * s, bh = 28 * s, bottom = h - 100 * s;
        if (sh.bag.isEmpty()) text("Сумка пуста", x, y += 26 * s, 16, DIM, false);
        for (java.util.Map.Entry<Integer, Integer> e : sh.bag.entrySet()) {
            // Items stop early so 110*s stays free above bottom for the history, shown as an
            // ellipsis.
            if (y + 32 * s > bottom - 110 * s) { text("…", x, y += 20 * s, 15, DIM, false); break; }
            int id = e.getKey();
            text(Shop.byId(id).name + " ×" + e.getValue(), x, y += 32 * s, 15, TEXT, false);
            // The button's right edge is as far from the right edge as x is from the left; id is
            // copied for the lambda.
            button("Использовать", w - x - bw, y - bh + 8 * s, bw, bh, () -> g.use(id));
        }
        text("История", x, y += 40 * s, 17, GOLD, true);
        for (String l : sh.history) {
            // History lines are drawn until the next one would pass bottom.
            if ((y += 22 * s) > bottom) break;
            text(l, x, y, 14, DIM, false);
        }
    }

    // ===================================================================== район

    /** цвета карты по типу mapRects: дороги и дворы, магазины, школа и церковь, стадион и парки */
    static final Color[] MAP = {new Color(70, 66, 96), new Color(200, 160, 60), new Color(90, 120, 200), new Color(60, 140, 90)};
    /**
     * Reused every frame as the buffer the synth fills with spectrum values.
     */
    final float[] bands = new float[32];

    void districtButtons(float bs, float m) {
        // Placed right under the Menu button; it only sets shotReq.
        button("ВайбТок", w - 120 * s - m, m + 54 * s, 120 * s, 44 * s, () -> g.shotReq = true);
    }

    /**
     * Converts seconds to m:ss; the cast binds before the division, so 125.7 becomes 125 and gives
     * "2:05".
     */
    static String clock(float t) { return (int) t / 60 + ":" + String.format("%02d", (int) t % 60); }

    /** плеер: трек в его цветах, спектр, перемотка, кнопки и три громкости */
    void musicTab(float x, float y) {
        Synth sy = g.synth;
        Synth.Track t = sy.track();
        float pw = w * .76f, ph = 100 * s;
        // The card is filled with a diagonal gradient between the track's two colours.
        gr.setPaint(new vawt.GradientPaint(x, y, new Color(t.c1), x + pw, y + ph, new Color(t.c2)));
        gr.fillRoundRect(Math.round(x), Math.round(y), Math.round(pw), Math.round(ph), Math.round(14 * s), Math.round(14 * s));
        sy.bands(bands);
        gr.setColor(new Color(255, 255, 255, 110));
        // With 32 bands each bar gets 1/32 of the card, inset 2 px on each side.
        float bw = pw / bands.length;
        for (int i = 0; i < bands.length; i++) {
            // A band value of 1 fills 40% of the card height; the floor is 2*s so silent bands
            // stay visible.
            float bh = Math.max(2 * s, bands[i] * ph * .4f);   // нижние 40%, под подписью
            gr.fillRect(x + i * bw + 2, y + ph - bh, bw - 4, bh);
        }
        text(t.title, x + 16 * s, y + 34 * s, 22, TEXT, true);
        text(t.artist, x + 16 * s, y + 58 * s, 15, DIM, false);
        // перемотка: полоса из 40 кнопок, каждая ставит свою долю трека
        float sy0 = y + ph + 12 * s, sh = 14 * s, len = t.seconds(), pos = sy.position();
        box(x, sy0, pw, sh, BTN);
        gr.setColor(GOLD);
        // The fill is capped at the full width even if the position passes the length.
        gr.fillRect(x, sy0, pw * Math.min(1, pos / len), sh);
        // Forty unpainted hit areas go straight into next, each 6*s taller than the bar above and
        // below. Each seeks to its own centre: i=0 seeks 0.0125, i=39 seeks 0.9875.
        for (int i = 0; i < 40; i++) {
            Btn b = new Btn();
            b.x = x + pw * i / 40;
            b.y = sy0 - 6 * s;
            b.w = pw / 40;
            b.h = sh + 12 * s;
            b.label = "Перемотка " + i;
            float f = (i + .5f) / 40;
            b.run = () -> sy.seek(f);
            next.add(b);
        }
        text(clock(pos) + " / " + clock(len), x, sy0 + sh + 22 * s, 14, DIM, false);
        float by = sy0 + sh + 34 * s, bh = 40 * s, bx = x;
        // Labels show the current state, and each is paired by index with the action in rs.
        String[] ls = {"Предыдущий", sy.playing ? "Пауза" : "Играть", "Следующий", "Случайно: " + (sy.shuffle ? "да" : "нет"),
                "Повтор: " + (sy.repeatOne ? "да" : "нет")};
        Runnable[] rs = {sy::prev, sy::toggle, sy::next, () -> sy.shuffle = !sy.shuffle, () -> sy.repeatOne = !sy.repeatOne};
        for (int i = 0; i < ls.length; i++) {
            // The three transport buttons are 120*s wide, the two toggles 160*s.
            float bw2 = (i < 3 ? 120 : 160) * s;
            button(ls[i], bx, by, bw2, bh, rs[i]);
            bx += bw2 + 10 * s;
        }
        String[] vn = {"Музыка", "Звуки", "Общая"};
        for (int i = 0; i < 3; i++) {   // громкость шагом 0.1 в пределах 0–1
            // Rows are 38*s apart; v is the volume for row i.
            float vy = by + bh + 12 * s + i * 38 * s, v = i == 0 ? sy.musicVol : i == 1 ? sy.sfxVol : sy.masterVol;
            // k is a fixed copy of i for the lambdas.
            int k = i;
            button(vn[i] + " −", x, vy, 130 * s, 32 * s, () -> vol(k, -.1f));
            box(x + 140 * s, vy + 10 * s, 200 * s, 12 * s, BTN);
            gr.setColor(GOOD);
            // The green fill is 200*s times the volume.
            gr.fillRect(x + 140 * s, vy + 10 * s, 200 * s * v, 12 * s);
            text(Math.round(v * 100) + "%", x + 350 * s, vy + 22 * s, 14, TEXT, false);
            button(vn[i] + " +", x + 400 * s, vy, 130 * s, 32 * s, () -> vol(k, .1f));
        }
    }

    void vol(int i, float d) {
        Synth sy = g.synth;
        // Each volume is clamped to 0..1; 0.95 plus 0.1 becomes 1.
        if (i == 0) sy.musicVol = Math.max(0, Math.min(1, sy.musicVol + d));
        else if (i == 1) sy.sfxVol = Math.max(0, Math.min(1, sy.sfxVol + d));
        else sy.masterVol = Math.max(0, Math.min(1, sy.masterVol + d));
    }

    /** карта: mapRects вокруг героя (320 м на сторону), двери магазинов, ларьки, стрелка героя */
    void mapTab(float x, float y) {
        // The square fits 76% of the width and the height left below y; k is pixels per metre for
        // 320 m. Example: side 640 gives k=2, so a spot 10 m east of the hero is 20 px right of
        // centre.
        float side = Math.min(w * .76f, h - y - 100 * s), k = side / 320, cx = x + side / 2, cy = y + side / 2;
        Vector3f c = g.street;
        box(x, y, side, side, new Color(20, 16, 36, 230));
        // Clipped so shapes reaching past the square are cut off; the clip is cleared after the
        // arrow.
        gr.setClip(Math.round(x), Math.round(y), Math.round(side), Math.round(side));
        // Each rect is read as x, z, angle, size along local x, size along local z and colour
        // type.
        for (float[] r : g.world.mapRects) {   // прямоугольник, повёрнутый как rotateY(angle)
            float ca = (float) Math.cos(r[2]), sa = (float) Math.sin(r[2]);
            int[] xs = new int[4], ys = new int[4];
            for (int i = 0; i < 4; i++) {
                // Corners run (−,−), (+,−), (+,+), (−,+), so the polygon goes round the perimeter
                // instead of crossing itself.
                float lx = (i == 0 || i == 3 ? -.5f : .5f) * r[3], lz = (i < 2 ? -.5f : .5f) * r[4];
                // Rotates the local corner by the angle, moves it by the rect centre, subtracts
                // the hero's street position and scales by k.
                xs[i] = Math.round(cx + (r[0] + lx * ca + lz * sa - c.x) * k);
                ys[i] = Math.round(cy + (r[1] - lx * sa + lz * ca - c.z) * k);
            }
            // An out-of-range type is clamped to the first or last colour.
            gr.setColor(MAP[Math.max(0, Math.min(MAP.length - 1, (int) r[5]))]);
            gr.fillPolygon(xs, ys, 4);
        }
        gr.setColor(GOLD);
        // Doors are 8*s squares at each door's outer point.
        for (World.Door d : g.world.doors) gr.fillRect(cx + (d.out.x - c.x) * k - 4 * s, cy + (d.out.z - c.z) * k - 4 * s, 8 * s, 8 * s);
        gr.setColor(new Color(255, 130, 60));
        for (Vector3f q : g.world.kiosks)
            gr.fillOval(Math.round(cx + (q.x - c.x) * k - 5 * s), Math.round(cy + (q.z - c.z) * k - 5 * s), Math.round(10 * s), Math.round(10 * s));
        gr.setColor(GOOD);   // друзья на улице
        // Only remote players that are outside are drawn.
        for (Net.Remote q : g.net.remotes.values()) if (q.outside())
            gr.fillOval(Math.round(cx + (q.pos.x - c.x) * k - 6 * s), Math.round(cy + (q.pos.z - c.z) * k - 6 * s), Math.round(12 * s), Math.round(12 * s));
        // The tip points along (sin yaw, cos yaw) from the centre; the two back corners sit 0.6r
        // behind and 0.6r to each side.
        float fx = (float) Math.sin(g.yaw), fz = (float) Math.cos(g.yaw), r = 12 * s;   // стрелка по взгляду героя
        gr.setColor(TEXT);
        gr.fillPolygon(new int[] {Math.round(cx + fx * r), Math.round(cx - fx * r * .6f + fz * r * .6f), Math.round(cx - fx * r * .6f - fz * r * .6f)},
                new int[] {Math.round(cy + fz * r), Math.round(cy - fz * r * .6f - fx * r * .6f), Math.round(cy - fz * r * .6f + fx * r * .6f)}, 3);
        gr.setClip(null);
        // The legend sits to the right of the map square.
        float lx = x + side + 24 * s, ly = y + 20 * s;
        String[] names = {"дороги и дворы", "магазины", "школа и храм", "стадион и парки"};
        // names is indexed in step with MAP.
        for (int i = 0; i < MAP.length; i++, ly += 28 * s) { box(lx, ly - 14 * s, 18 * s, 18 * s, MAP[i]); text(names[i], lx + 28 * s, ly, 15, TEXT, false); }
        box(lx, ly - 14 * s, 18 * s, 18 * s, GOLD);
        text("двери магазинов", lx + 28 * s, ly, 15, TEXT, false);
        ly += 28 * s;
        gr.setColor(new Color(255, 130, 60));
        gr.fillOval(Math.round(lx), Math.round(ly - 14 * s), Math.round(18 * s), Math.round(18 * s));
        text("ларьки", lx + 28 * s, ly, 15, TEXT, false);
    }

    // ===================================================================== дом

    /** ВайбКрафт: поле 5×5 блоков; касание снимает или ставит блок и переворачивает соседей */
    static final int CRAFT = 5;
    /**
     * Cells are stored row by row: index y*CRAFT + x.
     */
    final boolean[] craft = new boolean[CRAFT * CRAFT];

    /** новое поле: несколько касаний от пустого, так что оно всегда решается */
    void craftOpen(java.util.Random rnd) {
        // Each tap flips its cells with XOR, so taps cancel in pairs and the same taps undo the
        // puzzle. The loop keeps adding six random taps until at least one block is on.
        java.util.Arrays.fill(craft, false);
        while (craftLeft() == 0) for (int i = 0; i < 6; i++) craftTap(rnd.nextInt(craft.length));
        panel = "craft";
    }

    void craftTap(int i) {
        // Splits the index into column and row.
        int cx = i % CRAFT, cy = i / CRAFT;
        // Flips the cell and its four orthogonal neighbours; neighbours outside the grid are
        // skipped, so a corner flips 3 cells and the centre 5.
        for (int[] d : new int[][] {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int x = cx + d[0], y = cy + d[1];
            if (x >= 0 && y >= 0 && x < CRAFT && y < CRAFT) craft[y * CRAFT + x] ^= true;
        }
    }

    int craftLeft() {
        int n = 0;
        for (boolean b : craft) if (b) n++;
        return n;
    }

    void craftPanel(float x, float y, float pw, float ph) {
        // Draws only while the crafting panel is open.
        if (!"craft".equals(panel)) return;
        text("ВайбКрафт", x + 24 * s, y + 40 * s, 24, GOLD, true);
        text("Убери все блоки: касание переворачивает блок и соседей. Осталось " + craftLeft(), x + 24 * s, y + 68 * s, 14, DIM, false);
        // The cell size fits the grid in both directions. Example with s=1, pw=600, ph=500:
        // min(552, 400)/5 = 80 px per cell.
        float cs = Math.min(pw - 48 * s, ph - 100 * s) / CRAFT, gx = x + pw / 2 - cs * CRAFT / 2, gy = y + 84 * s;
        for (int i = 0; i < craft.length; i++) {
            // c is a fixed copy of i for the lambda.
            int c = i;
            float bx = gx + i % CRAFT * cs, by = gy + i / CRAFT * cs;
            button(" ", bx + 3 * s, by + 3 * s, cs - 6 * s, cs - 6 * s, () -> {
                craftTap(c);
                // After every tap: once no blocks remain, the panel closes, wonCraft is set, a
                // toast appears and g.quests() runs.
                if (craftLeft() > 0) return;
                panel = null;
                g.story.shop.wonCraft = true;
                toast("ВайбКрафт", "Поле чистое — победа!");
                g.quests();
            });
            // A lit block is drawn inset in its cell; its red channel cycles 140, 180, 220 by
            // index.
            if (craft[i]) box(bx + 8 * s, by + 8 * s, cs - 16 * s, cs - 16 * s, new Color(140 + i % 3 * 40, 90, 255));
        }
    }

    // ===================================================================== сюжет

    void storyHud(float bs, float m) {
        Story st = g.story;
        // Meme names are shown only outside and within 30 units; kind 0 is labelled lower, at 1.4.
        if (g.outside()) for (Story.Meme e : st.memes) {   // имена над мемами
            if (e.pos.distance(g.pos) > 30) continue;
            float[] q = project(e.pos, e.kind == 0 ? 1.4f : 1.9f);
            if (q != null) center(Story.KINDS[e.kind], q[0], q[1], 16, new Color(Story.COL[e.kind][0], Story.COL[e.kind][1], Story.COL[e.kind][2]), true);
        }
        // Mode 1 shows wave progress counted from 1; once stage reaches WAVES.length it shows
        // completion instead.
        if (st.mode == 1) text(st.stage < Story.WAVES.length ? "Волна " + (st.stage + 1) + " из " + Story.WAVES.length + " · мемов: " + st.left
                : "Сюжет пройден", 20 * s, 140 * s, 14, GOLD, true);
        // This row sits 12*s above the jump button.
        float y = h - bs * 2 - m - 12 * s;
        button("Огонь", w - bs - m, y, bs, bs, st::fire);
        // A holstered weapon overrides the index; 0 shows "снежок" and any other value "луч".
        button("Оружие: " + (st.holstered ? "убрано" : st.weapon == 0 ? "снежок" : "луч"), w - bs * 2.6f - m, y + bs * .45f, bs * 1.5f, bs * .5f, st::nextWeapon);
        // The spawn button exists only in mode 0.
        if (st.mode == 0) button("Мем", w - bs * 2.6f - m, y - bs * .15f, bs * 1.5f, bs * .5f, st::spawnMemes);
        // Shown while dlg is a valid index and dlgT is positive; the first string is the gold
        // heading, the second the line.
        if (st.dlg >= 0 && st.dlgT > 0) {   // реплика
            String[] l = Story.LINES[st.dlg];
            // Width is the smaller of 55% of the screen and 680*s.
            float bw = Math.min(w * .55f, 680 * s), bx = 20 * s, by = h - 230 * s;   // левее кнопок справа
            box(bx, by, bw, 74 * s, PANEL);
            text(l[0], bx + 18 * s, by + 26 * s, 16, GOLD, true);
            text(l[1], bx + 18 * s, by + 54 * s, 15, TEXT, false);
        }
    }

    // ===================================================================== друзья

    int newMode = 1, newMax = 2;

    /** ник, связь, лобби: создать, войти, начать, выйти */
    void friendsTab(float x, float y) {
        Net n = g.net;
        float bw = 220 * s, bh = 40 * s, gap = 10 * s;
        // Top right of the row; Plat.ask gets the current nick and n::setNick as the callback.
        button("Ник", x + 2 * (bw + gap), y, bw, bh, () -> Plat.ask("Ник", n.nick, n::setNick));
        text("Ник: " + n.nick, x, y += 30 * s, 18, TEXT, true);
        text(n.status, x, y += 26 * s, 14, DIM, false);
        y += 14 * s;
        // Before connecting, only connect and server switch are offered.
        if (!n.connected) {
            button("Подключиться", x, y, bw, bh, n::connect);
            button("Другой сервер", x + bw + gap, y, bw, bh, n::switchBroker);
            return;
        }
        button("Другой сервер", x, y, bw, bh, n::switchBroker);
        y += bh + gap;
        // Outside a lobby: new-lobby options plus a row per known lobby.
        if (n.lobbyId == null) {
            // Flips between 1 and 0.
            button("Режим: " + n.modeName(newMode), x, y, bw, bh, () -> newMode = 1 - newMode);
            // Cycles 2, 3, 4, then back to 2.
            button("Игроков: " + newMax, x + bw + gap, y, bw, bh, () -> newMax = newMax == 4 ? 2 : newMax + 1);
            button("Создать", x + 2 * (bw + gap), y, bw, bh, () -> n.createLobby(newMode, newMax));
            for (Net.Lobby l : n.lobbies.values()) {
                y += bh + gap;
                text(l.hostNick + " · " + n.modeName(l.mode) + " · " + l.count + "/" + l.max, x, y + 26 * s, 16, TEXT, false);
                button("Войти", x + 2 * (bw + gap), y, bw, bh, () -> n.joinLobby(l));
            }
            return;
        }
        // Inside a lobby: header with host, mode and member count.
        text("Лобби " + n.hostNick + " · " + n.modeName(n.lobbyMode) + " · " + n.members.size() + "/" + n.lobbyMax, x, y + 26 * s, 16, GOLD, true);
        // y is advanced per member, and each name is drawn 26*s below it.
        for (Net.Member m : n.members.values()) text("• " + m.nick, x, (y += 26 * s) + 26 * s, 15, TEXT, false);
        y += 40 * s;
        // Only the host can start, and only before play has begun.
        if (n.host() && !n.playing) button("Начать", x, y, bw, bh, n::startGame);
        button("Выйти из лобби", x + bw + gap, y, bw, bh, () -> {
            // The client-in-game check is read before leaveLobby, so it reflects the state from
            // before leaving.
            boolean cl = n.client() && n.playing;
            n.leaveLobby();
            if (cl) g.leaveClientGame();
        });
    }
}
