/*
 * Drives MainActivity through Host the way a phone would. It checks the path from start to the
 * title menu, stick movement stopped by a wall, camera drag and jump, Back toggling pause, and
 * that pausing saves only after the frame in progress, with the next start loading that save. It
 * also checks that a broken save gives a new game and that a failure in start shows error text
 * instead of a game.
 */
package torridor;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    Host h;

    /**
     * throwInStartShowsErrorText leaves h null because it builds its own activity, so the close
     * step is skipped there.
     */
    @After public void end() { if (h != null) h.close(); }

    @Test public void startsOnTitleAndLabelGoesAfterFrameTwo() {
        h = new Host(2560, 1440);
        Torridor g = h.g();
        assertNotNull(g);
        // The game's size differs from the surface's: a 2560×1440 surface gives a 1280×720 game.
        assertEquals(1280, g.W);
        assertEquals(720, g.H);
        // The loading label is still shown after two frames and gone after four.
        h.frames(2);
        assertEquals(View.VISIBLE, h.a.loading.getVisibility());
        h.frames(2);
        assertEquals(View.GONE, h.a.loading.getVisibility());
        assertEquals(Torridor.State.MENU, g.state);
        assertNotNull(h.button("Сюжет"));
        // >>> 24 takes the alpha byte of the overlay's centre pixel, so a nonzero value means
        // something was drawn there.
        assertNotEquals(0, g.ui.img.getRGB(g.W / 2, g.H / 2) >>> 24);   // титул нарисован
        h.tap("Сюжет");
        assertEquals(Torridor.State.GAME, g.state);
        assertEquals(1, g.story.mode);
    }

    @Test public void stickMovesTheHeroUntilABuildingStopsIt() {
        h = new Host(1280, 720);
        Torridor g = h.g();
        h.frames(1);
        h.tap("Песочница");
        float z0 = g.pos.z, x0 = g.pos.x;
        g.camYaw = (float) Math.PI;   // вперёд = −z, к своему дому
        h.touch(MotionEvent.ACTION_DOWN, 200, 500);
        // Dragging 120 px upward on the left of the screen pushes the stick forward, which is −z
        // given the yaw set above.
        h.touch(MotionEvent.ACTION_MOVE, 200, 380);
        h.run(.3f);
        assertTrue(g.pos.z < z0 - .5f);
        h.run(8);
        float stop = g.pos.z;
        assertTrue(stop > -27);   // стена дома, а не сквозь него
        h.run(1);
        // A further second adds no more than 0.05 of movement, so the hero is held by the wall and
        // not just slowed.
        assertEquals(stop, g.pos.z, .05f);
        assertFalse(g.world.blocked(g.pos.x, g.pos.z, .25f));
        h.touch(MotionEvent.ACTION_UP, 200, 380);
        assertEquals(x0, g.pos.x, 1f);
    }

    @Test public void dragTurnsCameraAndJumpComesBack() {
        h = new Host(1280, 720);
        Torridor g = h.g();
        h.frames(1);
        h.tap("Сюжет");
        float yaw = g.camYaw;
        h.touch(MotionEvent.ACTION_DOWN, 900, 300);
        h.touch(MotionEvent.ACTION_MOVE, 1000, 300);
        h.touch(MotionEvent.ACTION_UP, 1000, 300);
        // A drag of 100 px to the right lowers the yaw by 100 × 0.006 = 0.6 rad.
        assertEquals(yaw - 100 * .006f, g.camYaw, 1e-4f);
        h.tap("Прыжок");
        assertTrue(g.jumpY > 0);
        h.run(1.5f);
        assertEquals(0, g.jumpY, 0);
    }

    @Test public void backPausesAndResumes() {
        h = new Host(1280, 720);
        Torridor g = h.g();
        h.frames(1);
        h.tap("Сюжет");
        h.back();
        assertEquals(Torridor.State.PAUSE, g.state);
        h.frames(1);
        assertNotNull(h.button("Продолжить"));
        h.back();
        assertEquals(Torridor.State.GAME, g.state);
    }

    @Test public void pauseSavesAndNextStartLoads() throws Exception {
        h = new Host(1280, 720);
        Torridor g = h.g();
        g.story.shop.buyNow(Shop.byId(10), "Тест");
        int money = g.story.shop.money;
        File f = Plat.saveFile();
        f.delete();
        // the GL thread is busy in a frame: the story is saved after it, not under it
        CountDownLatch inFrame = new CountDownLatch(1), frameDone = new CountDownLatch(1);
        // Blocks the GL thread inside a queued task, so the pause below happens while a frame is
        // in progress.
        h.a.view.queueEvent(() -> { inFrame.countDown(); try { frameDone.await(); } catch (InterruptedException e) { } });
        inFrame.await();
        // While the GL thread is blocked, pause must not have written the save yet; the finally
        // block releases it even if the assertion fails.
        try { h.ctl.pause(); assertFalse(f.exists()); } finally { frameDone.countDown(); }
        h.gl(() -> {});   // view.onPause waits for the GL thread on a phone, not here
        assertTrue(f.exists());
        h.close();
        h = new Host(1280, 720);
        assertEquals(money, h.g().story.shop.money);
        assertEquals(1, (int) h.g().story.shop.bag.get(10));
    }

    @Test public void brokenSaveStartsNewGame() throws Exception {
        // Plat.ctx is static and throwInStartShowsErrorText sets it to null, so it is set here
        // before saveFile is used.
        Plat.ctx = org.robolectric.RuntimeEnvironment.getApplication();
        Files.write(Plat.saveFile().toPath(), "{oops".getBytes());
        h = new Host(1280, 720);
        assertEquals(1500, h.g().story.shop.money);
        assertTrue(h.g().story.shop.bag.isEmpty());
    }

    @Test public void throwInStartShowsErrorText() {
        h = null;
        Host[] box = new Host[1];
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Plat.ctx = null;   // сохранение не найти: startMobile бросает
        // The renderer is driven by hand, not through Host. The latch is counted down only after
        // onSurfaceChanged returns, so the start failure has to be caught inside it rather than
        // thrown.
        MainActivity.Rend r = a.new Rend();
        java.util.concurrent.CountDownLatch l = new java.util.concurrent.CountDownLatch(1);
        a.view.queueEvent(() -> { r.onSurfaceChanged(null, 640, 360); l.countDown(); });
        try { l.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.failed);
        assertNull(a.game);
        View root = a.findViewById(android.R.id.content);
        // The error text is the child of a ScrollView, which is the first child of the content
        // view.
        ScrollView sc = (ScrollView) ((android.view.ViewGroup) root).getChildAt(0);
        assertTrue(((TextView) sc.getChildAt(0)).getText().toString().startsWith("TORRIDOR не смог запуститься"));
    }
}
