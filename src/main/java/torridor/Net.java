/*
 * Runs online co-op through public MQTT brokers, using a hand-written MQTT 3.1.1 client over a
 * plain socket. connect() tries the brokers on a background thread, and open() performs the
 * CONNECT handshake. open() then starts a reader thread, which pushes each incoming PUBLISH as a
 * topic and payload pair into inQ, and a writer thread, which drains the complete packets in outQ.
 * The game thread calls update(dt) each frame; it feeds inQ through handle(), ages lobbies and
 * remote heroes, and runs the countdown timers that send lobby announcements or in-game state.
 * Each Msg payload starts with a type byte and the sender uid, and handle() reads the fields back
 * in exactly the order the sender wrote them.
 */
package torridor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3f;

/**
 * Сетевая игра через публичные MQTT-брокеры.
 * Ручной MQTT-клиент (CONNECT/SUBSCRIBE/PUBLISH QoS 0) поверх сокета.
 * Роли: либо host, либо client, либо офлайн.
 * Хост рассылает мир, состояние, диалоги и урон игрокам; клиенты шлют своего героя и выстрелы.
 */
final class Net {
    /**
     * Topic prefix for every channel: lobby/<hostUid> for retained announcements,
     * room/<lobbyId>/<sub> for session traffic, and save/<key> for retained saves.
     */
    static final String NS = "torridor2021sar/v2/";
    /**
     * Host and port pairs, tried in array order; loadProfile replaces them with a single pair when
     * TORRIDOR_BROKER is set.
     */
    static String[][] BROKERS = {
            {"broker.emqx.io", "1883"}, {"broker.hivemq.com", "1883"}, {"test.mosquitto.org", "1883"}};
    /**
     * Message type codes, written as the first byte of each Msg and switched on in handle().
     */
    static final int PLAYER = 1, WORLD = 2, HIT = 3, SHOT = 4, HURT = 5, DIALOG = 6;
    static final int HELLO = 7, LOBBY = 8, SPAWN = 9, STATE = 10, BEAM = 11, BYE = 12, START = 13, REJECT = 14;
    /**
     * Sent as the trailing byte of LOBBY and HELLO; lobbies with a different value are not listed,
     * and HELLOs with a different value are rejected.
     */
    static final int VERSION = 2;

    /**
     * Read by the render and UI side, so it is volatile.
     */
    volatile int role;            // 0 офлайн, 1 host, 2 client
    /**
     * connected is set only after a successful CONNACK; it is cleared by disconnect or by the
     * reader or writer thread when its socket fails.
     */
    volatile boolean connected, connecting;
    volatile String status = "";
    /**
     * Index into BROKERS of the live connection, or -1 when there is none; switchBroker starts its
     * search after it.
     */
    volatile int broker = -1;
    /**
     * Identifies the current connection: the reader and writer loops exit as soon as this no
     * longer equals the socket they were started with.
     */
    private volatile Socket sock;
    /**
     * Finished MQTT packets waiting for the writer thread; game code and the connect threads add
     * to it, and only the writer removes from it.
     */
    private final LinkedBlockingQueue<byte[]> outQ = new LinkedBlockingQueue<>();
    /**
     * Each entry is {String topic, byte[] payload}, filled by the reader thread and drained on the
     * game thread in update().
     */
    private final ConcurrentLinkedQueue<Object[]> inQ = new ConcurrentLinkedQueue<>();
    /**
     * Source of SUBSCRIBE packet identifiers; touched only by subscribe().
     */
    private int pid = 1;

    String uid, nick;
    /**
     * Known lobbies keyed by host uid, filled from retained lobby/+ announcements and expired in
     * update() after 60 s.
     */
    final LinkedHashMap<String, Lobby> lobbies = new LinkedHashMap<>();
    // текущее лобби
    String lobbyId, hostUid, hostNick = "";
    int lobbyMode = 1, lobbyMax = 2;
    /**
     * On the host this is the authoritative member list; a client replaces its copy with the list
     * carried in each room LOBBY message.
     */
    final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
    /**
     * Other players' heroes, created from PLAYER messages and removed after 8 s of silence or on
     * BYE.
     */
    final LinkedHashMap<String, Remote> remotes = new LinkedHashMap<>();
    boolean lobbyStarted, playing;

    /**
     * tHello counts down to the next HELLO; helloT is the time since joining; sinceHost is the
     * time since the last host message; clock is the summed dt used to timestamp snapshots.
     */
    float tHello, helloT, sinceHost, clock;
    /**
     * Send countdowns; each is reset to its period when it reaches zero in update().
     */
    float tPlayer, tWorld, tState, tDialog, tHurt, tLobbyInfo;
    String lastDialog = "";
    /**
     * Damage owed to each remote uid, summed between HURT batches.
     */
    final HashMap<String, Float> pendingHurt = new HashMap<>();
    /**
     * waitSaveKey and saveWait drive the pre-start save fetch: saveWait counts down from 4 s, and
     * -1 means idle. saveText is written by handle() when the retained save arrives.
     */
    String waitSaveKey;
    volatile String saveText;
    float saveWait = -1;
    /**
     * Run once by update() when the save has arrived or the wait has timed out, then cleared.
     */
    Runnable onSaveReady;

    final Torridor g;

    Net(Torridor g) {
        this.g = g;
        loadProfile();
    }

    // ===== профиль =====

