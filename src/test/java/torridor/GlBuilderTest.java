/*
 * Gl.Builder geometry: vertex and index counts of the primitives, indices that stay inside the
 * vertices, triangles wound counter-clockwise from outside, and detail levels that build() turns
 * into the index prefixes c0/c1 drawn by lod. GL itself is Robolectric's no-op GLES30.
 */
package torridor;

import static org.junit.Assert.*;

import org.joml.Matrix4f;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlBuilderTest {
    static void counts(Gl.Builder b, int verts, int idx) {
        assertEquals(verts, b.vcount()); assertEquals(idx, b.in);
        for (int i = 0; i < b.in; i++) assertTrue(b.idx[i] < verts);
    }

    @Test public void primitiveCounts() {
        Matrix4f m = new Matrix4f();
        counts(new Gl.Builder().box(m), 24, 36);
        counts(new Gl.Builder().cyl(m, 1, .5f, 2, 8, false), 18, 48);
        counts(new Gl.Builder().cyl(m, 1, .5f, 2, 8, true), 38, 96);   // крышки: центр + кольцо из 9
        counts(new Gl.Builder().sphere(m, 8, 4), 45, 192);
    }

    /** every triangle turns counter-clockwise seen from outside: (b-a)×(c-a) points along a's normal */
    @Test public void trianglesFaceTheirNormals() {
        Matrix4f m = new Matrix4f();
        for (Gl.Builder b : new Gl.Builder[]{new Gl.Builder().box(m), new Gl.Builder().prism(m, 2, 3, 1),
                new Gl.Builder().cyl(m, 1, .5f, 2, 8, true), new Gl.Builder().sphere(m, 8, 4), new Gl.Builder().octa(m)})
            for (int t = 0; t < b.in; t += 3) {
                float[] v = b.v; int a = b.idx[t] * 11, p = b.idx[t + 1] * 11, c = b.idx[t + 2] * 11;
                float ux = v[p] - v[a], uy = v[p + 1] - v[a + 1], uz = v[p + 2] - v[a + 2];
                float wx = v[c] - v[a], wy = v[c + 1] - v[a + 1], wz = v[c + 2] - v[a + 2];
                float dot = (uy * wz - uz * wy) * v[a + 3] + (uz * wx - ux * wz) * v[a + 4] + (ux * wy - uy * wx) * v[a + 5];
                assertTrue("triangle " + t / 3 + " of " + b.vcount() + " vertices", dot >= 0);
            }
    }

    @Test public void detailBecomesLodRanges() {
        Matrix4f m = new Matrix4f();
        Gl.Builder b = new Gl.Builder().box(m);
        Gl.Mesh plain = b.build();
        assertEquals(36, plain.count); assertEquals(-1, plain.c0); assertEquals(-1, plain.c1);
        b.detail = 1; b.box(m);
        b.detail = 2; b.box(m).box(m);
        Gl.Mesh me = b.build();
        assertEquals(36, me.c0); assertEquals(72, me.c1); assertEquals(144, me.count);
        int[] drawn = new int[3];
        for (int lod = 0; lod < 3; lod++) { long t = Gl.Mesh.tris; me.lod = lod; me.draw(); drawn[lod] = (int) (Gl.Mesh.tris - t); }
        assertArrayEquals(new int[]{48, 24, 12}, drawn);
    }
}
