/*
 * Builds a fixed catalogue of 100 beneficial and 100 harmful effects when the class loads, draws
 * one at random, and renders its non-neutral values as a short Russian summary. A static
 * initializer walks ten tiers of ten steps. It pairs each good entry with a bad one that shares
 * the tier's row of names and reuses the good entry's base duration. Fields left at their defaults
 * are treated as neutral by desc, so each summary lists only what that tier changed. roll and desc
 * only read the shared lists and fields.
 */
package torridor;

import java.util.ArrayList;
import java.util.Random;

final class SnusFx {
    /**
     * Filled only by the static initializer below. These declarations must stay textually before
     * that block, or its add calls would run on null lists. Each list ends with 100 entries in
     * tier-major order, so entry tier*10+i holds step i of that tier.
     */
    static final ArrayList<SnusFx> GOOD = new ArrayList<>(), BAD = new ArrayList<>();

    /**
     * Indexed [tier][i]. The initializer needs exactly ten rows of ten names here and in
     * BAD_NAMES.
     */
    static final String[][] GOOD_NAMES = {
            {"Ускорение", "Ноги-ракеты", "Лёгкий шаг", "Ветер в спину", "Спринтер района", "Снежный барс", "Турбо-валенки", "Олимпиец", "Скороход", "Реактивный пуховик"},
            {"Твёрдая рука", "Снайпер двора", "Глаз-алмаз", "Меткий снежок", "Ледяной прицел", "Холодный расчёт", "Ястреб", "Точка в точку", "Без промаха", "Орлиный глаз"},
            {"Скорострел", "Пулемёт снежков", "Быстрые руки", "Шквал", "Метель из рук", "Очередь", "Руки-вентиляторы", "Град", "Залп", "Ураган"},
            {"Сила Скалы", "Удар бровью", "Мощь Плюшика", "Тяжёлый снежок", "Кулак зимы", "Пряничная мощь", "Крит", "Двойной урон", "Сокрушитель", "Бетон"},
            {"Бодрость", "Второе дыхание", "Горячий чай внутри", "Как новенький", "Мандариновый заряд", "Батарейка", "Перезагрузка", "Заплатка", "Пластырь", "Ожил"},
            {"Регенерация", "Мурчание Шлёпы", "Тёплые носки", "Шарф бабушки", "Самолечение", "Живучесть", "Кот на коленях", "Тепло батареи", "Домашний уют", "Плед"},
            {"Неуязвимость", "Броня из снега", "Стальной пуховик", "Непробиваемый", "Щит вайба", "Бессмертие на минутку", "Танк", "Каменная кожа", "Ледяная броня", "Неубиваемый"},
            {"Удача", "Нашёл в кармане", "Сдача с пятёрки", "Кэшбэк", "Премия", "Зарплата дворника", "Клад в сугробе", "Выигрыш в лотерею", "Бонус «Вайббанка»", "Чаевые"},
            {"Прыгун", "Кенгуру", "Пружины в валенках", "Лунная походка", "Батут", "Высоко сижу", "Кузнечик", "Попрыгунчик", "Невесомость", "Полёт шмеля"},
            {"Вайб 2021", "Суперзвезда района", "Главный герой", "Почти режим бога", "Всё и сразу", "Идеальный день", "Фиолетовая сила", "Зимняя сказка", "Комбо", "Легенда двора"},
    };

    static final String[][] BAD_NAMES = {
            {"Ватные ноги", "Слабость", "Улитка", "Тяжёлые валенки", "Сонный", "Ленивец", "Как в киселе", "Черепаха", "Заплетаются ноги", "Гололёд в голове"},
            {"Руки дрожат", "Косой", "Мимо кассы", "Кривой прицел", "Трясучка", "Дрожь", "Мазила", "Снег в глазах", "Слепое пятно", "Косоглазие"},
            {"Медленные руки", "Заклинило", "Перезарядка-вечность", "Варежки", "Замёрзшие пальцы", "Тормоз", "Лагает", "Пинг 999", "Задумался", "Залип"},
            {"Хилый снежок", "Пушинка", "Ватный удар", "Слабак", "Снежинка вместо снежка", "Без сил", "Тряпочка", "Мягкий", "Безвредный", "Плюшевый удар"},
            {"Тошнота", "Изжога", "Икота", "Кашель", "Головная боль", "Укачало", "Простуда", "Колики", "Насморк", "Тряхнуло"},
            {"Отравление", "Знобит", "Температура", "Грипп", "Озноб", "Ломота", "Тяжело дышать", "Зелёный вид", "Мутит", "Холодный пот"},
            {"Головокружение", "Карусель в голове", "Вертолёты", "Штормит", "Качка", "Волчок", "Пьяный снег", "Земля уходит", "Кружится", "Мир вертится"},
            {"Темнеет в глазах", "Туман", "Ночь наступила", "Затмение", "Чёрные мушки", "Пелена", "Сумерки", "Тоннель", "Как в погребе", "Свет погас"},
            {"Дырявый карман", "Штраф", "Комиссия банка", "Списание", "Обокрали", "Минус кэшбэк", "Налог на вайб", "Рассыпал мелочь", "Долг", "Потерял кошелёк"},
            {"Хрупкость", "Стеклянный", "Уязвимость", "Мишень", "Магнит для мемов", "Тонкая кожа", "Лёгкая добыча", "Нараспашку", "Без брони", "Двойной урон по тебе"},
    };

    final String name;
    final boolean good;
    /**
     * Multipliers default to 1 and additive values to 0; desc skips any field still at that
     * default.
     */
    float duration = 20, speed = 1, rate = 1, spread = 1, dmg = 1, jump = 1, regen = 0, hpNow = 0, taken = 1, dizzy = 0, dark = 0;
    boolean invuln;
    int money;

