/*
 * LWJGL's key callback shape; on Android MainActivity calls it for the Back key as Escape.
 */
package org.lwjgl.glfw;

@FunctionalInterface
public interface GLFWKeyCallbackI {
    void invoke(long window, int key, int scancode, int action, int mods);
}
