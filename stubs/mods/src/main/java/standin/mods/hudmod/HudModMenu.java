/* Example mod "hudmod" for the stand-in game: its Mod Menu entrypoint, a small settings screen that shows or
 * hides the HUD line. */
package standin.mods.hudmod;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class HudModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return Settings::new;
    }

    static final class Settings extends Screen {
        private final Screen parent;

        Settings(Screen parent) {
            super(Component.translatable("hudmod.settings"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            addRenderableWidget(Button.builder(label(), b -> {
                HudMod.showTicks = !HudMod.showTicks;
                b.setMessage(label());
            }).bounds(width / 2 - 75, height / 2 - 24, 150, 20).build());
            addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                    .bounds(width / 2 - 75, height / 2 + 4, 150, 20).build());
        }

        private static Component label() {
            return Component.translatable("hudmod.settings.show", HudMod.showTicks ? "on" : "off");
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFFFF);
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }
    }
}
