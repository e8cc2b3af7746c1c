/*
 * LWJGL's GL 3.3 core names on Android: each static method keeps LWJGL's shape (names returned,
 * NIO buffers with their remaining length as the count, byte offsets as long) and forwards to
 * android.opengl.GLES30. Constants carry their desktop values, which GLES shares; the few that
 * GLES 3.0 lacks (GL_CLAMP_TO_BORDER, GL_TEXTURE_BORDER_COLOR) are passed on anyway and GL
 * rejects them without harm. Only what the project calls is here: add members in their group.
 */
package org.lwjgl.opengl;

import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** GL33C из LWJGL поверх GLES30 */
public final class GL33C {
    /**
     * Private constructor: the class is only a holder of static forwards and constants, so it is
     * never instantiated.
     */
    private GL33C() {}

    // ========= константы =========
    public static final int
        GL_NONE = 0,
        GL_POINTS = 0x0000,
        GL_TRIANGLES = 0x0004,
        GL_DEPTH_BUFFER_BIT = 0x0100,
        GL_SRC_ALPHA = 0x0302,
        GL_ONE_MINUS_SRC_ALPHA = 0x0303,
        GL_DEPTH_TEST = 0x0B71,
        GL_BLEND = 0x0BE2,
        GL_LEQUAL = 0x0203,
        GL_TEXTURE_2D = 0x0DE1,
        GL_TEXTURE_BORDER_COLOR = 0x1004,
        GL_UNSIGNED_BYTE = 0x1401,
        GL_UNSIGNED_INT = 0x1405,
        GL_FLOAT = 0x1406,
        GL_DEPTH_COMPONENT = 0x1902,
        GL_RED = 0x1903,
        GL_RGBA = 0x1908,
        GL_NEAREST = 0x2600,
        GL_LINEAR = 0x2601,
        GL_TEXTURE_MAG_FILTER = 0x2800,
        GL_TEXTURE_MIN_FILTER = 0x2801,
        GL_TEXTURE_WRAP_S = 0x2802,
        GL_TEXTURE_WRAP_T = 0x2803,
        GL_COLOR_BUFFER_BIT = 0x4000,
        GL_DEPTH_COMPONENT24 = 0x81A6,
        GL_CLAMP_TO_BORDER = 0x812D,
        GL_R8 = 0x8229,
        GL_TEXTURE0 = 0x84C0,
        GL_CLAMP_TO_EDGE = 0x812F,
        GL_RGBA16F = 0x881A,
        GL_TEXTURE_COMPARE_MODE = 0x884C,
        GL_TEXTURE_COMPARE_FUNC = 0x884D,
        GL_COMPARE_REF_TO_TEXTURE = 0x884E,
        GL_ARRAY_BUFFER = 0x8892,
        GL_ELEMENT_ARRAY_BUFFER = 0x8893,
        GL_STATIC_DRAW = 0x88E4,
        GL_FRAGMENT_SHADER = 0x8B30,
        GL_VERTEX_SHADER = 0x8B31,
        GL_COMPILE_STATUS = 0x8B81,
        GL_LINK_STATUS = 0x8B82,
        GL_READ_FRAMEBUFFER = 0x8CA8,
        GL_DRAW_FRAMEBUFFER = 0x8CA9,
        GL_FRAMEBUFFER_COMPLETE = 0x8CD5,
        GL_COLOR_ATTACHMENT0 = 0x8CE0,
        GL_DEPTH_ATTACHMENT = 0x8D00,
        GL_FRAMEBUFFER = 0x8D40,
        GL_RENDERBUFFER = 0x8D41;

