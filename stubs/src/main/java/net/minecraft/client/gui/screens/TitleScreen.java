/* Stand-in for Minecraft's TitleScreen: the game's name and buttons to play (join the stand-in world) and quit. Not the real class. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {

    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        // Singleplayer joins the world at once here; Minecraft's title screen opens its world
        // selection screen instead.
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), b -> minecraft.joinWorld(false))
                .bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop())
                .bounds(x, y + 24, 200, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The title is scaled text here, where Minecraft draws a logo image.
        graphics.pose().pushMatrix();
        graphics.pose().translate(width / 2f, 30);
        graphics.pose().scale(3, 3);
        graphics.drawCenteredString(font, "MINECRAFT", 0, 0, 0xFFFFFFFF);
        graphics.pose().popMatrix();
        graphics.drawString(font, "Minecraft 26.1 (stand-in)", 2, height - 10, 0xFFFFFFFF, true);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
