/*
 * Builds every non-player figure and car: meshes from Gl.Builder, their walking routes, and their
 * per-frame motion, drawing and collision. build(World) must run first, because it fills the mesh
 * fields and the people, cars, plushes and rocks lists that update, draw and collide read. Routes
 * are lists of 2D {x, z} points. A walker holds a fractional index s into its route and moves
 * between neighbouring points. Each frame, update moves figures, turns them smoothly, starts
 * speech and slows cars for the camera and for the car ahead. draw sends (mesh, matrix) pairs to a
 * consumer, and collide pushes a position out of each figure in turn.
 */
package torridor;

import java.util.ArrayList;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** NPCs: pedestrians, seated grannies, plushes, rock characters and cars, with their paths and meshes. */
final class Npc {
  Gl.Mesh babushka, kidLeg;
  Gl.Mesh leg;
  Gl.Mesh[] bodies, arms, kidBodies, kidArms, carMeshes;
  /**
   * Four slots indexed by the idx of drawCharacter. Slots 0, 1 and 3 share one arm mesh for both
   * sides. Slot 2 gets a striped left arm and a plain right arm.
   */
  Gl.Mesh[] pcBody = new Gl.Mesh[4],
      pcArmL = new Gl.Mesh[4],
      pcArmR = new Gl.Mesh[4],
      pcLeg = new Gl.Mesh[4];
  /**
   * Built at the origin so that drawCharacter can place and tilt it live from the browT value.
   */
  Gl.Mesh brow;
  Gl.Mesh plushBody, plushArm, plushLeg;
  final ArrayList<Person> people = new ArrayList<>();
  final ArrayList<Car> cars = new ArrayList<>();
  final ArrayList<Plush> plushes = new ArrayList<>();
  final ArrayList<Rock> rocks = new ArrayList<>();
  /**
   * Fixed seed, so start offsets, speeds, directions and line choices repeat from run to run when
   * calls come in the same order.
   */
  final Random rnd = new Random(7);
  /**
   * Optional callback, run only when a rock starts staring and its cooldown has run out. When null
   * it is skipped.
   */
  Runnable eyebrow;

  /**
   * Pool that update picks from uniformly for walking and seated people near the camera.
   */
  static final String[] PHRASES = {
    "Привет, сосед!", "Шлёпу не видел? Опять гуляет",
    "В «Подтёрочке» пряники по акции!", "Покорми Шлёпу, он голодный",
    "Холодно-то как, −14...", "Опять дворник не почистил", "С наступающим!",
    "Ты из какого подъезда?", "Мандарины уже купил?", "Не бегай по дороге!",
    "Видел, какой Шлёпа большой?", "Фиолетовые окна — это вайб", "Жигули опять не завелись",
    "А шаурма у ларька свежая?", "Внучок, иди домой!", "Сфоткаю для ВайбТока!",
    "На катке в парке сегодня красиво", "Ёлку на площади уже видел?"};

  /**
   * Separate pool used only for plushes.
   */
  static final String[] PLUSH = {
    "Привет-привет!", "Обнимашки?", "Какой красивый снег!",
    "Я Плюшик, я добрый", "С наступающим!", "Люблю фиолетовые окна", "Шлёпа мой друг"};

  /**
   * Default skin. person picks this or a darker fixed tone with a seeded coin flip.
   */
  static final float[] SKIN = {0.78f, 0.55f, 0.42f};
  static final float[] ROCK_SKIN = {0.55f, 0.33f, 0.22f};
  /**
   * One car mesh is built per entry, and Car.look indexes this array. World.car reads the values.
   */
  static final int[] CAR_COLORS = {15526108, 9312794, 2311806, 5122915, 13743738, 2910778, 12105912, 1776411};

  /**
   * Leg hanging down from a hip pivot at the origin. It is a cylinder from y = -0.78 to 0 plus a
   * foot box pushed forward in z. scale(s) comes before translate, so the offsets are multiplied
   * by s. With s = 0.95 the foot sits near y = -0.72.
   */
  private Gl.Mesh legOf(float[] skin, float[] t, float s) {
    Gl.Builder b = new Gl.Builder();
    b.color(skin[0], skin[1], skin[2]).mat(5).em(0)
        .cyl(new Matrix4f().scale(s).translate(0, -0.78f, 0f), 0.075f, 0.095f, 0.78f, 12, true);
    b.color(t[0], t[1], t[2]).mat(4)
        .box(new Matrix4f().scale(s).translate(0, -0.76f, 0.05f).scale(0.13f, 0.08f, 0.27f));
    return b.build();
  }

  /**
   * Arm hanging from a shoulder pivot at the origin. martial widens the cylinder, enlarges the
   * shoulder ball and adds a bicep sphere. stripe adds a dark band of boxes. The sleeve colour is
   * used only for the end sphere at y = -0.68.
   */
  private Gl.Mesh armOf(float[] skin, float[] sleeve, float s, boolean martial, boolean stripe) {
    Gl.Builder b = new Gl.Builder();
    Matrix4f m = new Matrix4f().scale(s);
    float handR = martial ? 0.09f : 0.05f, shoulderR = martial ? 0.075f : 0.065f;
    b.em(0).color(skin[0], skin[1], skin[2]).mat(martial ? 2 : 5)
        .cyl(new Matrix4f(m).translate(0, -0.64f, 0), handR * 0.85f, shoulderR * 1.2f, 0.64f, 14, false);
    b.sphere(new Matrix4f(m).scale(martial ? 0.10f : 0.07f), 12, 8);
    if (martial) b.sphere(new Matrix4f(m).translate(0, -0.18f, 0.03f).scale(0.1f, 0.14f, 0.1f), 12, 8);
    if (stripe) {
      b.color(0.08f, 0.06f, 0.06f).mat(2);
      // Each box steps 0.05 lower and turns 0.9 rad further about Y before moving out 0.085, so
      // the six boxes wind around the arm surface.
      for (int i = 0; i < 6; i++) {
        Matrix4f st = new Matrix4f(m);
        b.box(st.translate(0, -0.05f - i * 0.05f, 0).rotateY(i * 0.9f).translate(0.085f, 0, 0)
            .scale(0.02f, 0.025f, 0.05f));
      }
    }
    b.color(sleeve[0], sleeve[1], sleeve[2]).mat(2)
        .sphere(new Matrix4f(m).translate(0, -0.68f, 0.01f).scale(0.05f, 0.065f, 0.045f), 10, 8);
    return b.build();
  }