    // ========= объекты: glGen* возвращают одно имя =========
    public static int glGenTextures() { int[] r = new int[1]; GLES30.glGenTextures(1, r, 0); return r[0]; }
    /**
     * Each glGen* here fills a one-element array at offset 0 and returns r[0], matching LWJGL's
     * single-name overloads; a caller that needs several names calls it once per name.
     */
    public static int glGenBuffers() { int[] r = new int[1]; GLES30.glGenBuffers(1, r, 0); return r[0]; }
    public static int glGenVertexArrays() { int[] r = new int[1]; GLES30.glGenVertexArrays(1, r, 0); return r[0]; }
    public static int glGenFramebuffers() { int[] r = new int[1]; GLES30.glGenFramebuffers(1, r, 0); return r[0]; }
    public static int glGenRenderbuffers() { int[] r = new int[1]; GLES30.glGenRenderbuffers(1, r, 0); return r[0]; }

    // ========= текстуры =========
    public static void glBindTexture(int target, int tex) { GLES30.glBindTexture(target, tex); }
    /** null pixels only allocates storage */
    public static void glTexImage2D(int target, int level, int internal, int w, int h, int border, int format, int type, FloatBuffer pixels) {
        GLES30.glTexImage2D(target, level, internal, w, h, border, format, type, pixels);
    }
    /**
     * The ByteBuffer overload serves byte pixel data such as GL_RGBA with GL_UNSIGNED_BYTE. Java
     * picks between the two overloads by static type, so a bare null argument is ambiguous and the
     * caller must cast it to one buffer type.
     */
    public static void glTexImage2D(int target, int level, int internal, int w, int h, int border, int format, int type, ByteBuffer pixels) {
        GLES30.glTexImage2D(target, level, internal, w, h, border, format, type, pixels);
    }
    /**
     * Takes the enum, not the index: unit 2 is GL_TEXTURE0 + 2 = 0x84C2. Later glBindTexture and
     * glTexParameteri act on this unit.
     */
    public static void glActiveTexture(int unit) { GLES30.glActiveTexture(unit); }
    /**
     * Applies to whichever texture is bound to the target on the active unit, so bind first.
     */
    public static void glTexParameteri(int target, int pname, int v) { GLES30.glTexParameteri(target, pname, v); }
    /** в GLES нет цвета рамки: GL_TEXTURE_BORDER_COLOR уходит как есть и отклоняется */
    public static void glTexParameterfv(int target, int pname, float[] v) { GLES30.glTexParameterfv(target, pname, v, 0); }

    // ========= кадровые буферы =========
    public static void glBindFramebuffer(int target, int fbo) { GLES30.glBindFramebuffer(target, fbo); }
    /**
     * Compare the result with GL_FRAMEBUFFER_COMPLETE (0x8CD5); any other value means the bound
     * framebuffer's attachments cannot be drawn to.
     */
    public static int glCheckFramebufferStatus(int target) { return GLES30.glCheckFramebufferStatus(target); }
    public static void glFramebufferTexture2D(int target, int att, int texTarget, int tex, int level) {
        GLES30.glFramebufferTexture2D(target, att, texTarget, tex, level);
    }
    public static void glBindRenderbuffer(int target, int rb) { GLES30.glBindRenderbuffer(target, rb); }
    public static void glRenderbufferStorage(int target, int internal, int w, int h) { GLES30.glRenderbufferStorage(target, internal, w, h); }
    /**
     * A multisample renderbuffer cannot be sampled as a texture; its content reaches a texture
     * through glBlitFramebuffer from GL_READ_FRAMEBUFFER to GL_DRAW_FRAMEBUFFER.
     */
    public static void glRenderbufferStorageMultisample(int target, int samples, int internal, int w, int h) {
        GLES30.glRenderbufferStorageMultisample(target, samples, internal, w, h);
    }
    public static void glFramebufferRenderbuffer(int target, int att, int rbTarget, int rb) {
        GLES30.glFramebufferRenderbuffer(target, att, rbTarget, rb);
    }
    /** в GLES только glDrawBuffers: один буфер — массив из одного */
    public static void glDrawBuffer(int buf) { GLES30.glDrawBuffers(1, new int[]{buf}, 0); }
    /**
     * Chooses the colour attachment that glReadPixels and glBlitFramebuffer read from in the bound
     * read framebuffer.
     */
    public static void glReadBuffer(int buf) { GLES30.glReadBuffer(buf); }
    /**
     * Source and destination are corner pairs; when the rectangles differ in size the image is
     * scaled with filter, and a mask with GL_DEPTH_BUFFER_BIT requires GL_NEAREST.
     */
    public static void glBlitFramebuffer(int sx0, int sy0, int sx1, int sy1, int dx0, int dy0, int dx1, int dy1, int mask, int filter) {
        GLES30.glBlitFramebuffer(sx0, sy0, sx1, sy1, dx0, dy0, dx1, dy1, mask, filter);
    }
    public static void glViewport(int x, int y, int w, int h) { GLES30.glViewport(x, y, w, h); }
    /**
     * Writes from the buffer's position; GL_RGBA with GL_UNSIGNED_BYTE needs w×h×4 bytes, so
     * 100×50 pixels need 20000 bytes.
     */
    public static void glReadPixels(int x, int y, int w, int h, int format, int type, ByteBuffer pixels) {
        GLES30.glReadPixels(x, y, w, h, format, type, pixels);
    }

