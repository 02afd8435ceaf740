/*
 * Holds key and mouse-button codes read by name from the public static fields of InputConstants.
 * The second argument of each call is used as the code when that field is missing or cannot be
 * read as an int.
 */
package dev.lanvozo.client;

import com.mojang.blaze3d.platform.InputConstants;

public final class Keys {

    public static final int H = code("KEY_H", 72);
    public static final int F = code("KEY_F", 70);
    public static final int P = code("KEY_P", 80);
    public static final int ESCAPE = code("KEY_ESCAPE", 256);
    public static final int ENTER = code("KEY_RETURN", 257);
    public static final int KP_ENTER = code("KEY_NUMPADENTER", 335);
    public static final int UP = code("KEY_UP", 265);
    public static final int DOWN = code("KEY_DOWN", 264);
    public static final int MOUSE_LEFT = code("MOUSE_BUTTON_LEFT", 0);

    private Keys() {}

    /**
     * getInt(null) reads a static field. Any lookup or read failure returns glfwDefault instead.
     */
    private static int code(String field, int glfwDefault) {
        try {
            return InputConstants.class.getField(field).getInt(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return glfwDefault;
        }
    }
}
