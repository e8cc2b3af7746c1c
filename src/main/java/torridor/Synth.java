/*
 * Generates and plays stereo audio in real time: start() opens a 16-bit output line and launches a
 * daemon thread that repeatedly renders 512-frame blocks under this object's monitor and writes
 * them to that line, which blocks and so sets the pace. Rendering advances a 16th-note clock; each
 * step calls onStep, which queues music voices from the current Track's chords, drum patterns and
 * a seeded random melody. Game code queues one-shot effect voices through sfx, tone and the named
 * helpers. Each frame sums all live voices with volume, pan and reverb send, adds crackle and
 * wind, runs the reverb, and stores the mono mix in the scope ring that bands() analyses.
 */
package torridor;

import java.util.ArrayList;
import java.util.Random;

import vawt.sound.AudioFormat;
import vawt.sound.AudioSystem;
import vawt.sound.SourceDataLine;

/**
 * Procedural audio engine: a step sequencer over a playlist of generated
 * loops, sound effects, wind, vinyl crackle and a Schroeder reverb. The
 * mixed output is also kept in a mono ring buffer for the visualizer.
 * Voice list and sequencer state are guarded by this object's monitor.
 */
final class Synth implements Runnable {

    /**
     * Sample rate shared by the output format, the per-sample time step dt and the frequency of
     * each DFT band.
     */
    static final int SR = 44100;

    // Voice types.
    static final int PAD = 0, KEYS = 1, BASS = 2, LEAD = 3, KICK = 4, SNARE = 5,
            HAT = 6, CHIME = 7, CRUNCH = 8, HONK = 9, CLICK = 10, COIN = 11,
            POP = 12, PURR = 13, SWEEP = 14, BOOM = 15;

    /**
     * One sounding note or effect. t is seconds since onset and starts negative to delay it; dur
     * is the held length before the release fade; music marks voices that musicVol scales and
     * cutMusic shortens.
     */
    final static class Voice {
        int type;
        double f, t, dur;
        float amp, pan, send;
        boolean music;
        // osc / filter state
        double ph1, ph2, ph3, lp1, lp2, bp1, bp2, hp;
    }

    // ---------------------------------------------------------------- tracks

    static final class Track {
        final String title, artist;
        /**
         * root is a MIDI note number, turned into Hz by mtof; after bars * 16 steps onStep moves
         * to the next track.
         */
        final int bpm, root, bars;
        /** Chord progression, one chord per 2 bars; offsets from root. */
        final int[][] prog;
        /** 16-char step patterns over one bar (x = hit). */
        final String kick, snare, hat;
        /**
         * swing is the fraction of a 16th by which odd steps are delayed; lead scales the chance
         * of a melody note.
         */
        final float swing, lead;
        /**
         * Reseeds melRnd whenever the track starts, so its melody is the same on every play.
         */
        final long seed;
        /** two RGB colours */
        final int c1, c2;

        Track(String title, String artist, int bpm, int root, int bars,
              int[][] prog, String kick, String snare, String hat,
              float swing, float lead, long seed, int c1, int c2) {
            this.title = title; this.artist = artist; this.bpm = bpm;
            this.root = root; this.bars = bars; this.prog = prog;
            this.kick = kick; this.snare = snare; this.hat = hat;
            this.swing = swing; this.lead = lead; this.seed = seed;
            this.c1 = c1; this.c2 = c2;
        }

        /**
         * bars × 4 beats × 60 / bpm; for example 48 bars at 74 bpm gives 48 * 240 / 74 ≈ 155.7 s.
         */
        float seconds() { return bars * 4 * 60f / bpm; }
    }

