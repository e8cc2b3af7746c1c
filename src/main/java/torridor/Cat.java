/*
 * Builds a procedural cat as shared static meshes, moves each instance around a rectangular area,
 * and draws it by emitting mesh and matrix pairs. build() fills the five static meshes, and draw()
 * passes them straight to emit, so build() must have run first. wander() steers pos toward random
 * unblocked targets through World's blocking, collision and height queries, and records the
 * resulting speed. animate() turns that speed and its own timers into gait phase, crouch, blink
 * and head angles. draw() only reads this state, so it shows whatever the last wander and animate
 * calls left.
 */
package torridor;

import java.util.Random;
import java.util.function.BiConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class Cat {
    /**
     * Applied once in the root matrix, so every offset below is in unscaled mesh units and ends up
     * 1.35 times larger in the world.
     */
    static final float SCALE = 1.35f;
    /**
     * Shared by every instance; these stay null until build() runs.
     */
    static Gl.Mesh body, head, tail, legF, legB;

    static final float[] FUR   = {0.38f, 0.18f, 0.075f};
    static final float[] FUR_D = {0.24f, 0.11f, 0.045f};
    static final float[] CREAM = {0.78f, 0.64f, 0.46f};
    static final float[] WHITE = {0.90f, 0.87f, 0.80f};
    static final float[] BLACK = {0.030f, 0.025f, 0.020f};
    static final float[] EAR_IN = {0.62f, 0.47f, 0.34f};
    static final float[] NOSE = {0.22f, 0.12f, 0.10f};

    /**
     * Sets colour, material id and a zero em on the builder, then returns the same builder so a
     * shape call can follow.
     */
    private static Gl.Builder tint(Gl.Builder b, float[] c, int mat) { return b.color(c[0], c[1], c[2]).mat(mat).em(0f); }

    void build() {                                  // shared static meshes (built once)
        // All five meshes are assigned in the same pass, so checking body alone is enough to skip
        // rebuilding.
        if (body != null) return;

        // main body: rings lofted along z, shaded by normal
        {
            Gl.Builder b = new Gl.Builder();
            b.mat(2f).em(0f).xf(new Matrix4f());
            // The grid is SR+1 rings of AR+1 points, so the last column repeats angle 2π and
            // closes the seam.
            final int AR = 36, SR = 40;
            float[][][] g = new float[SR + 1][AR + 1][3];
            for (int i = 0; i <= SR; i++) {
                float t = (float) i / SR;
                // A sine profile is 0 at both ends and 1 in the middle; the 0.45 power blunts it.
                // At t=1, min(1, 1.02) gives sin(π)≈0.
                float radius = (float) Math.pow(Math.sin(Math.min(1f, t * 1.02f) * Math.PI), 0.45);
                float z = -0.39f + t * 0.80f;                  // back (-) → front (+)
                // Gaussian bumps: bulge peaks at t=0.20 and bely at t=0.75. At t=0.5, bulge is
                // about 0.045·e^-5.3 ≈ 0.0002, so rw ≈ 0.03 + 0.165 ≈ 0.195.
                float bulge = 0.045f * (float) Math.exp(-Math.pow((t - 0.20f) / 0.13f, 2));
                float bely  = 0.020f * (float) Math.exp(-Math.pow((t - 0.75f) / 0.12f, 2));
                // Ramps from 0 to 1 over the last 18% of rings. It lifts the centre quadratically
                // by up to 0.17 and narrows width by 35% and height by 20%.
                float neck  = Math.max(0f, (t - 0.82f) / 0.18f);
                float cy    = 0.33f + t * 0.03f + neck * neck * 0.17f;
                float rw = (0.030f + radius * 0.165f + bulge + bely) * (1f - 0.35f * neck);
                float rh = (0.030f + radius * 0.160f + bulge * 0.6f + bely * 1.5f) * (1f - 0.20f * neck);
                for (int a = 0; a <= AR; a++) {
                    double ang = 2 * Math.PI * a / AR;
                    float cx = (float) Math.cos(ang), sy = (float) Math.sin(ang);
                    // Only points below the ring centre are squashed.
                    float flat = sy < 0 ? 0.85f : 1f;         // flatter underside
                    g[i][a][0] = cx * rw;
                    g[i][a][1] = sy * rh * flat + cy;
                    g[i][a][2] = z;
                }
            }
            // Triangle indices below are offset from this count so they address the vertices added
            // here.
            int vbase = b.vcount();
            for (int i = 0; i <= SR; i++) for (int a = 0; a <= AR; a++) {
                float[] p = g[i][a];
                // Normals come from central differences. Ring neighbours are clamped at the ends,
                // and angular neighbours wrap modulo AR. At a=AR this picks columns 1 and AR-1,
                // the same pair as a=0, so the seam normals match.
                float[] pu = g[Math.min(SR, i + 1)][a];
                float[] pd = g[Math.max(0, i - 1)][a];
                float[] pa = g[i][(a + 1) % AR], pb = g[i][(a + AR - 1) % AR];
                Vector3f lon = new Vector3f(pu[0] - pd[0], pu[1] - pd[1], pu[2] - pd[2]);
                Vector3f lat = new Vector3f(pa[0] - pb[0], pa[1] - pb[1], pa[2] - pb[2]);
                Vector3f n = lat.cross(lon, new Vector3f());
                // Fallback for a zero cross product, before normalize would divide by zero.
                if (n.lengthSquared() < 1e-12f) n.set(0, 0, i == 0 ? -1 : 1);
                n.normalize();
                if (i == 0) n.set(0, 0, -1f);              // rump cap
                if (i == SR) n.set(0, 0.3f, 1f).normalize(); // front cap

                float t = (float) i / SR;
                // For a straight-down normal (n.y=-1), (1-0.15)·1.6 = 1.36, which clamps to 1,
                // fully cream.
                float belly = Math.max(0f, -n.y - 0.15f) * 1.6f;                       // underside → cream
                if (t > 0.62f) belly += Math.max(0f, n.z * 0.9f - 0.25f) * Math.max(0f, -n.y + 0.40f); // chest
                float dark = Math.max(0f, n.y - 0.55f) * 1.4f;                         // top → darker
                belly = Math.min(1f, belly); dark = Math.min(1f, dark);
                // Scaling dark by 1-belly keeps belly+dark ≤ 1, so the FUR weight in the blend
                // below never goes negative.
                dark *= 1 - belly;
                float[] c = new float[3];
                for (int k = 0; k < 3; k++) c[k] = FUR[k] * (1 - belly - dark) + CREAM[k] * belly + FUR_D[k] * dark;
                b.color(c[0], c[1], c[2]);
                b.vert(p[0], p[1], p[2], n.x, n.y, n.z);
            }
            for (int i = 0; i < SR; i++) for (int a = 0; a < AR; a++) {
                // Row stride is AR+1 because of the duplicated seam column. Each cell becomes two
                // triangles.
                int q = vbase + i * (AR + 1) + a;
                b.tri(q, q + (AR + 1), q + 1);
                b.tri(q + 1, q + (AR + 1), q + (AR + 1) + 1);
            }
            body = b.build();
        }

        // head + face layers share head-local space; they nod with the head
        {
            // Coordinates here are relative to the head pivot that draw() places at the neck, so
            // every part turns with headYaw and headPitch.
            Gl.Builder b = new Gl.Builder();
            // cranium
            tint(b, FUR, 2).sphere(new Matrix4f().translate(0f, 0.050f, 0.060f).scale(0.135f, 0.115f, 0.125f), 28, 20);
            // cheeks
            for (int s = -1; s <= 1; s += 2)
                tint(b, FUR, 2).sphere(new Matrix4f().translate(0.065f * s, -0.005f, 0.115f).scale(0.075f, 0.070f, 0.070f), 18, 12);
            // muzzle, chin
            tint(b, CREAM, 2).sphere(new Matrix4f().translate(0f, -0.015f, 0.155f).scale(0.075f, 0.055f, 0.070f), 20, 14);
            tint(b, WHITE, 2).sphere(new Matrix4f().translate(0f, -0.060f, 0.140f).scale(0.055f, 0.035f, 0.050f), 16, 10);
            // light patches above the eyes
            for (int s = -1; s <= 1; s += 2)
                tint(b, CREAM, 2).sphere(new Matrix4f().translate(0.052f * s, 0.092f, 0.158f).scale(0.022f, 0.008f, 0.012f), 12, 8);
            tint(b, FUR_D, 2).sphere(new Matrix4f().translate(0f, 0.060f, 0.180f).scale(0.022f, 0.050f, 0.030f), 12, 8); // nose bridge
            // nose + line
            tint(b, NOSE, 4).sphere(new Matrix4f().translate(0f, 0.023f, 0.222f).scale(0.024f, 0.016f, 0.014f), 14, 10);
            tint(b, BLACK, 4).box(new Matrix4f().translate(0f, -0.003f, 0.218f).scale(0.004f, 0.025f, 0.004f));
            // mouth
            for (int s = -1; s <= 1; s += 2) {
                tint(b, BLACK, 2).sphere(new Matrix4f().translate(0.030f * s, -0.020f, 0.200f).scale(0.022f, 0.012f, 0.014f), 12, 8);
                tint(b, BLACK, 2).box(new Matrix4f().translate(0.024f * s, -0.033f, 0.198f).rotateZ(0.5f * s).scale(0.035f, 0.005f, 0.006f));
            }
            // s = -1 then +1 mirrors each feature across x.
            for (int s = -1; s <= 1; s += 2) {
                // eyes: dark socket, iris, pupil
                Matrix4f et = new Matrix4f().translate(0.054f * s, 0.058f, 0.165f)
                    .rotateY(0.30f * s);
                // Each shape copies et, because JOML matrix methods change the receiver in place;
                // reusing et directly would pile the transforms up.
                tint(b, BLACK, 2).sphere(new Matrix4f(et).scale(0.036f, 0.029f, 0.024f), 16, 12);
                tint(b, new float[]{0.42f, 0.27f, 0.10f}, 4).sphere(new Matrix4f(et).translate(0, 0, 0.008f).scale(0.030f, 0.024f, 0.020f), 16, 12);
                tint(b, BLACK, 4).sphere(new Matrix4f(et).translate(0, 0, 0.016f).scale(0.014f, 0.018f, 0.013f), 12, 10);
                tint(b, BLACK, 2).box(new Matrix4f().translate(s * 0.030f, 0.03f, 0.190f)
                    .rotateZ(-0.35f * s).rotateY(0.30f * s).scale(0.007f, 0.045f, 0.006f)); // marking beside the eye
                tint(b, BLACK, 2).box(new Matrix4f().translate(s * 0.022f, 0.120f, 0.155f)
                    .rotateX(-0.5f).rotateZ(0.12f * s).scale(0.006f, 0.050f, 0.005f)); // forehead stripe

                // ear: outer shell, darker lining, pale inside; local +Y is its length
                Matrix4f ear = new Matrix4f().translate(0.075f * s, 0.130f, 0.030f)
                    .rotateZ(0.28f * -s).rotateX(-0.12f);
                // Scaling local z by 0.42 flattens the ear shells into a thin cone front to back.
                tint(b, BLACK, 2).cyl(new Matrix4f(ear).scale(1, 1, 0.42f), 0.055f, 0.012f, 0.21f, 14, true);
                tint(b, FUR_D, 2).cyl(new Matrix4f(ear).translate(0, 0, 0.006f).scale(1, 1, 0.42f), 0.052f, 0.010f, 0.12f, 14, false);
                tint(b, EAR_IN, 2).cyl(new Matrix4f(ear).translate(0, 0.01f, 0.012f).scale(1, 1, 0.25f), 0.042f, 0.008f, 0.17f, 12, true);

                // tuft on the ear tip
                Matrix4f tuft = new Matrix4f(ear).translate(0f, 0.2f, 0f).rotateZ(0.55f * -s);
                tint(b, BLACK, 2).cyl(tuft, 0.012f, 0.002f, 0.1f, 6, false);
                tint(b, BLACK, 2).cyl(new Matrix4f(tuft).translate(0, 0.05f, 0f).rotateZ(-s * 0.5f), 0.007f, 0.001f, 0.06f, 6, false);

                // whiskers fanning out to each side
                for (int l = 0; l < 4; l++) {
                    // Four whiskers per side, each 0.006 lower and rotated further outward than
                    // the one above.
                    tint(b, WHITE, 0).cyl(new Matrix4f().translate(0.040f * s, -0.018f - l * 0.006f, 0.195f)
                        .rotateY(s * (0.15f + l * 0.12f))
                        .rotateZ(s * (1.45f + l * 0.07f)), 0.0015f, 0.0006f, 0.160f, 4, false);
                }
            }
            head = b.build();
        }
        // front leg with cream paw
        {
            Gl.Builder b = new Gl.Builder();
            // The leg hangs 0.30 below the origin, so the rotateX applied in draw() swings it
            // about the hip or shoulder.
            tint(b, FUR, 2).cyl(new Matrix4f().translate(0, -0.30f, 0), 0.042f, 0.055f, 0.30f, 12, false);
            tint(b, CREAM, 2).sphere(new Matrix4f().translate(0, -0.30f, 0.025f).scale(0.048f, 0.030f, 0.062f), 14, 10);
            legF = b.build();
        }
        // back leg with cream paw
        {
            Gl.Builder b = new Gl.Builder();
            tint(b, FUR, 2).cyl(new Matrix4f().translate(0, -0.27f, -0.020f).rotateX(0.12f), 0.040f, 0.060f, 0.28f, 12, false);
            tint(b, CREAM, 2).sphere(new Matrix4f().translate(0, -0.275f, 0.020f).scale(0.048f, 0.030f, 0.065f), 14, 10);
            legB = b.build();
        }
        // tail
        {
            Gl.Builder b = new Gl.Builder();
            // The tail rises from the origin along local +Y; draw() tips it back with
            // rotateX(-2.2).
            tint(b, FUR, 2).cyl(new Matrix4f(), 0.035f, 0.028f, 0.20f, 10, false);
            tint(b, FUR_D, 2).sphere(new Matrix4f().translate(0, 0.20f, 0).scale(0.030f, 0.040f, 0.030f), 10, 8);
            tail = b.build();
        }
    }

    // ---- behavior state ----
    boolean inside;
    final Vector3f pos = new Vector3f(), vel = new Vector3f(), target = new Vector3f();
    /**
     * Read as {minX, minZ, maxX, maxZ} when picking targets; must be set before wander() needs a
     * new target.
     */
    float[] area;
    /**
     * blink counts down and the eye closes while it is negative. The first blink comes after 3
     * seconds.
     */
    float yaw, phase, speed, idle, petT, headYaw, headPitch, blink = 3f, tailT;
    float jumpY, jumpV, stepAcc;
    boolean onGround = true;
    float crouch, waitT;
    boolean hasTarget;

    void wander(float dt, World w, Random rnd, Vector3f player, BiConsumer<Float,Float> onStep) {
        petT -= dt;
        // Uses the player's own y, so this compares horizontal distance only.
        boolean friendly = player != null && player.distance(pos.x, player.y, pos.z) < 2.2f;
        // The cat only steers while it has a target, is not being petted, and is not in a wait
        // with the player close by.
        if (hasTarget && !(petT > 0) && !(friendly && waitT > 0)) {
            Vector3f dir = new Vector3f(target).sub(pos); dir.y = 0;
            float dd = dir.length();
            // Arriving within 0.5 units ends the trip and starts a wait of 4 to 13 seconds.
            if (dd < 0.5f) { hasTarget = false; waitT = 4f + rnd.nextFloat() * 9f; }
            else {
                dir.div(dd); // dir = unit
                Vector3f want = dir.mul(1.25f);
                // Velocity eases toward 1.25 units/s; the blend factor is clamped so a long frame
                // cannot overshoot.
                vel.lerp(want, Math.min(1f, dt * 3f));
            }
        } else {
            waitT -= dt;
            // Damping; any dt of 1/6 s or more stops the cat at once.
            vel.mul(Math.max(0f, 1f - dt * 6f));
            if (waitT <= 0 && petT <= 0) {
                // Up to 20 random points are tried. If every one is blocked there is no target,
                // and since waitT stays ≤ 0, the search repeats next frame.
                for (int attempt = 0; attempt < 20; attempt++) {
                    float x = area[0] + rnd.nextFloat() * (area[2] - area[0]);
                    float z = area[1] + rnd.nextFloat() * (area[3] - area[1]);
                    if (!w.blocked(x, z, 0.6f)) { target.set(x, 0, z); hasTarget = true; break; }
                }
            }
        }
        Vector3f old = new Vector3f(pos);
        pos.add(new Vector3f(vel).mul(dt));
        w.collide(pos, 0.30f, inside);
        // Measured after collision, so speed and stuck detection reflect where the cat actually
        // ended up.
        float moved = old.distance(pos);
        speed = moved / Math.max(dt, 1e-4f);
        // If collision allowed less than 30% of the intended move, the cat is treated as stuck: it
        // drops the target and waits 1 s.
        if (hasTarget && moved < vel.length() * dt * 0.3f) { hasTarget = false; waitT = 1f; }
        if (vel.length() > 0.2f) {
            float want = (float) Math.atan2(vel.x, vel.z);
            // Wrapping into [-π, π] makes the turn take the short way. With yaw 3.0 and want -3.0,
            // dyaw goes from -6.0 to about +0.28.
            float dyaw = want - yaw;
            while (dyaw > Math.PI) dyaw -= 2 * Math.PI;
            while (dyaw < -Math.PI) dyaw += 2 * Math.PI;
            yaw += dyaw * Math.min(1f, dt * 6f);
        }
        pos.y = inside ? 0f : World.height(pos.x, pos.z);
        // Fires onStep every 0.22 units moved outdoors. The counter resets to 0, so any overshoot
        // is discarded.
        if (!inside && moved > 0) { stepAcc += moved; if (stepAcc > 0.22f) { stepAcc = 0f; onStep.accept(pos.x, pos.z); } }
    }

    void animate(float dt, float time, Vector3f lookAt) {
        // Gait phase advances at 3 rad/s when still, plus 3.1 for each unit of speed.
        phase += dt * (3.0f + 3.1f * speed);
        // Idle time only builds while still and on the ground. After 2.5 s the crouch target
        // switches to 1.
        idle = (speed < 0.05f && onGround) ? idle + dt : 0f;
        float crouchT = idle > 2.5f ? 1f : 0f;
        // Exponential approach, so crouching and standing take roughly the same smooth time.
        crouch += (crouchT - crouch) * Math.min(1f, dt * 2.5f); // smooth settle/stand
        // blink
        blink -= dt;
        // The eye stays closed while blink is between 0 and -0.12, about 0.12 s; the next blink
        // then comes 2 to 6 s later.
        if (blink < -0.12f) blink = 2f + (float) Math.random() * 4f;
        tailT += dt;
        // head turns toward lookAt
        float ty = 0, tp = 0;
        if (lookAt != null) {
            float want = (float) Math.atan2(lookAt.x - pos.x, lookAt.z - pos.z) - yaw;
            while (want > Math.PI) want -= 2 * Math.PI;
            while (want < -Math.PI) want += 2 * Math.PI;
            // The head only follows targets within 1.6 rad of facing and turns at most ±0.8.
            // Otherwise ty stays 0 and the head eases back forward.
            if (Math.abs(want) < 1.6f) ty = Math.max(-0.8f, Math.min(0.8f, want));
            tp = -0.10f;
        }
        headYaw   += (ty - headYaw) * Math.min(1f, dt * 3f);
        headPitch += (tp - headPitch) * Math.min(1f, dt * 3f);
    }

    /** Draws via emit: (mesh, model). */
    void draw(BiConsumer<Gl.Mesh, Matrix4f> emit, float time) {
        // Normalised gait strength: speed 3.2 gives 1, capped at 1.6. It scales bob, head nod and
        // leg swing.
        float sp = Math.min(speed / 3.2f, 1.6f);
        float bob = (float) Math.abs(Math.sin(phase)) * 0.025f * sp;
        // idle breathing
        float breathe = 1f + (float) Math.sin(time * 2.2) * 0.012f;
        Matrix4f root = new Matrix4f().translate(pos.x, pos.y + jumpY, pos.z).rotateY(yaw).scale(SCALE);
        float rb = 0.12f * crouch, hn = 0.02f * crouch;
        // A crouch lowers the body by 0.12, jumpV pitches it, and breathing scales only its
        // height.
        Matrix4f bm = new Matrix4f(root).translate(0, bob - rb, 0).rotateX(jumpV * -0.03f).scale(1, breathe, 1);
        emit.accept(body, bm);
        // Built from bm, so the head inherits bob, crouch drop and breathing. hn moves it down and
        // forward as the cat crouches.
        Matrix4f hm = new Matrix4f(bm).translate(0, 0.50f - hn, 0.31f + hn).rotateY(headYaw)
            .rotateX(headPitch + (float) Math.sin(phase * 2f) * 0.03f * sp);
        // Squashes the whole head slightly while the eye is closed.
        if (blink < 0) hm.scale(1, 0.97f, 1);
        emit.accept(head, hm);
        float ss = Math.min(sp, 1.2f) * 0.55f;
        // Each row is x, y, z and a phase offset. Front-left pairs with back-right at 0, and the
        // other two at π, so diagonal legs swing together.
        float[][] legs = {{-0.085f,0.32f, 0.20f, 0f}, {0.085f,0.32f, 0.20f, (float)Math.PI},
                          {-0.105f,0.30f,-0.22f, (float)Math.PI}, {0.105f,0.30f,-0.22f, 0f}};
        for (int i = 0; i < 4; i++) {
            float s = (float) Math.sin(phase + legs[i][3]) * ss;
            boolean front = i < 2;
            Matrix4f lm = new Matrix4f(root).translate(legs[i][0], legs[i][1] + bob - rb, legs[i][2]);
            // In the air the legs take fixed poses instead of swinging.
            if (!onGround) s = front ? -0.5f : 0.6f;
            // Crouching folds the front legs by -1.15 rad and the back legs by +1.2 rad, in
            // opposite directions.
            lm.rotateX(s + (front ? -crouch * 1.15f : crouch * 1.2f));
            if (front && crouch > 0.01f) lm.translate(0, hn, 0);
            emit.accept(front ? legF : legB, lm);
        }
        // tail
        float wag = (float) Math.sin(tailT * (speed > 0.1f ? 9f : 2.2f)) * (speed > 0.1f ? 0.25f : 0.35f);
        // The tail starts at the rump, tilted back 2.2 rad. Crouching lowers its base and lifts it
        // by 0.5 rad, and wag swings it sideways, faster and narrower while moving.
        Matrix4f tm = new Matrix4f(root).translate(0, bob + 0.40f - 0.13f * crouch, -0.33f).rotateX(-2.2f + crouch * 0.5f).rotateZ(wag);
        emit.accept(tail, tm);
    }
}
