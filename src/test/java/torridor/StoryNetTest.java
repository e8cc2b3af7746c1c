/*
 * Checks that story messages built by one Story and passed through Net.handle change the receiving
 * game's Story as expected. A second Net and Story act as the other player, and the game's own Net
 * and Story receive. In the first half the peer is host and sends world, state and dialog
 * messages, which the local story must mirror meme by meme. Then the roles swap, and the peer's
 * spawn, hit and hurt requests must change the local host's memes, money and health. All of this
 * runs inside one h.gl call after a single frame.
 */
package torridor;

import static org.junit.Assert.*;

import org.joml.Vector3f;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** сообщения сюжета через Net.handle, как их читает другая сторона */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryNetTest {
    Host h;

    /**
     * Closes the host after each test, and skips that if the test failed before creating it.
     */
    @After public void end() { if (h != null) h.close(); }

    @Test public void worldStateDialogReachTheClientAndSpawnHitReachTheHost() {
        h = new Host(1280, 720);
        Torridor g = h.g();
        h.frames(1);
        h.gl(() -> {
            try {
                Net other = new Net(g), me = g.net;
                other.uid = "H";
                me.uid = "C";
                // Both sides share lobby L and host uid H and are marked playing, which matches
                // the room topic built next.
                for (Net n : new Net[] {other, me}) { n.lobbyId = "L"; n.hostUid = "H"; n.playing = true; }
                String topic = Net.NS + "room/L/w";
                // Role 1 is the side the test later calls host, so here the peer hosts and the
                // game is client.
                other.role = 1;
                me.role = 2;
                Story src = new Story(g), st = g.story;
                // Together these two spawns leave four memes on the source, and the world message
                // must carry all of them across.
                src.netSpawn(1, 2, 5, 0, 5);
                src.netSpawn(-1, 2, -5, 0, 5);
                src.mode = 1;
                src.stage = 2;
                src.say(2);
                // Each message is filled by the source Story on a Msg of the peer's Net, turned
                // into bytes and handed to the game's Net on the room topic, as a received packet
                // would be.
                me.handle(topic, src.netWorld(other.new Msg(Net.WORLD)).bytes());
                me.handle(topic, src.netState(other.new Msg(Net.STATE)).bytes());
                me.handle(topic, src.netDialog(other.new Msg(Net.DIALOG)).bytes());
                // The receiver must hold the same four memes in the same order, with equal id,
                // kind, position and hp.
                assertEquals(4, st.memes.size());
                for (int i = 0; i < 4; i++) {
                    Story.Meme a = src.memes.get(i), b = st.memes.get(i);
                    assertEquals(a.id, b.id);
                    assertEquals(a.kind, b.kind);
                    assertEquals(a.pos, b.pos);
                    assertEquals(a.hp, b.hp, 0);
                }
                assertEquals(2, st.stage);
                assertEquals(4, st.left);
                assertEquals(src.dialogKey(), st.dialogKey());
                // теперь я хост: друг просит мемов и попадает по ним
                other.role = 2;
                me.role = 1;
                // Cleared so that only the memes added by the spawn request are counted.
                st.memes.clear();
                me.handle(topic, other.new Msg(Net.SPAWN).b(-1).b(3).v(new Vector3f(8, 0, 8)).bytes());
                assertEquals(3, st.memes.size());
                Story.Meme m = st.memes.get(0);
                me.handle(topic, other.new Msg(Net.HIT).i(m.id).f(5).bytes());
                // A hit of 5 lowers the meme's hp from its kind's starting value KHP[kind] by
                // exactly 5.
                assertEquals(Story.KHP[m.kind] - 5, m.hp, 0);
                int money = st.shop.money;
                // A hit of 1e4 kills the meme, which leaves two, and the host's money stays the
                // same.
                me.handle(topic, other.new Msg(Net.HIT).i(m.id).f(1e4f).bytes());
                assertEquals(2, st.memes.size());
                assertEquals(money, st.shop.money);   // деньги за мем получил друг
                st.hp = 100;
                me.role = 2;
                // With the game back in the client role, a hurt message that names uid C for 10
                // lowers hp from 100 to 90.
                me.handle(topic, other.new Msg(Net.HURT).s("C").f(10).bytes());
                assertEquals(90, st.hp, 0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