    /**
     * onStep reads charAt(0..15) of each drum string, so each needs at least 16 characters; every
     * chord row needs at least one entry for the bass root.
     */
    static final Track[] TRACKS = {
            new Track("Фиолетовые окна", "torridor", 74, 50, 48,
                    new int[][]{{0, 3, 7, 10, 14}, {-4, 0, 3, 7, 10}, {-7, -3, 0, 5}, {-2, 2, 5, 9}},
                    "x.........x.....", "....x.......x...", "x.x.x.x.x.x.x.xx", 0.18f, 0.5f, 11,
                    0x7B2CFF, 0x1A0B3A),
            new Track("Шлёпа на снегу", "Шлёпа & friends", 84, 53, 48,
                    new int[][]{{0, 4, 7, 11, 14}, {5, 9, 12, 16}, {2, 5, 9, 12}, {7, 11, 14, 17}},
                    "x.....x...x.....", "....x.......x...", "x.xxx.x.x.xxx.x.", 0.12f, 0.6f, 22,
                    0xD9A35F, 0x2B1A0E),
            new Track("Декабрь 2021", "torridor", 68, 48, 40,
                    new int[][]{{0, 3, 7, 10}, {5, 8, 12, 15}, {-2, 2, 5, 9}, {3, 7, 10, 14}},
                    "x.......x.x.....", "....x.......x..x", "..x...x...x...x.", 0.2f, 0.45f, 33,
                    0x2B6CFF, 0x0B1230),
            new Track("Подтёрочка 24/7", "ДК Саратов", 92, 55, 48,
                    new int[][]{{0, 4, 7, 10}, {5, 9, 12, 15}, {0, 4, 7, 10}, {7, 10, 14, 17}},
                    "x...x...x...x...", "....x.......x...", "xxxxxxxxxxxxxxxx", 0.05f, 0.7f, 44,
                    0xD6111E, 0x2A0306),
            new Track("Двор на Чапаева", "torridor", 78, 45, 44,
                    new int[][]{{0, 3, 7, 12}, {-2, 3, 7, 10}, {-4, 0, 3, 8}, {-5, -1, 2, 7}},
                    "x......xx.......", "....x.......x...", "x.x.x.x.x.x.x.x.", 0.22f, 0.55f, 55,
                    0xFF5FD2, 0x2A0A26),
            new Track("Тульский пряник", "Мёд & Корица", 88, 52, 44,
                    new int[][]{{0, 4, 7, 9}, {2, 5, 9, 12}, {4, 7, 11, 14}, {5, 9, 12, 16}},
                    "x.....x.x.......", "....x.......x...", "x.x.x.xxx.x.x.xx", 0.1f, 0.65f, 66,
                    0xC7832E, 0x2A1205),
            new Track("Q-сторона", "torridor", 70, 47, 52,
                    new int[][]{{0, 3, 7, 10, 17}, {-3, 0, 4, 7}, {-5, -2, 2, 5}, {-7, -3, 0, 4}},
                    "x.........x..x..", "....x.......x...", "x.x.x.x.x.x.x.x.", 0.2f, 0.4f, 77,
                    0x3FD6B0, 0x07261F)
    };

    // ---------------------------------------------------------- public mixer
    float musicVol = 0.65f, sfxVol = 0.8f, masterVol = 1f;
    boolean shuffle = false, repeatOne = false;

    /**
     * Read and changed by the render thread and by caller threads; every change is made while
     * holding this object's monitor.
     */
    private final ArrayList<Voice> voices = new ArrayList<>();
    /**
     * Fixed-seed generator shared by noise(), effect pans, crackle and shuffle picks.
     */
    private final Random rnd = new Random(1);
    /**
     * The render loop checks this once per block, so after stop() it exits once the current write
     * returns.
     */
    private volatile boolean running = true;
    private SourceDataLine line;

    // sequencer state
    int cur = 0;
    /**
     * When false, the step clock and crackle stop, but voices already queued keep sounding until
     * they end.
     */
    boolean playing = false;
    long step = 0;       // 16th-note counter in the track
    double stepPos = 0;  // seconds into current 16th
    /**
     * Samples rendered since the thread began; gives the time base for the pad vibrato.
     */
    private long totalTime = 0;
    private Random melRnd = new Random();

    // crackle / reverb / wind
    private double crackle, windLp, windLp2, windPh;
    /**
     * Eight comb delay lines with their write indices and damping states; the first four feed the
     * left channel and the rest the right.
     */
    private final float[][] comb = new float[8][];
    private final int[] combI = new int[8];
    private final float[] combLp = new float[8];
    private final float[][] ap = new float[4][];
    private final int[] apI = new int[4];

    // rendered mono buffer (ring) for the visualizer
    final float[] scope = new float[2048];
    /**
     * Next write index in scope; bands() reads the 1024 samples before it.
     */
    int scopeI = 0;

    float windAmt = 0.06f;

    // -------------------------------------------------------------- lifecycle
    Synth() {
        // Comb lengths in samples; the right-channel four are 23 samples longer than the
        // left-channel four, so the two sides echo at different times. 1116 samples is about 25.3
        // ms.
        int[] cd = {1116, 1188, 1277, 1356, 1139, 1211, 1300, 1379};
        for (int i = 0; i < 8; i++) comb[i] = new float[cd[i] + (i >= 4 ? 23 : 0)];
        int[] ad = {556, 441, 579, 464};
        for (int i = 0; i < 4; i++) ap[i] = new float[ad[i]];
    }

