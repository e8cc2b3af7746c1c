/*
 * Synth: with the wind off the started engine is silent, and a sound it plays shows up in bands.
 */
package torridor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SynthTest {
    static float max(float[] b) { float m = 0; for (float v : b) m = Math.max(m, v); return m; }

    @Test public void bandsSeeASound() throws Exception {
        Synth s = new Synth();
        s.windAmt = 0;
        s.start();
        try {
            float[] b = new float[16];
            Thread.sleep(50);
            assertEquals(0, max(s.bands(b)), 1e-4);
            s.tone(Synth.PAD, 220, 0.5f, 1e6, 0);
            for (long end = System.currentTimeMillis() + 5000; max(s.bands(b)) < 0.3f && System.currentTimeMillis() < end; ) Thread.sleep(5);
            assertTrue(max(b) >= 0.3f);
        } finally { s.stop(); }
    }
}
