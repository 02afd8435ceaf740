/* Stand-in mod served by the Modrinth stand-in (not a real mod): Compass Lib, a library Compass Plus requires. */
package standin.modrinth.mods.compasslib;

public final class CompassLib {
    private static final String[] NAMES = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

    private CompassLib() { }

    /** Minecraft yaw (0 = south, 90 = west) to a compass heading. */
    public static String heading(float yaw) {
        return NAMES[Math.floorMod(Math.round(yaw / 45f), 8)];
    }
}