    /**
     * The format is signed 16-bit little-endian stereo, matching the byte packing in run(). The
     * 16384-byte buffer holds 4096 frames, about 93 ms. If any step throws, only a message is
     * printed and no render thread runs.
     */
    void start() {
        try {
            AudioFormat fmt = new AudioFormat(SR, 16, 2, true, false);
            line = AudioSystem.getSourceDataLine(fmt);
            line.open(fmt, 16384);
            line.start();
            Thread t = new Thread(this, "synth");
            t.setDaemon(true);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } catch (Exception e) {
            System.err.println("audio unavailable: " + e);
        }
    }

    void stop() { running = false; }

    // ------------------------------------------------------- sequencer API
    synchronized void play(int i) {
        // Wraps the index so -1 selects the last track: (-1 + 7) % 7 = 6. Indices below
        // -TRACKS.length still come out negative.
        cur = (i + TRACKS.length) % TRACKS.length;
        step = 0;
        stepPos = 0;
        playing = true;
        // Only music voices are shortened; effects keep playing across track changes.
        cutMusic();
        melRnd = new Random(TRACKS[cur].seed);
    }

    /**
     * Pausing keeps step, so resuming continues from the same place.
     */
    synchronized void toggle() { playing = !playing; if (!playing) cutMusic(); }

    synchronized void next() {
        play(shuffle ? rnd.nextInt(TRACKS.length) : cur + 1);
    }

    synchronized void prev() {
        // More than 3 seconds in restarts the current track; otherwise goes to the previous one.
        if (position() > 3) play(cur); else play(cur - 1);
    }

    synchronized void seek(float frac) { // 0..1
        Track t = TRACKS[cur];
        // Clamped to 0.999 so step stays below bars * 16; frac 0.5 on a 48-bar track gives step
        // 384.
        step = (long) (Math.max(0, Math.min(0.999, frac)) * t.bars * 16);
        stepPos = 0;
        cutMusic();
    }

    /**
     * One 16th lasts 60 / bpm / 4 = 15 / bpm seconds; step 240 at 74 bpm is about 48.6 s.
     */
    float position() {
        Track t = TRACKS[cur];
        return (step * 15f / t.bpm); // 16th-note steps -> seconds
    }

    Track track() { return TRACKS[cur]; }

    private void cutMusic() {
        // Moves each music voice's end to at most 50 ms ahead, after which it fades over its
        // type's release. The caller must hold the monitor.
        for (Voice v : voices) if (v.music) v.dur = Math.min(v.dur, v.t + 0.05);
    }

    // ------------------------------------------------------------ sfx helpers
    synchronized void sfx(int type, double f, float amp) {
        Voice v = new Voice();
        v.type = type; v.f = f; v.amp = amp; v.pan = (rnd.nextFloat() - 0.5f) * 0.3f;
        v.send = 0.25f; v.dur = (type == CHIME) ? 2.5 : type == HONK ? 0.45 : type == COIN ? 0.6 : 0.25;
        v.music = false;
        voices.add(v);
    }

    void chime() { sfx(CHIME, 880, 0.35f); sfx(CHIME, 1318.5, 0.25f); }
    void coin()  { sfx(COIN, 1046.5, 0.3f); }
    void click() { sfx(CLICK, 2000, 0.25f); }
    void pop()   { sfx(POP, 600, 0.3f); }
    void crunch(){ sfx(CRUNCH, 0, 0.28f + rnd.nextFloat() * 0.1f); }
    void step()  { sfx(CLICK, 0, 0.08f); }
    void skate() { sfx(HAT, 0, 0.5f); sfx(CRUNCH, 0, 0.12f); }
    void ding()  { sfx(CHIME, 1318.5, 0.22f); sfx(CHIME, 1046.5, 0.16f); }
    void hum()   { sfx(PURR, 0, 0.25f); }

    /**
     * The BOOM starts 1.05 s later, just as the SWEEP reaches its top at t = 1.0 and fades out.
     */
    synchronized void eyebrow() {
        Voice v = new Voice();
        v.type = SWEEP; v.amp = 0.28f; v.dur = 1.1; v.send = 0.3f;
        voices.add(v);
        Voice b = new Voice();
        b.type = BOOM; b.amp = 0.6f; b.dur = 1.4; b.t = -1.05; b.send = 0.4f;
        voices.add(b);
    }
    /**
     * Six purr bursts, each held 0.32 s, start 0.38 s apart, so there is a short gap between them.
     */
    void purr() {
        for (int i = 0; i < 6; i++) {
            Voice v = new Voice();
            v.type = PURR; v.amp = 0.35f; v.dur = 0.32; v.t = -i * 0.38; v.send = 0.1f;
            synchronized (this) { voices.add(v); }
        }
    }