    SnusFx(String n, boolean isGood) {
        name = n;
        good = isGood;
    }

    static {
        for (int tier = 0; tier < 10; tier++) {
            for (int i = 0; i < 10; i++) {
                // t scales each step from 0 to 1 across the tier: i=0 gives 0 and i=9 gives 1. So
                // tier 0's good speed runs from 1.25 to 1.80.
                float t = i / 9f;

                SnusFx g = new SnusFx(GOOD_NAMES[tier][i], true);
                // base duration, shared with the paired bad effect
                float base = g.duration = 12 + i * 2;
                switch (tier) {
                    case 0: g.speed = 1.25f + 0.55f * t; break;
                    case 1: g.spread = 0.6f - 0.5f * t; g.dmg = 1.05f + 0.15f * t; break;
                    case 2: g.rate = 0.75f - 0.4f * t; break;
                    case 3: g.dmg = 1.3f + 1.2f * t; break;
                    // Health and money entries zero their own duration only after base was
                    // captured, so the paired bad entry is unaffected.
                    case 4: g.hpNow = 20 + 60f * t; g.duration = 0; break;
                    case 5: g.regen = 2 + 8f * t; break;
                    // invuln must be assigned before taken, which depends on it. Even steps get
                    // taken 0. Odd steps get a reduced factor, e.g. i=1 gives 0.5 - 0.3/9 ≈ 0.467.
                    // duration 6 + i replaces base for both.
                    case 6: g.invuln = i % 2 == 0; g.taken = g.invuln ? 0 : 0.5f - 0.3f * t; g.duration = 6 + i; break;
                    case 7: g.money = 100 + i * 100; g.duration = 0; break;
                    case 8: g.jump = 1.3f + 0.8f * t; g.speed = 1.05f + 0.1f * t; break;
                    case 9:
                        g.speed = 1.15f + 0.25f * t; g.rate = 0.85f - 0.25f * t;
                        g.dmg = 1.15f + 0.5f * t; g.regen = 1 + 3f * t; g.hpNow = 10f * t;
                        break;
                }
                GOOD.add(g);

                SnusFx b = new SnusFx(BAD_NAMES[tier][i], false);
                // Uses base rather than g.duration, so tier 7's bad entry keeps 12 + i*2 even
                // though the good money entry was zeroed.
                b.duration = base;
                switch (tier) {
                    case 0: b.speed = 0.75f - 0.35f * t; break;
                    case 1: b.spread = 2.5f + 5f * t; break;
                    case 2: b.rate = 1.3f + 1.2f * t; break;
                    case 3: b.dmg = 0.7f - 0.5f * t; break;
                    case 4: b.hpNow = -(10f + 40f * t); b.duration = 0; break;
                    case 5: b.regen = -(1 + 3f * t); break;
                    case 6: b.dizzy = 0.3f + 0.9f * t; break;
                    case 7: b.dark = 0.45f + 0.5f * t; break;
                    case 8: b.money = -(100 + i * 70); b.duration = 0; break;
                    case 9: b.taken = 1.3f + 0.9f * t; break;
                }
                BAD.add(b);
            }
        }
    }

    static SnusFx roll(Random r) {
        // Good and bad are equally likely. Within the chosen list each of the 100 entries is
        // equally likely, since the lists are filled at class load.
        ArrayList<SnusFx> list = r.nextBoolean() ? GOOD : BAD;
        return list.get(r.nextInt(list.size()));
    }

    String desc() {
        ArrayList<String> l = new ArrayList<>();
        if (speed != 1) l.add("скорость " + pct(speed));
        // rate is inverted before formatting, so a lower value reads as faster shooting: 0.75
        // shows +33% and 2.5 shows −60%.
        if (rate != 1) l.add("стрельба " + pct(1 / rate));
        // Values below 1 get a fixed phrase. Above 1 the factor is rounded half up, e.g. 2.5
        // prints ×3 and 7.5 prints ×8.
        if (spread != 1) l.add(spread < 1 ? "меткость выше" : "разброс ×" + Math.round(spread));
        if (dmg != 1) l.add("урон " + pct(dmg));
        if (jump != 1) l.add("прыжок " + pct(jump));
        if (regen > 0) l.add("+" + Math.round(regen) + " здоровья/с");
        if (regen < 0) l.add(Math.round(regen) + " здоровья/с");
        if (hpNow > 0) l.add("+" + Math.round(hpNow) + " здоровья");
        if (hpNow < 0) l.add(Math.round(hpNow) + " здоровья");
        // invuln hides taken, so an even tier-6 good entry shows only the immunity phrase.
        if (invuln) l.add("мемы не наносят урон");
        else if (taken != 1) l.add("получаешь урон " + pct(taken));
        if (money > 0) l.add("+" + money + " ₽");
        if (money < 0) l.add(money + " ₽");
        if (dizzy > 0) l.add("кружится голова");
        if (dark > 0) l.add("темнеет в глазах");
        // An all-neutral entry would give an empty string, but every generated entry changes at
        // least one field even at t=0.
        return String.join(", ", l);
    }

    static String pct(float m) {
        // Converts a multiplier to a rounded percent change, e.g. 1.8 gives 80 and 0.4 gives −60.
        // The sign is written separately, with a Unicode minus for negatives, and 0 reads +0%.
        int v = Math.round((m - 1) * 100);
        return (v >= 0 ? "+" : "−") + Math.abs(v) + "%";
    }
}