    File profileFile() {
        // Keeps the profile in the same directory as the game's save file.
        return new File(Plat.saveFile().getParentFile(), "player.properties");
    }

    /**
     * A missing or unreadable profile leaves the properties empty, so a fresh uid and nick are
     * generated and written back.
     */
    void loadProfile() {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(profileFile()), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (Exception ignored) {}
        uid = p.getProperty("uid");
        // The variable is expected as "host:port" and split into the single broker pair.
        if (System.getenv("TORRIDOR_BROKER") != null) BROKERS = new String[][] {System.getenv("TORRIDOR_BROKER").split(":")}; // свой брокер вместо публичных
        if (System.getenv("TORRIDOR_UID") != null) { // профиль задан переменными окружения, файл не трогаем
            uid = System.getenv("TORRIDOR_UID");
            nick = System.getenv("TORRIDOR_NICK");
            return;
        } else {
            // Keeps only the low 40 bits, so the uid has at most 10 hex digits; a stored uid
            // shorter than 6 characters is regenerated.
            if (uid == null || uid.length() < 6) uid = Long.toHexString(new Random().nextLong() & 0xFFFFFFFFFFL);
            // Default nick is a random number from 100 to 999 after the prefix.
            nick = p.getProperty("nick", "Игрок " + (100 + new Random().nextInt(900)));
        }
        // Writes generated values back, so the same uid is reused on the next launch.
        saveProfile();
    }

    /**
     * Creates the profile directory if needed; any write failure is silently ignored.
     */
    void saveProfile() {
        try {
            File f = profileFile();
            f.getParentFile().mkdirs();
            Properties p = new Properties();
            p.setProperty("uid", uid);
            p.setProperty("nick", nick);
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
                p.store(w, "TORRIDOR player");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Blank input leaves the nick unchanged; longer names are cut to 16 chars and saved at once.
     */
    void setNick(String n) {
        n = n.trim();
        if (n.isEmpty()) return;
        nick = n.length() > 16 ? n.substring(0, 16) : n;
        saveProfile();
    }

    // ===== сокет / MQTT =====

    boolean host() { return role == 1; }

    boolean client() { return role == 2; }

    boolean on() { return role != 0; }

    /**
     * Returns at once if a connection exists or is in progress; otherwise the worker tries each
     * broker from the first, and the first successful open() ends the search.
     */
    void connect() {
        if (connected || connecting) return;
        connecting = true;
        status = "Подключаемся к серверу...";
        new Thread(() -> {
            for (int i = 0; i < BROKERS.length; i++) if (open(i)) { connecting = false; return; }
            connecting = false;
            status = "Нет связи с серверами. Проверь интернет и попробуй ещё раз";
        }, "net-connect").start();
    }

    /**
     * Performs a blocking connect and handshake. The socket gets a 6 s connect timeout and a 15 s
     * read timeout while waiting for CONNACK, and is closed on any failure.
     */
    private boolean open(int idx) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(BROKERS[idx][0], Integer.parseInt(BROKERS[idx][1])), 6000);
            s.setTcpNoDelay(true);
            s.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());

            // CONNECT body: protocol name, level 4, then flags 0x26, meaning clean session, will
            // flag and will retain with will QoS 0. Next comes a 20 s keep-alive, then a client id
            // with a random suffix, the will topic and a zero-length will message.
            Body c = new Body();
            c.str("MQTT");
            c.b(4);
            c.b(0x26);
            c.sh(20);
            c.str("vbk-" + uid + "-" + Integer.toHexString(new Random().nextInt()));
            // The will message is empty and retained, which handle() treats the same as an
            // explicit lobby removal.
            c.str(NS + "lobby/" + uid); // will: хост пропал — лобби убирается
            c.sh(0);
            out.write(packet(0x10, c.bytes()));
            out.flush();