  /**
   * Body for slot 2, with the same torso layout as person() but a fixed palette and wider
   * shoulders. Only one brow is built in, at x = -0.037. drawCharacter draws the other one at
   * +0.037 so it can rise.
   */
  private Gl.Mesh rockBody() {
    Gl.Builder b = new Gl.Builder();
    float[] skin = ROCK_SKIN;
    b.em(0).color(0.95f, 0.95f, 0.93f).mat(5);
    b.cyl(new Matrix4f().translate(0, 0.78f, 0).scale(1f, 1f, 0.7f), 0.24f, 0.24f, 0.3f, 18, true);
    b.cyl(new Matrix4f().translate(0, 1.05f, 0).scale(1f, 1f, 0.68f), 0.25f, 0.33f, 0.36f, 18, true);
    b.color(skin[0], skin[1], skin[2]).mat(2)
        .sphere(new Matrix4f().translate(0, 1.43f, 0).scale(0.36f, 0.12f, 0.20f), 18, 10);
    b.sphere(new Matrix4f().translate(0, 1.36f, 0.09f).scale(0.24f, 0.1f, 0.12f), 14, 10);
    b.color(0.95f, 0.95f, 0.93f).mat(5);
    // Two slanted boxes, one at x = -0.13 and one at +0.13, tilted in opposite directions by s *
    // 0.15.
    for (int s = -1; s <= 1; s += 2) {
      Matrix4f sl = new Matrix4f();
      b.box(sl.translate(s * 0.13f, 1.4f, 0).rotateZ(s * 0.15f).scale(0.06f, 0.16f, 0.36f));
    }
    b.color(skin[0], skin[1], skin[2]).mat(2)
        .cyl(new Matrix4f().translate(0, 1.48f, 0), 0.085f, 0.075f, 0.12f, 12, false);
    b.color(skin[0] * 1.05f, skin[1] * 1.05f, skin[2] * 1.05f).mat(4)
        .sphere(new Matrix4f().translate(0, 1.68f, 0.005f).scale(0.100f, 0.124f, 0.112f), 22, 16);
    b.color(skin[0], skin[1], skin[2]).mat(2)
        .sphere(new Matrix4f().translate(0, 1.60f, 0.030f).scale(0.09f, 0.06f, 0.09f), 14, 10);
    b.sphere(new Matrix4f().translate(0, 1.665f, 0.105f).scale(0.022f, 0.03f, 0.022f), 8, 6);
    for (int s = -1; s <= 1; s += 2)
      b.sphere(new Matrix4f().translate(s * 0.10f, 1.67f, 0f).scale(0.016f, 0.03f, 0.022f), 8, 6);
    b.color(0.05f, 0.03f, 0.02f).mat(4);
    for (int s = -1; s <= 1; s += 2)
      b.sphere(new Matrix4f().translate(s * 0.037f, 1.69f, 0.096f).scale(0.012f, 0.008f, 0.006f), 6, 4);
    b.color(0.08f, 0.05f, 0.04f).mat(2)
        .box(new Matrix4f().translate(-0.037f, 1.712f, 0.100f).rotateZ(0.12f).scale(0.035f, 0.008f, 0.008f));
    b.color(0.3f, 0.15f, 0.12f).mat(2)
        .box(new Matrix4f().translate(0, 1.615f, 0.105f).scale(0.04f, 0.006f, 0.006f));
    return b.build();
  }

  /**
   * Fills the four character slots. The scales passed here (0.95 for slot 1, 1.02 for the slot 2
   * leg) must match the s used in drawCharacter, or the limbs would miss the body's hips and
   * shoulders.
   */
  private void buildCharacters() {
    pcBody[0] = person(new float[] {0.32f, 0.12f, 0.55f}, new float[] {0.9f, 0.9f, 0.95f}, 1, 1.0f, 11);
    pcArmL[0] = pcArmR[0] = armMesh(new float[] {0.32f, 0.12f, 0.55f}, 1.00f);
    pcLeg[0] = legOf(new float[] {0.08f, 0.10f, 0.18f}, new float[] {0.9f, 0.9f, 0.9f}, 1.00f);
    pcBody[1] = person(new float[] {0.85f, 0.35f, 0.55f}, new float[] {0.95f, 0.95f, 0.95f}, 2, 0.95f, 12);
    pcArmL[1] = pcArmR[1] = armMesh(new float[] {0.85f, 0.35f, 0.55f}, 0.95f);
    pcLeg[1] = legOf(new float[] {0.95f, 0.92f, 0.90f}, new float[] {0.4f, 0.25f, 0.20f}, 0.95f);
    pcBody[2] = rockBody();
    pcArmL[2] = armOf(ROCK_SKIN, ROCK_SKIN, 1.00f, true, true);
    pcArmR[2] = armOf(ROCK_SKIN, ROCK_SKIN, 1.00f, true, false);
    pcLeg[2] = legOf(new float[] {0.14f, 0.14f, 0.16f}, new float[] {0.10f, 0.10f, 0.10f}, 1.02f);
    pcBody[3] = person(new float[] {0.06f, 0.06f, 0.08f}, new float[] {0.06f, 0.06f, 0.08f}, 1, 1.0f, 14);
    pcArmL[3] = pcArmR[3] = armMesh(new float[] {0.06f, 0.06f, 0.08f}, 1.00f);
    pcLeg[3] = legOf(new float[] {0.06f, 0.06f, 0.08f}, new float[] {0.95f, 0.95f, 0.95f}, 1.00f);
    // Its own builder, so the brow becomes a separate mesh that can move independently of
    // pcBody[2].
    Gl.Builder b = new Gl.Builder();
    b.color(0.08f, 0.05f, 0.04f).mat(2).em(0).box(new Matrix4f().scale(0.036f, 0.009f, 0.009f));
    brow = b.build();
  }

  /**
   * Walk cycle scaled by walk = min(1, spd / 2). For example, spd 1 gives half the bob and swing,
   * spd 2 or more gives the full cycle, and 0 stands still. Arms swing against the legs at 0.6 of
   * the leg angle.
   */
  void drawPlushAt(BiConsumer<Gl.Mesh, Matrix4f> r, Vector3f pos, float yaw, float phase, float spd) {
    Matrix4f m = new Matrix4f().translate(pos.x, pos.y, pos.z).rotateY(yaw);
    float walk = Math.min(1f, spd / 2.0f);
    float bob = (float) Math.abs(Math.sin(phase)) * 0.05f * walk;
    r.accept(plushBody, new Matrix4f(m).translate(0, bob, 0)
        .rotateZ((float) Math.sin(phase) * 0.04f * walk));
    for (int sd = -1; sd <= 1; sd += 2) {
      // The PI offset puts the right limb half a cycle behind the left one, so the legs alternate.
      float sw = (float) Math.sin(phase + (sd > 0 ? Math.PI : 0)) * 0.45f * walk;
      r.accept(plushLeg, new Matrix4f(m).translate(0.32f * sd, 0.62f + bob, 0).rotateX(sw));
      r.accept(plushArm, new Matrix4f(m).translate(0.72f * sd, 1.85f + bob, 0)
          .rotateZ(sd * 0.25f).rotateX(-sw * 0.6f));
    }
  }

  /**
   * Draws slot idx at pos. The meshes already have their scale built in, so s only moves the hips
   * and shoulders. brow runs from 0 to 1 and raises the live brow by up to 0.022 while tilting it
   * a further -0.25 rad. Speed is scaled by 2.5 here, against 2.0 for plushes.
   */
  void drawCharacter(BiConsumer<Gl.Mesh, Matrix4f> r, int idx, Vector3f pos, float yaw, float phase,
      float spd, float brow) {
    Matrix4f m = new Matrix4f().translate(pos.x, pos.y, pos.z).rotateY(yaw);
    float s = 1.0f, walk = Math.min(1f, spd / 2.5f);
    float bob = (float) Math.abs(Math.sin(phase)) * 0.035f * walk;
    if (idx == 1) s = 0.95f;
    else if (idx == 2) s = 1.02f;
    r.accept(pcBody[idx], new Matrix4f(m).translate(0, bob, 0));
    for (int sd = -1; sd <= 1; sd += 2) {
      float sw = (float) Math.sin(phase + (sd > 0 ? Math.PI : 0)) * 0.55f * walk;
      r.accept(pcLeg[idx], new Matrix4f(m).translate(0.10f * sd * s, 0.80f * s + bob, 0).rotateX(sw));
      // The rock body's shoulders are wider, so slot 2 uses a fixed 0.33 in place of 0.25 * s.
      float armX = idx == 2 ? 0.33f : 0.25f * s;
      r.accept(sd < 0 ? pcArmL[idx] : pcArmR[idx], new Matrix4f(m)
          .translate(armX * sd, 1.43f * s + bob, 0)
          .rotateZ(sd * (idx == 2 ? 0.18f : 0.08f))
          .rotateX(-sw * 0.8f));
    }
    // Only slot 2 has a live brow. It mirrors the fixed brow that rockBody places at x = -0.037.
    if (idx == 2)
      r.accept(this.brow, new Matrix4f(m)
          .translate(0.037f, 1.712f + bob + 0.022f * brow, 0.101f)
          .rotateZ(-0.10f - 0.25f * brow));
  }