    // one-shot tones, optionally delayed
    synchronized void tone(int type, double f, float amp, double dur, double delay) {
        Voice v = new Voice();
        v.type = type; v.f = f; v.amp = amp; v.dur = dur; v.t = -delay;
        v.send = 0.3f; v.pan = (rnd.nextFloat() - 0.5f) * 0.4f;
        voices.add(v);
    }
    void shoot() { tone(POP, 700 + rnd.nextInt(300), 0.22f, 0.15, 0); }
    void zap()   { tone(LEAD, 1600 + rnd.nextInt(200), 0.06f, 0.08, 0); }
    void boom()  { tone(BOOM, 0, 0.55f, 1.0, 0); tone(CRUNCH, 0, 0.3f, 0.25, 0); }
    void hurt()  { tone(BASS, 90, 0.4f, 0.25, 0); tone(CRUNCH, 0, 0.25f, 0.2, 0); }
    /**
     * The second, lower note starts 0.25 s after the first.
     */
    void sixSeven(){ tone(LEAD, 523, 0.13f, 0.22, 0); tone(LEAD, 392, 0.13f, 0.3, 0.25); }
    void fanfare() {
        double[] notes = {523, 659, 784, 1046};
        // Four rising notes played as an arpeggio 0.14 s apart, each held 2 s.
        for (int i = 0; i < 4; i++) tone(CHIME, notes[i], 0.3f, 2, i * 0.14);
    }
    void honk(){ sfx(HONK, 370, 0.35f); sfx(HONK, 466, 0.25f); }

    // ----------------------------------------------------- music generation

    private static double mtof(double m) { return 440 * Math.pow(2, (m - 69) / 12.0); }

    /**
     * Called only from onStep on the render thread, which already holds the monitor.
     */
    private void note(int type, double midi, double dur, float amp, float pan, float send, double delay) {
        Voice v = new Voice();
        v.type = type; v.f = mtof(midi); v.dur = dur; v.amp = amp; v.pan = pan;
        v.send = send; v.music = true; v.t = -delay;
        voices.add(v);
    }

    private void drum(int type, float amp, double delay) {
        Voice v = new Voice();
        // KICK voices ignore f, because the kick sets its own pitch sweep.
        v.type = type; v.amp = amp; v.dur = type == KICK ? 0.5 : type == SNARE ? 0.3 : 0.08;
        v.f = type == KICK ? 1 : 0; v.music = true; v.t = -delay;
        v.send = type == SNARE ? 0.35f : 0.05f; v.pan = type == HAT ? 0.25f : 0f;
        voices.add(v);
    }

