/* Stand-in mod served by the Modrinth stand-in (not a real mod): Clock Mod, served as 1.0.0 and 1.1.0. */
package standin.modrinth.mods.clockmod;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class ClockMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        String version = FabricLoader.getInstance().getModContainer("clockmod")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
        System.out.println("[clockmod] Clock Mod " + version + " ready");
    }
}
