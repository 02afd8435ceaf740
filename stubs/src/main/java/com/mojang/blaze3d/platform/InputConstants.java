/* Stand-in for Minecraft's InputConstants: GLFW key and mouse codes, and key names both ways. Not the real class. */
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class InputConstants {
    public static final int KEY_A = 65, KEY_B = 66, KEY_C = 67, KEY_D = 68, KEY_E = 69, KEY_F = 70, KEY_G = 71,
            KEY_H = 72, KEY_I = 73, KEY_J = 74, KEY_K = 75, KEY_L = 76, KEY_M = 77, KEY_N = 78, KEY_O = 79,
            KEY_P = 80, KEY_Q = 81, KEY_R = 82, KEY_S = 83, KEY_T = 84, KEY_U = 85, KEY_V = 86, KEY_W = 87,
            KEY_X = 88, KEY_Y = 89, KEY_Z = 90;
    public static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54,
            KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;
    public static final int KEY_SPACE = 32, KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_BACKSPACE = 259,
            KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265, KEY_HOME = 268,
            KEY_END = 269, KEY_NUMPADENTER = 335;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int UNKNOWN = -1;

    private InputConstants() {
    }

    /** The code of a key name such as "H", "escape" or "KEY_RETURN"; UNKNOWN when there is none. */
    public static int byName(String name) {
        String field = name.toUpperCase(java.util.Locale.ROOT);
        try {
            return InputConstants.class.getField(field.startsWith("KEY_") ? field : "KEY_" + field).getInt(null);
        } catch (ReflectiveOperationException e) {
            return UNKNOWN;
        }
    }

    /** The short name of a key code, like "H" or "ESCAPE". */
    public static String nameOf(int key) {
        for (Field f : InputConstants.class.getFields()) {
            try {
                if (f.getName().startsWith("KEY_") && Modifier.isStatic(f.getModifiers()) && f.getInt(null) == key) {
                    return f.getName().substring(4);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return "key " + key;
    }
}