    /** Called on the audio thread when the playhead lands on a 16th note. */
    private void onStep() {
        Track t = TRACKS[cur];
        long steps = t.bars * 16L;
        // At the end of the track, repeatOne restarts it with a fresh melody seed; otherwise the
        // next or a shuffled track starts from step 0.
        if (step >= steps) {
            if (repeatOne) { step = 0; melRnd = new Random(t.seed); }
            else {
                cur = ((shuffle ? rnd.nextInt(TRACKS.length) : cur + 1) + TRACKS.length) % TRACKS.length;
                step = 0; t = TRACKS[cur]; melRnd = new Random(t.seed);
            }
        }
        // Splits the step counter into a bar index and a position 0..15 within the bar.
        int bar = (int) (step / 16), s16 = (int) (step % 16);
        double sixteenth = 60.0 / t.bpm / 4;
        // Only odd 16ths are delayed: at 74 bpm a 16th is about 0.203 s, so swing 0.18 delays them
        // by about 36.5 ms.
        double swingDelay = (s16 % 2 == 1) ? t.swing * sixteenth : 0;
        // The chord changes every two bars and cycles through prog.
        int[] chord = t.prog[(bar / 2) % t.prog.length];

        // For a 48-bar track: intro is bars 0-3, builddown bars 24-27 and outro bars 44-47. Drums
        // drop out in all three, keys and bass only in intro and builddown.
        boolean buildIntro = bar < 4, outro = bar >= t.bars - 4;
        boolean builddown = bar >= t.bars / 2 && bar < t.bars / 2 + 4;

        // chords (pad) on downbeats of even bars
        if (s16 == 0 && bar % 2 == 0) {
            // Each pad chord is held 32 sixteenths, two bars, and its tones alternate left and
            // right.
            for (int i = 0; i < chord.length; i++)
                note(PAD, t.root + 12 + chord[i], sixteenth * 32, 0.05f,
                        (i % 2 == 0 ? -0.3f : 0.3f), 0.5f, 0);
        }
        // lazy electric-piano stabs
        if (!buildIntro && !builddown && (s16 == 0 || s16 == 6 || s16 == 10)) {
            // Plays up to four chord tones, each 12 ms later than the one before, spread across
            // the stereo field.
            for (int i = 0; i < Math.min(4, chord.length); i++)
                note(KEYS, t.root + 12 + chord[i], sixteenth * 6, 0.07f,
                        (i - 1.5f) * 0.2f, 0.3f, swingDelay + i * 0.012);
        }
        // bass
        if (!buildIntro && !builddown && (s16 == 0 || s16 == 7 || s16 == 10))
            note(BASS, t.root - 12 + chord[0] + (s16 == 10 ? 7 : 0), sixteenth * 3, 0.32f, 0, 0, swingDelay);

        // drums
        if (!buildIntro && !outro && !builddown) {
            // Kick, snare and hat hits come from the bar's pattern characters; hats on positions
            // 2, 6, 10 and 14 are accented.
            if (t.kick.charAt(s16) == 'x') drum(KICK, 0.9f, swingDelay);
            if (t.snare.charAt(s16) == 'x') drum(SNARE, 0.45f, swingDelay);
            if (t.hat.charAt(s16) == 'x') drum(HAT, 0.12f + (s16 % 4 == 2 ? 0.06f : 0f), swingDelay);
        }

        // lead melody (pentatonic, probabilistic)
        if (bar >= 8 && bar < t.bars - 6 && s16 % 2 == 0) {
            // With lead 0.5 the chance is 0.3 per even step, or 0.6 during the builddown. Melody
            // plays only from bar 8 until six bars before the end.
            float prob = t.lead * (builddown ? 1.2f : 0.6f);
            if (melRnd.nextFloat() < prob) {
                // Minor pentatonic intervals over two octaves, in semitones, played two octaves
                // above root.
                int[] pent = {0, 3, 5, 7, 10, 12, 15, 17};
                int deg = pent[melRnd.nextInt(pent.length)];
                // Each melody note lasts 2 to 4 sixteenths, with random pan of up to ±0.3.
                note(LEAD, t.root + 24 + deg, sixteenth * (2 + melRnd.nextInt(3)), 0.06f,
                        (melRnd.nextFloat() - 0.5f) * 0.6f, 0.6f, swingDelay);
            }
        }
        // Incremented after scheduling, so step always holds the index of the next step to play.
        step++;
    }

    // ---------------------------------------------------------- render thread
    public void run() {
        // 512 frames at 44100 Hz is about 11.6 ms, which is also how long a queued voice can wait
        // before it starts.
        final int N = 512; // frames per push (~11.6 ms)
        // 4 bytes per frame: two 16-bit samples for left and right.
        byte[] buf = new byte[N * 4];
        float[] L = new float[N], R = new float[N];
        while (running) {
            // Calls from other threads wait between blocks, so voice list and sequencer changes
            // never happen in the middle of a block.
            synchronized (this) {
                render(L, R, N);
            }
            for (int i = 0; i < N; i++) {
                // tanh soft-clips the mix and 30000 leaves headroom below 32767; an input of 1.0
                // becomes tanh 0.7616 × 30000 ≈ 22848.
                int l = (int) (Math.tanh(L[i] * masterVol) * 30000);
                int r = (int) (Math.tanh(R[i] * masterVol) * 30000);
                int o = i * 4;
                // Low byte first, as the little-endian format requires.
                buf[o] = (byte) l; buf[o + 1] = (byte) (l >> 8);
                buf[o + 2] = (byte) r; buf[o + 3] = (byte) (r >> 8);
            }
            // blocking: paces the whole engine to the device clock
            line.write(buf, 0, buf.length);
        }
        // stop() ended the loop: closing releases the line's track, which also stops it
        line.close();
    }

    /**
     * Uniform noise in [-1, 1).
     */
    private double noise() { return rnd.nextDouble() * 2 - 1; }