  /**
   * The meshes come first, then the routes. Each entry in paths becomes one walker, so adding an
   * entry adds a person. Seated figures come from every third bench, then two cars per block, then
   * the plushes and rocks.
   */
  void build(World w) {
    float[][] bodies = {
        {0.12f, 0.12f, 0.14f}, {0.35f, 0.08f, 0.10f}, {0.10f, 0.18f, 0.35f},
        {0.28f, 0.22f, 0.15f}, {0.45f, 0.30f, 0.55f}, {0.10f, 0.30f, 0.20f}
    };
    float[][] sleeves = {
        {0.25f, 0.18f, 0.12f}, {0.8f, 0.2f, 0.4f}, {0.15f, 0.15f, 0.15f},
        {0.9f, 0.85f, 0.8f}, {0.5f, 0.2f, 0.9f}, {0.2f, 0.4f, 0.8f}
    };
    // Six adult looks. Headwear kind i % 3 gives each kind twice, and seed i varies skin and
    // collar.
    this.bodies = new Gl.Mesh[6];
    arms = new Gl.Mesh[6];
    for (int i = 0; i < 6; i++) {
      this.bodies[i] = person(bodies[i], sleeves[i], i % 3, 1.0f, i);
      arms[i] = armMesh(bodies[i], 1.0f);
    }
    float[] kr = {0.9f, 0.3f, 0.2f}, kb = {0.2f, 0.5f, 0.9f};
    // Kid bodies, arms and legs all use scale 0.62, and draw uses the same factor for hip and
    // shoulder offsets.
    kidBodies = new Gl.Mesh[] { person(kr, new float[] {0.95f, 0.85f, 0.1f}, 1, 0.62f, 1),
        person(kb, new float[] {0.9f, 0.2f, 0.3f}, 1, 0.62f, 2) };
    kidArms = new Gl.Mesh[] { armMesh(kr, 0.62f), armMesh(kb, 0.62f) };
    buildPlush();
    buildCharacters();
    babushka = babushkaMesh();
    leg = legMesh(1.0f);
    kidLeg = legMesh(0.62f);

    // Built at the identity transform, so draw only has to translate and rotate each car.
    carMeshes = new Gl.Mesh[CAR_COLORS.length];
    for (int i = 0; i < CAR_COLORS.length; i++) {
      Gl.Builder cb = new Gl.Builder();
      World.car(cb, new Matrix4f(), CAR_COLORS[i], false, true);
      carMeshes[i] = cb.build();
    }

    // Walking paths: street loops, a one-way line, a walkway ring inside each block and circular parks.
    ArrayList<ArrayList<float[]>> paths = new ArrayList<>();
    // The same loop is added twice, giving two walkers on it. loop() reuses the first point object
    // as the last one, so update wraps these walkers around.
    paths.add(loop(new float[][] {{-15,-12},{15,-12},{17,0},{15,12},{-15,12},{-17,0}}));
    paths.add(loop(new float[][] {{-15,-12},{15,-12},{17,0},{15,12},{-15,12},{-17,0}}));
    // Open route. Its walker is forced to start forward in the loop below and reverses at each
    // end.
    ArrayList<float[]> metroWalk = line(new float[][] {
        {-6f,-10f},{-11f,10f},{-22f,17.5f},{-28.5f,19.5f},
        {-28.5f,38.5f},{6f,38.8f},{8f,41f},{8f,52.5f}});
    paths.add(metroWalk);
    // A rectangle inside each block of the World.XS by World.ZS grid. An inset of -5.3 shrinks it.
    // For example, a block 20 wide has hx = 10, so the ring is 2 * 4.7 = 9.4 wide.
    for (int bx = 0; bx < World.XS.length - 1; bx++)
      for (int bz = 0; bz < World.ZS.length - 1; bz++) {
        float cx = (World.XS[bx] + World.XS[bx + 1]) / 2f, cz = (World.ZS[bz] + World.ZS[bz + 1]) / 2f;
        float hx = (World.XS[bx + 1] - World.XS[bx]) / 2f, hz = (World.ZS[bz + 1] - World.ZS[bz]) / 2f;
        ArrayList<float[]> ring = new ArrayList<>();
        // 101 samples for t from 0 to 4. The last point is a new array equal to the first, not the
        // same object, so update treats this route as open and reverses the walker.
        for (int i = 0; i <= 100; i++) ring.add(loopPoint(i / 100f * 4f, -5.3f, cx, cz, hx, hz));
        paths.add(ring);
        if ((bx + bz) % 2 == 0) paths.add(ring); // a second walker on every other block
      }
    ArrayList<float[]> park = new ArrayList<>(), sq = new ArrayList<>(), plot = new ArrayList<>();
    // 61 samples each. park is an ellipse 25 by 18 around (-102, 0), sq is 15 by 9 around the same
    // centre, and plot is a circle of radius 9 around (0, 108).
    for (int i = 0; i <= 60; i++) {
      double a = i / 60.0 * Math.PI * 2;
      park.add(new float[] {-102 + (float) Math.cos(a) * 25, (float) Math.sin(a) * 18});
      sq.add(new float[] {-102 + (float) Math.cos(a) * 15, (float) Math.sin(a) * 9});
      plot.add(new float[] {(float) Math.cos(a) * 9, 108 + (float) Math.sin(a) * 9});
    }
    // Repeated entries put several walkers on the same ellipse.
    paths.add(park); paths.add(park);
    paths.add(sq); paths.add(sq); paths.add(sq);
    paths.add(plot); paths.add(plot);
    // Hexagonal loops around four centres.
    float[][] gim = {{-102, -100}, {102, -100}, {-102, 100}, {0, -100}};
    // Closed hexagons 44 wide and 28 deep, built by loop() so walkers wrap around.
    for (float[] c : gim) {
      paths.add(loop(new float[][] {{c[0]-22,c[1]-14},{c[0]+22,c[1]-14},{c[0]+24,c[1]},
          {c[0]+22,c[1]+14},{c[0]-22,c[1]+14},{c[0]-24,c[1]}}));
    }

    // Start s falls anywhere along the route, speed ranges from 1.1 to 1.6, and the direction is
    // random. The sq walkers run at 3.2 to 4.2, and every even i among them is a kid.
    for (int i = 0; i < paths.size(); i++) {
      Person p = new Person();
      // Cycles through the six adult looks. For kids, draw takes look % 2.
      p.look = i % this.bodies.length;
      p.path = paths.get(i);
      p.s = rnd.nextFloat() * (p.path.size() - 1);
      p.speed = 1.1f + rnd.nextFloat() * 0.5f;
      p.dir = rnd.nextBoolean() ? 1f : -1f;
      if (p.path == metroWalk) p.dir = 1f;
      if (p.path == sq) { p.speed = 3.2f + rnd.nextFloat(); p.kid = (i % 2 == 0); }
      people.add(p);
    }
    // Two kids on a small pentagon, starting 2.5 point indices apart at the same speed.
    for (int i = 0; i < 2; i++) {
      // Two kids running a small loop.
      Person p = new Person(); p.kid = true; p.look = i;
      p.path = loop(new float[][] {{-6,-5},{-2,-5},{2,0},{-2,5.5f},{-7,1}});
      p.s = i * 2.5f; p.speed = 1.6f;
      people.add(p);
    }
    // Up to 22 seated figures, one per third bench. A bench entry supplies x, z and an angle. The
    // figure sits 0.30 back along (-cos, sin) of that angle. It is never moved afterwards, but it
    // can still talk.
    for (int e = 0, i = 0; e < w.benches.size() && i < 22; e += 3, i++) {
      float[] b = w.benches.get(e);
      Person p = new Person(); p.sitting = true; p.look = -1;
      p.pos.set(b[0] - (float) Math.cos(b[2]) * 0.30f, 0, b[1] + (float) Math.sin(b[2]) * 0.30f);
      p.yaw = b[2];
      people.add(p);
    }

    // Two cars circling each block.
    int ci = 0;
    // Two cars per block, both running the same way. Two units of t are half the loop, so the t
    // offset c * 2 starts them on opposite sides, plus up to one unit of randomness. A positive
    // lane of 1.9 places the route outside the block edge.
    for (int bx = 0; bx < World.XS.length - 1; bx++)
      for (int bz = 0; bz < World.ZS.length - 1; bz++)
        for (int c = 0; c < 2; c++) {
          Car car = new Car();
          car.look = (ci++) % CAR_COLORS.length;
          car.cw = true;
          car.bx = (World.XS[bx] + World.XS[bx + 1]) / 2f; car.bz = (World.ZS[bz] + World.ZS[bz + 1]) / 2f;
          car.hx = (World.XS[bx + 1] - World.XS[bx]) / 2f; car.hz = (World.ZS[bz + 1] - World.ZS[bz]) / 2f;
          car.t = c * 2 + rnd.nextFloat();
          // Cruise speed from 8 to 13. The cars start at that speed.
          car.maxSpeed = 8f + rnd.nextFloat() * 5f;
          car.speed = car.maxSpeed;
          car.lane = 1.90f;
          cars.add(car);
        }

    // Plush routes: a closed hexagon, the shared park ellipse from index 20, and a 41-point
    // ellipse of 13 by 12 around (0, 108).
    Plush plush = new Plush();
    plush.path = loop(new float[][] {{-14, -13}, {14, -13}, {18, 0}, {14, 13}, {-14, 13}, {-18, 0}});
    plush.s = 1f;
    plushes.add(plush);
    Plush parkPlush = new Plush(); parkPlush.path = park; parkPlush.s = 20f; plushes.add(parkPlush);
    Plush plotPlush = new Plush();
    ArrayList<float[]> pl = new ArrayList<>();
    for (int i = 0; i <= 40; i++) {
      double a = i / 40.0 * Math.PI * 2;
      pl.add(new float[] {(float) Math.cos(a) * 13, 108 + (float) Math.sin(a) * 12});
    }
    plotPlush.path = pl;
    plushes.add(plotPlush);

    // Rocks start at different indices. Two of them share the plot and park routes with walkers.
    Rock r = new Rock();
    r.path = loop(new float[][] {{-16, -11}, {16, -11}, {18, 2}, {12, 11}, {-12, 11}, {-18, 2}});
    r.s = 3f;
    rocks.add(r);
    Rock r2 = new Rock();
    r2.path = plot;
    r2.s = 30f;
    rocks.add(r2);
    Rock r3 = new Rock();
    r3.path = park;
    r3.s = 40f;
    rocks.add(r3);
  }

