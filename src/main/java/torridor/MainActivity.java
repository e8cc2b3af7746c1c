/*
 * Runs the game on a GLES 3 surface, with a full-screen loading label on top until the game has
 * drawn a few frames. onCreate builds the view and sets the Context that Plat reads. The
 * renderer's first onSurfaceChanged creates and starts Torridor on the GL thread, and onDrawFrame
 * ticks it. Touches and the back key arrive on the UI thread, are scaled to game pixels and are
 * queued to the GL thread, so the game only sees input there. Any throwable from start or tick
 * sets failed and replaces the whole screen with a selectable stack trace. Pause saves the story
 * and pauses GL and audio.
 */
package torridor;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lwjgl.glfw.GLFW;

import vawt.sound.SourceDataLine;

/** GLES3-поверхность с экраном загрузки поверх. Держит жизненный цикл Activity,
 *  переводит касания в игровые координаты и передаёт их в поток рендера. */
public class MainActivity extends Activity {

    GLSurfaceView view;
    TextView loading;
    /**
     * Written on the GL thread and read on the UI thread, hence volatile; stays null until
     * startMobile has returned.
     */
    volatile Torridor game;
    /**
     * Once set, it stays set, and both startup and ticking stop for the life of this Activity.
     */
    volatile boolean failed;
    /**
     * Makes sure the loading label is hidden only once.
     */
    volatile boolean shown;
    /** реальные пиксели вью — нужны для перевода окна(px) → игровые пиксели */
    volatile int surfaceWidth = 1, surfaceHeight = 1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // layoutInDisplayCutoutMode only exists from API 28, so older devices keep the default
        // cutout handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)   // полноэкранность и под "вырез"
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        // Must be set before the renderer starts the game, because Plat.saveFile and Plat.pictures
        // read it.
        Plat.ctx = getApplicationContext();   // до запуска игры
        Plat.act = this;

        view = new GLSurfaceView(this);
        view.setEGLContextClientVersion(3);
        // 8-bit RGBA with depth 0 and stencil 0.
        view.setEGLConfigChooser(8, 8, 8, 8, 0, 0);   // без буфера глубины и стенсила
        // Asks to keep the EGL context across pause so GL resources need not be rebuilt on resume.
        view.setPreserveEGLContextOnPause(true);
        view.setRenderer(new Rend());

