/*
 * LWJGL's buffer helpers on Android: direct NIO buffers in the platform's byte order, which is what
 * the GLES30 bindings read.
 */
package org.lwjgl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** буферы для GL: прямые, в родном порядке байт */
public final class BufferUtils {
    private BufferUtils() {}

    public static FloatBuffer createFloatBuffer(int n) { return bytes(n * 4).asFloatBuffer(); }
    public static IntBuffer createIntBuffer(int n) { return bytes(n * 4).asIntBuffer(); }

    private static ByteBuffer bytes(int n) { return ByteBuffer.allocateDirect(n).order(ByteOrder.nativeOrder()); }
}