  /**
   * Three plush meshes. The body stands on the origin. The arm and leg hang down from the origin
   * so draw can pivot them at the shoulder and hip.
   */
  private void buildPlush() {
    Gl.Builder b = new Gl.Builder();
    float[] body = {0.035f, 0.11f, 0.55f}, belly = {0.06f, 0.20f, 0.75f};

    // === BODY ===
    b.em(0).color(body[0], body[1], body[2]).mat(2);

    // Round body
    b.sphere(new Matrix4f().translate(0, 1.35f, 0).scale(0.72f, 0.95f, 0.60f), 30, 22);

    // Head
    b.sphere(new Matrix4f().translate(0, 2.30f, 0.02f).scale(0.60f, 0.52f, 0.55f), 30, 22);

    // Ears
    for (int s = -1; s <= 1; s += 2)
      b.sphere(new Matrix4f().translate(s * 0.42f, 2.72f, 0).scale(0.17f, 0.17f, 0.12f), 14, 10);

    // === FUR ===
    Random fur = new Random(3);
    // 70 tufts. th from 0 to π and ph from 0 to 2π give a direction, which is placed on the body
    // ellipsoid (0.68 by 0.90, with z squashed by 0.56). Each tuft is tinted 0.8 to 1.2 times the
    // body colour. Random(3) makes the fur the same on every build.
    for (int i = 0; i < 70; i++) {
      double th = fur.nextDouble() * Math.PI, ph = fur.nextDouble() * Math.PI * 2;
      float x = (float) (Math.sin(th) * Math.cos(ph)), y = (float) Math.cos(th),
          z = (float) (Math.sin(th) * Math.sin(ph)) * 0.56f;
      float F = 0.80f + fur.nextFloat() * 0.40f;
      b.color(body[0] * F, body[1] * F, body[2] * F)
          .sphere(new Matrix4f().translate(x * 0.68f, 1.35f + y * 0.90f, z)
              .scale(0.12f + fur.nextFloat() * 0.06f), 8, 6);
    }

    // Belly
    b.color(belly[0], belly[1], belly[2])
        .sphere(new Matrix4f().translate(0, 1.25f, 0.33f).scale(0.48f, 0.62f, 0.32f), 22, 16);

    // === FACE ===
    // Eyes and cheeks
    for (int s = -1; s <= 1; s += 2) {
      // White eyeball
      b.color(0.95f, 0.95f, 0.95f).mat(4)
          .sphere(new Matrix4f().translate(0.20f * s, 2.38f, 0.46f).scale(0.14f, 0.16f, 0.10f), 16, 12);
      // Dark pupil
      b.color(0.02f, 0.02f, 0.03f)
          .sphere(new Matrix4f().translate(0.19f * s, 2.36f, 0.54f).scale(0.07f, 0.08f, 0.04f), 12, 10);
      // Highlight
      b.color(1, 1, 1)
          .sphere(new Matrix4f().translate(0.17f * s, 2.40f, 0.58f).scale(0.022f), 6, 4);
      // Rosy cheek
      b.color(0.85f, 0.35f, 0.55f).mat(2)
          .sphere(new Matrix4f().translate(0.33f * s, 2.18f, 0.43f).scale(0.09f, 0.05f, 0.04f), 10, 6);
    }

    // Smile — curved dark line
    b.color(0.08f, 0.02f, 0.06f).mat(0);
    // 11 boxes with t from -0.5 to 0.5. curve = (0.25 - t²) * 0.25 is 0.0625 at t = 0 and 0 at the
    // ends. The centre therefore sits lowest (2.0575 against 2.12), which bends the line upward at
    // the sides.
    for (int i = 0; i <= 10; i++) {
      float t = i / 10f - 0.5f;
      float curve = (0.25f - t * t) * 0.25f;
      b.box(new Matrix4f().translate(0.30f * t, 2.12f - curve, 0.535f)
          .scale(0.035f, 0.022f, 0.020f));
    }
    // Nose
    b.color(0.18f, 0.12f, 0.14f).mat(4)
        .sphere(new Matrix4f().translate(0, 2.24f, 0.56f).scale(0.06f, 0.04f, 0.04f), 10, 6);

    // === SCARF ===
    b.color(0.50f, 0.12f, 0.75f).mat(5)
        .cyl(new Matrix4f().translate(0, 1.82f, 0), 0.62f, 0.58f, 0.22f, 24, true);

    // Hanging scarf end with a yellow stripe
    b.box(new Matrix4f().translate(0.25f, 1.45f, 0.50f).rotateZ(0.10f).scale(0.20f, 0.60f, 0.06f));
    b.color(0.95f, 0.85f, 0.2f)
        .box(new Matrix4f().translate(0.27f, 1.17f, 0.50f).scale(0.21f, 0.06f, 0.07f));

    // The body mesh is finished here, and the builder is replaced for the arm.
    plushBody = b.build();

    // === ARMS ===
    b = new Gl.Builder();
    b.em(0).color(body[0], body[1], body[2]).mat(2);
    // The cylinder runs from y = -0.95 up to the shoulder pivot at 0.
    b.cyl(new Matrix4f().translate(0, -0.95f, 0), 0.15f, 0.18f, 0.95f, 14, false);
    // Round mittens
    b.color(0.92f, 0.90f, 0.95f).mat(2)
        .sphere(new Matrix4f().translate(0, -1.02f, 0.02f).scale(0.17f, 0.16f, 0.15f), 14, 10);
    plushArm = b.build();

    // === LEGS ===
    b = new Gl.Builder();
    b.em(0).color(body[0], body[1], body[2]).mat(2);
    b.cyl(new Matrix4f().translate(0, -0.55f, 0), 0.20f, 0.24f, 0.55f, 14, false);
    // Foot cap
    b.color(0.35f, 0.10f, 0.55f).mat(5)
        .sphere(new Matrix4f().translate(0, -0.55f, 0.08f).scale(0.24f, 0.12f, 0.32f), 14, 10);
    plushLeg = b.build();
  }

