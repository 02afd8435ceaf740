/* Example mod "contentmod" for the stand-in game: registers the item contentmod:ruby and a sound event. */
package standin.mods.contentmod;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

public final class ContentMod implements ModInitializer {

    @Override
    public void onInitialize() {
        Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("contentmod", "ruby"),
                new Item(new Item.Properties()));
        Identifier chime = Identifier.fromNamespaceAndPath("contentmod", "ruby_chime");
        Registry.register(BuiltInRegistries.SOUND_EVENT, chime, SoundEvent.createVariableRangeEvent(chime));
    }
}
