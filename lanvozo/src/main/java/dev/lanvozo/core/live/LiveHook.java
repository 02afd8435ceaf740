/*
 * One kind of thing a mod registers that a live switch has to take away and give back (HUD
 * elements, key mappings, event listeners). LiveSwitcher runs every hook's disable when a mod goes
 * off live and runs the returned undo when it comes back; onAdded runs after a mod is added live.
 */
package dev.lanvozo.core.live;

/** A part of the game a live switch turns off and on per mod. */
public interface LiveHook {
    /** What the hook handles, plural, for notes ("key mappings"). */
    String name();

    /** How many of them the mod has. */
    int count(String modId);

    /** Takes the mod's things away; the returned Runnable gives them back. */
    Runnable disable(String modId);

    /** Called after the mod was added live and its entrypoints ran. */
    default void onAdded(String modId) {
    }
}
