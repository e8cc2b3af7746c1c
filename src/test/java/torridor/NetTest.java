package torridor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.List;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** две игры в одной JVM через настоящий MQTT-брокер на этой машине (TORRIDOR_BROKER) */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetTest {
    static Server broker;
    Host a, b;

    @BeforeClass public static void up() throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "localhost");
        p.setProperty("port", System.getenv("TORRIDOR_BROKER").split(":")[1]);
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("telemetry_enabled", "false");   // the broker would report itself to its makers' server
        broker = new Server();
        // moquette 0.17 does not keep retained messages of QoS 0 (the spec lets it), which the
        // lobbies and the co-op save use: each one is kept again as QoS 1, as mosquitto keeps it
        broker.startServer(new MemoryConfig(p), List.of(new AbstractInterceptHandler() {
            @Override public String getID() { return "retain"; }
            @Override public void onSessionLoopError(Throwable t) { }
            @Override public void onPublish(InterceptPublishMessage m) {
                if (m.isRetainFlag() && m.getQos() == MqttQoS.AT_MOST_ONCE)
                    broker.internalPublish(MqttMessageBuilders.publish().topicName(m.getTopicName()).retained(true)
                            .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(m.getPayload())).build(), "retain");
            }
        }));
    }

    @AfterClass public static void down() { broker.stopServer(); }

    @After public void end() {
        for (Host h : new Host[] {a, b}) if (h != null) { h.gl(() -> h.g().net.disconnect()); h.close(); }
    }

    /** кадры обеим играм, пока не выполнится условие (не дольше 30 с) */
    void until(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 30_000;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out: " + a.g().net.status + " / " + b.g().net.status + " " + b.g().net.lobbies.keySet() + " " + a.g().net.lobbyId + " " + a.g().net.members.keySet(), System.currentTimeMillis() < end);
            a.frames(1);
            b.frames(1);
        }
    }

    /** хост создаёт лобби, друг входит, хост начинает */
    void lobby(Torridor ga, Torridor gb) {
        a.tap("Создать");
        until(() -> gb.net.lobbies.containsKey(ga.net.uid));
        b.tap("Войти");
        until(() -> ga.net.members.size() == 2);
        a.tap("Начать");
        until(() -> ga.state == Torridor.State.GAME && gb.state == Torridor.State.GAME);
    }

    void start() {
        a = new Host(1280, 720);
        b = new Host(1280, 720);
        b.gl(() -> { b.g().net.uid = "friend2"; b.g().net.nick = "Друг"; });
        for (Host h : new Host[] {a, b}) { h.frames(1); h.tap("С друзьями"); h.tap("Подключиться"); }
        until(() -> a.g().net.connected && b.g().net.connected);
        a.frames(1);
        b.frames(1);
    }

    @Test public void friendsPlayTogether() {
        start();
        Torridor ga = a.g(), gb = b.g();
        lobby(ga, gb);
        // волны сюжета не мешают: мемы в этом тесте только свои
        a.gl(() -> { ga.story.memes.clear(); ga.story.waveOn = false; ga.story.waveT = 1e6f; });
        // первое «Назад» в кооперативе ставит паузу, как в одиночной игре (обратный вызов
        // клавиш GLFW один на JVM, у последней игры, b; хосту Esc даём прямо)
        a.gl(() -> ga.key(256));
        b.back();
        assertEquals(Torridor.State.PAUSE, ga.state);
        assertEquals(Torridor.State.PAUSE, gb.state);
        a.gl(() -> ga.key(256));
        b.back();
        assertEquals(1, ga.story.mode);
        assertEquals(1, gb.story.mode);
        assertTrue(gb.story.client);
        // друг видит хоста рядом и как тот идёт
        until(() -> !gb.story.needTeleport && ga.net.remotes.containsKey("friend2") && gb.net.remotes.containsKey(ga.net.uid));
        assertTrue(gb.pos.distance(ga.pos) < 4);
        a.gl(() -> ga.pos.x += 3);
        until(() -> Math.abs(gb.net.remotes.get(ga.net.uid).pos.x - ga.pos.x) < .1f);
        // мем, убитый выстрелом друга, умирает у хоста
        a.gl(() -> { ga.story.memes.clear(); ga.story.netSpawn(0, 1, ga.pos.x + 20, ga.pos.y, ga.pos.z); });
        until(() -> gb.story.memes.size() == 1);
        int id = gb.story.memes.get(0).id;
        b.gl(() -> gb.story.hit(gb.story.memes.get(0), 1e4f));
        until(() -> ga.story.memes.stream().noneMatch(m -> m.id == id));
        // мем вплотную к другу (хост дальше) бьёт его
        float hp = gb.story.hp;
        a.gl(() -> { Net.Remote r = ga.net.remotes.get("friend2"); ga.story.spawn(0, r.pos.x, r.pos.z).pos.set(r.pos); });
        until(() -> gb.story.hp < hp);
        // сохранение хоста — в облако под ключом лобби, и следующий «Начать» его читает
        a.gl(() -> { ga.story.shop.earn(777, "тест"); ga.story.save(); });
        int money = ga.story.shop.money;
        // друг уходит — хосту говорят
        b.gl(() -> b.g().state = Torridor.State.PAUSE);
        b.frames(1);
        b.tap("Друзья");
        b.tap("Выйти из лобби");
        until(() -> ga.ui.toasts.stream().anyMatch(t -> ((String) t[0]).startsWith("Друг вышел")) && gb.state == Torridor.State.MENU);
        a.gl(() -> { ga.net.disconnect(); ga.story.shop.money = 0; ga.state = Torridor.State.MENU; ga.ui.friends = true; ga.net.connect(); });   // следующий раз
        b.gl(() -> gb.ui.friends = true);
        until(() -> ga.net.connected && !gb.net.lobbies.containsKey(ga.net.uid));
        a.frames(1);
        lobby(ga, gb);
        assertEquals(money, ga.story.shop.money);
    }

    /** «Ник» спрашивает имя в диалоге; пустое оставляет прежнее */
    @Test public void nickFromPrompt() {
        a = new Host(1280, 720);
        a.frames(1);
        a.tap("С друзьями");
        for (String typed : new String[] {"  Снежный барс из квартиры 17 ", "   "}) {
            a.tap("Ник");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            EditText e = (EditText) shadowOf(d).getView();
            assertEquals(a.g().net.nick, e.getText().toString());
            e.setText(typed);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            a.frames(1);
            assertEquals("Снежный барс из ", a.g().net.nick);
        }
    }

    @Test public void fullLobbyRejectsAThird() {
        start();
        Torridor ga = a.g(), gb = b.g();
        a.tap("Создать");
        until(() -> gb.net.lobbies.containsKey(ga.net.uid));
        b.tap("Войти");
        until(() -> ga.net.members.size() == 2);
        Net third = new Net(gb);
        third.uid = "third3";
        third.connect();
        until(() -> third.connected);
        b.gl(() -> third.joinLobby(gb.net.lobbies.get(ga.net.uid)));
        until(() -> { b.gl(() -> third.update(.05f)); return third.lobbyId == null; });
        assertEquals("Лобби заполнено", third.status);
        assertEquals(2, ga.net.members.size());
        b.gl(third::disconnect);
    }
}
