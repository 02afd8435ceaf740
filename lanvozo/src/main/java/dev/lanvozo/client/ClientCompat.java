/*
 * Reaches a few client objects and actions through method handles that are resolved once, when the
 * class initializes. Each handle comes from a list of candidate lookups tried in order: members
 * reached through the Minecraft gui object come first, then members on Minecraft itself, and the
 * first one that resolves is kept. If every candidate for a handle fails, class initialization
 * fails. The public wrappers invoke the chosen handle with the Minecraft instance and pass
 * failures on as unchecked exceptions.
 */
package dev.lanvozo.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;

public final class ClientCompat {

    private ClientCompat() {}

    /**
     * When no Gui accessor exists, this falls back to reading the public screen field on Minecraft
     * directly.
     */
    private static final MethodHandle SCREEN = first(
            gui("screen", MethodType.methodType(Screen.class)),
            field("screen", Screen.class));

    private static final MethodHandle SET_SCREEN = first(
            gui("setScreen", MethodType.methodType(void.class, Screen.class)),
            mc("setScreen", MethodType.methodType(void.class, Screen.class)));

    private static final MethodHandle OVERLAY = first(
            gui("overlay", MethodType.methodType(Overlay.class)),
            mc("getOverlay", MethodType.methodType(Overlay.class)));

    private static final MethodHandle TOASTS = first(
            gui("toastManager", MethodType.methodType(ToastManager.class)),
            mc("getToastManager", MethodType.methodType(ToastManager.class)));

    private static final MethodHandle CHAT = first(
            gui("chatListener", MethodType.methodType(ChatListener.class)),
            mc("getChatListener", MethodType.methodType(ChatListener.class)));

    public static Screen screen(Minecraft mc) {
        return (Screen) call(SCREEN, mc);
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        try {
            SET_SCREEN.invoke(mc, screen);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static Overlay overlay(Minecraft mc) {
        return (Overlay) call(OVERLAY, mc);
    }

    public static ToastManager toasts(Minecraft mc) {
        return (ToastManager) call(TOASTS, mc);
    }

    public static ChatListener chat(Minecraft mc) {
        return (ChatListener) call(CHAT, mc);
    }

    private static Object call(MethodHandle handle, Minecraft mc) {
        try {
            // Uses invoke rather than invokeExact, so a handle that returns Screen, Overlay or
            // another type is adapted to Object here and cast back by the public wrapper.
            return handle.invoke(mc);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Never returns normally. Unchecked throwables are rethrown unchanged, and checked ones are
     * wrapped in IllegalStateException. The RuntimeException return type lets callers write throw
     * rethrow(t), so the compiler sees that path end.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) {
            throw r;
        }
        if (t instanceof Error e) {
            throw e;
        }
        throw new IllegalStateException(t);
    }

    private static MethodHandle gui(String name, MethodType type) {
        try {
            MethodHandle onGui = MethodHandles.publicLookup().findVirtual(Gui.class, name, type);
            MethodHandle getGui = MethodHandles.publicLookup().findGetter(Minecraft.class, "gui", Gui.class);
            // Feeds the value of the Minecraft.gui field into the receiver slot of the Gui method.
            // The combined handle then takes a Minecraft, just as the direct lookups do.
            return MethodHandles.filterArguments(onGui, 0, getGui);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static MethodHandle mc(String name, MethodType type) {
        try {
            return MethodHandles.publicLookup().findVirtual(Minecraft.class, name, type);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static MethodHandle field(String name, Class<?> type) {
        try {
            return MethodHandles.publicLookup().findGetter(Minecraft.class, name, type);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns the first non-null candidate. Each lookup helper yields null when publicLookup
     * cannot find or access its member.
     */
    private static MethodHandle first(MethodHandle... options) {
        for (MethodHandle h : options) {
            if (h != null) {
                return h;
            }
        }
        throw new IllegalStateException("LanvoZo does not know this Minecraft version (client API not found)");
    }
}
