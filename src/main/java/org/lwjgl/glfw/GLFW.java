/*
 * What is left of GLFW on Android: the game's key callback, the surface size and the close flag.
 * There is no window; MainActivity fills these in from the GL thread and the game reads them.
 */
package org.lwjgl.glfw;

/** окно GLFW на телефоне: колбэк клавиш, размер поверхности, флаг выхода */
public final class GLFW {
    private GLFW() {}

    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1, GLFW_KEY_ESCAPE = 256;

    /** ставит игра при старте; MainActivity.onBackPressed шлёт в него Esc (нажатие и отпускание) */
    public static volatile GLFWKeyCallbackI keyCb;
    /** пиксели поверхности, обновляются в onSurfaceChanged */
    public static volatile int screenW, screenH;
    /** Plat.quit() ставит; onDrawFrame по нему закрывает задачу */
    public static volatile boolean shouldClose;
}