  /** Point on a rectangular loop around (cx, cz) grown by inset; t runs 0..4, one unit per side. */
  static float[] loopPoint(float t, float inset, float cx, float cz, float hx, float hz) {
    // Maps any t, including a negative one, into the range 0 to 4. For example, t = -0.5 gives
    // 3.5, which is side 3 at f = 0.5.
    float u = ((t % 4) + 4) % 4;
    // One unit of t covers a whole side, whatever its length. Side 0 runs +x along z = cz + Z,
    // side 1 runs -z along x = cx + X, side 2 runs -x along z = cz - Z, and side 3 runs +z along x
    // = cx - X.
    int side = (int) Math.floor(u) % 4;
    float f = u - (float) Math.floor(u);
    // A positive inset grows the rectangle and a negative one shrinks it.
    float X = hx + inset, Z = hz + inset;
    return switch (side) {
      case 0 -> new float[] {cx - X + 2 * X * f, cz + Z};
      case 1 -> new float[] {cx + X, cz + Z - 2 * Z * f};
      case 2 -> new float[] {cx + X - 2 * X * f, cz - Z};
      default -> new float[] {cx - X, cz - Z + 2 * Z * f};
    };
  }

  /**
   * Closes the route by appending pts[0] again as the same array object. update compares the first
   * and last points by reference to decide between wrapping and reversing. An empty array throws
   * ArithmeticException from the modulo.
   */
  static ArrayList<float[]> loop(float[][] pts) {
    ArrayList<float[]> out = new ArrayList<>();
    for (int i = 0; i <= pts.length; i++) out.add(pts[i % pts.length]);
    return out;
  }

  /**
   * Copies the point references without closing the route, so walkers on it bounce between the
   * ends.
   */
  static ArrayList<float[]> line(float[][] pts) {
    ArrayList<float[]> out = new ArrayList<>();
    for (float[] p : pts) out.add(p);
    return out;
  }

  /**
   * Body mesh standing on the origin and scaled as a whole by scale. seed gives a repeatable skin
   * tone and collar colour. Headwear depends on kind: 0 is two cylinders with side boxes, 1 is a
   * dome with a band and a white ball, and any other value is a body-coloured shell with a tilted
   * ring around the face.
   */
  private Gl.Mesh person(float[] body, float[] shirt, int kind, float scale, int seed) {
    Gl.Builder b = new Gl.Builder();
    Matrix4f m = new Matrix4f().scale(scale);
    Random rr = new Random(seed * 13L);
    float[] skin = rr.nextBoolean() ? SKIN : new float[] {0.70f, 0.47f, 0.35f};
    b.em(0).color(body[0], body[1], body[2]).mat(5)
        .cyl(new Matrix4f(m).translate(0, 0.78f, 0).scale(1f, 1f, 0.72f), 0.22f, 0.20f, 0.32f, 18, true);
    b.cyl(new Matrix4f(m).translate(0, 1.08f, 0).scale(1f, 1f, 0.68f), 0.20f, 0.25f, 0.34f, 18, true);
    b.sphere(new Matrix4f(m).translate(0, 1.42f, 0).scale(0.26f, 0.10f, 0.17f), 18, 10);
    // A 0.7 shade of the body colour is used for four buttons, spaced 0.15 apart from y = 0.90,
    // and for the band at y = 1.03.
    b.color(body[0] * 0.7f, body[1] * 0.7f, body[2] * 0.7f);
    for (int i = 0; i < 4; i++)
      b.sphere(new Matrix4f(m).translate(0, 0.90f + i * 0.150f, 0.165f).scale(0.018f), 6, 4);
    b.cyl(new Matrix4f(m).translate(0, 1.03f, 0).scale(1f, 1f, 0.72f), 0.215f, 0.215f, 0.04f, 18, false);
    // Each channel has its own random range. The first runs from 0.6 to 0.95, the second from 0.1
    // to 0.4 and the third from 0.15 to 0.75.
    float[] collar = {0.6f + rr.nextFloat() * 0.35f, 0.1f + rr.nextFloat() * 0.3f, 0.15f + rr.nextFloat() * 0.6f};
    b.color(collar[0], collar[1], collar[2])
        .cyl(new Matrix4f(m).translate(0, 1.43f, 0), 0.10f, 0.095f, 0.11f, 14, true);
    b.box(new Matrix4f(m).translate(0.06f, 1.30f, 0.14f).rotateZ(0.08f).scale(0.07f, 0.22f, 0.03f));
    b.color(skin[0], skin[1], skin[2]).mat(2)
        .cyl(new Matrix4f(m).translate(0, 1.5f, 0), 0.05f, 0.05f, 0.08f, 10, false);
    b.sphere(new Matrix4f(m).translate(0, 1.660f, 0.005f).scale(0.095f, 0.118f, 0.105f), 20, 14);
    b.sphere(new Matrix4f(m).translate(0, 1.645f, 0.100f).scale(0.018f, 0.025f, 0.020f), 8, 6);
    for (int s = -1; s <= 1; s += 2)
      b.sphere(new Matrix4f(m).translate(s * 0.095f, 1.660f, 0f).scale(0.015f, 0.028f, 0.020f), 8, 6);
    b.color(0.05f, 0.04f, 0.04f).mat(4);
    for (int s = -1; s <= 1; s += 2)
      b.sphere(new Matrix4f(m).translate(s * 0.035f, 1.680f, 0.088f).scale(0.011f, 0.009f, 0.006f), 6, 4);
    b.color(0.30f, 0.12f, 0.10f).mat(2)
        .box(new Matrix4f(m).translate(0, 1.600f, 0.093f).scale(0.035f, 0.006f, 0.006f));
    // The headwear material follows kind. The kind 2 branch overrides the colour again below.
    b.color(shirt[0], shirt[1], shirt[2])
        .mat(kind == 0 ? 2 : 5);
    if (kind == 0) {
      b.cyl(new Matrix4f(m).translate(0, 1.7f, 0), 0.115f, 0.12f, 0.1f, 18, true);
      b.cyl(new Matrix4f(m).translate(0, 1.73f, 0), 0.128f, 0.128f, 0.05f, 18, true);
      for (int s = -1; s <= 1; s += 2)
        b.box(new Matrix4f(m).translate(s * 0.1f, 1.63f, 0).scale(0.04f, 0.12f, 0.11f));
    } else if (kind == 1) {
      b.sphere(new Matrix4f(m).translate(0, 1.71f, -0.005f).scale(0.104f, 0.10f, 0.112f), 16, 10);
      b.cyl(new Matrix4f(m).translate(0, 1.69f, -0.005f), 0.106f, 0.106f, 0.035f, 16, false);
      b.color(0.95f, 0.95f, 0.95f)
          .sphere(new Matrix4f(m).translate(0, 1.82f, 0).scale(0.04f), 8, 6);
    } else {
      b.color(body[0], body[1], body[2])
          .sphere(new Matrix4f(m).translate(0, 1.670f, -0.025f).scale(0.13f, 0.15f, 0.135f), 16, 12);
      b.color(0.75f, 0.68f, 0.58f).mat(2)
          .cyl(new Matrix4f(m).translate(0, 1.660f, 0.07f).rotateX(1.4f).scale(1f, 1f, 1.15f),
              0.115f, 0.115f, 0.04f, 18, false);
    }
    return b.build();
  }