    private void render(float[] L, float[] R, int n) {
        double dt = 1.0 / SR;
        // Recomputed after each step, because onStep may switch to a track with a different bpm.
        double stepDur = 60.0 / TRACKS[cur].bpm / 4;
        for (int i = 0; i < n; i++) {
            if (playing) {
                stepPos += dt;
                // Subtracting instead of resetting keeps the leftover time, so step timing does
                // not drift.
                if (stepPos >= stepDur) { stepPos -= stepDur; onStep(); stepDur = 60.0 / TRACKS[cur].bpm / 4; }
            }
            double t = (++totalTime) * dt;
            // slow LFO for pad detune
            double vib = 1.0 + Math.sin(t * 2 * Math.PI * 0.45) * 0.0022;

            int m = voices.size();
            float dl = 0, dr = 0, wet = 0;
            // Goes backwards so that remove(vi) does not skip the next voice.
            for (int vi = m - 1; vi >= 0; vi--) {
                Voice v = voices.get(vi);
                v.t += dt;
                // Delayed voices move toward onset but produce no sound, and their oscillator
                // state stays untouched.
                if (v.t < 0) continue;
                double s = voice(v, dt, vib);
                // A voice is dropped once t passes dur plus its type's release, which lets the
                // fade in env finish first.
                if (v.t > v.dur + releaseOf(v.type)) { voices.remove(vi); continue; }
                float g = (float) s * v.amp * (v.music ? musicVol : sfxVol);
                // Gain is 1 - pan on the left and 1 + pan on the right, so pan 0.3 gives 0.7 and
                // 1.3.
                dl += g * (1 - v.pan);
                dr += g * (1 + v.pan);
                wet += g * v.send;
            }

            // vinyl crackle: rare pops that decay, silent when paused
            if (playing) {
                double c;
                // Each sample has a 0.0007 chance of a new pop, about 31 per second; otherwise the
                // last value shrinks by 0.6 per sample.
                if (rnd.nextFloat() < 0.0007) { c = noise() * 0.25; } else { c = crackle * 0.6; }
                crackle = c;
                dl += c * 0.05 * musicVol; dr += c * 0.05 * musicVol;
            }
            // wind: low-passed noise with a slow swell
            windPh += 0.07 / SR;
            double wn = noise();
            // Two one-pole low-pass filters in a row darken the noise into a wind-like rumble.
            windLp += (wn - windLp) * 0.02; windLp2 += (windLp - windLp2) * 0.05;
            float wl = (float) (windLp2 * windAmt * sfxVol * (2.2 + Math.sin(windPh * 6.28) * 1.6 +
                    Math.sin(windPh * 17) * 1.0));
            dl += wl; dr += wl * 0.9f;

            // The returned array is shared and reused, so its values are read right away.
            float[] rv = reverb(wet);
            L[i] = dl + rv[0];
            R[i] = dr + rv[1];

            // visualizer mono
            scope[scopeI] = (L[i] + R[i]) * 0.5f;
            // The length 2048 is a power of two, so the mask wraps the index.
            scopeI = (scopeI + 1) & 2047;
        }
    }

    /**
     * Linear attack over a seconds, then after dur a linear fade over r seconds; with a = 1.4 the
     * gain at t = 0.7 is 0.5.
     */
    private double env(Voice v, double a, double r) {
        double t = v.t, amp = t < a ? t / a : 1;
        if (t > v.dur) amp *= Math.max(0, 1 - (t - v.dur) / r);
        return amp;
    }