    // ========= состояние =========
    public static void glEnable(int cap) { GLES30.glEnable(cap); }
    public static void glDisable(int cap) { GLES30.glDisable(cap); }
    public static void glDepthFunc(int f) { GLES30.glDepthFunc(f); }
    /**
     * With false the depth test still rejects fragments but the depth buffer is left unchanged, so
     * layers drawn after it do not hide each other.
     */
    public static void glDepthMask(boolean on) { GLES30.glDepthMask(on); }
    /**
     * Only has effect while GL_BLEND is enabled; with GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, a
     * fragment of alpha 0.25 keeps 25% of its colour and 75% of what was there.
     */
    public static void glBlendFunc(int s, int d) { GLES30.glBlendFunc(s, d); }
    public static void glClearColor(float r, float g, float b, float a) { GLES30.glClearColor(r, g, b, a); }
    /**
     * The mask ORs bits: colour and depth together are 0x4000 | 0x0100 = 0x4100.
     */
    public static void glClear(int mask) { GLES30.glClear(mask); }

    // ========= шейдеры =========
    public static int glCreateShader(int type) { return GLES30.glCreateShader(type); }
    /**
     * GLES30 takes a String, so any CharSequence such as a StringBuilder is converted first.
     */
    public static void glShaderSource(int sh, CharSequence src) { GLES30.glShaderSource(sh, src.toString()); }
    public static void glCompileShader(int sh) { GLES30.glCompileShader(sh); }
    /**
     * For GL_COMPILE_STATUS the result is 1 on success and 0 on failure, in which case
     * glGetShaderInfoLog holds the reason.
     */
    public static int glGetShaderi(int sh, int pname) { int[] r = new int[1]; GLES30.glGetShaderiv(sh, pname, r, 0); return r[0]; }
    public static String glGetShaderInfoLog(int sh) { return GLES30.glGetShaderInfoLog(sh); }
    public static void glDeleteShader(int sh) { GLES30.glDeleteShader(sh); }
    public static int glCreateProgram() { return GLES30.glCreateProgram(); }
    public static void glAttachShader(int prog, int sh) { GLES30.glAttachShader(prog, sh); }
    /**
     * A bound attribute location takes effect only at the next glLinkProgram, so this call must
     * come before linking.
     */
    public static void glBindAttribLocation(int prog, int index, CharSequence name) { GLES30.glBindAttribLocation(prog, index, name.toString()); }
    public static void glLinkProgram(int prog) { GLES30.glLinkProgram(prog); }
    /**
     * Same single-value read as glGetShaderi; GL_LINK_STATUS gives 0 when linking failed, with the
     * reason in glGetProgramInfoLog.
     */
    public static int glGetProgrami(int prog, int pname) { int[] r = new int[1]; GLES30.glGetProgramiv(prog, pname, r, 0); return r[0]; }
    public static String glGetProgramInfoLog(int prog) { return GLES30.glGetProgramInfoLog(prog); }
    public static void glUseProgram(int prog) { GLES30.glUseProgram(prog); }