  /**
   * Sleeve cylinder hanging from the shoulder pivot, with a ball at the shoulder and a dark sphere
   * at the end. Kids use scale 0.62.
   */
  private Gl.Mesh armMesh(float[] shirt, float scale) {
    Gl.Builder b = new Gl.Builder();
    Matrix4f m = new Matrix4f().scale(scale);
    b.em(0).color(shirt[0], shirt[1], shirt[2]).mat(5)
        .cyl(new Matrix4f(m).translate(0, -0.62f, 0), 0.05f, 0.065f, 0.62f, 12, false);
    b.sphere(new Matrix4f(m).translate(0, 0f, 0f).scale(0.07f), 10, 8);
    b.color(0.08f, 0.07f, 0.07f).mat(2)
        .sphere(new Matrix4f(m).translate(0, -0.66f, 0.01f).scale(0.045f, 0.06f, 0.04f), 10, 8);
    return b.build();
  }

  /**
   * Seated figure in fixed colours, placed on the origin. draw sets its position and bench angle
   * and never animates it.
   */
  private Gl.Mesh babushkaMesh() {
    Gl.Builder b = new Gl.Builder();
    b.color(0.30f, 0.22f, 0.20f).mat(2).em(0);
    b.cyl(new Matrix4f().translate(0, 0.45f, 0), 0.28f, 0.24f, 0.50f, 16, true);
    b.box(new Matrix4f().translate(0, 0.45f, 0.22f).scale(0.42f, 0.14f, 0.45f));
    b.color(0.20f, 0.15f, 0.15f).box(new Matrix4f().translate(0, 0.22f, 0.42f).scale(0.36f, 0.45f, 0.14f));
    b.color(0.30f, 0.22f, 0.20f).sphere(new Matrix4f().translate(0, 0.98f, 0).scale(0.22f, 0.12f, 0.17f), 14, 10);
    b.color(0.92f, 0.75f, 0.65f).sphere(new Matrix4f().translate(0, 1.12f, 0.02f).scale(0.10f, 0.12f, 0.10f), 14, 10);
    b.color(0.75f, 0.15f, 0.25f).mat(5).sphere(new Matrix4f().translate(0, 1.16f, -0.01f).scale(0.13f, 0.13f, 0.12f), 14, 10);
    b.cyl(new Matrix4f().translate(0, 0.98f, -0.05f).rotateX(0.3f), 0.10f, 0.02f, 0.22f, 8, false);
    b.color(0.60f, 0.40f, 0.20f).mat(5).box(new Matrix4f().translate(0.32f, 0.55f, 0.05f).scale(0.20f, 0.25f, 0.12f));
    return b.build();
  }

  /**
   * Same layout as legOf, but with fixed dark colours and 10 segments.
   */
  private Gl.Mesh legMesh(float s) {
    Gl.Builder b = new Gl.Builder();
    b.color(0.10f, 0.10f, 0.12f).mat(5).em(0)
        .cyl(new Matrix4f().scale(s).translate(0, -0.78f, 0f), 0.075f, 0.09f, 0.78f, 10, true);
    b.color(0.05f, 0.04f, 0.04f).mat(4)
        .box(new Matrix4f().scale(s).translate(0, -0.76f, 0.05f).scale(0.13f, 0.08f, 0.26f));
    return b.build();
  }

