/*
 * Stand-in game host (not part of Minecraft): the start. Boots the game (Game.boot), then runs one
 * input command per stdin line until quit, end of input or the game stops; while idle it runs the
 * queued game-thread tasks every 50 ms so background results land. Ticks run only on `tick`.
 */
package standin.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        Minecraft mc = Game.boot();
        System.out.println("[game] started; " + Game.USAGE);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("[game] stdin: " + e);
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (mc.isRunning()) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) {
                Game.run(line);
            } else if (line == null) {
                try {
                    mc.runTasks();
                } catch (RuntimeException e) {
                    System.out.println("[crash] " + e);
                    e.printStackTrace();
                }
            }
        }
        System.exit(0);
    }
}
