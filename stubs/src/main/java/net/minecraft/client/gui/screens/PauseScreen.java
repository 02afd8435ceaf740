/* Stand-in for Minecraft's PauseScreen: the in-world game menu (back to game, disconnect), or no menu at all. Not the real class. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    @Override
    protected void init() {
        // Only two buttons are added here. Minecraft's game menu also offers options,
        // advancements, statistics and more.
        if (showPauseMenu) {
            int x = width / 2 - 102;
            addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> minecraft.setScreen(null))
                    .bounds(x, height / 4 + 8, 204, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("menu.disconnect"), b -> minecraft.leaveWorld())
                    .bounds(x, height / 4 + 32, 204, 20).build());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, title, width / 2, showPauseMenu ? 40 : 10, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