  /**
   * Runs people, rocks, plushes and cars in that order. near turns off every camera reaction:
   * blocking walkers, speech, staring, facing the camera and cars stopping for the camera. Timers
   * count down by dt and may go negative.
   */
  void update(float dt, Vector3f camPos, boolean near, Runnable honk, Consumer<Person> talk) {
    for (Person p : people) {
      p.talkT -= dt;
      p.talkCd -= dt;
      if (!p.sitting) {
        // Advances s by speed * dt / len, where len is the current segment length, so walking
        // speed in world units stays the same on long and short segments. For example, on a 2-unit
        // segment at speed 1.5 with dt = 0.1, s rises by 0.075, which moves 0.15 units.
        int last = p.path.size() - 1;
        float[] a0 = p.path.get((int) Math.floor(p.s)), a1 =
            p.path.get(Math.min(last, (int) Math.floor(p.s) + 1));
        // The 0.01 floor avoids division by zero when two route points coincide.
        float len = (float) Math.max(0.01, Math.hypot(a1[0] - a0[0], a1[1] - a0[1]));
        // A walker halts when the camera is within 0.9. Its phase also freezes, so its legs stop
        // moving.
        boolean blocked = !near && camPos.distance(p.pos) < 0.9f;
        if (!blocked) p.s += p.dir * p.speed * dt / len;
        // A closed route, where first and last are the same object, wraps around. Any other route
        // clamps just below last, so floor(s) stays at last - 1, and turns back.
        if (p.s >= last) {
          if (p.path.get(0) == p.path.get(last)) p.s -= last;
          else {
            p.s = last - 0.001f;
            p.dir = -1f;
          }
        }
        // At the start of an open route the walker goes forward again, so open routes play back
        // and forth; a closed route wraps around to its end.
        if (p.s < 0) {
          if (p.path.get(0) == p.path.get(last)) p.s += last;
          else {
            p.s = 0;
            p.dir = 1f;
          }
        }
        int i0 = (int) Math.floor(p.s);
        float t = p.s - i0;
        float[] p0 = p.path.get(i0), p1 = p.path.get(Math.min(last, i0 + 1));
        p.pos.set(p0[0] + (p1[0] - p0[0]) * t, 0, p0[1] + (p1[1] - p0[1]) * t);
        // Multiplying by dir flips the heading when walking backwards. atan2(dx, dz) matches the
        // forward vector (sin yaw, cos yaw) that the cars use.
        float want = (float) Math.atan2((p1[0] - p0[0]) * p.dir, (p1[1] - p0[1]) * p.dir);
        // The difference is wrapped into the range -π to π so the turn takes the short way. The
        // loops cover any size of gap.
        float d = want - p.yaw;
        while (d > Math.PI) d = (float) (d - Math.PI * 2);
        while (d < -Math.PI) d = (float) (d + Math.PI * 2);
        // Moves a share of min(1, 6dt) toward the target each frame, for example 10% at 60 fps.
        p.yaw += d * Math.min(1f, 6f * dt);
        if (!blocked) p.phase += p.speed * dt * 5.5f;
      }
      // Also runs for seated figures. The cooldown is 12 to 20 s, and talk receives the walker
      // after its line and timer are set.
      if (!near && p.talkCd <= 0 && camPos.distance(p.pos) < 3.2f) {
        p.say = PHRASES[rnd.nextInt(PHRASES.length)];
        p.talkT = 3.2f;
        p.talkCd = 12f + rnd.nextFloat() * 8;
        talk.accept(p);
      }
    }
    for (Rock r : rocks) {
      r.talkT -= dt;
      r.talkCd -= dt;
      // Stops and turns toward the camera when it comes within 6 units.
      float pd = near ? 99f : camPos.distance(r.pos);
      // Rocks always wrap around their route, open or closed. When near is true, pd is 99, so a
      // rock never stares.
      int last = r.path.size() - 1;
      boolean stare = pd < 6f;
      // While staring, s and phase hold still and only the yaw turns toward the camera.
      if (!stare) {
        float[] ra0 = r.path.get((int) Math.floor(r.s)), ra1 =
            r.path.get(Math.min(last, (int) Math.floor(r.s) + 1));
        float rl = (float) Math.max(0.01, Math.hypot(ra1[0] - ra0[0], ra1[1] - ra0[1]));
        r.s += r.speed * dt / rl;
        if (r.s >= last) r.s -= last;
        r.phase += r.speed * dt * 5.2f;
      }
      int i0 = (int) Math.floor(r.s);
      float t = r.s - i0;
      float[] p0 = r.path.get(i0), p1 = r.path.get(Math.min(last, i0 + 1));
      r.pos.set(p0[0] + (p1[0] - p0[0]) * t, 0, p0[1] + (p1[1] - p0[1]) * t);
      float want = stare
          ? (float) Math.atan2(camPos.x - r.pos.x, camPos.z - r.pos.z)
          : (float) Math.atan2(p1[0] - p0[0], p1[1] - p0[1]);
      float d = want - r.yaw;
      while (d > Math.PI) d = (float) (d - Math.PI * 2);
      while (d < -Math.PI) d = (float) (d + Math.PI * 2);
      r.yaw += d * Math.min(1f, 4f * dt);

      // watching keeps last frame's state, so the line and the eyebrow callback fire only on the
      // frame staring begins and only if talkCd has run out.
      boolean wasStaring = r.watching;
      r.watching = stare;
      // Rises at 2.5 per second, so 0 to 1 takes 0.4 s. It falls at 2 per second and stays within
      // 0 to 1.
      r.browT = Math.max(0f, Math.min(1f, r.browT + (stare ? 2.5f * dt : -2f * dt)));
      if (stare && !wasStaring && r.talkCd <= 0) {
        r.say = "*медленно поднимает бровь*";
        r.talkT = 3f;
        r.talkCd = 8f;
        if (eyebrow != null) eyebrow.run();
      }
    }
    for (Plush p : plushes) {
      p.talkT -= dt;
      p.talkCd -= dt;
      p.waveT -= dt;
      p.hugT -= dt;
      // When near is true, pd is 99, so only a running hugT can stop the plush.
      float pd = near ? 99f : camPos.distance(p.pos);
      // When true, the plush stops on its route and, unless near is true, turns to face the
      // camera. It does not leave the route.
      boolean chase = pd < 2.6f || p.hugT > 0;
      int last = p.path.size() - 1;
      if (!chase) {
        float[] a0 = p.path.get((int) Math.floor(p.s)), a1 =
            p.path.get(Math.min(last, (int) Math.floor(p.s) + 1));
        float len = (float) Math.max(0.01, Math.hypot(a1[0] - a0[0], a1[1] - a0[1]));
        p.s += p.speed * dt / len;
        if (p.s >= last) p.s -= last;
        p.phase += p.speed * dt * 3.2f;
      }
      int i0 = (int) Math.floor(p.s);
      float t = p.s - i0;
      float[] p0 = p.path.get(i0), p1 = p.path.get(Math.min(last, i0 + 1));
      p.pos.set(p0[0] + (p1[0] - p0[0]) * t, 0, p0[1] + (p1[1] - p0[1]) * t);
      float want = (float) (chase && !near
          ? Math.atan2(camPos.x - p.pos.x, camPos.z - p.pos.z)
          : Math.atan2(p1[0] - p0[0], p1[1] - p0[1]));
      float d = want - p.yaw;
      while (d > Math.PI) d = (float) (d - Math.PI * 2);
      while (d < -Math.PI) d = (float) (d + Math.PI * 2);
      p.yaw += d * Math.min(1f, dt * 3f);
      // Within 4 units and off cooldown, the plush picks a line, waves for 2.5 s and waits 9 s.
      // talk is not called here.
      if (pd < 4f && p.talkCd <= 0) {
        p.say = PLUSH[rnd.nextInt(PLUSH.length)];
        p.talkT = 3f;
        p.talkCd = 9f;
        p.waveT = 2.5f;
      }
    }

    // Target speed is maxSpeed, cut to zero when the camera stands in a corridor ahead. Speed then
    // eases toward the target and moves t around the rounded block loop.
    for (Car c : cars) {
      c.honkCd -= dt;
      float target = c.maxSpeed;
      // Uses the yaw from the previous update, since yaw is only rewritten at the end of this
      // pass.
      Vector3f fwd = new Vector3f((float) Math.sin(c.yaw), 0, (float) Math.cos(c.yaw));
      if (!near) {
        Vector3f toCam = new Vector3f(camPos).sub(c.pos);
        toCam.y = 0;
        // cf is the forward distance. fwd is a unit vector, so the absolute 2D cross product cs is
        // the sideways distance.
        float cf = toCam.dot(fwd);
        float cs = Math.abs(toCam.x * fwd.z - toCam.z * fwd.x);
        // The corridor is 0 to 9 ahead and 1.6 to each side. Closer than 6, the car honks at most
        // once every 4 s.
        if (cf > 0 && cf < 9 && cs < 1.6f) {
          if (cf < 6 && c.honkCd <= 0) {
            honk.run();
            c.honkCd = 4f;
          }
          target = 0;
        }
      }
      // A car within 8 ahead and 1.5 to the side caps the target at 80% of that car's current
      // speed. Every pair of cars is checked.
      for (Car other : cars) {
        if (other == c) continue;
        Vector3f toO = new Vector3f(other.pos).sub(c.pos);
        float fo = toO.dot(fwd);
        float so = Math.abs(toO.x * fwd.z - toO.z * fwd.x);
        if (fo > 0 && fo < 8 && so < 1.5f) target = Math.min(target, other.speed * 0.8f);
      }
      // Braking uses rate 4 and speeding up uses 1. For example, with dt = 0.1, braking closes 40%
      // of the gap per frame and speeding up closes 10%.
      float accel = (target < c.speed) ? 4f : 1f;
      c.speed += (target - c.speed) * Math.min(1f, dt * accel);
      // peri / 4 equals hx + hz, which is the mean side length, since the sides are 2hx and 2hz.
      // With hx = 10 and hz = 6 at speed 8, t rises by 0.5 per second.
      float peri = c.hx * 4f + c.hz * 4f;
      c.t += (c.cw ? 1 : -1) * c.speed * dt / (peri / 4f);
      // Keeps t within 0 to 4, even if it goes negative.
      c.t = (c.t % 4f + 4f) % 4f;
      float[] pos = roundedLoop(c.t, c.lane, c);
      // A point 0.01 further along t, in the direction of travel, gives the tangent for yaw.
      float[] look = roundedLoop(c.t + (c.cw ? 0.01f : -0.01f), c.lane, c);
      c.pos.set(pos[0], 0, pos[1]);
      c.yaw = (float) Math.atan2(look[0] - pos[0], look[1] - pos[1]);
    }
  }

  /** Point on the car's block loop with the corners rounded to a radius of 7. */
  static float[] roundedLoop(float t, float lane, Car c) {
    // Works relative to the block centre, then clamps the point into an inner rectangle 7 inside
    // the lane loop.
    float[] rel = loopPoint((t % 4f + 4f) % 4f, lane, c.bx, c.bz, c.hx, c.hz);
    rel[0] -= c.bx;
    rel[1] -= c.bz;
    float lx = c.hx + lane, lz = c.hz + lane;
    // On a straight side the point sits exactly 7 from its clamped point and is left unchanged.
    // Only corner points are further away.
    float cutx = Math.max(-lx + 7, Math.min(lx - 7, rel[0]));
    float cutz = Math.max(-lz + 7, Math.min(lz - 7, rel[1]));
    float ox = rel[0] - cutx, oz = rel[1] - cutz, d = (float) Math.hypot(ox, oz);
    // A corner point is pulled onto a circle of radius 7. For example, an offset of (7, 7) has d ≈
    // 9.9 and becomes about (4.95, 4.95).
    if (d > 7f) {
      rel[0] = cutx + ox / d * 7f;
      rel[1] = cutz + oz / d * 7f;
    }
    rel[0] += c.bx;
    rel[1] += c.bz;
    return rel;
  }