    /**
     * Returns one sample and advances the voice's oscillator and filter state. Phases ph1..ph3
     * count cycles, and 6.283 turns them into radians.
     */
    private double voice(Voice v, double dt, double vib) {
        double t = v.t;
        switch (v.type) {
            // Two sawtooths 0.6% apart plus a sine an octave down, passed through two low-pass
            // filters whose cutoff moves slowly.
            case PAD: {
                v.ph1 += v.f * vib * dt; v.ph2 += v.f * 1.006 * vib * dt; v.ph3 += v.f * 0.5 * dt;
                double x = ((v.ph1 % 1) * 2 - 1) + ((v.ph2 % 1) * 2 - 1) + Math.sin(v.ph3 * 6.283) * 0.6;
                double fc = 0.035 + Math.sin(t * 0.5) * 0.02;
                v.lp1 += (x - v.lp1) * fc; v.lp2 += (v.lp1 - v.lp2) * fc;
                return v.lp2 * env(v, 1.4, 2.5);
            }
            // Electric piano by phase modulation; the modulation fades quickly, so the attack is
            // bright and the tail is soft.
            case KEYS: {
                v.ph1 += v.f * vib * dt;
                double pp = v.ph1 * 6.283, mod = Math.sin(pp) * 0.8;
                double s = Math.sin(pp + mod * Math.exp(-t * 6)) + 0.25 * Math.sin(pp * 2) * Math.exp(-t * 3)
                        + 0.08 * Math.sin(pp * 7) * Math.exp(-t * 20);
                return s * Math.exp(-t * 1.6) * (1 + 0.15 * Math.sin(t * 30)) * env(v, 0.004, 0.6);
            }
            // Triangle wave plus a sine at twice the frequency (12.566 rad per cycle), with slight
            // vibrato and a slow decay.
            case LEAD: {
                v.ph1 += v.f * vib * (1 + Math.sin(t * 31) * 0.006) * dt;
                double s = (Math.abs((v.ph1 % 1) * 2 - 1) * 2 - 1) * 0.7;
                return (s + Math.sin(v.ph1 * 12.566) * 0.2) * env(v, 0.03, 0.8) * Math.exp(-t * 0.8);
            }
            // Mostly sine with some triangle, smoothed by a low-pass filter, with a short accent
            // that decays after the attack.
            case BASS: {
                v.ph1 += v.f * dt;
                double raw = Math.abs((v.ph1 % 1) * 2 - 1) * 2 - 1;
                double s = Math.sin(v.ph1 * 6.283) * 0.8 + raw * 0.3;
                v.lp1 += (s - v.lp1) * 0.12;
                return v.lp1 * env(v, 0.01, 0.15) * (0.6 + Math.exp(-t * 4) * 0.4);
            }
            // Pitch falls from 158 Hz toward 48 Hz, with a very short noise click at the start.
            case KICK: {
                double f = 48 + 110 * Math.exp(-t * 30);
                v.ph1 += f * dt;
                return Math.sin(v.ph1 * 6.283) * Math.exp(-t * 7) + noise() * Math.exp(-t * 200) * 0.3;
            }
            case SNARE: {
                double n = noise();
                // The difference of two low-pass stages is band-passed noise, mixed with a 185 Hz
                // tone for body.
                v.bp1 += (n - v.bp1) * 0.35; v.bp2 += (v.bp1 - v.bp2) * 0.35;
                v.ph1 += 185 * dt;
                return (v.bp1 - v.bp2) * 2.2 * Math.exp(-t * 16) + Math.sin(v.ph1 * 6.283) * 0.4 * Math.exp(-t * 25);
            }
            case HAT: {
                // The first difference of the noise acts as a high-pass filter.
                double n = noise(), hp = n - v.hp; v.hp = n;
                return hp * Math.exp(-t * 60) * 0.7;
            }
            case CHIME: {
                // Phase comes straight from t, so a chime needs no saved state; its upper partials
                // at 2.76× and 5.4× f die away faster.
                double x = t * v.f * 6.283;
                return (Math.sin(x) + 0.5 * Math.sin(x * 2.76) * Math.exp(-t * 3)
                        + 0.3 * Math.sin(x * 5.4) * Math.exp(-t * 6)) * Math.exp(-t * 2.2) * Math.min(1, t * 300);
            }
            case CRUNCH: {
                double n = noise(); v.lp1 += (n - v.lp1) * 0.25;
                // Each sample randomly drops to 30% gain, which makes the noise sound grainy.
                boolean gate = rnd.nextDouble() < 0.3;
                return v.lp1 * (gate ? 1 : 0.3) * Math.exp(-t * 28) * 1.5;
            }
            case HONK: {
                v.ph1 += v.f * dt;
                double sq = (v.ph1 % 1) < 0.5 ? 1 : -1;
                v.lp1 += (sq - v.lp1) * 0.2;
                // Stops abruptly at dur instead of fading; the default 0.02 s release then removes
                // the voice.
                return v.lp1 * (t < v.dur ? 1 : 0) * Math.min(1, t * 80);
            }
            case CLICK: {
                double n = noise();
                return n * Math.exp(-t * 400) + Math.sin(t * 2000 * 6.283) * Math.exp(-t * 120) * 0.5;
            }
            case COIN: {
                // After 80 ms the pitch jumps up by a fifth, a factor of 1.5.
                double f = t < 0.08 ? v.f : v.f * 1.5;
                v.ph1 += f * dt;
                return ((v.ph1 % 1) < 0.5 ? 0.5 : -0.5) * Math.exp(-t * 6);
            }
            case POP: {
                // Starts at 3× f and drops quickly to f.
                double f = v.f * (1 + 2 * Math.exp(-t * 40));
                v.ph1 += f * dt;
                return Math.sin(v.ph1 * 6.283) * Math.exp(-t * 18);
            }
            case PURR: {
                double n = noise(); v.lp1 += (n - v.lp1) * 0.05;
                // 26 Hz tremolo; the sine term swells the gain up and back down over dur.
                double am = 0.5 + 0.5 * Math.sin(2 * t * Math.PI * 26);
                return v.lp1 * am * Math.sin(Math.min(1, t / v.dur) * Math.PI) * 3;
            }
            case SWEEP: { // brow raise: rising whistle
                // Rises from 260 Hz to 260 × 4.2 = 1092 Hz during the first second, then fades out
                // over 0.1 s.
                double sweep = 260 * Math.pow(4.2, Math.min(1, t / 1.0));
                double wob = sweep * (1 + Math.sin(t * 38) * 0.012);
                v.ph1 += wob * dt;
                return Math.sin(v.ph1 * 6.283) * Math.min(1, t * 8) * (t < 1.0 ? 1 : Math.max(0, 1 - (t - 1) * 10));
            }
            case BOOM: {
                // Pitch falls from 102 Hz toward 42 Hz, with a short burst of noise.
                double f = 42 + 60 * Math.exp(-t * 9);
                v.ph1 += f * dt;
                return (Math.sin(v.ph1 * 6.283) + noise() * 0.3 * Math.exp(-t * 30)) * Math.exp(-t * 2.2) * 1.4;
            }
        }
        // Types not handled above are silent.
        return 0;
    }

