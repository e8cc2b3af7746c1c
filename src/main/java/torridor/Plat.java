/*
 * Holds the fixed settings and paths that the shared game code reads on mobile: quality constants,
 * a GLSL ES header, storage locations taken from the Context that MainActivity sets, and a quit
 * flag that the renderer polls.
 */
package torridor;

import android.app.AlertDialog;
import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.IntBuffer;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import vawt.BufferedImage;

/** Платформенные настройки и пути для мобильной версии. */
final class Plat {

    private Plat() {}

    static final boolean MOBILE = true;
    static Context ctx;
    /** окно игры: диалоги и поток рендера */
    static MainActivity act;

    /** текстовый запрос: AlertDialog с полем в UI-потоке, текст по OK уходит в поток рендера */
    static void ask(String title, String value, Consumer<String> ok) {
        MainActivity a = act;
        a.runOnUiThread(() -> {
            EditText e = new EditText(a);
            e.setText(value);
            new AlertDialog.Builder(a).setTitle(title).setView(e)
                    .setPositiveButton("OK", (d, b) -> { String t = e.getText().toString(); a.view.queueEvent(() -> ok.accept(t)); })
                    .setNegativeButton("Отмена", null).show();
        });
    }

    /** общий заголовок шейдеров: GLSL ES 3.00, везде highp */
    static String glslHeader() {
        // Must start every shader source, since the #version line has to be the first line.
        return "#version 300 es\nprecision highp float;\nprecision highp int;\n"
             + "precision highp sampler2D;\nprecision highp sampler2DShadow;\n";
    }
    /** папка для снимков: внешняя Pictures приложения, иначе внутреннее хранилище */
    static File pictures() {
        // When ctx is null, base stays null and the result is the bare relative path Torridor.
        File base = Plat.ctx == null ? null
                : Plat.ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // внешнего хранилища может не быть — пишем во внутреннее
        if (base == null && Plat.ctx != null) base = Plat.ctx.getFilesDir();
        return new File(base, "Torridor");
    }
    /** файл сохранения — во внутреннем хранилище приложения */
    static File saveFile() { return new File(ctx.getFilesDir(), "story.sav"); }
    /** залить UI-битмап в текстуру целиком через texSubImage2D */
    static void uploadUi(BufferedImage ui, int[] row, IntBuffer pix, int tex, int upW, int upH) {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex);
        // Writes the whole bitmap at offset 0,0 level 0 into storage that must already exist at
        // least the bitmap's size, since texSubImage2D never allocates.
        GLUtils.texSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, ui.bmp);
    }
    /**
     * MainActivity's onDrawFrame checks this flag every frame and then exits the process.
     */
    static void quit() { GLFW.shouldClose = true; }
    /**
     * Zero matches the EGL config chosen in MainActivity, which asks for no multisampling.
     */
    static int msaa() { return 0; }
    static int shadowSize() { return 2048; }
    static float uiScale() { return 1.3f; }
    static int snowCount() { return 9_000; }
    static boolean ssao() { return false; }
}
