/* Stand-in mod served by the Modrinth stand-in (not a real mod): Compass Plus, needs Compass Lib. */
package standin.modrinth.mods.compassplus;

import net.fabricmc.api.ClientModInitializer;
import standin.modrinth.mods.compasslib.CompassLib;

public final class CompassPlus implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        System.out.println("[compassplus] heading " + CompassLib.heading(180f));
    }
}
