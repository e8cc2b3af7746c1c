/*
 * The start command: runs MainActivity under Robolectric as a phone would (see Host) and plays a
 * script. Each script line is "frame action [x y | file]": down, move, up (surface pixels) go
 * through activity.onTouchEvent, back through onBackPressed, shot saves the overlay as PNG. The
 * first line may be "size W H" for the surface. The app's files (save, profile, ВайбТок) are kept
 * between runs in a files folder beside the shots, as a phone keeps them between launches. Left
 * out of the normal test run; README says how to start it.
 */
package torridor;

import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import vawt.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    @Test public void play() throws Exception {
        List<String> script = Files.readAllLines(new File(System.getProperty("play.script", "play.txt")).toPath());
        File out = new File(System.getProperty("play.out", "target/play"));
        out.mkdirs();
        int w = 1280, h = 720, frame = 0;
        if (!script.isEmpty() && script.get(0).startsWith("size")) {
            String[] p = script.remove(0).trim().split("\\s+");
            w = Integer.parseInt(p[1]);
            h = Integer.parseInt(p[2]);
        }
        File files = new File(out, "files"), app = RuntimeEnvironment.getApplication().getFilesDir();
        copy(files, app);
        Host host = new Host(w, h);
        try {
            for (String line : script) {
                String[] p = line.trim().split("\\s+");
                if (p.length < 2 || p[0].startsWith("#")) continue;
                int at = Integer.parseInt(p[0]);
                while (frame < at) { host.frames(1); frame++; }
                switch (p[1]) {
                    case "down": host.touch(MotionEvent.ACTION_DOWN, Float.parseFloat(p[2]), Float.parseFloat(p[3])); break;
                    case "move": host.touch(MotionEvent.ACTION_MOVE, Float.parseFloat(p[2]), Float.parseFloat(p[3])); break;
                    case "up": host.touch(MotionEvent.ACTION_UP, Float.parseFloat(p[2]), Float.parseFloat(p[3])); break;
                    case "back": host.back(); break;
                    case "shot":
                        host.gl(() -> { });
                        ImageIO.write(host.g().ui.img, "png", new File(out, p[2]));
                        System.out.println("frame " + frame + ": " + new File(out, p[2]));
                        break;
                    default: throw new IllegalArgumentException("unknown action: " + line);
                }
            }
        } finally {
            host.close();
            copy(app, files);
            copy(Plat.pictures(), new File(files, "Torridor"));   // ВайбТок пишет во внешнюю папку приложения
        }
    }

    /** всё дерево from поверх to */
    static void copy(File from, File to) throws IOException {
        if (!from.exists()) return;
        try (Stream<Path> all = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path q = to.toPath().resolve(from.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