    // ========= uniform-ы: у массивов счёт берётся из длины =========
    public static int glGetUniformLocation(int prog, CharSequence name) { return GLES30.glGetUniformLocation(prog, name.toString()); }
    /**
     * Uniform setters act on the program made current by glUseProgram; a location of -1, returned
     * for a name the program lacks, is ignored by GL.
     */
    public static void glUniform1i(int loc, int x) { GLES30.glUniform1i(loc, x); }
    public static void glUniform1f(int loc, float x) { GLES30.glUniform1f(loc, x); }
    public static void glUniform2f(int loc, float x, float y) { GLES30.glUniform2f(loc, x, y); }
    public static void glUniform3f(int loc, float x, float y, float z) { GLES30.glUniform3f(loc, x, y, z); }
    public static void glUniform4f(int loc, float x, float y, float z, float w) { GLES30.glUniform4f(loc, x, y, z, w); }
    /**
     * One float per element, so a float[4] sets four array entries starting at loc.
     */
    public static void glUniform1fv(int loc, float[] v) { GLES30.glUniform1fv(loc, v.length, v, 0); }
    /**
     * Integer division gives the vec3 count: float[9] sets 3 vectors, and a float[10] also sets 3,
     * leaving the last float unused.
     */
    public static void glUniform3fv(int loc, float[] v) { GLES30.glUniform3fv(loc, v.length / 3, v, 0); }
    /** столько матриц, сколько их от position до limit */
    public static void glUniformMatrix4fv(int loc, boolean transpose, FloatBuffer m) {
        // Example: 32 floats remaining upload 2 matrices; 20 remaining upload only 1, because 20 /
        // 16 truncates. The buffer must be flipped or positioned before the call.
        GLES30.glUniformMatrix4fv(loc, m.remaining() / 16, transpose, m);
    }

    // ========= буферы вершин и рисование =========
    public static void glBindBuffer(int target, int buf) { GLES30.glBindBuffer(target, buf); }
    /** размер в байтах — оставшиеся элементы × 4, данные с position буфера */
    public static void glBufferData(int target, FloatBuffer data, int usage) { GLES30.glBufferData(target, data.remaining() * 4, data, usage); }
    /**
     * Index data for GL_ELEMENT_ARRAY_BUFFER: 6 remaining indices make 6 × 4 = 24 bytes.
     */
    public static void glBufferData(int target, IntBuffer data, int usage) { GLES30.glBufferData(target, data.remaining() * 4, data, usage); }
    /**
     * The bound vertex array records attribute pointers, enabled arrays and the element buffer
     * binding, so bind it before glBindBuffer(GL_ELEMENT_ARRAY_BUFFER) and the attribute setup.
     */
    public static void glBindVertexArray(int vao) { GLES30.glBindVertexArray(vao); }
    /**
     * Enables attribute i in the currently bound vertex array only.
     */
    public static void glEnableVertexAttribArray(int i) { GLES30.glEnableVertexAttribArray(i); }
    /** offset — смещение в байтах внутри привязанного GL_ARRAY_BUFFER */
    public static void glVertexAttribPointer(int i, int size, int type, boolean norm, int stride, long offset) {
        // LWJGL's long offset is narrowed to GLES's int overload. Example: with stride 32 and an
        // attribute after three floats, offset is 12.
        GLES30.glVertexAttribPointer(i, size, type, norm, stride, (int) offset);
    }
    /** offset — смещение в байтах внутри GL_ELEMENT_ARRAY_BUFFER текущего VAO */
    public static void glDrawArrays(int mode, int first, int count) { GLES30.glDrawArrays(mode, first, count); }
    /**
     * count is the number of indices and offset is in bytes; with GL_UNSIGNED_INT, starting after
     * 6 indices means offset 6 × 4 = 24.
     */
    public static void glDrawElements(int mode, int count, int type, long offset) { GLES30.glDrawElements(mode, count, type, (int) offset); }
}
