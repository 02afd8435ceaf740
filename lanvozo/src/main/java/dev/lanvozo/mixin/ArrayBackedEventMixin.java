/*
 * Hooks the register method of Fabric's array-backed event. Before registration it lets
 * EventTracker swap the listener, and after registration it reports the event, phase and listener.
 * Through SwitchableEvent it removes a listener from a phase and reinserts it at the returned
 * index. Each of those operations runs under the event's own lock, replaces the handlers array,
 * and calls update().
 */
package dev.lanvozo.mixin;

import dev.lanvozo.core.live.tracking.EventPhases;
import dev.lanvozo.core.live.tracking.EventTracker;
import dev.lanvozo.core.live.tracking.SwitchableEvent;
import dev.lanvozo.mc.McCore;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks listener registrations on Fabric's array-backed events and lets
 * listeners be removed and inserted again per phase.
 */
@Mixin(targets = "net.fabricmc.fabric.impl.base.event.ArrayBackedEvent",
    remap = false)
public abstract class ArrayBackedEventMixin implements SwitchableEvent {
    /**
     * These fields are shadowed from the target class. Every read and write in the SwitchableEvent
     * methods happens while holding lock.
     */
    @Shadow @Final private Object lock;
    @Shadow private Object[] handlers;
    @Shadow @Final private Map<Object, Object> phases;
    @Shadow @Final private List<Object> sortedPhases;
    @Shadow abstract void update();

    // lets the tracker replace the listener before it is registered
    @ModifyVariable(method = {McCore.EVENT_REGISTER, McCore.EVENT_REGISTER_DEV},
        at = @At("HEAD"), argsOnly = true)
    private Object lanvozo$guard(Object listener) {
        // The component type of the handlers array is the event's listener interface, which
        // EventTracker receives for building a replacement.
        return EventTracker.guardOnRegister(listener, handlers.getClass().getComponentType());
    }

    // @Coerce because the phase parameter type differs between the two descriptors
    @Inject(method = {McCore.EVENT_REGISTER, McCore.EVENT_REGISTER_DEV},
        at = @At("TAIL"))
    private void lanvozo$track(@Coerce Object phase, Object listener,
                                  CallbackInfo ci) {
        // Runs at TAIL, so the listener is already registered when it is tracked. The cast goes
        // through Object because this class does not extend Event at compile time.
        EventTracker.onRegister((Event<?>) (Object) this, phase, listener);
    }

    @Override
    public int lanvozo$remove(Object phase, Object listener) {
        synchronized (lock) {
            Object phaseData = phases.get(phase);
            if (phaseData == null) {
                // -1 signals that nothing was removed, both for an unknown phase and when
                // EventPhases.remove returns null.
                return -1;
            }
            EventPhases.Removed removed = EventPhases.remove(
                phaseData, sortedPhases, handlers, listener);
            if (removed == null) {
                return -1;
            }
            // The field is reassigned before update() so that update() reads the new array.
            handlers = removed.handlers();
            update();
            // The returned index is meant to be passed back to lanvozo$insert to restore the
            // listener's position.
            return removed.index();
        }
    }

    @Override
    public Class<?> lanvozo$listenerType() {
        synchronized (lock) {
            return handlers.getClass().getComponentType();
        }
    }

    @Override
    public void lanvozo$insert(Object phase, Object listener, int index) {
        synchronized (lock) {
            Object phaseData = phases.get(phase);
            if (phaseData == null) {
                // Reinsertion requires that the phase still exists. Unlike remove, a missing phase
                // is reported by throwing rather than by a return code.
                throw new IllegalStateException("phase " + phase + " vanished");
            }
            handlers = EventPhases.insert(phaseData, sortedPhases, handlers,
                listener, index);
            update();
        }
    }
}
