/* Stand-in for Minecraft's DeltaTracker: the stand-in game draws whole ticks, so the constant ONE. Not the real class. */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
