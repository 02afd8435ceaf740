/*
 * Follows the listeners mods register on Fabric's array-backed events. ArrayBackedEventMixin hands
 * every listener to guardOnRegister before registration (a mod's listener of an interface type is
 * wrapped in a proxy that sends its throws to CrashGuard and does nothing while the mod is off)
 * and reports it to onRegister after, which records (mod, event, phase, listener). HOOK takes a mod's listeners out of their phases when it is
 * switched off live and puts them back at the same indexes, in reverse order, when it comes back.
 */
package dev.lanvozo.core.live.tracking;

import dev.lanvozo.core.live.CrashGuard;
import dev.lanvozo.core.live.LiveHook;
import dev.lanvozo.core.live.LiveState;
import dev.lanvozo.core.live.ModAttribution;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.Event;

/** Records mods' event listeners and removes or restores them per mod. */
public final class EventTracker {
    /** One registration by a mod. */
    private record Tracked(Event<?> event, Object phase, Object listener) { }

    private static final Map<String, List<Tracked>> BY_MOD = new ConcurrentHashMap<>();

    /** Switches a mod's tracked listeners out of their events and back. */
    public static final LiveHook HOOK = new LiveHook() {
        @Override
        public String name() {
            return "event listeners";
        }

        @Override
        public int count(String modId) {
            return BY_MOD.getOrDefault(modId, List.of()).size();
        }

        @Override
        public Runnable disable(String modId) {
            List<Tracked> removed = new ArrayList<>();
            List<Integer> indexes = new ArrayList<>();
            Runnable undo = () -> {
                // Reverse order, so listeners of one phase land back at their own indexes.
                for (int i = removed.size() - 1; i >= 0; i--) {
                    Tracked t = removed.get(i);
                    ((SwitchableEvent) t.event()).lanvozo$insert(t.phase(), t.listener(), indexes.get(i));
                }
            };
            try {
                for (Tracked t : BY_MOD.getOrDefault(modId, List.of())) {
                    int index = ((SwitchableEvent) t.event()).lanvozo$remove(t.phase(), t.listener());
                    if (index >= 0) {
                        removed.add(t);
                        indexes.add(index);
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                undo.run();
                throw e;
            }
            return undo;
        }
    };

    private EventTracker() { }

    /** A mod's listener of an interface type comes back wrapped in a guard; anything else as it is. */
    public static Object guardOnRegister(Object listener, Class<?> listenerType) {
        if (listener == null || !listenerType.isInterface()) {
            return listener;
        }
        String mod = ModAttribution.callerMod();
        if (mod == null) {
            return listener;
        }
        ClassLoader loader = listenerType.getClassLoader() != null
                ? listenerType.getClassLoader() : ClassLoader.getSystemClassLoader();
        return Proxy.newProxyInstance(loader, new Class<?>[] {listenerType}, new Guard(mod, listener));
    }

    /** Records a registered listener under the mod that owns it (the guard's mod, or the caller). */
    public static void onRegister(Event<?> event, Object phase, Object listener) {
        String mod = Proxy.isProxyClass(listener.getClass()) && Proxy.getInvocationHandler(listener) instanceof Guard g
                ? g.mod() : ModAttribution.callerMod();
        if (mod != null) {
            BY_MOD.computeIfAbsent(mod, m -> new CopyOnWriteArrayList<>()).add(new Tracked(event, phase, listener));
        }
    }

    /** Calls through; a throw goes to CrashGuard, and a swallowed one returns the type's default. */
    private record Guard(String mod, Object inner) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> mod + " listener " + inner;
                };
            }
            // An invoker still running over the old handlers may call a listener just removed.
            if (LiveState.isOff(mod)) {
                return defaultOf(method.getReturnType());
            }
            if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                method.setAccessible(true);
            }
            try {
                return method.invoke(inner, args);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (!CrashGuard.report(mod, t)) {
                    throw t;
                }
                return defaultOf(method.getReturnType());
            }
        }

        /** null, or a primitive's default (a one-element array holds it: 0, false, '\0'). */
        private static Object defaultOf(Class<?> type) {
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
    }
}
