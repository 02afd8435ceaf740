/* Stand-in for Minecraft's Item: registrable content with no behaviour. Not the real class. */
package net.minecraft.world.item;

public class Item {

    public Item(Properties properties) {
    }

    public static class Properties {
    }
}
