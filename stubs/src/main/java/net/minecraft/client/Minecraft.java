/* Stand-in for Minecraft's client, in its 26.1 shape (screen, overlay, toasts and chat on Minecraft
 * itself, no gui field). The host creates it once, creates the options after the client entrypoints,
 * and drives it: stepTicks (runTick: queued tasks, tick, frame), runTasks while idle, input through
 * mouseMoved, pressKey and the screen, and joinWorld/leaveWorld. A frame is a 640x360 GUI drawn at
 * scale 2: background, the HUD in a world, the screen, its tooltip, then toasts. Not the real class.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public class Minecraft {
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static Minecraft instance;

    public Screen screen;
    /** null until createOptions, i.e. while the entrypoints run */
    public Options options;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ToastManager toasts = new ToastManager();
    private final ChatListener chat = new ChatListener();
    private final TextureManager textures = new TextureManager();
    private final SoundManager sounds = new SoundManager();
    private Overlay overlay = new Overlay();
    private ClientPacketListener connection;
    private boolean remote;
    private volatile boolean running = true;
    private double mouseX;
    private double mouseY;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Host: makes the options (and with them the key mappings) once the client entrypoints ran; loading ends. */
    public void createOptions() {
        options = new Options();
        overlay = null;
    }

    /** Shows a screen; null shows the world when in one, else the title screen. */
    public void setScreen(Screen next) {
        if (next == null && connection == null) {
            next = new TitleScreen();
        }
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** The loading overlay; null once the game has started. */
    public Overlay getOverlay() {
        return overlay;
    }

    public ToastManager getToastManager() {
        return toasts;
    }

    public ChatListener getChatListener() {
        return chat;
    }

    public TextureManager getTextureManager() {
        return textures;
    }

    public SoundManager getSoundManager() {
        return sounds;
    }

    /** Queues a task for the game thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** non-null while in a world */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return connection != null && !remote;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Reloads the language from every lang file on the class path. */
    public CompletableFuture<Void> reloadResourcePacks() {
        Language.reload();
        return CompletableFuture.completedFuture(null);
    }

    /** Host: n game ticks, each with its frame. */
    public void stepTicks(int n) {
        for (int i = 0; i < n; i++) {
            runTick(true);
        }
    }

    private void runTick(boolean render) {
        runTasks();
        tick();
        if (render) {
            renderFrame();
        }
    }

    /** Host: runs the queued tasks only. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void tick() {
        if (screen != null) {
            screen.tick();
        }
        toasts.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void mouseMoved(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * Host: a key press goes to the open screen; one the screen does not take goes to the key mappings
     * (so the stand-in's `key H` works on the title screen too), except Escape, which pauses in a world.
     */
    public void pressKey(int key, int modifiers) {
        if (screen != null && screen.keyPressed(new KeyEvent(key, 0, modifiers))) {
            return;
        }
        if (screen == null && key == InputConstants.KEY_ESCAPE && connection != null) {
            setScreen(new PauseScreen(true));
        } else {
            KeyMapping.click(key);
        }
    }

    /** remote: on a stand-in server rather than singleplayer */
    public void joinWorld(boolean remote) {
        this.remote = remote;
        connection = new ClientPacketListener();
        // Client commands are registered again for each world, as Fabric API does when one is joined.
        ClientCommandInternals.register();
        setScreen(null);
    }

    public void leaveWorld() {
        connection = null;
        setScreen(new TitleScreen());
    }

    /** Host: draws a frame. */
    public BufferedImage renderFrame() {
        BufferedImage image = new BufferedImage(GUI_WIDTH * GuiGraphicsExtractor.SCALE, GUI_HEIGHT * GuiGraphicsExtractor.SCALE,
                BufferedImage.TYPE_INT_RGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(image);
        int mx = (int) mouseX;
        int my = (int) mouseY;
        if (connection != null) {
            g.fillGradient(0, 0, GUI_WIDTH, GUI_HEIGHT / 2, 0xFF78A7FF, 0xFFC0D8FF);
            g.fill(0, GUI_HEIGHT / 2, GUI_WIDTH, GUI_HEIGHT, 0xFF5B8C32);
            HudElementRegistryImpl.extractAll(g, DeltaTracker.ONE);
            List<Component> lines = chat.recent();
            for (int i = 0; i < Math.min(5, lines.size()); i++) {
                int y = GUI_HEIGHT - 40 - i * font.lineHeight;
                g.fill(2, y - 1, 322, y + 8, 0x80000000);
                g.drawString(font, lines.get(lines.size() - 1 - i), 4, y, 0xFFFFFFFF, true);
            }
        } else {
            g.fillGradient(0, 0, GUI_WIDTH, GUI_HEIGHT, 0xFF2B3A55, 0xFF101820);
        }
        if (screen != null) {
            screen.extractBackground(g, mx, my, 0f);
            screen.extractRenderState(g, mx, my, 0f);
        }
        g.extractDeferredTooltip();
        toasts.extractRenderState(g, font, GUI_WIDTH);
        return image;
    }
}
