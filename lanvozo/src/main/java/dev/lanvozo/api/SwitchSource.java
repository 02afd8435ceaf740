/*
 * Who asked for a switch: the user (screen, commands, profiles), the crash guard, the start-off
 * restore, standby at start, or the switch guard undoing a switch.
 */
package dev.lanvozo.api;

public enum SwitchSource { USER, CRASH_GUARD, START_OFF, STANDBY, RESCUE }
