/*
 * What applying a profile did: the errors (ok when none), whether the game already matched, the
 * ids switched off and on (every unit of each applied plan), and whether any of it waits for a
 * restart.
 */
package dev.lanvozo.api;

import java.util.List;

public record ProfileResult(boolean ok, List<String> errors, boolean nothingToDo,
        List<String> turnedOff, List<String> turnedOn, boolean needsRestart) {
}