  /**
   * Culls by horizontal squared distance to c, ignoring height. Cars use far * 1.5, which keeps
   * them out to about 1.22 times range.
   */
  void draw(BiConsumer<Gl.Mesh, Matrix4f> r, Vector3f c, float range) {
    float far = range * range;
    for (Person p : people) {
      if (p.pos.distanceSquared(c.x, 0, c.z) > far) continue;
      Matrix4f m = new Matrix4f().translate(p.pos.x, 0, p.pos.z).rotateY(p.yaw);
      // Seated figures get only the babushka mesh, with no limbs and no bob.
      if (p.sitting) {
        r.accept(babushka, m);
        continue;
      }
      // Walkers use a fixed swing amplitude of 0.5, not scaled by speed. Kids use scale 0.62 for
      // hip and shoulder offsets, which matches their built meshes.
      Gl.Mesh body = p.kid ? kidBodies[p.look % 2] : bodies[p.look];
      float bob = (float) Math.abs(Math.sin(p.phase)) * 0.03f;
      r.accept(body, new Matrix4f(m).translate(0, bob, 0));
      float s = p.kid ? 0.62f : 1f;
      for (int L = -1; L <= 1; L += 2) {
        float sw = (float) Math.sin(p.phase + (L > 0 ? Math.PI : 0)) * 0.5f;
        r.accept(p.kid ? kidLeg : leg, new Matrix4f(m)
            .translate(0.1f * L * s, 0.80f * s + bob, 0)
            .rotateX(sw));
        r.accept(p.kid ? kidArms[p.look % 2] : arms[p.look], new Matrix4f(m)
            .translate(L * 0.25f * s, 1.43f * s + bob, 0)
            .rotateZ(L * 0.08f)
            .rotateX(-sw * 0.8f));
      }
    }
    // Rocks go through drawCharacter slot 2. Speed 0 while watching stops their limbs, and browT
    // drives the live brow.
    for (Rock rk : rocks)
      if (rk.pos.distanceSquared(c.x, 0, c.z) < far)
        drawCharacter(r, 2, rk.pos, rk.yaw, rk.phase, rk.watching ? 0 : rk.speed, rk.browT);
    for (Plush p : plushes) {
      if (p.pos.distanceSquared(c.x, 0, c.z) > far) continue;
      Matrix4f m = new Matrix4f().translate(p.pos.x, 0, p.pos.z).rotateY(p.yaw);
      float bob = (float) Math.abs(Math.sin(p.phase)) * 0.05f;
      r.accept(plushBody, new Matrix4f(m).translate(0, bob, 0)
          .rotateZ((float) Math.sin(p.phase) * 0.04f));
      for (int L = -1; L <= 1; L += 2) {
        float sw = (float) Math.sin(p.phase + (L > 0 ? Math.PI : 0)) * 0.45f;
        r.accept(plushLeg, new Matrix4f(m).translate(0.32f * L, bob + 0.62f, 0).rotateX(sw));
        Matrix4f am = new Matrix4f(m).translate(0.72f * L, 1.85f + bob, 0);
        // The hug pose takes priority over waving. Only the right arm (L > 0) waves, raised 2.6
        // rad about Z and rocking by sin(waveT * 10) * 0.35.
        if (p.hugT > 0) am.rotateY(-L * 0.6f).rotateX(-1.4f); // arms out for a hug
        else if (p.waveT > 0 && L > 0)
          am.rotateZ(2.6f + (float) Math.sin(p.waveT * 10) * 0.35f);
        else am.rotateZ(L * 0.25f).rotateX(-sw * 0.6f);
        r.accept(plushArm, am);
      }
    }

    for (Car cc : cars)
      if (cc.pos.distanceSquared(c.x, 0, c.z) < far * 1.5f)
        r.accept(carMeshes[cc.look], new Matrix4f().translate(cc.pos.x, 0, cc.pos.z)
            .rotateY(cc.yaw));
  }

  /**
   * Pushes pos out of each figure in a single pass, in list order. A later push can move it back
   * into an earlier figure.
   */
  void collide(Vector3f pos, float r) {
    for (Person p : people) {
      // Seated figures use a 0.45 radius and walkers 0.30. The r passed in is added to both.
      float rad = (p.sitting ? 0.45f : 0.30f) + r;
      float dx = pos.x - p.pos.x, dz = pos.z - p.pos.z, d = (float) Math.hypot(dx, dz);
      // At exactly the centre (d ≤ 1e-4) the direction is undefined, so no push is made.
      if (d < rad && d > 1e-4) {
        pos.x = p.pos.x + dx / d * rad;
        pos.z = p.pos.z + dz / d * rad;
      }
    }
    for (Rock rk : rocks) {
      float rad = 0.45f + r, dx = pos.x - rk.pos.x, dz = pos.z - rk.pos.z, d = (float) Math.hypot(dx, dz);
      if (d < rad && d > 1e-4) {
        pos.x = rk.pos.x + dx / d * rad;
        pos.z = rk.pos.z + dz / d * rad;
      }
    }
    for (Plush p : plushes) {
      float rad = 0.75f + r, dx = pos.x - p.pos.x, dz = pos.z - p.pos.z, d = (float) Math.hypot(dx, dz);
      if (d < rad && d > 1e-4) {
        pos.x = p.pos.x + dx / d * rad;
        pos.z = p.pos.z + dz / d * rad;
      }
    }
    for (Car c : cars) {
      // push the player out of the car's oriented bounding box
      float cs = (float) Math.cos(c.yaw), sn = (float) Math.sin(c.yaw);
      // Rotates the offset into the car's frame, with lx across the car and lz along it.
      float dx = pos.x - c.pos.x, dz = pos.z - c.pos.z;
      float lx = dx * cs - dz * sn, lz = dx * sn + dz * cs;
      // Half extents of the box, widened by r.
      float HX = 0.85f + r, HZ = 2.1f + r;
      if (Math.abs(lx) >= HX || Math.abs(lz) >= HZ) continue;
      // Pushes out along the axis of least overlap. For example, with local (0.5, 1.9) and r =
      // 0.3, the overlaps are 0.65 across and 0.5 along, so lz becomes 2.4.
      if (HX - Math.abs(lx) < HZ - Math.abs(lz)) lx = Math.signum(lx) * HX; // pop out the short way
      else lz = Math.signum(lz) * HZ;
      // The inverse of the rotation above, taking the point back to world space.
      pos.x = c.pos.x + lx * cs + lz * sn;
      pos.z = c.pos.z - lx * sn + lz * cs;
    }
  }

  /**
   * s is a fractional index into path, and dir (±1) is the walking direction. talkT and talkCd are
   * seconds left on the current line and on the cooldown. look is -1 for seated figures.
   */
  static final class Person {
    final Vector3f pos = new Vector3f();
    ArrayList<float[]> path;
    float s, speed, dir = 1, phase, yaw, talkCd, talkT;
    boolean sitting, kid;
    int look;
    String say;
  }

  /**
   * t runs from 0 to 4 around the block centred at (bx, bz) with half sizes hx and hz. lane moves
   * the loop outward. cw chooses the direction t moves.
   */
  static final class Car {
    float t, speed, maxSpeed, honkCd, bx, bz, hx, hz, lane;
    final Vector3f pos = new Vector3f();
    float yaw;
    boolean cw;
    int look;
  }

  /**
   * Default speed 0.8. waveT and hugT are countdown timers that draw reads to pose the arms.
   */
  static final class Plush {
    final Vector3f pos = new Vector3f();
    ArrayList<float[]> path;
    float s, speed = 0.8f, phase, yaw, waveT, talkT, talkCd, hugT;
    String say;
  }

  /**
   * Default speed 1.15. watching records whether the rock stared on the last update, so its
   * staring start can be detected.
   */
  static final class Rock {
    final Vector3f pos = new Vector3f();
    ArrayList<float[]> path;
    float s, speed = 1.15f, phase, yaw, talkT, talkCd;
    boolean watching;
    float browT; // raised-eyebrow amount 0..1
    String say;
  }
}
