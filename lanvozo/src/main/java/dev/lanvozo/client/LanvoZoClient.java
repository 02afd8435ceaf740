/*
 * Client entry point that connects the core switching service to the game. At start it installs
 * the render-thread and in-world checks, adds the live-switch hooks and a resource reload after
 * mod adds, and registers the open key. One end-of-tick handler then does the recurring work in a
 * fixed order: it tracks world state, restores start-off mods once, opens the screen, disables
 * crash-guard mods, reports rescued switches, starts the background check, and watches the mods
 * folder. Static fields carry state between that handler, the /lanvozo commands and the
 * folder-listing thread.
 */
package dev.lanvozo.client;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.ProfileResult;
import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.client.live.HudGate;
import dev.lanvozo.client.live.KeyMappingHook;
import dev.lanvozo.client.mc.ClientApi;
import dev.lanvozo.client.screen.LanvoZoScreen;
import dev.lanvozo.client.screen.MenuButton;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.NewModWatcher;
import dev.lanvozo.core.api.LanvoZoApiImpl;
import dev.lanvozo.core.live.CrashGuard;
import dev.lanvozo.core.live.LiveSwitcher;
import dev.lanvozo.core.live.ModAdder;
import dev.lanvozo.core.live.Standby;
import dev.lanvozo.core.live.StartOffGuard;
import dev.lanvozo.core.live.SwitchGuard;
import dev.lanvozo.core.profile.ProfileStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class LanvoZoClient implements ClientModInitializer {

    /**
     * Null until onInitializeClient registers it. The tick handler and the screen hook that labels
     * the menu button with its key read it after that.
     */
    public static KeyMapping openKey;

    private static final SystemToast.SystemToastId CRASH_TOAST = new SystemToast.SystemToastId(8000);

    private static final SystemToast.SystemToastId RESCUE_TOAST = new SystemToast.SystemToastId(10000);

    /**
     * Written by the command callback and cleared by the tick handler, which opens the screen when
     * it sees the flag.
     */
    private static volatile boolean openRequested;

    private static boolean checkStarted;

    /**
     * Rewritten every tick and read through the lambda given to ModSwitchService. It is volatile
     * so that lambda sees the latest value.
     */
    private static volatile boolean inWorld;

    /**
     * Counts ticks. While checkStarted is false the tick handler increments it, and
     * watchModsFolder increments it once it gets past its start gate. So after the check starts,
     * it keeps counting only while auto-loading is enabled.
     */
    private static int startTicks;

    /**
     * One-shot flag: restoring the start-off mods runs on a single tick only.
     */
    private static boolean startOffRestored;

    private static final SystemToast.SystemToastId NEW_MOD_TOAST = new SystemToast.SystemToastId(6000);

    /**
     * Created lazily on the first enabled watchModsFolder call. The listing thread calls its poll,
     * and POLLING keeps only one such call running at a time.
     */
    private static NewModWatcher newModWatcher;
    /**
     * Concurrent because the listing thread adds found jars and the game thread removes them.
     */
    private static final ConcurrentLinkedQueue<Path> NEW_JARS = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment a listing is submitted until it finishes, even if poll throws.
     */
    private static final AtomicBoolean POLLING = new AtomicBoolean();
    /**
     * Starts a fresh daemon thread for every task, so a pending listing never keeps the JVM alive.
     */
    private static final Executor WATCH_THREAD = r -> {
        Thread t = new Thread(r, "LanvoZo-ModsFolder");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    };

    @Override
    public void onInitializeClient() {
        LanvoZoApiImpl.setRenderThreadCheck(() -> Minecraft.getInstance().isSameThread());

        ModSwitchService.setInWorldCheck(() -> inWorld);

        LiveSwitcher.addHook(KeyMappingHook.INSTANCE);
        LiveSwitcher.addHook(HudGate.INSTANCE);

        // After a mod is added, resource packs are reloaded only when the mod has assets. This
        // avoids a reload for code-only jars.
        ModAdder.setAfterAdd(id -> {
            if (ModAdder.hasAssets(id)) {
                Minecraft.getInstance().reloadResourcePacks();
            }
        });

        openKey = ClientApi.registerKey("key.lanvozo.open", Keys.H, "lanvozo");

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // In a world while the client has a connection.
            inWorld = client.getConnection() != null;

            // Runs on the first tick with no overlay showing. Standby and StartOffGuard are told
            // about the start before restoreStartOff switches anything.
            if (!startOffRestored && ClientCompat.overlay(client) == null) {
                startOffRestored = true;
                Standby.started();
                StartOffGuard.started();
                restoreStartOff(client);
            }

            // Each press queued in this tick opens a new screen. Because openScreen passes the
            // current screen as the parent, a second press nests inside the first.
            while (openKey.consumeClick()) {
                openScreen(client);
            }
            // Set by the /lanvozo command; the screen opens on the next tick.
            if (openRequested) {
                openRequested = false;
                openScreen(client);
            }

            // Mods reported by the crash guard are switched off.
            CrashGuard.drain((modId, reason) -> autoDisable(client, modId, reason));

            // A switch that the guard undid is reported once.
            SwitchGuard.Rescue rescue = SwitchGuard.takeUnseenRescue();
            if (rescue != null) {
                showRescue(client, rescue);
            }

            // The background check starts once, a few seconds after launch.
            if (!checkStarted && ++startTicks > 60) {
                checkStarted = true;
                LanvoZo.service().checkAllInBackground();
            }

            watchModsFolder(client);
        });

        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!LanvoZo.config().menuButton) {
                return;
            }
            // A pause screen counts only when it shows the pause menu.
            boolean pause = screen instanceof PauseScreen p && p.showsPauseMenu();
            if (screen instanceof TitleScreen || pause) {
                // The button sits at 4,4 and is labelled with the key currently bound to openKey.
                ClientApi.addWidget(screen,
                        new MenuButton(4, 4, openKey.getTranslatedKeyMessage(), b -> openScreen(client)));
            }
        });

        // The debug commands exist only in the development environment or with -Dlanvozo.debug=true.
        boolean debug = FabricLoader.getInstance().isDevelopmentEnvironment()
                || Boolean.getBoolean("lanvozo.debug");
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> {
            // Bare /lanvozo only sets openRequested, and the tick handler opens the screen. It
            // returns 1 as the success result.
            LiteralArgumentBuilder<FabricClientCommandSource> root =
                    literal("lanvozo").executes(ctx -> {
                        openRequested = true;
                        return 1;
                    });

            // /lanvozo profile list | apply <name> | save <name>
            root.then(literal("profile")
                    .then(literal("list").executes(LanvoZoClient::listProfiles))
                    .then(literal("apply")
                            .then(argument("name", StringArgumentType.greedyString())
                                    .suggests((ctx, builder) -> {
                                        // Suggests every stored profile name, read fresh each time
                                        // suggestions are requested.
                                        LanvoZo.profiles().store().list()
                                                .forEach(p -> builder.suggest(p.name()));
                                        return builder.buildFuture();
                                    })
                                    .executes(LanvoZoClient::applyProfile)))
                    .then(literal("save")
                            .then(argument("name", StringArgumentType.greedyString())
                                    .executes(LanvoZoClient::saveProfile))));

            if (debug) {
                root.then(literal("debug")
                        .then(literal("off")
                                .then(argument("modid", StringArgumentType.word())
                                        .executes(ctx -> debugSwitch(ctx, true))))
                        .then(literal("on")
                                .then(argument("modid", StringArgumentType.word())
                                        .executes(ctx -> debugSwitch(ctx, false)))));
            }
            dispatcher.register(root);
        });
    }

    /**
     * Fixes the source type to FabricClientCommandSource so the chained builders line up with the
     * dispatcher.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    // Typed helper so the builders keep the client command source type.
    private static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(
            String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Switches one mod live and logs the outcome line as well as sending it to chat. On success it
     * lists the notes, otherwise the errors. Returns 1 on success and 0 on failure.
     */
    private static int debugSwitch(CommandContext<FabricClientCommandSource> ctx, boolean off) {
        String id = StringArgumentType.getString(ctx, "modid");
        LiveSwitcher.Result result = LanvoZo.service().switchLive(Set.of(id), off);
        String line = "[LanvoZo] " + (off ? "off " : "on ") + id + ": "
                + (result.ok() ? "OK " + result.notes() : "FAILED " + result.errors());
        LanvoZo.LOGGER.info(line);
        ctx.getSource().sendFeedback(Component.literal(line));
        return result.ok() ? 1 : 0;
    }

    /**
     * Returns the number of profiles as the command result, or 0 when there are none.
     */
    private static int listProfiles(CommandContext<FabricClientCommandSource> ctx) {
        List<ProfileStore.Profile> profiles =
                LanvoZo.profiles().store().list();
        if (profiles.isEmpty()) {
            ctx.getSource().sendFeedback(Component.translatable("lanvozo.command.profile.none"));
            return 0;
        }
        // The active profile is marked with ▶.
        String active = LanvoZo.profiles().active().orElse(null);
        for (ProfileStore.Profile p : profiles) {
            ctx.getSource().sendFeedback(Component.literal(
                    (p.name().equals(active) ? "▶ " : "• ") + p.name() + "  ")
                    .append(Component.translatable("lanvozo.profiles.counts",
                            p.onCount(), p.offCount())
                            .withColor(0xFF94A3B8)));
        }
        return profiles.size();
    }

    /**
     * Applies the named profile as a user switch. An empty Optional means no such profile, and a
     * result that is not ok sends its errors joined by "; ". Both cases return 0.
     */
    private static int applyProfile(CommandContext<FabricClientCommandSource> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        Optional<ProfileResult> result =
                LanvoZo.profiles().apply(name, SwitchSource.USER);
        if (result.isEmpty()) {
            ctx.getSource().sendError(Component.translatable(
                    "lanvozo.command.profile.unknown", name));
            return 0;
        }
        ProfileResult r = result.get();
        if (!r.ok()) {
            ctx.getSource().sendError(Component.literal(
                    "[LanvoZo] " + String.join("; ", r.errors())));
            return 0;
        }
        // With nothing to do, only the name is shown. Otherwise the message carries the counts
        // turned off and turned on, for example 3 off and 1 on.
        Component text = r.nothingToDo()
                ? Component.translatable("lanvozo.toast.profile_same", name)
                : Component.translatable("lanvozo.toast.profile_applied",
                        name, r.turnedOff().size(), r.turnedOn().size());
        if (r.needsRestart()) {
            // The translated component is immutable, so the restart note is appended to a mutable
            // copy.
            text = text.copy().append(Component.translatable("lanvozo.toast.profile_restart"));
        }
        ctx.getSource().sendFeedback(Component.literal("[LanvoZo] ").append(text));
        return 1;
    }

    /**
     * An empty Optional from saveCurrent is reported as a bad name, and the command returns 0.
     */
    private static int saveProfile(CommandContext<FabricClientCommandSource> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        Optional<ProfileStore.Profile> saved =
                LanvoZo.profiles().saveCurrent(name);
        if (saved.isEmpty()) {
            ctx.getSource().sendError(Component.translatable(
                    "lanvozo.command.profile.bad_name"));
            return 0;
        }
        ctx.getSource().sendFeedback(Component.literal("[LanvoZo] ").append(Component.translatable(
                "lanvozo.toast.profile_saved", saved.get().name())));
        return 1;
    }

    /**
     * Switches the mod off with the CRASH_GUARD source. On failure it returns the joined errors
     * and shows nothing. On success it shows the mod's display name, or its id when the mod has no
     * container, in a toast and in chat, then returns null.
     */
    private static String autoDisable(Minecraft client, String modId, String reason) {
        LiveSwitcher.Result result = LanvoZo.service().switchLive(
                Set.of(modId), true, SwitchSource.CRASH_GUARD);
        if (!result.ok()) {
            return String.join("; ", result.errors());
        }

        String name = FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getName()).orElse(modId);
        Component title = Component.translatable("lanvozo.crash.title");
        Component text = Component.translatable("lanvozo.crash.text", name);
        ClientApi.toast(client, CRASH_TOAST, title, text);
        ClientCompat.chat(client).handleSystemMessage(
                Component.literal("[LanvoZo] ").append(text), false);
        return null;
    }

    /**
     * Catches RuntimeException and LinkageError so a failed restore is logged and the tick handler
     * keeps running. Only a non-empty failed list produces a toast, which reuses NEW_MOD_TOAST.
     */
    private static void restoreStartOff(Minecraft client) {
        try {
            ModSwitchService.StartOffReport report = LanvoZo.service().restoreStartOff();
            if (!report.failed().isEmpty()) {
                ClientApi.toast(client, NEW_MOD_TOAST,
                        Component.translatable("lanvozo.startoff.title"),
                        Component.translatable("lanvozo.startoff.failed",
                                String.join(", ", report.failed())));
            }
        } catch (RuntimeException | LinkageError e) {
            LanvoZo.LOGGER.error("Switching mods off at start failed", e);
        }
    }

    private static void watchModsFolder(Minecraft client) {
        // Nothing happens while auto-loading is off or before startTicks reaches 60. In that
        // state, watchModsFolder does not advance the counter either.
        if (!LanvoZo.config().autoLoadNewMods || startTicks < 60) {
            return;
        }
        if (newModWatcher == null) {
            newModWatcher = new NewModWatcher(LanvoZo.fallback().modsDir());
        }
        // Every 40 ticks the folder is listed on a low-priority background thread, off the game thread.
        // While a listing is still running, the next one is skipped.
        if (startTicks % 40 == 0 && POLLING.compareAndSet(false, true)) {
            WATCH_THREAD.execute(() -> {
                try {
                    NEW_JARS.addAll(newModWatcher.poll());
                } finally {
                    POLLING.set(false);
                }
            });
        }

        // New jars are loaded one per tick on the game thread; the counter stops at
        // Integer.MAX_VALUE so it cannot overflow.
        if (startTicks < Integer.MAX_VALUE) {
            startTicks++;
        }
        // At most one queued jar is handled per tick. Several new jars therefore load over
        // consecutive ticks.
        Path jar = NEW_JARS.poll();
        if (jar != null) {
            loadNewMod(client, jar);
        }
    }

    /**
     * Loads one new jar found in the mods folder and reports the outcome in a toast.
     */
    private static void loadNewMod(Minecraft client, Path jar) {
        String file = jar.getFileName().toString();
        String id;
        String name;
        try {
            // Any exception while peeking means the jar is treated as a non-mod and skipped. When
            // the metadata has no name, the id stands in for it.
            ModAdder.Candidate c = ModAdder.peek(jar);
            id = c.id();
            name = c.metadata().getName() == null ? id : c.metadata().getName();
        } catch (Exception e) {
            LanvoZo.LOGGER.info("New file {} in mods is not a Fabric mod, left alone", file);
            return;
        }
        if (FabricLoader.getInstance().isModLoaded(id)) {
            return; // A mod with this id is already loaded.
        }

        LanvoZo.LOGGER.info("New mod {} ({}) in the mods folder, loading it", id, file);
        Component title = Component.translatable("lanvozo.newmod.title");
        Component text;
        try {
            // The fallback's state is refreshed after the add, whatever the add reported.
            ModSwitchService.AddReport report = LanvoZo.service().addJars(List.of(jar));
            LanvoZo.fallback().refresh();
            // Outcome order: if the id is in added, it loaded. Otherwise a non-empty restart list
            // means a restart is needed. Otherwise the first error is shown, or "?" when there are
            // no errors.
            if (report.added().contains(id)) {
                text = Component.translatable("lanvozo.newmod.loaded", name);
            } else if (!report.restart().isEmpty()) {
                text = Component.translatable("lanvozo.newmod.restart", name);
            } else {
                String error = report.errors().isEmpty() ? "?" : report.errors().get(0);
                text = Component.translatable("lanvozo.newmod.error", name, error);
            }
        } catch (RuntimeException | LinkageError e) {
            LanvoZo.LOGGER.error("Loading the new mod {} failed", id, e);
            text = Component.translatable("lanvozo.newmod.error", name, e.toString());
        }
        ClientApi.toast(client, NEW_MOD_TOAST, title, text);
    }

    /**
     * Reports a switch that the guard undid, in a toast and in a longer chat message.
     */
    private static void showRescue(Minecraft client, SwitchGuard.Rescue rescue) {
        List<String> names = new ArrayList<>();
        // Each undone mod is shown by its display name, or by its id when no container is found.
        for (String id : rescue.undone().mods()) {
            names.add(FabricLoader.getInstance().getModContainer(id)
                    .map(c -> c.getMetadata().getName()).orElse(id));
        }
        String mods = String.join(", ", names);
        Component title = Component.translatable("lanvozo.rescue.title");
        Component text;
        // With a culprit, the message names it and says the switch broke something. Without one,
        // it only says the mods are back. In both cases the key depends on whether the undone
        // switch turned mods off.
        if (rescue.culprit() != null) {
            String culprit = FabricLoader.getInstance().getModContainer(rescue.culprit())
                    .map(c -> c.getMetadata().getName()).orElse(rescue.culprit());
            text = Component.translatable(rescue.undone().off() ? "lanvozo.rescue.broke_on"
                    : "lanvozo.rescue.broke_off", mods, culprit);
        } else {
            text = Component.translatable(rescue.undone().off() ? "lanvozo.rescue.back_on"
                    : "lanvozo.rescue.back_off", mods);
        }
        ClientApi.toast(client, RESCUE_TOAST, title, text);

        // Unlike the toast, the chat line adds the recorded error in a muted colour.
        MutableComponent message = Component.literal("[LanvoZo] ").append(text)
                .append(" ").append(Component.translatable("lanvozo.rescue.error",
                        rescue.error()).withColor(0xFF94A3B8));
        // The report link is added only when a report path exists.
        if (rescue.report() != null) {
            // Clickable link that opens the report file.
            message.append(" ").append(Component.translatable("lanvozo.rescue.open_report")
                    .withStyle(s -> ClientApi.openFile(
                            s.withUnderlined(true).withColor(0xFF7C9CFF), rescue.report())));
        }
        ClientCompat.chat(client).handleSystemMessage(message, false);
    }

    /**
     * The screen open now is passed to LanvoZoScreen as its parent. It is null when no screen
     * is showing.
     */
    public static void openScreen(Minecraft client) {
        ClientCompat.setScreen(client, new LanvoZoScreen(ClientCompat.screen(client)));
    }
}
