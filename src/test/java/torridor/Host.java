/*
 * Does the host's part for tests and Play, as a phone would: builds MainActivity under
 * Robolectric, gives its renderer a surface, and runs frames, touches and Back on the one GL
 * thread through view.queueEvent, waiting for each and idling the main looper after it.
 */
package torridor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class Host {
    final ActivityController<MainActivity> ctl;
    final MainActivity a;
    final MainActivity.Rend rend;

    Host(int w, int h) {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        rend = a.new Rend();
        gl(() -> rend.onSurfaceChanged(null, w, h));
    }

    Torridor g() { return a.game; }

    /** выполнить на GL-потоке и дождаться */
    void gl(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> err = new AtomicReference<>();
        a.view.queueEvent(() -> {
            try { r.run(); } catch (Throwable t) { err.set(t); } finally { done.countDown(); }
        });
        try {
            if (!done.await(120, TimeUnit.SECONDS)) throw new AssertionError("GL thread timed out");
        } catch (InterruptedException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
        if (err.get() != null) throw new AssertionError(err.get());
    }

    /** кадры не чаще 60 в секунду, как на телефоне: шаг игры берётся из реальных часов */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            try { Thread.sleep(16); } catch (InterruptedException e) { throw new AssertionError(e); }
            gl(() -> rend.onDrawFrame(null));
        }
    }

    /** кадры, пока игровое время не уйдёт на sec секунд (шаг кадра берётся из реальных часов) */
    void run(float sec) {
        float t0 = g().time;
        while (g().time < t0 + sec) frames(1);
    }

    /** касание в пикселях поверхности: действие MotionEvent, затем ожидание GL-потока */
    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        a.onTouchEvent(e);
        e.recycle();
        gl(() -> {});
    }

    /** нажать кнопку оверлея по началу подписи */
    void tap(String label) {
        Ui.Btn b = button(label);
        if (b == null) throw new AssertionError("no button " + label);
        float sx = a.surfaceWidth / (float) g().W, sy = a.surfaceHeight / (float) g().H;
        touch(MotionEvent.ACTION_DOWN, (b.x + b.w / 2) * sx, (b.y + b.h / 2) * sy);
        touch(MotionEvent.ACTION_UP, (b.x + b.w / 2) * sx, (b.y + b.h / 2) * sy);
        frames(1);
    }

    Ui.Btn button(String label) {
        for (Ui.Btn b : g().ui.btns) if (b.label.startsWith(label)) return b;
        return null;
    }

    void back() {
        a.onBackPressed();
        gl(() -> {});
    }

    void close() {
        if (a.game != null) a.game.synth.stop();
        ctl.pause();
        gl(() -> {});   // view.onPause waits for the GL thread (the save) on a phone, not here
        ctl.stop().destroy();
    }
}
