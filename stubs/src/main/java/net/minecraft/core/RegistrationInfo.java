/* Stand-in for Minecraft's RegistrationInfo (pack and lifecycle of an entry; nothing here). Not the real class. */
package net.minecraft.core;

public final class RegistrationInfo {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo();

    private RegistrationInfo() {
    }
}
