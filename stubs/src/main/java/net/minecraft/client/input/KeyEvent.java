/* Stand-in for Minecraft's KeyEvent: a GLFW key with scancode and modifier bits (2 = control). Not the real class. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {

    public int input() {
        return key;
    }

    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }
}