    /**
     * Each value must be at least the release r that voice() passes to env, or voices would be
     * removed before their fade ends; the listed ones match.
     */
    private static double releaseOf(int type) {
        return switch (type) {
            case PAD -> 2.5;
            case LEAD -> 0.8;
            case KEYS -> 0.6;
            case BASS -> 0.15;
            default -> 0.02;
        };
    }

    // ------------------------------------------------------- reverb (Schroeder)

    private final float[] rvOut = new float[2];

    private float[] reverb(float in) {
        // Input is scaled to 0.12. Each comb feeds back a damped copy of its output with gain
        // 0.86.
        float mono = 0.12f * in, a = 0, b = 0;
        for (int i = 0; i < 8; i++) {
            float[] dl = comb[i]; int x = combI[i];
            float y = dl[x];
            combLp[i] = combLp[i] * 0.25f + y * 0.75f;
            dl[x] = mono + combLp[i] * 0.86f;
            // Each delay line wraps by its own length, which is why the combs are given different
            // lengths.
            combI[i] = (x + 1) % dl.length;
            if (i < 4) a += y; else b += y;
        }
        // two allpass chains, one per channel
        for (int i = 0; i < 4; i++) {
            float[] dl = ap[i]; int x = apI[i];
            float in2 = i < 2 ? a : b;
            float y = dl[x];
            // Allpass with gain 0.5: the filter changes phase and leaves the overall level of the
            // sound unchanged.
            float fb = in2 + y * 0.5f;
            float out = -in2 + y;
            dl[x] = fb; apI[i] = (x + 1) % dl.length;
            if (i < 2) a = out; else b = out;
        }
        // Returns the same array each time; the next call overwrites it.
        rvOut[0] = a; rvOut[1] = b;
        return rvOut;
    }

    // ------------------------------------------------------- visualizer DFT

    /** Windowed DFT per log-spaced band over the recent scope buffer, smoothed into {@code out}. */
    float[] bands(float[] out) {
        // Takes the last 1024 samples, about 23 ms, and uses every other one with a Hann window.
        int N = 1024;
        int start = (scopeI - N) & 2047;
        for (int k = 0; k < out.length; k++) {
            // Band frequencies are log-spaced from 60 Hz to 60 × 150 = 9000 Hz; with only one band
            // the exponent is 0/0, which is NaN.
            double freq = Math.pow(150, k / (double) (out.length - 1)) * 60;
            double w = freq * 2 * Math.PI / SR;
            double re = 0, im = 0;
            for (int i = 0; i < N; i += 2) {
                float x = scope[(start + i) & 2047];
                double win = x * (float) (0.5 - Math.cos(i * 2 * Math.PI / N) * 0.5);
                re += win * Math.cos(w * i); im += win * Math.sin(w * i);
            }
            float mag = (float) Math.sqrt(re * re + im * im) / 40f;
            // A log curve compresses the range into 0..1.
            float v = (float) Math.min(1, Math.log1p(mag * 6f) / 2.2);
            // Rises quickly (60% per call) and falls slowly (15%), so peaks linger on screen.
            out[k] += (v - out[k]) * (v > out[k] ? 0.6f : 0.15f);
        }
        return out;
    }
}