        FrameLayout root = new FrameLayout(this);
        root.addView(view);
        loading = new TextView(this);
        loading.setText("TORRIDOR\n\nзима · 2021 · Саратов\n\nстроим район...");
        loading.setTextColor(0xFFFFFFFF);
        loading.setTextSize(22);
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(0xFF0C061C);
        // -1 is MATCH_PARENT, so the label fully hides the surface until onDrawFrame makes it
        // GONE.
        root.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        hideBars();
    }

    /** осмысленная заглушка вместо молчаливого чёрного экрана при сбое */
    void fail(Throwable t) {
        // Set before the UI swap so the GL thread stops calling into the game at once, even before
        // the posted runnable runs.
        failed = true;
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String msg = "TORRIDOR не смог запуститься на этом телефоне.\n"
                + "Пришли этот текст разработчику:\n\n" + sw;
        runOnUiThread(() -> {
            TextView tv = new TextView(this);
            tv.setText(msg);
            tv.setTextColor(0xFFFFFFFF);
            tv.setBackgroundColor(0xFF140A28);
            tv.setPadding(40, 40, 40, 40);
            tv.setTextIsSelectable(true);
            ScrollView sc = new ScrollView(this);
            sc.addView(tv);
            // Replacing the content view removes the GL surface, so nothing draws over the error
            // text.
            setContentView(sc);
        });
    }

    void hideBars() {
        // IMMERSIVE_STICKY lets bars show briefly on a swipe, so this is reapplied on focus gain
        // and on resume.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideBars(); }

    /** касания: 0 — нажатие, 1 — движение, 2 — отпускание/отмена; выполняются в потоке рендера */
    @Override public boolean onTouchEvent(MotionEvent e) {
        // Read the field once so every queued lambda uses the same instance.
        final Torridor g = game;
        if (g == null) return true;               // до старта игры касания некуда передавать
        // Window pixels to game pixels: with g.W 1280 and a 2560 px surface, sx is 0.5, and a
        // touch at x 1000 becomes 500.
        final float sx = g.W / (float) surfaceWidth;
        final float sy = g.H / (float) surfaceHeight;
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: {
            // A down event carries a new pointer only at getActionIndex; the other pointers are
            // unchanged.
            int a = e.getActionIndex();
            // Values are copied into locals before queueing, because the MotionEvent is recycled
            // once this method returns.
            int p = e.getPointerId(a); float x = e.getX(a) * sx, y = e.getY(a) * sy;
            view.queueEvent(() -> g.touchEvent(0, p, x, y));
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            // MOVE batches every active pointer, so each one is sent as type 1 with its current
            // position; historical samples are not read.
            for (int i = 0; i < e.getPointerCount(); i++) {
                int p = e.getPointerId(i); float x = e.getX(i) * sx, y = e.getY(i) * sy;
                view.queueEvent(() -> g.touchEvent(1, p, x, y));
            }
            break;
        }
        case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP: {
            int a = e.getActionIndex(); int p = e.getPointerId(a); float x = e.getX(a) * sx, y = e.getY(a) * sy;
            view.queueEvent(() -> g.touchEvent(2, p, x, y));
            break;
        }
        // CANCEL ends every pointer at once, so each one gets type 2.
        case MotionEvent.ACTION_CANCEL: {
            for (int i = 0; i < e.getPointerCount(); i++) {
                int p = e.getPointerId(i); float x = e.getX(i) * sx, y = e.getY(i) * sy;
                view.queueEvent(() -> g.touchEvent(2, p, x, y));
            }
            break;
        }
        }
        // Returning true for every event keeps the rest of the gesture coming to this Activity.
        return true;
    }

    /** назад = нажатие и отпускание Esc в игре */
    @Override public void onBackPressed() {
        // super is never called, so Back never finishes the Activity itself; the press and release
        // of key 256 (GLFW Escape) go through the game's key callback on the GL thread.
        view.queueEvent(() -> {
            if (GLFW.keyCb != null) { GLFW.keyCb.invoke(1L, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0);
                                      GLFW.keyCb.invoke(1L, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_RELEASE, 0); }
        });
    }

    @Override protected void onPause() {
        // Saves on the GL thread between frames, so the story does not change while it is written;
        // view.onPause waits for that thread. Any failure is swallowed so the pause still completes.
        if (game != null) view.queueEvent(() -> { try { game.story.save(); } catch (Throwable ignored) {} });  // сохранение при уходе в фон
        super.onPause(); view.onPause(); SourceDataLine.setPaused(true);
    }
    @Override protected void onResume() { super.onResume(); view.onResume(); SourceDataLine.setPaused(false); hideBars(); }

    /**
     * Every callback runs on the GL thread.
     */
    final class Rend implements GLSurfaceView.Renderer {
        @Override public void onSurfaceCreated(GL10 gl, EGLConfig c) { }

        @Override public void onSurfaceChanged(GL10 gl, int w, int h) {
            // Kept up to date on every size change, so the touch scale in onTouchEvent follows
            // rotation.
            surfaceWidth = w; surfaceHeight = h;   // тач → игровые пиксели
            GLFW.screenW = w; GLFW.screenH = h;
            // The game is created only once; after a failure it is never retried.
            if (game == null && !failed) try {
                Torridor g = new Torridor();
                g.startMobile(w, h);
                // Assigned only after startMobile succeeds, so onTouchEvent and onPause never see
                // a half-started game.
                game = g;
            } catch (Throwable t) { fail(t); }
            else if (game != null) { game.screenW = w; game.screenH = h; }   // смена размера поверхности
        }

        @Override public void onDrawFrame(GL10 gl) {
            if (game != null && !failed) {
                try { game.frameTick(); } catch (Throwable t) { fail(t); }
                // The label stays until game.frame passes 2, so the first frames drawn are not
                // shown.
                if (!shown && game.frame > 2) { shown = true; runOnUiThread(() -> loading.setVisibility(View.GONE)); }
            }
            // Plat.quit sets this flag; finishing the task and exiting must run on the UI thread.
            if (GLFW.shouldClose) runOnUiThread(() -> { finishAndRemoveTask(); System.exit(0); });
        }
    }
}
