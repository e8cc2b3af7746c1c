/*
 * SnusFx: roll draws from the 100 good and 100 bad effects, and desc names only what an effect
 * changes.
 */
package torridor;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class SnusFxTest {
    @Test public void rollGivesOneOfTheTwoHundred() {
        assertEquals(100, SnusFx.GOOD.size()); assertEquals(100, SnusFx.BAD.size());
        Random r = new Random(7);
        int good = 0;
        for (int i = 0; i < 200; i++) {
            SnusFx f = SnusFx.roll(r);
            assertTrue((f.good ? SnusFx.GOOD : SnusFx.BAD).contains(f));
            if (f.good) good++;
        }
        assertTrue(good > 50 && good < 150);
    }

    @Test public void descNamesTheChanges() {
        assertEquals("скорость +25%", SnusFx.GOOD.get(0).desc());
        assertEquals("скорость \u221225%", SnusFx.BAD.get(0).desc());
        assertEquals("мемы не наносят урон", SnusFx.GOOD.get(60).desc());   // неуязвимость скрывает множитель урона
    }
}
