/*
 * Holds a small shop's product catalogue and one player's money, cart, bag of purchases, spending
 * history and quest progress. Static initialisation fills the catalogue once, giving each product
 * an id equal to its list position, and every lookup goes through byId. A Shop instance moves
 * goods from cart to bag through checkout or buyNow, and use consumes bag items while setting
 * flags. updateQuests then reads the bag and those flags to mark quests done, reporting each quest
 * only once.
 */
package torridor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vawt.Color;

final class Shop {

    enum Shape {
        BOX,
        BOTTLE,
        ROUND,
        PACK,
        JAR,
        BAG
    }

    static final class Product {

        /**
         * Doubles as the index into ALL, or into KIOSK after subtracting 1000, so byId depends on
         * it matching the insertion position.
         */
        final int id;
        final String name;
        final int price;
        /**
         * Holds a category name string, not a CATS index; inCat matches on it with equals.
         */
        final String cat;
        final Color color;
        final Shape shape;
        final String emoji;
        final boolean edible;

        Product(int id, String name, int price, String cat,
                int rgb, Shape shape, String emoji, boolean edible) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.cat = cat;
            this.color = new Color(rgb);
            this.shape = shape;
            this.emoji = emoji;
            this.edible = edible;
        }
    }

    static final class Quest {
        final String text;
        /**
         * Starts false and is only ever set to true by updateQuests, which is how a quest is
         * announced just once.
         */
        boolean done;

        Quest(String t) {
            this.text = t;
        }
    }

    static final String[] CATS = {
        "Пряники и сладкое", "Молочное", "Хлеб и выпечка",
        "Напитки", "Фрукты", "Бакалея",
        "Для котиков", "Хозтовары"
    };

    static final ArrayList<Product> ALL = new ArrayList<>();
    static final ArrayList<Product> KIOSK = new ArrayList<>();
    /**
     * Set to ALL.size() just before the item is added, so it equals that item's id (46 after the
     * 46 earlier products).
     */
    static int SNUS;

    static {
        // The third argument indexes CATS, and the order of these calls fixes every id: sweets
        // 0–9, dairy 10–15 (milk is 10), bread 16–19, drinks 20–26, fruit 27–30 (mandarins are
        // 27), grocery 31–36, cat goods 37–40 (food is 37), household 41–45 (garland is 44). The
        // hard-coded ids in use and updateQuests rely on this order.
        addProduct("Пряник тульский классический", 89, 0, 0x8A4B1E, Shape.PACK, "пряник", true);
        addProduct("Пряник тульский с повидлом", 119, 0, 0x6D3414, Shape.PACK, "пряник", true);
        addProduct("Пряник тульский медовый", 99, 0, 0xC7832E, Shape.PACK, "пряник", true);
        addProduct("Пряник тульский сувенирный", 349, 0, 0x5A2A10, Shape.BOX, "пряник", true);
        addProduct("Пряники мини «Тульские»", 59, 0, 0xA8642A, Shape.BAG, "пряник", true);
        addProduct("Шоколад молочный «Снежок»", 79, 0, 0x2F63C9, Shape.PACK, "шоколад", true);
        addProduct("Конфеты «Мишка на снегу»", 249, 0, 0x2D8A4E, Shape.BOX, "конфеты", true);
        addProduct("Зефир ванильный", 109, 0, 0xF2B8D4, Shape.BOX, "зефир", true);
        addProduct("Мармелад жевательный", 69, 0, 0xE0484F, Shape.BAG, "мармелад", true);
        addProduct("Сушки с маком", 45, 0, 0xD9A85B, Shape.BAG, "сушки", true);

        addProduct("Молоко 2,5% «Волжское»", 79, 1, 0x3E8ED8, Shape.BOTTLE, "молоко", true);
        addProduct("Кефир 1%", 69, 1, 0x3FB26A, Shape.BOTTLE, "кефир", true);
        addProduct("Сметана 20%", 89, 1, 0xE9E3D3, Shape.JAR, "сметана", true);
        addProduct("Творог 5%", 119, 1, 0x7AA6E0, Shape.PACK, "творог", true);
        addProduct("Сырок глазированный", 39, 1, 0x4B2D1C, Shape.PACK, "сырок", true);
        addProduct("Сыр «Российский»", 299, 1, 0xF2C94C, Shape.BOX, "сыр", true);

        addProduct("Батон нарезной", 45, 2, 0xD7A35F, Shape.BAG, "батон", true);
        addProduct("Хлеб бородинский", 55, 2, 0x3B2216, Shape.BAG, "хлеб", true);
        addProduct("Багет французский", 59, 2, 0xE0B071, Shape.BAG, "багет", true);
        addProduct("Булочка с маком", 35, 2, 0xC98B4A, Shape.BAG, "булка", true);

        addProduct("Лимонад «Тархун»", 69, 3, 0x2ECF6A, Shape.BOTTLE, "тархун", true);
        addProduct("Вайб-кола 1,5 л", 79, 3, 0x9B30FF, Shape.BOTTLE, "кола", true);
        addProduct("Сок яблочный", 109, 3, 0xF0C33C, Shape.BOX, "сок", true);
        addProduct("Квас «Саратовский»", 89, 3, 0x6B3A1A, Shape.BOTTLE, "квас", true);
        addProduct("Вода питьевая", 35, 3, 0x9FD3F5, Shape.BOTTLE, "вода", true);
        addProduct("Чай чёрный", 129, 3, 0x7A1E1E, Shape.BOX, "чай", true);
        addProduct("Кофе молотый", 349, 3, 0x2B1A12, Shape.PACK, "кофе", true);

        addProduct("Мандарины, 1 кг", 159, 4, 0xFF8A1F, Shape.ROUND, "мандарины", true);
        addProduct("Яблоки, 1 кг", 99, 4, 0xD8302F, Shape.ROUND, "яблоки", true);
        addProduct("Бананы, 1 кг", 89, 4, 0xF4D03F, Shape.ROUND, "бананы", true);
        addProduct("Хурма, 1 кг", 179, 4, 0xF07B1A, Shape.ROUND, "хурма", true);

        addProduct("Гречка ядрица", 89, 5, 0x8B5A2B, Shape.PACK, "гречка", true);
        addProduct("Пельмени «Домашние»", 279, 5, 0x2A62C4, Shape.PACK, "пельмени", true);
        addProduct("Лапша быстрого приготовления", 49, 5, 0xD83A2A, Shape.PACK, "лапша", true);
        addProduct("Горошек зелёный", 79, 5, 0x3D9A3D, Shape.JAR, "горошек", true);
        addProduct("Майонез «Провансаль»", 119, 5, 0xF3EAC2, Shape.JAR, "майонез", true);
        addProduct("Оливки чёрные", 149, 5, 0x1C1C1C, Shape.JAR, "оливки", true);

        addProduct("Корм «Шлёпа Премиум»", 199, 6, 0x9B30FF, Shape.BAG, "корм", false);
        addProduct("Вкусняшки для кота", 89, 6, 0xFF5FA2, Shape.PACK, "вкусняшки", false);
        addProduct("Мышка-игрушка", 149, 6, 0x8A8A9A, Shape.BOX, "мышка", false);
        addProduct("Наполнитель для лотка", 299, 6, 0x5FB3A8, Shape.BAG, "лоток", false);

        addProduct("Туалетная бумага «Подтёрочка»", 149, 7, 0xFFFFFF, Shape.PACK, "бумага", false);
        addProduct("Салфетки бумажные", 49, 7, 0xF7C8E0, Shape.PACK, "салфетки", false);
        addProduct("Мыло детское", 59, 7, 0xBFE3FF, Shape.BOX, "мыло", false);
        addProduct("Гирлянда фиолетовая", 499, 7, 0x7B2CFF, Shape.BOX, "гирлянда", false);
        addProduct("Свечи новогодние", 129, 7, 0xD2283C, Shape.BOX, "свечи", false);

        SNUS = ALL.size();
        // Added directly rather than through addProduct, because its category is not in CATS, so
        // no inCat lookup by a CATS name returns it.
        ALL.add(new Product(SNUS, "Снюс «Ледяной вайб»", 300, "У кассы", 0x1F5F8A, Shape.ROUND, "снюс", false));

        String[][] k = {
            {"Шаурма классическая", "199"},
            {"Шаурма сырная", "229"},
            {"Шаурма в лаваше XXL", "289"},
            {"Самса с курицей", "89"},
            {"Хачапури", "149"},
            {"Чай с лимоном", "40"},
            {"Кофе 3в1", "45"},};
        for (String[] e : k) {
            // Kiosk ids are 1000 plus the position in KIOSK, giving 1000–1006; the first three
            // entries (1000–1002) are the ones use treats as shawarma.
            KIOSK.add(new Product(1000 + KIOSK.size(), e[0], Integer.parseInt(e[1]), "Шаурма", 0xE8A33D, Shape.BOX, "шаурма", true));
        }
    }

    private static void addProduct(String name, int price, int cat, int rgb, Shape shape, String emoji, boolean edible) {
        // ALL.size() is read before the add, so the new product's id equals the index it lands on.
        ALL.add(new Product(ALL.size(), name, price, CATS[cat], rgb, shape, emoji, edible));
    }

    int money = 1500;
    /**
     * Maps product id to quantity; LinkedHashMap keeps the order in which items were first added.
     */
    final LinkedHashMap<Integer, Integer> cart = new LinkedHashMap<>();
    final LinkedHashMap<Integer, Integer> bag = new LinkedHashMap<>();
    /**
     * New entries go in at index 0, so the list reads newest first.
     */
    final ArrayList<String> history = new ArrayList<>();
    final ArrayList<Quest> quests = new ArrayList<>();

    Shop() {
        // The order of these texts must match the done array in updateQuests entry for entry; if
        // there were more quests than flags, that loop would go past the end of the array.
        String[] q = {
            "Купить тульский пряник в «Подтёрочке»",
            "Купить молоко «Волжское»",
            "Купить мандарины к Новому году",
            "Погладить Шлёпу во дворе",
            "Покормить Шлёпу кормом «Шлёпа Премиум»",
            "Съесть шаурму у ларька",
            "Выложить видео в ВайбТок",
            "Покататься на катке в парке",
            "Обнять Плюшика",
            "Покачаться на качелях или карусели",
            "Подняться на лифте домой, в квартиру 17",
            "Встретить Скалу во дворе",
            "Пройти VaibCraft на компьютере",
            "Найти 10 вайб-кристаллов по району"
        };
        for (String s : q) {
            quests.add(new Quest(s));
        }
    }

    // Kiosk items have ids starting at 1000.
    static Product byId(int id) {
        // Any id below 1000 goes to ALL, so a negative or unknown id throws from the list's get
        // instead of returning null.
        return id >= 1000 ? KIOSK.get(id - 1000) : ALL.get(id);
    }

    static List<Product> inCat(String cat) {
        ArrayList<Product> l = new ArrayList<>();
        for (Product p : ALL) {
            if (p.cat.equals(cat)) {
                l.add(p);
            }
        }
        return l;
    }

    int cartTotal() {
        int t = 0;
        for (Map.Entry<Integer, Integer> e : cart.entrySet()) {
            // For example, a cart of {10→2, 27→1} gives 79·2 + 159 = 317.
            t += byId(e.getKey()).price * e.getValue();
        }
        return t;
    }

    int cartCount() {
        int n = 0;
        for (int v : cart.values()) {
            n += v;
        }
        return n;
    }

    void addCart(Product p) {
        cart.merge(p.id, 1, Integer::sum);
    }

    void removeCart(Product p) {
        // Returning null from the remapping function removes the key, so the last unit takes the
        // entry out of the map instead of leaving a zero count.
        cart.computeIfPresent(p.id, (k, v) -> v > 1 ? v - 1 : null);
    }

    /**
     * Returns null on success or an error message; on failure money, cart and bag stay unchanged.
     */
    String checkout(String where) {
        int total = cartTotal();
        if (total == 0) {
            return "Корзина пуста";
        }
        if (total > money) {
            return "Недостаточно денег: нужно " + total + " ₽";
        }
        money -= total;
        for (Map.Entry<Integer, Integer> e : cart.entrySet()) {
            bag.merge(e.getKey(), e.getValue(), Integer::sum);
        }
        // cartCount must run before cart.clear below, or the history line would always show 0
        // items. With 1500 ₽ and the 317 ₽ cart above, money drops to 1183.
        history.add(0, "\u2212" + total + " ₽ · " + where + " · " + cartCount() + " шт.");
        cart.clear();
        return null;
    }

    /**
     * Skips the cart and adds a single unit straight to the bag, so it never touches cart
     * contents.
     */
    String buyNow(Product p, String where) {
        if (p.price > money) {
            return "Недостаточно денег";
        }
        money -= p.price;
        bag.merge(p.id, 1, Integer::sum);
        history.add(0, "\u2212" + p.price + " ₽ · " + where + " · " + p.name);
        return null;
    }

    void earn(int n, String why) {
        money += n;
        history.add(0, (n < 0 ? "\u2212" + -n : "+" + n) + " ₽ · " + why);
    }

    boolean has(int id) {
        return bag.getOrDefault(id, 0) > 0;
    }

    /**
     * Both bounds are inclusive; hasAny(0, 4) checks the five gingerbread ids.
     */
    boolean hasAny(int from, int to) {
        for (int i = from; i <= to; i++) {
            if (has(i)) {
                return true;
            }
        }
        return false;
    }

    boolean pettedFloppa;
    boolean fedFloppa;
    boolean rodePlayground;
    boolean wonCraft;
    boolean skated;
    boolean ateShawarma;
    boolean postedVideo;
    boolean ateMandarin;
    boolean huggedPlush;
    boolean ateGinger;
    boolean drankMilk;
    boolean wasHome;
    boolean metRock;
    int crystals;

    List<String> updateQuests() {
        // Each quest counts as done if the item is still in the bag or a flag shows it was used.
        // This keeps a quest passed after use removes the last unit.
        boolean[] done = {
            hasAny(0, 4) || ateGinger,
            has(10) || drankMilk,
            has(27) || ateMandarin,
            pettedFloppa, fedFloppa, ateShawarma, postedVideo,
            skated, huggedPlush, rodePlayground, wasHome, metRock, wonCraft,
            crystals >= 10
        };
        ArrayList<String> msgs = new ArrayList<>();
        for (int i = 0; i < quests.size(); i++) {
            // Only quests going from false to true are returned, so repeated calls give an empty
            // list once nothing new is completed.
            if (done[i] && !quests.get(i).done) {
                quests.get(i).done = true;
                msgs.add(quests.get(i).text);
            }
        }
        return msgs;
    }

    String use(int id) {
        Product p = byId(id);
        // Returns null when the item isn't owned, so callers must tell that apart from a message.
        int have = bag.getOrDefault(id, 0);
        if (have <= 0) {
            return null;
        }
        // Cat food is not consumed here; it returns a hint before the bag is touched.
        if (id == 37) {
            return "Корм для Шлёпы: подойди к любому Шлёпе и нажми E";
        }
        // Removes the entry at one unit so that has() and the bag's keys never show a zero count.
        if (have == 1) {
            bag.remove(id);
        } else {
            bag.put(id, have - 1);
        }
        // Ids 0–4 are the gingerbread products from the catalogue's first calls.
        if (id <= 4) {
            ateGinger = true;
        }
        if (id == 10) {
            drankMilk = true;
        }
        if (id == 27) {
            ateMandarin = true;
        }
        if (id >= 1000 && id <= 1002) {
            ateShawarma = true;
        }
        if (id == 37) {
            return "Шлёпа хрустит кормом «Шлёпа Премиум». Мурр!";
        }
        if (id == 44) {
            return "Фиолетовая гирлянда повешена. Вайб +100";
        }
        if (!p.edible) {
            return "Использовано: " + p.name;
        }
        String[] tpl = {
            "Ням! ", "Вкуснотища: ", "Шлёпа доволен: ", "Хрум-хрум: "
        };
        // Math.random() is below 1, so the index is always 0–3 and stays inside tpl.
        return tpl[(int) (Math.random() * 4)] + p.name;
    }
}
