/*
 * Stand-in game host (not part of Minecraft): boots the stand-in game in-process once (Game.boot) and
 * interprets the input commands of the start (README "Run"). run() echoes "> command",
 * does it, renders a frame after input commands (so hover and the HUD are current) and returns all it
 * printed. Main feeds it stdin; tests call it directly.
 */
package standin.game;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;

public final class Game {
    static final String USAGE = "commands: tick [n] | key NAME|CODE [ctrl] [shift] | click X Y [double] | drag X Y DX DY"
            + " | scroll X Y AMOUNT | type TEXT | chat TEXT | suggest TEXT | drop PATH... | world join [server]|leave | pause"
            + " | screen | shot FILE.png | quit";
    private static Minecraft mc;

    private Game() {
    }

    /** Starts the game once per JVM: entrypoints, options, client commands, title screen, one tick. */
    public static synchronized Minecraft boot() {
        if (mc == null) {
            mc = new Minecraft();
            entrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
            entrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
            mc.createOptions();
            ClientCommandInternals.register();
            mc.setScreen(new TitleScreen());
            mc.stepTicks(1);
        }
        return mc;
    }

    /** A failing mod is reported and skipped, as the stand-in does not stop the start for it. */
    private static <T> void entrypoints(String key, Class<T> type, Consumer<T> call) {
        for (EntrypointContainer<T> c : FabricLoader.getInstance().getEntrypointContainers(key, type)) {
            try {
                call.accept(c.getEntrypoint());
            } catch (Throwable t) {
                System.out.println("[error] " + key + " entrypoint of " + c.getProvider().getMetadata().getId()
                        + " failed: " + t);
                t.printStackTrace();
            }
        }
    }

    /** Runs one command line; returns what was printed meanwhile (it also goes to stdout). */
    public static synchronized String run(String line) {
        boot();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                out.write(b);
                seen.write(b);
            }

            @Override public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                seen.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            System.out.println("> " + line.strip());
            exec(line.stripLeading());
        } catch (BadArgs e) {
            System.out.println(USAGE);
        } catch (Throwable t) {
            // an unrescued failure would crash the real game; the stand-in reports it and goes on
            System.out.println("[crash] " + t);
            t.printStackTrace();
        } finally {
            System.out.flush();
            System.setOut(out);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    /** `rest` keeps trailing spaces: `suggest /lanvozo ` completes the next word. */
    private static void exec(String line) throws IOException {
        String[] w = line.strip().split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        Screen screen = mc.screen;
        switch (w[0]) {
            case "tick" -> {
                // Ticks advance only through this command, n at a time, unlike the real game,
                // which ticks on its own about 20 times a second, so anything scheduled by tick
                // count waits here until a tick command arrives.
                mc.stepTicks(w.length > 1 ? (int) num(w, 1) : 1);
                return; // each tick drew its frame
            }
            case "key" -> {
                int key = w.length > 1 ? keyCode(w[1]) : InputConstants.UNKNOWN;
                if (key == InputConstants.UNKNOWN) {
                    System.out.println("unknown key; use a name like H, ESCAPE, ENTER, or a GLFW code");
                    return;
                }
                int mods = (line.contains(" shift") ? 1 : 0) | (line.contains(" ctrl") ? 2 : 0);
                mc.pressKey(key, mods);
            }
            case "click" -> {
                double x = num(w, 1);
                double y = num(w, 2);
                mc.mouseMoved(x, y);
                if (screen != null) {
                    MouseButtonEvent e = new MouseButtonEvent(x, y, InputConstants.MOUSE_BUTTON_LEFT);
                    // The double-click flag comes from the literal word double after X and Y
                    // rather than from timing two clicks, as the real game's mouse handler does,
                    // so two separate click commands never count as one double click.
                    screen.mouseClicked(e, w.length > 3 && w[3].equals("double"));
                    screen.mouseReleased(e);
                }
            }
            case "drag" -> {
                double x = num(w, 1);
                double y = num(w, 2);
                double dx = num(w, 3);
                double dy = num(w, 4);
                mc.mouseMoved(x, y);
                if (screen != null) {
                    screen.mouseClicked(new MouseButtonEvent(x, y, InputConstants.MOUSE_BUTTON_LEFT), false);
                    MouseButtonEvent end = new MouseButtonEvent(x + dx, y + dy, InputConstants.MOUSE_BUTTON_LEFT);
                    screen.mouseDragged(end, dx, dy);
                    screen.mouseReleased(end);
                }
                mc.mouseMoved(x + dx, y + dy);
            }
            case "scroll" -> {
                mc.mouseMoved(num(w, 1), num(w, 2));
                if (screen != null) {
                    screen.mouseScrolled(num(w, 1), num(w, 2), 0, num(w, 3));
                }
            }
            case "type" -> {
                if (screen != null) {
                    rest.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
                }
            }
            case "chat" -> {
                String text = rest.strip();
                if (text.startsWith("/")) {
                    ClientCommandInternals.execute(text.substring(1));
                } else {
                    System.out.println("[chat] <Player> " + text);
                }
            }
            case "suggest" -> {
                List<String> s = ClientCommandInternals.suggest(rest.startsWith("/") ? rest.substring(1) : rest);
                System.out.println("suggestions: " + (s.isEmpty() ? "(none)" : String.join(" | ", s)));
                return;
            }
            case "drop" -> {
                List<Path> files = new ArrayList<>();
                for (int i = 1; i < w.length; i++) {
                    files.add(Path.of(w[i]).toAbsolutePath());
                }
                if (screen == null) {
                    System.out.println("no screen to drop on");
                    return;
                }
                screen.onFilesDrop(files);
            }
            case "world" -> {
                if (w.length > 1 && w[1].equals("join")) {
                    mc.joinWorld(w.length > 2 && w[2].equals("server"));
                } else if (w.length > 1 && w[1].equals("leave")) {
                    mc.leaveWorld();
                } else {
                    System.out.println("usage: world join [server]|leave");
                    return;
                }
            }
            case "pause" -> {
                if (mc.getConnection() == null) {
                    System.out.println("not in a world");
                    return;
                }
                mc.setScreen(new PauseScreen(true));
            }
            case "screen" -> {
                System.out.println(screen == null ? "screen: none"
                        : "screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
                return;
            }
            case "shot" -> {
                File file = new File(rest.isBlank() ? "shot.png" : rest.strip()).getAbsoluteFile();
                file.getParentFile().mkdirs();
                ImageIO.write(mc.renderFrame(), "png", file);
                System.out.println("shot: " + file);
                return;
            }
            case "quit" -> {
                mc.stop();
                return;
            }
            default -> {
                System.out.println(USAGE);
                return;
            }
        }
        // After most commands one frame is rendered on demand, while the real game renders
        // continuously; commands that return early above leave hover state and the HUD as they
        // were.
        mc.renderFrame();
    }

    /** A key name (H, ESCAPE, ENTER, KEY_RETURN, ...) or a GLFW code. */
    private static int keyCode(String name) {
        if (name.length() > 1 && name.matches("\\d+")) {
            return Integer.parseInt(name);
        }
        return InputConstants.byName(name.equalsIgnoreCase("enter") ? "RETURN" : name);
    }

    private static double num(String[] w, int i) {
        try {
            return Double.parseDouble(w[i]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new BadArgs();
        }
    }

    /** A command with missing or unreadable numbers: answered with the usage line. */
    private static final class BadArgs extends RuntimeException {
    }
}
