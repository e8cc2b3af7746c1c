/*
 * Wraps OpenGL 3.3 core objects for a renderer: depth, shadow, multisampled and single-sample
 * framebuffer targets, a shader program with cached uniform locations, and indexed meshes
 * assembled on the CPU. Builder collects interleaved 11-float vertices and triangle indices in
 * growable arrays. It transforms each vertex by the matrix last given to xf(). build() then
 * uploads the data into a Mesh whose VAO layout matches the attribute locations Shader binds
 * before linking (0 position, 1 normal, 2 colour, 3 em, 4 mat). Mesh.draw() can draw only a
 * leading part of its indices, which skips the detail levels recorded through Builder.detail.
 * Every constructor issues GL calls and needs a current context, and the framebuffer constructors
 * rebind the default framebuffer before returning.
 */
package torridor;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

final class Gl {

    private Gl() {
    }

    // Базовые GL-обёртки: проверка FBO-статуса, пустой VAO и пустой список.
    static void check() {
        // Checks whichever framebuffer is currently bound to GL_FRAMEBUFFER, so callers must bind
        // their FBO first. On failure the status code is put into the message in hex, and that FBO
        // stays bound.
        int s = GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER);
        if (s != GL33C.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("FBO incomplete " + Integer.toHexString(s));
        }
    }

    /**
     * Returns a new vertex array name without binding it or giving it any attributes.
     */
    static int emptyVao() {
        return GL33C.glGenVertexArrays();
    }

    /**
     * Returns a new empty list on every call, so callers share nothing.
     */
    static ArrayList<float[]> dummy() {
        return new ArrayList<>();
    }

    // ========= FBO =========
    static final class DepthTarget {

        /**
         * fbo and tex are GL names created in the constructor; w and h are the texture size in
         * pixels.
         */
        int fbo;
        int tex;
        int w;
        int h;

        DepthTarget(int w, int h) {
            this.w = w;
            this.h = h;
            fbo = GL33C.glGenFramebuffers();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            tex = GL33C.glGenTextures();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_DEPTH_COMPONENT24, w, h, 0,
                    GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT, (java.nio.FloatBuffer) null);
            // Nearest filtering and edge clamping make lookups return stored depths without
            // blending neighbours.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, tex, 0);
            // There is no colour attachment. In GL 3.3 a draw or read buffer that names a missing
            // attachment makes the FBO incomplete, so both are set to GL_NONE before check().
            GL33C.glDrawBuffer(GL33C.GL_NONE);
            GL33C.glReadBuffer(GL33C.GL_NONE);
            Gl.check();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        }
    }

    static final class ShadowMap {

        /**
         * Square depth target; size is both the width and the height of the texture.
         */
        int fbo;
        int tex;
        int size;

        ShadowMap(int size) {
            this.size = size;
            fbo = GL33C.glGenFramebuffers();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            tex = GL33C.glGenTextures();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_DEPTH_COMPONENT24, size, size, 0,
                    GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT, (java.nio.FloatBuffer) null);
            // Linear filtering, together with the compare mode set below, lets a shadow sampler
            // blend the comparison results of neighbouring texels.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_BORDER);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_BORDER);
            // A border depth of 1 is the farthest value. With LEQUAL, a lookup outside the map
            // passes for any reference depth up to 1, so it reads as not shadowed.
            GL33C.glTexParameterfv(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_BORDER_COLOR, new float[]{1, 1, 1, 1});
            // Lookups through a shadow sampler return the result of comparing the reference depth
            // with the stored depth, not the depth itself.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_MODE, GL33C.GL_COMPARE_REF_TO_TEXTURE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_FUNC, GL33C.GL_LEQUAL);
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, tex, 0);
            GL33C.glDrawBuffer(GL33C.GL_NONE);
            GL33C.glReadBuffer(GL33C.GL_NONE);
            Gl.check();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        }
    }

    static final class MsTarget {

        int fbo;
        int color;
        int depth;
        int w;
        int h;

        /**
         * Binds for drawing and resets the viewport to the full size. The viewport is not
         * framebuffer state, so it otherwise keeps whatever the previous target set.
         */
        void bind() {
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            GL33C.glViewport(0, 0, w, h);
        }

        MsTarget(int w, int h, int samples) {
            this.w = w;
            this.h = h;
            fbo = GL33C.glGenFramebuffers();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            color = GL33C.glGenRenderbuffers();
            GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, color);
            // samples is passed straight to GL. The colour is 16-bit float RGBA. Depth uses the
            // same sample count, because a multisample FBO is incomplete if its attachments differ
            // in sample count.
            GL33C.glRenderbufferStorageMultisample(GL33C.GL_RENDERBUFFER, samples, GL33C.GL_RGBA16F, w, h);
            GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0,
                    GL33C.GL_RENDERBUFFER, color);
            depth = GL33C.glGenRenderbuffers();
            GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, depth);
            GL33C.glRenderbufferStorageMultisample(GL33C.GL_RENDERBUFFER, samples,
                    GL33C.GL_DEPTH_COMPONENT24, w, h);
            GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT,
                    GL33C.GL_RENDERBUFFER, depth);
            Gl.check();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        }

        /**
         * Resolves only the colour samples into dst, one value per pixel; depth is not copied. GL
         * 3.3 rejects a blit from a multisampled source when the rectangles differ, so dst must
         * have the same w and h. Afterwards the read and draw bindings still point at these two
         * FBOs.
         */
        void resolve(Target dst) {
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, fbo);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, dst.fbo);
            GL33C.glBlitFramebuffer(0, 0, w, h, 0, 0, dst.w, dst.h,
                    GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST);
        }
    }

    static final class Target {

        int fbo;
        int tex;
        int depth;
        int w;
        int h;

        void bind() {
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            GL33C.glViewport(0, 0, w, h);
        }

        /**
         * internal is the GL internal format of the colour texture. The null data pointer
         * allocates storage without uploading anything.
         */
        Target(int w, int h, int internal, boolean withDepth) {
            this.w = w;
            this.h = h;
            fbo = GL33C.glGenFramebuffers();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            tex = GL33C.glGenTextures();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, internal, w, h, 0, GL33C.GL_RGBA, GL33C.GL_FLOAT,
                    (java.nio.FloatBuffer) null);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, tex, 0);
            // Depth is a renderbuffer, so it can be used for depth testing but cannot be sampled.
            // When withDepth is false, depth stays 0 and the FBO has no depth buffer.
            if (withDepth) {
                depth = GL33C.glGenRenderbuffers();
                GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, depth);
                GL33C.glRenderbufferStorage(GL33C.GL_RENDERBUFFER, GL33C.GL_DEPTH_COMPONENT24, w, h);
                GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_RENDERBUFFER, depth);
            }
            Gl.check();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        }
    }

    // ========= Shader =========
    static final class Shader {

        /**
         * id is the linked program. locs caches uniform locations by name, including -1 for names
         * the program does not have.
         */
        final int id;
        private final HashMap<String, Integer> locs = new HashMap<>();

        Shader(String vs, String fs) {
            int v = compile(GL33C.GL_VERTEX_SHADER, vs);
            int f = compile(GL33C.GL_FRAGMENT_SHADER, fs);
            id = GL33C.glCreateProgram();
            GL33C.glAttachShader(id, v);
            GL33C.glAttachShader(id, f);
            // Attribute locations take effect only if bound before glLinkProgram. They match the
            // offsets build() sets up for Mesh VAOs, so vertex shaders must use these input names.
            GL33C.glBindAttribLocation(id, 0, "aPos");
            GL33C.glBindAttribLocation(id, 1, "aNrm");
            GL33C.glBindAttribLocation(id, 2, "aCol");
            GL33C.glBindAttribLocation(id, 3, "aEm");
            GL33C.glBindAttribLocation(id, 4, "aMat");
            GL33C.glLinkProgram(id);
            if (GL33C.glGetProgrami(id, GL33C.GL_LINK_STATUS) == 0) {
                throw new RuntimeException("link: " + GL33C.glGetProgramInfoLog(id));
            }

            // The linked program keeps its compiled code, so the shader objects can be flagged for
            // deletion here.
            GL33C.glDeleteShader(v);
            GL33C.glDeleteShader(f);
        }

        private static int compile(int t, String s) {
            int id = GL33C.glCreateShader(t);
            // The source passed in is appended after the text from Plat.glslHeader(). A failed
            // compile throws with VS or FS and the info log.
            GL33C.glShaderSource(id, Plat.glslHeader() + s);
            GL33C.glCompileShader(id);
            if (GL33C.glGetShaderi(id, GL33C.GL_COMPILE_STATUS) == 0) {
                throw new RuntimeException((t == GL33C.GL_VERTEX_SHADER ? "VS" : "FS") + ": "
                        + GL33C.glGetShaderInfoLog(id));
            }

            return id;
        }

        /**
         * The first lookup for a name queries GL and stores the result. Unknown or optimised-out
         * uniforms cache -1, and GL silently ignores glUniform calls at location -1, so a misspelt
         * name raises no error.
         */
        int loc(String n) {
            return locs.computeIfAbsent(n, k -> GL33C.glGetUniformLocation(id, k));
        }

        /**
         * Every set() writes to whichever program is current, so use() must run before setting
         * this shader's uniforms. Returning this allows use().set(...) chains.
         */
        Shader use() {
            GL33C.glUseProgram(id);
            return this;
        }

        void set(String n, float x) {
            GL33C.glUniform1f(loc(n), x);
        }

        void set(String n, int x) {
            GL33C.glUniform1i(loc(n), x);
        }

        void set(String n, float x, float y) {
            GL33C.glUniform2f(loc(n), x, y);
        }

        void set(String n, float x, float y, float z) {
            GL33C.glUniform3f(loc(n), x, y, z);
        }

        void set(String n, float x, float y, float z, float w) {
            GL33C.glUniform4f(loc(n), x, y, z, w);
        }

        void set(String n, Vector3f v) {
            GL33C.glUniform3f(loc(n), v.x, v.y, v.z);
        }

        /**
         * Uses the single static buffer M. clear() resets it, then JOML's get writes 16
         * column-major floats from position 0 without moving the position, so no flip() is needed
         * before upload.
         */
        void set(String n, Matrix4f m) {
            M.clear();
            m.get(M);
            GL33C.glUniformMatrix4fv(loc(n), false, M);
        }

        /**
         * The array length decides how many vec3 elements are written, so it should be a multiple
         * of 3.
         */
        void set3v(String n, float[] v) {
            GL33C.glUniform3fv(loc(n), v);
        }

        void set1v(String n, float[] v) {
            GL33C.glUniform1fv(loc(n), v);
        }

        /**
         * Shared by every Shader instance; it only ever holds the matrix being uploaded by the
         * current set call.
         */
        private static final FloatBuffer M = BufferUtils.createFloatBuffer(16);
    }

    // ========= Builder (mesh) =========
    static final class Mesh {

        /**
         * Names of the GL objects created by Builder.build(). The element buffer binding is
         * recorded in the VAO, so draw() only needs to bind vao.
         */
        int vao;
        int vbo;
        int ebo;
        int count;
        /**
         * Totals across all meshes. They grow on every draw() and nothing here resets them; tris
         * adds the drawn index count divided by 3.
         */
        static int calls;
        static long tris;
        int mode = GL33C.GL_TRIANGLES;
        // диапазоны индексов (выставляет Builder.build):
        // 0..c0 — detail 0, c0..c1 — detail 1, c1..count — detail 2.
        // -1 => индексация целиком.
        int c0 = -1, c1 = -1;
        // LOD: 0 — все индексы, 1 — до c1 (если задан), 2 — до c0 (если задан).
        int lod = 0;

        /**
         * Picks how many leading indices to draw. Example: in=600, in1=300, in2=150 gives c0=600,
         * c1=900, count=1050. lod 0 draws 1050, lod 1 draws 900 (detail 2 skipped) and lod 2 draws
         * 600 (detail 0 only). With c0 and c1 at -1, every lod draws all of count.
         */
        void draw() {
            int e = count;
            if (lod == 2 && c0 >= 0) {
                e = c0;
            } else if (lod == 1) {
                e = c1 >= 0 ? c1 : count;
            }
            calls++;
            tris += e / 3;
            GL33C.glBindVertexArray(vao);
            // Offset 0L reads from the start of the VAO's element buffer, which build() fills with
            // 32-bit unsigned ints.
            GL33C.glDrawElements(mode, e, GL33C.GL_UNSIGNED_INT, 0L);
        }
    }

    // Построитель mesh’ей: вершина — 11 float (позиция, нормаль, цвет, em, mat).
    static final class Builder {

        // общая статистика геометрии: число вершин и треугольников
        static long totalV, totalT;
        /**
         * Interleaved vertex data, 11 floats per vertex; vn counts floats, not vertices. Each
         * array doubles in length when it is full.
         */
        float[] v = new float[1 << 16];
        int vn = 0;
        int[] idx = new int[1 << 16];
        int in = 0;
        // индексы для detail 1 и 2 пишутся в отдельные растущие массивы; build()
        // дописывает их после основных и выставляет границы c0/c1.
        int[] idx1 = new int[1 << 10], idx2 = new int[1 << 10];
        int in1 = 0, in2 = 0;
        /**
         * Attribute state copied into every vertex vert() writes. It persists from one primitive
         * to the next until changed.
         */
        float r = 1, g = 1, b = 1, em = 0, mat = 0;
        // куда tri() пишет индексы: 1 — idx1, 2 — idx2, иначе idx.
        int detail;
        /**
         * cur is the model matrix applied by vert(), and nm is its normal matrix. Both start as
         * identity, and nm is recomputed only in xf().
         */
        private Matrix4f cur = new Matrix4f();
        Matrix4f pre; // умножается слева на матрицу каждого xf()
        private final Matrix3f nm = new Matrix3f();
        /**
         * Scratch vectors reused by vert() so that no objects are allocated per vertex.
         */
        private final Vector3f tp = new Vector3f();
        private final Vector3f tn = new Vector3f();

        Builder color(float rr, float gg, float bb) {
            r = rr;
            g = gg;
            b = bb;
            return this;
        }

        Builder em(float e) {
            em = e;
            return this;
        }

        Builder mat(float m) {
            mat = m;
            return this;
        }

        /**
         * Sets the transform for the vertices that follow. When pre is set, the result is pre × m
         * in a new matrix. Otherwise m itself is kept, so changing the caller's matrix later
         * changes later vertices. The normal matrix is recomputed here from the chosen matrix.
         */
        Builder xf(Matrix4f m) {
            if (pre != null) {
                m = new Matrix4f(pre).mul(m);
            }
            cur = m;
            cur.normal(nm);
            return this;
        }

        /**
         * Index of the next vertex vert() will create. Primitives read it before adding vertices
         * to learn their base index.
         */
        int vcount() {
            return vn / 11;
        }

        /**
         * Grows v first so that 11 floats always fit. It then stores the transformed position and
         * the normal transformed by nm and renormalised, since non-uniform scale changes its
         * length, followed by the current colour, em and mat. Returns the new vertex's index.
         */
        int vert(float x, float y, float z, float nx, float ny, float nz) {
            if (vn + 11 > v.length) {
                v = Arrays.copyOf(v, v.length * 2);
            }

            cur.transformPosition(tp.set(x, y, z));
            nm.transform(tn.set(nx, ny, nz)).normalize();
            v[vn++] = tp.x;
            v[vn++] = tp.y;
            v[vn++] = tp.z;
            v[vn++] = tn.x;
            v[vn++] = tn.y;
            v[vn++] = tn.z;
            v[vn++] = r;
            v[vn++] = g;
            v[vn++] = b;
            v[vn++] = em;
            v[vn++] = mat;
            return vcount() - 1;
        }

        /**
         * Routes the triangle by detail: 1 goes to idx1, 2 to idx2, and any other value to idx.
         * Each array doubles when three more ints would not fit.
         */
        void tri(int a, int bb, int c) {
            if (detail == 1) {
                if (in1 + 3 > idx1.length) {
                    idx1 = Arrays.copyOf(idx1, idx1.length * 2);
                }
                idx1[in1++] = a;
                idx1[in1++] = bb;
                idx1[in1++] = c;
                return;
            }
            if (detail == 2) {
                if (in2 + 3 > idx2.length) {
                    idx2 = Arrays.copyOf(idx2, idx2.length * 2);
                }
                idx2[in2++] = a;
                idx2[in2++] = bb;
                idx2[in2++] = c;
                return;
            }
            if (in + 3 > idx.length) {
                idx = Arrays.copyOf(idx, idx.length * 2);
            }
            idx[in++] = a;
            idx[in++] = bb;
            idx[in++] = c;
        }

        /**
         * Creates four new vertices sharing one flat normal, plus triangles (a,b,c) and (a,c,d).
         * The corners must be given in order around the quad.
         */
        void quad(float[] p0, float[] p1, float[] p2, float[] p3, float nx, float ny, float nz) {
            int a = vert(p0[0], p0[1], p0[2], nx, ny, nz);
            int bb = vert(p1[0], p1[1], p1[2], nx, ny, nz);
            int c = vert(p2[0], p2[1], p2[2], nx, ny, nz);
            int d = vert(p3[0], p3[1], p3[2], nx, ny, nz);
            tri(a, bb, c);
            tri(a, c, d);
        }

        /**
         * Unit cube centred at the origin and transformed by m. Each face has its own four
         * vertices so its normal stays flat: 24 vertices and 12 triangles. Corners run
         * counter-clockwise seen from outside each face.
         */
        Builder box(Matrix4f m) {
            float x0 = -0.5F, x1 = 0.5F, y0 = -0.5F, y1 = 0.5F, z0 = -0.5F, z1 = 0.5F;
            xf(m);
            quad(new float[]{x0, y0, z1}, new float[]{x1, y0, z1}, new float[]{x1, y1, z1}, new float[]{x0, y1, z1}, 0, 0, 1);
            quad(new float[]{x1, y0, z0}, new float[]{x0, y0, z0}, new float[]{x0, y1, z0}, new float[]{x1, y1, z0}, 0, 0, -1);
            quad(new float[]{x1, y0, z1}, new float[]{x1, y0, z0}, new float[]{x1, y1, z0}, new float[]{x1, y1, z1}, 1, 0, 0);
            quad(new float[]{x0, y0, z0}, new float[]{x0, y0, z1}, new float[]{x0, y1, z1}, new float[]{x0, y1, z0}, -1, 0, 0);
            quad(new float[]{x0, y1, z1}, new float[]{x1, y1, z1}, new float[]{x1, y1, z0}, new float[]{x0, y1, z0}, 0, 1, 0);
            quad(new float[]{x0, y0, z0}, new float[]{x1, y0, z0}, new float[]{x1, y0, z1}, new float[]{x0, y0, z1}, 0, -1, 0);
            return this;
        }

        /** Куб с отображаемыми гранями (маска: бит0 +Z,1 -Z,2 +X,3 -X,4 +Y,5 -Y). */
        Builder boxF(Matrix4f m, int faces) {
            // Same faces as box(), each emitted only if its bit is set. Example: faces = 17 (bits
            // 0 and 4) gives only +Z and +Y, 8 vertices and 4 triangles. A mask of 0 emits nothing
            // but still applies xf(m).
            float x0 = -0.5F, x1 = 0.5F, y0 = -0.5F, y1 = 0.5F, z0 = -0.5F, z1 = 0.5F;
            xf(m);
            if ((faces & 1) != 0) {
                quad(new float[]{x0, y0, z1}, new float[]{x1, y0, z1}, new float[]{x1, y1, z1}, new float[]{x0, y1, z1}, 0, 0, 1);
            }
            if ((faces & 2) != 0) {
                quad(new float[]{x1, y0, z0}, new float[]{x0, y0, z0}, new float[]{x0, y1, z0}, new float[]{x1, y1, z0}, 0, 0, -1);
            }
            if ((faces & 4) != 0) {
                quad(new float[]{x1, y0, z1}, new float[]{x1, y0, z0}, new float[]{x1, y1, z0}, new float[]{x1, y1, z1}, 1, 0, 0);
            }
            if ((faces & 8) != 0) {
                quad(new float[]{x0, y0, z0}, new float[]{x0, y0, z1}, new float[]{x0, y1, z1}, new float[]{x0, y1, z0}, -1, 0, 0);
            }
            if ((faces & 16) != 0) {
                quad(new float[]{x0, y1, z1}, new float[]{x1, y1, z1}, new float[]{x1, y1, z0}, new float[]{x0, y1, z0}, 0, 1, 0);
            }
            if ((faces & 32) != 0) {
                quad(new float[]{x0, y0, z0}, new float[]{x1, y0, z0}, new float[]{x1, y0, z1}, new float[]{x0, y0, z1}, 0, -1, 0);
            }
            return this;
        }

        /**
         * Translates and then scales, so the cube becomes sx×sy×sz centred at (px,py,pz).
         */
        Builder box(float px, float py, float pz, float sx, float sy, float sz) {
            Matrix4f m = new Matrix4f().translate(px, py, pz).scale(sx, sy, sz);
            return box(m);
        }

        /**
         * Unit sphere built from stk+1 rings of seg+1 vertices. The first and last column share
         * positions but get separate vertices along the seam. Each normal equals its position.
         */
        Builder sphere(Matrix4f m, int seg, int stk) {
            xf(m);
            int base = vcount();
            for (int i = 0; i <= stk; i++) {
                double t = Math.PI * i / stk;
                for (int j = 0; j <= seg; j++) {
                    double p = 2 * Math.PI * j / seg;
                    float x = (float) (Math.sin(t) * Math.cos(p));
                    float y = (float) (Math.cos(t));
                    float z = (float) (Math.sin(t) * Math.sin(p));
                    vert(x, y, z, x, y, z);
                }
            }
            for (int i = 0; i < stk; i++) {
                for (int j = 0; j < seg; j++) {
                    // a is ring i, column j, and d is one column over. Because a ring holds seg +
                    // 1 vertices, bb + 1 is ring i+1, column j and bb + 2 is ring i+1, column j+1.
                    // Example with seg 4 and a=base: d=base+1, c=base+5, bb+2=base+6.
                    int a = base + i * (seg + 1) + j;
                    int bb = a + seg;
                    int c = bb + 1;
                    int d = a + 1;
                    tri(a, d, c);
                    tri(d, bb + 2, c);
                }
            }

            return this;
        }

        /**
         * Cone frustum along +Y, from radius r0 at y=0 to r1 at y=hh. hh divides in slope, so it
         * is expected to be non-zero. Side vertices alternate bottom and top for each column.
         */
        Builder cyl(Matrix4f m, float r0, float r1, float hh, int seg, boolean caps) {
            xf(m);
            int base = vcount();
            float slope = (r0 - r1) / hh;
            for (int j = 0; j <= seg; j++) {
                double p = 2 * Math.PI * j / seg;
                float ca = (float) Math.cos(p);
                float sa = (float) Math.sin(p);
                // The side normal is (cos, slope, sin) scaled to unit length. Example r0=1,
                // r1=0.5, hh=1: slope 0.5, nl ≈ 1.118, ny ≈ 0.447, so the normal tilts upward as
                // the side narrows.
                float nl = (float) Math.sqrt(1 + slope * slope);
                float nx = ca / nl;
                float ny = slope / nl;
                float nz = sa / nl;
                vert(ca * r0, 0, sa * r0, nx, ny, nz);
                vert(ca * r1, hh, sa * r1, nx, ny, nz);
            }
            for (int j = 0; j < seg; j++) {
                // Each column takes two vertices: a is the bottom and a+1 the top, while a+2 and
                // a+3 are the next column's bottom and top.
                int a = base + j * 2;
                int bb = a + 1;
                int c = a + 2;
                tri(a, bb, c);
                tri(bb, a + 3, c);
            }
            // The caps get separate rings with axial normals, so they shade flat instead of
            // sharing the slanted side normals. The top and bottom use opposite vertex orders so
            // the two caps face opposite ways.
            if (caps) {
                int ctr = vert(0, hh, 0, 0, 1, 0);
                int ring = vcount();
                for (int j = 0; j <= seg; j++) {
                    double p = 2 * Math.PI * j / seg;
                    vert((float) Math.cos(p) * r1, hh, (float) Math.sin(p) * r1, 0, 1, 0);
                }
                for (int j = 0; j < seg; j++) {
                    int a = ring + j;
                    tri(ctr, a + 1, a);
                }
                int ctr2 = vert(0, 0, 0, 0, -1, 0);
                int ring2 = vcount();
                for (int j = 0; j <= seg; j++) {
                    double p = 2 * Math.PI * j / seg;
                    vert((float) Math.cos(p) * r0, 0, (float) Math.sin(p) * r0, 0, -1, 0);
                }
                for (int j = 0; j < seg; j++) {
                    int a = ring2 + j;
                    tri(ctr2, a, a + 1);
                }
            }
            return this;
        }

        /** Треугольная призма: основание w×d в y=0, гребень y=h по центру X. */
        Builder prism(Matrix4f m, float w, float d, float h) {
            xf(m);
            float hw = w / 2, hd = d / 2;
            // slope is the length of the slanted edge from (±hw,0) to (0,h), and (±h, hw)/slope is
            // perpendicular to it. Example w=2, h=1: hw=1, slope=√2, normal ≈ (±0.707, 0.707, 0).
            float slope = (float) Math.sqrt(hw * hw + h * h);
            float nx = h / slope, ny = hw / slope;
            quad(new float[]{-hw, 0, hd}, new float[]{0, h, hd},
                    new float[]{0, h, -hd}, new float[]{-hw, 0, -hd}, -nx, ny, 0);
            quad(new float[]{hw, 0, -hd}, new float[]{0, h, -hd},
                    new float[]{0, h, hd}, new float[]{hw, 0, hd}, nx, ny, 0);
            // The end triangles and the bottom get their own flat-normal vertices, so the prism
            // totals 4+4+3+3+4 = 18 vertices.
            int a = vert(-hw, 0, hd, 0, 0, 1), bq = vert(hw, 0, hd, 0, 0, 1), c = vert(0, h, hd, 0, 0, 1);
            tri(a, bq, c);
            int a2 = vert(hw, 0, -hd, 0, 0, -1), b2 = vert(-hw, 0, -hd, 0, 0, -1), c2 = vert(0, h, -hd, 0, 0, -1);
            tri(a2, b2, c2);
            quad(new float[]{-hw, 0, -hd}, new float[]{hw, 0, -hd}, new float[]{hw, 0, hd}, new float[]{-hw, 0, hd}, 0, -1, 0);
            return this;
        }

        /** Квад 1×1 с прямоугольником rc (x, y, w, h) атласа 2048×2048, mat 9. */
        Builder tquad(Matrix4f m, int[] rc, float em) {
            // Temporarily repurposes the attributes: r and g carry UV, b is 0, mat is 9 and em is
            // the argument. The previous r, g, b, mat and em are restored at the end, so the
            // surrounding state is unchanged.
            xf(m);
            float pr = r, pg = g, pb = b, pm = mat, pe = this.em;
            mat = 9.0F;
            this.em = em;
            // UV прямоугольника передаются через r,g
            float u0 = (rc[0] + 0.5F) / Atlas.SIZE, v0 = (rc[1] + 0.5F) / Atlas.SIZE;
            float u1 = (rc[0] + rc[2] - 0.5F) / Atlas.SIZE, v1 = (rc[1] + rc[3] - 0.5F) / Atlas.SIZE;
            color(u0, v1, 0);
            int a = vert(-0.5F, -0.5F, 0, 0, 0, 1);
            color(u1, v1, 0);
            int bq = vert(0.5F, -0.5F, 0, 0, 0, 1);
            color(u1, v0, 0);
            int c = vert(0.5F, 0.5F, 0, 0, 0, 1);
            color(u0, v0, 0);
            int d = vert(-0.5F, 0.5F, 0, 0, 0, 1);
            tri(a, bq, c);
            tri(a, c, d);
            r = pr;
            g = pg;
            b = pb;
            mat = pm;
            this.em = pe;
            return this;
        }

        /** Окно: квад w×h, UV углов в r,g, оттенок в b, mat 11. */
        Builder winQuad(Matrix4f m, float w, float h, float hue, float em) {
            // Works like tquad(): saves the state, writes corner coordinates 0..1 into r,g and
            // hue into b with mat 11, then restores r, g, b, mat and em.
            xf(m);
            float pr = r, pg = g, pb = b, pm = mat, pe = this.em;
            mat = 11.0F;
            this.em = em;
            color(0, 0, hue);
            int a = vert(-w / 2, -h / 2, 0, 0, 0, 1);
            color(1, 0, hue);
            int bq = vert(w / 2, -h / 2, 0, 0, 0, 1);
            color(1, 1, hue);
            int c = vert(w / 2, h / 2, 0, 0, 0, 1);
            color(0, 1, hue);
            int d = vert(-w / 2, h / 2, 0, 0, 0, 1);
            tri(a, bq, c);
            tri(a, c, d);
            r = pr;
            g = pg;
            b = pb;
            mat = pm;
            this.em = pe;
            return this;
        }

        /** Октаэдр: 8 граней, плоские нормали. */
        Builder octa(Matrix4f m) {
            // Vertices sit at ±1 on X and Z and at ±1.4 on Y. Each face's normal is the normalised
            // (B−A)×(C−A), and its three vertices are emitted fresh, giving 24 vertices and flat
            // shading.
            xf(m);
            float[][] pp = {{1, 0, 0}, {-1, 0, 0}, {0, 1.4F, 0}, {0, -1.4F, 0}, {0, 0, 1}, {0, 0, -1}};
            int[][] faces = {{0, 2, 4}, {4, 2, 1}, {1, 2, 5}, {5, 2, 0}, {4, 3, 0}, {1, 3, 4}, {5, 3, 1}, {0, 3, 5}};
            for (int[] f : faces) {
                Vector3f A = new Vector3f(pp[f[0]]), B = new Vector3f(pp[f[1]]), C = new Vector3f(pp[f[2]]);
                Vector3f n = new Vector3f(B).sub(A).cross(new Vector3f(C).sub(A)).normalize();
                int a = vert(A.x, A.y, A.z, n.x, n.y, n.z);
                int bq = vert(B.x, B.y, B.z, n.x, n.y, n.z);
                int c = vert(C.x, C.y, C.z, n.x, n.y, n.z);
                tri(a, bq, c);
            }
            return this;
        }

        /**
         * Uploads everything collected so far: the vertices, then idx, idx1 and idx2 back to back,
         * which is what turns c0 and c1 into prefix lengths. The builder's arrays are not cleared,
         * so a second build() uploads the same data again.
         */
        Mesh build() {
            Mesh me = new Mesh();
            me.vao = GL33C.glGenVertexArrays();
            GL33C.glBindVertexArray(me.vao);
            me.vbo = GL33C.glGenBuffers();
            GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, me.vbo);
            FloatBuffer vb = BufferUtils.createFloatBuffer(vn);
            vb.put(v, 0, vn).flip();
            GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vb, GL33C.GL_STATIC_DRAW);
            me.ebo = GL33C.glGenBuffers();
            // Binding the element buffer while the VAO is bound records it in the VAO, which
            // Mesh.draw() relies on.
            GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, me.ebo);
            IntBuffer ib = BufferUtils.createIntBuffer(in + in1 + in2);
            ib.put(idx, 0, in).put(idx1, 0, in1).put(idx2, 0, in2).flip();
            GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, ib, GL33C.GL_STATIC_DRAW);
            // Stride 44 = 11 floats × 4 bytes. Offsets 0, 12, 24, 36 and 40 are position, normal,
            // colour, em and mat, matching the locations bound in Shader.
            GL33C.glEnableVertexAttribArray(0);
            GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 44, 0L);
            GL33C.glEnableVertexAttribArray(1);
            GL33C.glVertexAttribPointer(1, 3, GL33C.GL_FLOAT, false, 44, 12L);
            GL33C.glEnableVertexAttribArray(2);
            GL33C.glVertexAttribPointer(2, 3, GL33C.GL_FLOAT, false, 44, 24L);
            GL33C.glEnableVertexAttribArray(3);
            GL33C.glVertexAttribPointer(3, 1, GL33C.GL_FLOAT, false, 44, 36L);
            GL33C.glEnableVertexAttribArray(4);
            GL33C.glVertexAttribPointer(4, 1, GL33C.GL_FLOAT, false, 44, 40L);
            me.count = in + in1 + in2;
            // Static totals that accumulate across every build() call.
            totalV += vn / 11;
            totalT += (in + in1 + in2) / 3;
            // The bounds are set only when a detail level was used. Otherwise c0 and c1 stay -1
            // and every lod draws all indices.
            if (in1 + in2 > 0) {
                me.c0 = in;
                me.c1 = in + in1;
            }
            // Unbinding keeps later GL_ELEMENT_ARRAY_BUFFER binds from changing this mesh's VAO.
            GL33C.glBindVertexArray(0);
            return me;
        }

    }
}