            // Expects CONNACK (type 2) with a return code byte of 0 in the second body byte;
            // anything else counts as a refused connection.
            int h = in.readUnsignedByte();
            int rl = remLen(in);
            byte[] b = new byte[rl];
            in.readFully(b);
            if (h >> 4 != 2 || rl < 2 || b[1] != 0) {
                s.close();
                return false;
            }
            // The read timeout is cleared so the reader can block between packets; liveness comes
            // from the writer's PINGREQ.
            s.setSoTimeout(0);
            // Drops packets queued for an earlier connection before the new writer starts sending.
            outQ.clear();
            // Assigned before the threads start, so their sock == s loop checks succeed from the
            // first iteration.
            sock = s;
            broker = idx;
            connected = true;
            status = "Сервер " + (idx + 1) + " · " + BROKERS[idx][0];
            Thread rt = new Thread(() -> reader(s, in), "net-read");
            rt.setDaemon(true);
            rt.start();
            Thread wt = new Thread(() -> writer(s, out), "net-write");
            wt.setDaemon(true);
            wt.start();
            // Queued rather than sent here; the writer thread delivers it.
            subscribe(NS + "lobby/+");
            return true;
        } catch (Exception e) {
            try { s.close(); } catch (IOException ignored) {}
            return false;
        }
    }

    /**
     * start is computed before disconnect() resets broker to -1; with broker 1 of 3, brokers 2, 0
     * and 1 are tried in that order.
     */
    void switchBroker() {
        if (connecting) return;
        int start = broker < 0 ? 0 : broker + 1;
        disconnect();
        connecting = true;
        status = "Переключаемся на другой сервер...";
        new Thread(() -> {
            for (int i = 0; i < BROKERS.length; i++) if (open((start + i) % BROKERS.length)) { connecting = false; return; }
            connecting = false;
            status = "Нет связи с серверами. Проверь интернет";
        }, "net-switch").start();
    }

    /**
     * The first leaveLobby queues BYE and the lobby clear while the writer is still alive, and the
     * 150 ms sleep gives it time to send them. The second call resets local lobby state even when
     * no session was active.
     */
    void disconnect() {
        if (on()) {
            leaveLobby();
            try {
                Thread.sleep(150);
            } catch (InterruptedException ignored) {}
        }
        leaveLobby();
        // sock is cleared before the close, so the reader and writer see a different socket and
        // exit without reporting a lost connection.
        Socket s = sock;
        sock = null;
        connected = false;
        broker = -1;
        if (s != null) try {
            s.close();
        } catch (IOException ignored) {}
        lobbies.clear();
        inQ.clear();
        outQ.clear();
    }

    /**
     * Only PUBLISH packets (type 3) are kept; CONNACK, SUBACK and PINGRESP bodies are read and
     * discarded.
     */
    private void reader(Socket s, DataInputStream in) {
        try {
            while (sock == s) {
                int h = in.readUnsignedByte();
                int rl = remLen(in);
                byte[] b = new byte[rl];
                in.readFully(b);
                if (h >> 4 != 3) continue;
                // The topic length is the first two body bytes. At QoS above 0 a 2-byte packet id
                // follows the topic; for example, a 20-byte topic at QoS 0 puts the payload at
                // offset 22.
                int tlen = (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
                int pi = 2 + tlen + ((h >> 1 & 3) > 0 ? 2 : 0);
                String topic = new String(b, 2, tlen, StandardCharsets.UTF_8);
                // The message is dropped if the computed payload start lies beyond the body, or if
                // 3000 messages are already waiting.
                if (pi <= rl && inQ.size() < 3000)
                    inQ.add(new Object[] {topic, Arrays.copyOfRange(b, pi, rl)});
            }
        } catch (Exception e) {
            // Only a failure on the current connection is reported; a socket replaced or closed by
            // disconnect exits quietly.
            if (sock == s) {
                connected = false;
                status = "Связь с сервером потеряна";
            }
        }
    }

    /**
     * Waits up to 10 s for a packet and otherwise sends PINGREQ, staying inside the 20 s
     * keep-alive. It then writes everything else queued and flushes once per batch.
     */
    private void writer(Socket s, OutputStream out) {
        try {
            while (sock == s) {
                byte[] pkt = outQ.poll(10, TimeUnit.SECONDS);
                if (sock != s) { if (pkt != null) outQ.add(pkt); break; } // соединение сменилось: пакет — писателю нового
                if (pkt == null) pkt = new byte[] {(byte) 0xC0, 0}; // PINGREQ раз в 10 с
                out.write(pkt);
                byte[] more;
                while ((more = outQ.poll()) != null) out.write(more);
                out.flush();
            }
        } catch (Exception e) {
            if (sock == s) {
                connected = false;
                status = "Связь с сервером потеряна";
            }
        }
    }

    /**
     * Sends SUBSCRIBE with fixed header 0x82 and requests QoS 0. The packet id is masked to 15
     * bits and ORed with 1, so it is always odd and nonzero.
     */
    void subscribe(String filter) {
        Body b = new Body();
        b.sh((pid++ & 0x7FFF) | 1);
        b.str(filter);
        b.b(0);
        outQ.add(packet(0x82, b.bytes()));
    }

    /**
     * Dropped when offline. A backlog of more than 400 packets empties the whole queue. PUBLISH is
     * 0x30, or 0x31 with retain, and at QoS 0 the body is just the topic followed by the payload.
     */
    void publish(String topic, byte[] data, boolean retain) {
        if (!connected) return;
        if (outQ.size() > 400) outQ.clear(); // очередь переполнена — сбрасываем
        Body b = new Body();
        b.str(topic);
        b.raw(data);
        outQ.add(packet(retain ? 0x31 : 0x30, b.bytes()));
    }

    /**
     * Sends nothing when not in a lobby. Subtopic "w" carries host broadcasts, "e" HELLO, "p"
     * player updates and "x" BYE and HURT.
     */
    void room(String sub, Msg m) {
        if (lobbyId != null) publish(NS + "room/" + lobbyId + "/" + sub, m.bytes(), false);
    }

    /**
     * Encodes the MQTT remaining length 7 bits per byte, low group first, with the high bit
     * marking continuation. For example, a 321-byte body gives 321 % 128 = 65, or 0xC1 with the
     * flag set, then 2, so the header is 0xC1 0x02.
     */
    static byte[] packet(int type, byte[] body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(body.length + 5);
        o.write(type);
        int len = body.length;
        do {
            int eb = len % 128;
            len /= 128;
            if (len > 0) eb |= 128;
            o.write(eb);
        } while (len > 0);
        o.write(body, 0, body.length);
        return o.toByteArray();
    }

    /**
     * Decodes the same encoding, reading at most four length bytes; 0xC1 0x02 gives 65 + 2 * 128 =
     * 321.
     */
    static int remLen(DataInputStream in) throws IOException {
        int m = 1, len = 0, b;
        do {
            b = in.readUnsignedByte();
            len += (b & 127) * m;
            m *= 128;
        } while ((b & 128) != 0 && m < 128 * 128 * 128 * 128);
        return len;
    }

    /**
     * Builds MQTT fields: big-endian 16-bit values and UTF-8 strings prefixed by a 2-byte length.
     */
    static final class Body {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        void b(int v) {
            o.write(v);
        }

        void sh(int v) {
            o.write((v >> 8) & 0xff);
            o.write(v & 0xff);
        }

        void str(String v) {
            byte[] d = v.getBytes(StandardCharsets.UTF_8);
            sh(d.length);
            o.write(d, 0, d.length);
        }

        void raw(byte[] d) {
            o.write(d, 0, d.length);
        }

        byte[] bytes() {
            return o.toByteArray();
        }
    }

    /**
     * Application payload written with DataOutputStream. The constructor writes the type and the
     * sender uid, which handle() reads first and uses to skip the player's own echoes. Writes go
     * to memory, and IO errors are ignored.
     */
    final class Msg {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(o);

        Msg(int type) {
            b(type);
            s(uid);
        }

        Msg b(int v) {
            try {
                d.writeByte(v);
            } catch (IOException ignored) {}
            return this;
        }

        Msg i(int v) {
            try {
                d.writeInt(v);
            } catch (IOException ignored) {}
            return this;
        }

        Msg l(long v) {
            try {
                d.writeLong(v);
            } catch (IOException ignored) {}
            return this;
        }

        Msg sh(int v) {
            try {
                d.writeShort(v);
            } catch (IOException ignored) {}
            return this;
        }

        Msg f(float v) {
            try {
                d.writeFloat(v);
            } catch (IOException ignored) {}
            return this;
        }

        /**
         * Null becomes an empty string. Text is cut to 600 chars, at most 1800 UTF-8 bytes, well
         * under writeUTF's 65535-byte limit.
         */
        Msg s(String v) {
            try {
                d.writeUTF(v == null ? "" : (v.length() > 600 ? v.substring(0, 600) : v));
            } catch (IOException ignored) {}
            return this;
        }

        /**
         * Writes x, y, z as three floats, matching three readFloat calls on receipt.
         */
        Msg v(Vector3f v) {
            return f(v.x).f(v.y).f(v.z);
        }

        byte[] bytes() {
            return o.toByteArray();
        }
    }

    // ===== лобби =====

    static final class Lobby {
        String id, hostNick;
        int mode, max, count;
        boolean started;
        long time;
    }

    /**
     * seen is the number of seconds since this member was last heard from; the host drops lobby
     * members once it passes 12.
     */
    static final class Member {
        String uid, nick;
        float seen;

        Member(String uid, String nick) {
            this.uid = uid;
            this.nick = nick;
        }
    }

    /**
     * Uses the player's own uid as the lobby id, so the retained lobby/<uid> topic and the
     * connection's will refer to the same lobby. The host is the first member, and tLobbyInfo = 8
     * schedules the next announcement.
     */
    void createLobby(int mode, int max) {
        if (!connected) return;
        leaveLobby();
        role = 1;
        lobbyId = hostUid = uid;
        hostNick = nick;
        lobbyMode = mode;
        lobbyMax = max;
        lobbyStarted = playing = false;
        members.clear();
        members.put(uid, new Member(uid, nick));
        subscribe(NS + "room/" + lobbyId + "/#");
        publishLobbyInfo();
        tLobbyInfo = 8f;
        status = "Лобби создано. Ждём друзей...";
    }

    /**
     * Members start empty because the client counts as joined only once the host's member list
     * includes it. Zeroing tHello makes the first HELLO go out on the next update.
     */
    void joinLobby(Lobby l) {
        if (!connected) return;
        leaveLobby();
        role = 2;
        lobbyId = l.id;
        hostUid = l.id;
        hostNick = l.hostNick;
        lobbyMode = l.mode;
        lobbyMax = l.max;
        lobbyStarted = playing = false;
        members.clear();
        helloT = 0;
        tHello = 0;
        subscribe(NS + "room/" + lobbyId + "/#");
        status = "Заходим в лобби " + l.hostNick + "...";
    }

    /**
     * Field order matches the lobby/ parser in handle(): nick, mode, max, count, started, time,
     * version. The message is retained so newly connected players see it.
     */
    void publishLobbyInfo() {
        if (!host()) return;
        Msg m = new Msg(LOBBY).s(nick).b(lobbyMode).b(lobbyMax)
                .b(members.size()).b(lobbyStarted ? 1 : 0)
                .l(System.currentTimeMillis()).b(VERSION);
        publish(NS + "lobby/" + uid, m.bytes(), true);
    }

    /**
     * Same header as the announcement, followed by count uid and nick pairs, which the client-side
     * LOBBY case reads back.
     */
    void sendLobbyState() {
        Msg m = new Msg(LOBBY).s(nick).b(lobbyMode).b(lobbyMax)
                .b(members.size()).b(lobbyStarted ? 1 : 0)
                .l(System.currentTimeMillis()).b(VERSION);
        for (Member mb : members.values()) m.s(mb.uid).s(mb.nick);
        room("w", m);
    }

    /**
     * While in a session and connected, it sends BYE, and the host also publishes an empty
     * retained message to remove its listing. The local reset below always runs.
     */
    void leaveLobby() {
        if (on() && connected) {
            room("x", new Msg(BYE));
            if (host()) publish(NS + "lobby/" + uid, new byte[0], true);
        }
        role = 0;
        playing = false;
        lobbyId = null;
        lobbyStarted = false;
        members.clear();
        remotes.clear();
        pendingHurt.clear();
        waitSaveKey = null;
        saveWait = -1;
    }

    /**
     * Needs at least two members. It subscribes to the retained save topic and lets update() wait
     * up to 4 s; if no save arrives, the start proceeds with saveText still null.
     */
    void startGame() {
        if (!host() || members.size() < 2) return;
        String key = saveKey();
        waitSaveKey = key;
        saveText = null;
        saveWait = 4;
        status = "Загружаем сохранение с сервера...";
        subscribe(NS + "save/" + key);
        onSaveReady = () -> {
            lobbyStarted = true;
            playing = true;
            publishLobbyInfo();
            sendLobbyState();
            room("w", new Msg(START).b(lobbyMode));
            g.startCoopHost(lobbyMode, key, saveText);
            status = "Игра идёт";
        };
    }

    /**
     * Sorting the other uids makes the key independent of join order: host a1 with members f2 and
     * c3 in story mode gives story_a1_c3_f2.
     */
    String saveKey() {
        ArrayList<String> ids = new ArrayList<>();
        for (Member m : members.values()) if (!m.uid.equals(uid)) ids.add(m.uid);
        Collections.sort(ids);
        return (lobbyMode == 1 ? "story_" : "sandbox_") + uid + "_" + String.join("_", ids);
    }

    /**
     * Retained, so a later startGame with the same group receives it on subscribe.
     */
    void publishSave(String key, String json) {
        publish(NS + "save/" + key, json.getBytes(StandardCharsets.UTF_8), true);
    }

    String modeName(int m) {
        return m == 1 ? "Сюжет" : "Песочница";
    }

    // ===== герои в игре =====

    static final class Snap {
        float t, x, y, z, yaw, jump;
    }

    /**
     * buf holds timed snapshots for interpolation; b0 and b1 are beam endpoints shown while beamT
     * > 0; speed is smoothed per frame and phase advances with the distance moved.
     */
    static final class Remote {
        String uid, nick = "Игрок";
        int ch, interior, weapon, ride;
        boolean inApt, holstered;
        final Vector3f pos = new Vector3f();
        float yaw, jump, hp = 100, maxHp = 100;
        final ArrayDeque<Snap> buf = new ArrayDeque<>();
        final Vector3f b0 = new Vector3f(), b1 = new Vector3f();
        float beamT, speed, phase, seen;
        Cat cat;

        /**
         * Outside means interior 0 and not in an apartment.
         */
        boolean outside() { return interior == 0 && !inApt; }

        /**
         * Returns a new vector 1.2 units above the feet; the stored position is not changed.
         */
        Vector3f chest() { return new Vector3f(pos).add(0, 1.2f, 0); }
    }

    boolean anyRemoteOutside() {
        for (Remote r : remotes.values()) if (r.outside()) return true;
        return false;
    }

    /**
     * Sums damage until the next HURT batch: hits of 10 and 15 on the same target go out as one
     * HURT of 25.
     */
    void hurtRemote(String target, float dmg) {
        pendingHurt.merge(target, dmg, Float::sum);
    }

    // ===== основной тик =====

    void update(float dt) {
        clock += dt;
        // приём сообщений
        Object[] msg;
        int cap = 0;
        // At most 600 messages are handled per frame. A message that throws, for example on a
        // truncated payload, is dropped on its own.
        while (cap++ < 600 && (msg = inQ.poll()) != null) {
            try {
                handle((String) msg[0], (byte[]) msg[1]);
            } catch (Exception ignored) {}
        }
        // чистим чужие лобби
        long now = System.currentTimeMillis();
        // Removes announcements more than 60 s old, or more than 60 s ahead of the local clock;
        // hosts re-announce every 10 s.
        lobbies.values().removeIf(l -> now - l.time > 60000 || l.time - now > 60000);

        // Runs once per loss, because role is set to 0. The status message is captured before it
        // can change, and the host saves the story world before ending the session.
        if (!connected) {
            if (on()) {
                boolean wasPlaying = playing, wasClient = client();
                String why = status;
                if (host() && playing) g.story.save(); // хост сохраняет мир при обрыве
                role = 0;
                playing = false;
                lobbyId = null;
                members.clear();
                remotes.clear();
                g.ui.toast("Игра с друзьями прервана", why);
                if (wasPlaying && wasClient) g.leaveClientGame();
            }
            return;
        }
        // ждём облачное сохранение перед стартом
        if (saveWait > 0) {
            saveWait -= dt;
            if (saveText != null || saveWait <= 0) {
                saveWait = -1;
                Runnable r = onSaveReady;
                onSaveReady = null;
                waitSaveKey = null;
                if (r != null) r.run();
            }
        }
        if (!on()) return;
        // Remotes are drawn 0.12 s in the past; with updates every 0.05 s, two snapshots usually
        // straddle this time.
        float renderT = clock - 0.12f;
        // интерполяция удалённых героев
        for (Iterator<Remote> it = remotes.values().iterator(); it.hasNext(); ) {
            Remote r = it.next();
            r.seen += dt;
            // After 8 s without a PLAYER message the hero is removed along with its member entry.
            if (r.seen > 8f) {
                it.remove();
                members.remove(r.uid);
                g.ui.toast(r.nick + " вышел", "Связь потеряна");
                continue;
            }
            Vector3f prev = new Vector3f(r.pos);
            Snap a = null, b = null;
            // a becomes the last snapshot at or before renderT, and b the first one after it.
            for (Snap s : r.buf) {
                if (s.t <= renderT) a = s;
                else {
                    b = s;
                    break;
                }
            }
            if (a != null && b != null) {
                // For example, a.t = 1.00, b.t = 1.05 and renderT = 1.02 give u = 0.4. The 0.001
                // floor avoids dividing by zero when two snapshots share a timestamp.
                float u = (renderT - a.t) / Math.max(0.001f, b.t - a.t);
                r.pos.set(a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u, a.z + (b.z - a.z) * u);
                // atan2 of sin and cos wraps the yaw delta into [-π, π], so turning from 3.1 to
                // -3.1 rad moves about 0.08 rad instead of -6.2.
                r.yaw = a.yaw + (float) Math.atan2(Math.sin(b.yaw - a.yaw), Math.cos(b.yaw - a.yaw)) * u;
                r.jump = a.jump + (b.jump - a.jump) * u;
            } else if (!r.buf.isEmpty()) { // нет следующего кадра — тянемся к последнему
                Snap s = r.buf.peekLast();
                // Covers a fixed share of the remaining gap each frame: at dt = 0.016 that is 16%,
                // and the share is capped at 100%.
                float k = Math.min(1f, dt * 10f);
                r.pos.lerp(new Vector3f(s.x, s.y, s.z), k);
                r.yaw = Story.lerpAng(r.yaw, s.yaw, k);
                r.jump = s.jump;
            }
            while (r.buf.size() > 2 && r.buf.peekFirst().t < renderT - 0.5f) r.buf.pollFirst();
            float moved = prev.distance(r.pos);
            // Exponential average with weight 0.25 on this frame's speed, which is distance moved
            // divided by dt.
            r.speed = r.speed * 0.75f + 0.25f * moved / Math.max(dt, 0.0001f);
            r.phase += moved * 2.4f;
            r.beamT -= dt;
        }
        // The player's own entry is not aged, so the host never drops itself.
        for (Member m : members.values()) if (!m.uid.equals(uid)) m.seen += dt;

        if (!playing) {
            // лобби: объявления, проверки, таймаут лобби
            if (host()) {
                tLobbyInfo -= dt;
                if (tLobbyInfo <= 0) {
                    // Re-announces every 10 s, well inside the 60 s expiry that other players
                    // apply.
                    tLobbyInfo = 10;
                    publishLobbyInfo();
                    sendLobbyState();
                }
                // Members silent for over 12 s are dropped; clients refresh their seen time by
                // sending HELLO every 2 s.
                if (members.values().removeIf(m -> !m.uid.equals(uid) && m.seen > 12)) {
                    publishLobbyInfo();
                    sendLobbyState();
                }
            } else {
                // The client sends HELLO every 2 s until the game starts, which also keeps its
                // membership alive on the host.
                helloT += dt;
                if ((tHello -= dt) <= 0) {
                    tHello = 2;
                    room("e", new Msg(HELLO).s(nick).b(g.charIdx).b(VERSION));
                }
                // Members are filled only by the host's room LOBBY reply, so ten seconds with an
                // empty list means the host never answered.
                if (members.isEmpty() && helloT > 10) {
                    status = "Лобби не отвечает — возможно, его закрыли";
                    leaveLobby();
                }
            }
            return;
        }
        // === в игре ===
        Story st = g.story;
        // Own hero goes out at 20 Hz, but only in the GAME and PAUSE states.
        tPlayer -= dt;
        if (tPlayer <= 0 && (g.state == Torridor.State.GAME || g.state == Torridor.State.PAUSE)) {
            tPlayer = 0.05f;
            sendPlayer();
        }
        // Host rates: WORLD at 15 Hz, STATE every 1 s, announcement every 10 s, DIALOG on change
        // or every 1.5 s, and pending HURT in batches every 0.2 s.
        if (host()) {
            tWorld -= dt;
            tState -= dt;
            tDialog -= dt;
            tHurt -= dt;
            tLobbyInfo -= dt;
            if (tWorld <= 0) {
                tWorld = 1f / 15f;
                room("w", st.netWorld(new Msg(WORLD)));
            }
            if (tState <= 0) {
                tState = 1f;
                room("w", st.netState(new Msg(STATE)));
            }
            if (tLobbyInfo <= 0) {
                tLobbyInfo = 10;
                publishLobbyInfo();
            }
            String dk = st.dialogKey();
            if (!dk.equals(lastDialog) || tDialog <= 0) {
                lastDialog = dk;
                tDialog = 1.5f;
                room("w", st.netDialog(new Msg(DIALOG)));
            }
            if (tHurt <= 0 && !pendingHurt.isEmpty()) {
                tHurt = 0.2f;
                for (Map.Entry<String, Float> e : pendingHurt.entrySet())
                    room("x", new Msg(HURT).s(e.getKey()).f(e.getValue()));
                pendingHurt.clear();
            }
        } else {
            // sinceHost is reset by the host's PLAYER, WORLD, STATE and LOBBY messages; 10 s
            // without any of them ends the game.
            sinceHost += dt;
            if (sinceHost > 10) {
                connectedLost("Создатель лобби пропал из сети");
                return;
            }
        }
    }

    /**
     * wasClient is captured first because leaveLobby resets role and playing.
     */
    private void connectedLost(String why) {
        boolean wasClient = client() && playing;
        leaveLobby();
        status = why;
        g.ui.toast("Игра с друзьями прервана", why);
        if (wasClient) g.leaveClientGame();
    }

    // ===== отправка своего героя =====

    void sendPlayer() {
        Story st = g.story;
        Msg m = new Msg(PLAYER).s(nick).b(g.charIdx).v(g.pos)
                .f(g.yaw).f(g.jumpY).b(g.interior)
                .b(g.inApt ? 1 : 0).b(st.weapon).b(st.holstered ? 1 : 0)
                .f(st.hp).f(st.maxHp).b(g.ride);
        room("p", m);
    }

    // ===== приём сообщений совместной игры =====

    void handle(String topic, byte[] data) throws IOException {
        if (topic.startsWith(NS + "lobby/")) {
            // Strips the namespace and the six characters of "lobby/" to get the host uid.
            String lid = topic.substring(NS.length() + 6);
            // An empty payload is an explicit removal or the host's will; a client still waiting
            // in that lobby leaves it.
            if (data.length == 0) {
                lobbies.remove(lid);
                if (client() && lid.equals(lobbyId) && !playing) {
                    status = "Лобби закрыто";
                    leaveLobby();
                }
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readUnsignedByte() != LOBBY) return;
            String id = in.readUTF();
            Lobby l = new Lobby();
            l.id = id;
            l.hostNick = in.readUTF();
            l.mode = in.readUnsignedByte();
            l.max = in.readUnsignedByte();
            l.count = in.readUnsignedByte();
            l.started = in.readUnsignedByte() == 1;
            l.time = in.readLong();
            // A missing trailing version byte reads as 0, so such lobbies are never listed.
            int version = in.available() > 0 ? in.readUnsignedByte() : 0;
            // The payload id must match the topic, otherwise the announcement is ignored.
            if (version == VERSION && id.equals(lid)) {
                // лобби другой версии в список не попадают
                if (lid.equals(uid) && !host()) {
                    // остаток старого лобби от прошлой сессии, которого я не поднимал
                    publish(NS + "lobby/" + uid, new byte[0], true);
                    return;
                }
                lobbies.put(lid, l);
            }
            return;
        }
        // Accepted only for the key startGame is waiting on and only if non-empty; update() picks
        // it up on the next frame.
        if (topic.startsWith(NS + "save/")) {
            String key = topic.substring(NS.length() + 5);
            if (key.equals(waitSaveKey) && data.length > 0)
                saveText = new String(data, StandardCharsets.UTF_8);
            return;
        }
        // Messages for other rooms are ignored, and own echoes are skipped after the sender uid is
        // read.
        if (lobbyId == null || !topic.startsWith(NS + "room/" + lobbyId + "/")) return;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int type = in.readUnsignedByte();
        String from = in.readUTF();
        if (from.equals(uid)) return;
        Story st = g.story;
        switch (type) {
            case PLAYER: {
                Remote r = remotes.get(from);
                boolean fresh = r == null;
                if (fresh) {
                    // A host accepts new heroes only from lobby members; a client accepts them
                    // from any sender in the room.
                    if (!members.containsKey(from) && host()) break;
                    r = new Remote();
                    r.uid = from;
                    remotes.put(from, r);
                }
                r.nick = in.readUTF();
                r.ch = in.readUnsignedByte();
                Snap s = new Snap();
                s.t = clock;
                s.x = in.readFloat();
                s.y = in.readFloat();
                s.z = in.readFloat();
                s.yaw = in.readFloat();
                s.jump = in.readFloat();
                r.interior = in.readUnsignedByte();
                r.inApt = in.readUnsignedByte() == 1;
                r.weapon = in.readUnsignedByte();
                r.holstered = in.readUnsignedByte() == 1;
                r.hp = in.readFloat();
                r.maxHp = in.readFloat();
                r.ride = in.available() > 0 ? in.readUnsignedByte() : 0;
                r.seen = 0;
                // новый герой или большой скачок — ставим сразу на место
                Snap last = r.buf.peekLast();
                // A new hero, or a horizontal jump of more than 12 units, is placed directly
                // instead of interpolated across the gap.
                if (fresh || last == null || Math.hypot(s.x - last.x, s.z - last.z) > 12) {
                    r.buf.clear();
                    r.pos.set(s.x, s.y, s.z);
                    r.yaw = s.yaw;
                }
                r.buf.addLast(s);
                while (r.buf.size() > 30) r.buf.pollFirst();
                Member mb = members.get(from);
                if (mb != null) {
                    mb.seen = 0;
                    mb.nick = r.nick;
                }
                if (from.equals(hostUid)) sinceHost = 0;
                // клиент, ждущий телепорта, переносится к хосту, когда тот на улице
                if (client() && from.equals(hostUid) && st.needTeleport && r.outside()) {
                    st.needTeleport = false;
                    g.pos.set(s.x + 1.5f, 0, s.z + 1.5f);
                    if (g.world.blocked(g.pos.x, g.pos.z, 0.4f)) g.pos.set(s.x, 0, s.z);
                    g.pos.y = World.height(g.pos.x, g.pos.z);
                    g.yaw = s.yaw;
                }
                break;
            }
            case WORLD:
                // World, state and dialog are applied only from the host and only once the game
                // has started.
                if (client() && from.equals(hostUid) && playing) {
                    sinceHost = 0;
                    st.applyWorld(in);
                }
                break;
            case STATE:
                if (client() && from.equals(hostUid) && playing) {
                    sinceHost = 0;
                    st.applyState(in);
                }
                break;
            case DIALOG:
                if (client() && from.equals(hostUid) && playing) st.applyDialog(in);
                break;
            case SPAWN:
                // SPAWN and HIT are applied only on the host; SHOT is applied on every peer once
                // playing.
                if (host() && playing) st.netSpawn(in.readByte(), in.readUnsignedByte(), in.readFloat(), in.readFloat(), in.readFloat());
                break;
            case SHOT:
                if (playing) st.netShot(in.readUnsignedByte(), in.readUnsignedByte() == 1,
                        new Vector3f(in.readFloat(), in.readFloat(), in.readFloat()),
                        new Vector3f(in.readFloat(), in.readFloat(), in.readFloat()));
                break;
            case BEAM: {
                Remote r = remotes.get(from);
                if (r != null) {
                    r.b0.set(in.readFloat(), in.readFloat(), in.readFloat());
                    r.b1.set(in.readFloat(), in.readFloat(), in.readFloat());
                    r.beamT = 0.15f;
                }
                break;
            }
            case HIT:
                if (host() && playing) st.netHit(in.readInt(), in.readFloat());
                break;
            case HURT:
                // Only the targeted player reads the damage value and applies it.
                if (in.readUTF().equals(uid) && playing) st.damagePlayer(in.readFloat());
                break;
            // Checks for a new joiner run in order: version, start in progress, full, already
            // playing. A HELLO from a known member only refreshes it.
            case HELLO: {
                if (!host()) break;
                String n = in.readUTF();
                in.readUnsignedByte(); // ch
                int ver = in.available() > 0 ? in.readUnsignedByte() : 0;
                Member mb = members.get(from);
                if (mb == null) {
                    if (ver != VERSION) {
                        room("w", new Msg(REJECT).s(from).s("Обнови игру — у друга другая версия"));
                        break;
                    }
                    // Started but not yet playing means the host is waiting for the save, so the
                    // HELLO is ignored without a reply.
                    if (lobbyStarted && !playing) break;
                    if (members.size() >= lobbyMax) {
                        room("w", new Msg(REJECT).s(from).s("Лобби заполнено"));
                        break;
                    }
                    if (lobbyStarted) {
                        room("w", new Msg(REJECT).s(from).s("Игра в этом лобби уже идёт"));
                        break;
                    }
                    mb = new Member(from, n);
                    members.put(from, mb);
                    g.ui.toast(n + " зашёл в лобби", "Игроков: " + members.size() + " из " + lobbyMax);
                    g.synth.chime();
                    publishLobbyInfo();
                }
                mb.nick = n;
                mb.seen = 0;
                // Every HELLO is answered with the full member list, which is how a joining client
                // learns it has been admitted.
                sendLobbyState();
                break;
            }
            case LOBBY:
                // The client replaces its member list from the host's list; the time and version
                // fields are read and discarded.
                if (client() && from.equals(hostUid)) {
                    hostNick = in.readUTF();
                    lobbyMode = in.readUnsignedByte();
                    lobbyMax = in.readUnsignedByte();
                    int cnt = in.readUnsignedByte();
                    lobbyStarted = in.readUnsignedByte() == 1;
                    in.readLong();
                    in.readUnsignedByte();
                    members.clear();
                    for (int i = 0; i < cnt; i++) {
                        String u = in.readUTF();
                        String n = in.readUTF();
                        members.put(u, new Member(u, n));
                    }
                    sinceHost = 0;
                    if (members.containsKey(uid))
                        status = "Ты в лобби. Ждём, пока " + hostNick + " нажмёт «Начать»";
                }
                break;
            case START:
                // START is accepted only by a client that appears in the current member list.
                if (client() && from.equals(hostUid) && !playing && members.containsKey(uid)) {
                    lobbyMode = in.readUnsignedByte();
                    playing = true;
                    sinceHost = 0;
                    status = "Игра идёт";
                    g.startClientGame(lobbyMode);
                }
                break;
            case REJECT:
                // REJECT carries the target uid; other clients ignore it.
                if (client() && in.readUTF().equals(uid)) {
                    String why = in.readUTF();
                    leaveLobby();
                    status = why;
                    g.ui.toast("Не получилось зайти", why);
                }
                break;
            // Removes the sender from both maps. The host leaving ends the client's session, and
            // the toast uses the remote nick if known, otherwise the member nick.
            case BYE: {
                Remote r = remotes.remove(from);
                Member mb = members.remove(from);
                if (client() && from.equals(hostUid)) {
                    connectedLost("Создатель закрыл лобби");
                    return;
                }
                if (host() && mb != null) {
                    publishLobbyInfo();
                    sendLobbyState();
                }
                if (r != null || mb != null)
                    g.ui.toast((r != null ? r.nick : mb.nick) + " вышел", "");
                break;
            }
        }
    }
}
