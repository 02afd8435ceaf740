/*
 * Static helpers for reading registry key identifiers, for recognising network-layer class names,
 * and for giving the two descriptors by which the event register method is targeted.
 */
package dev.lanvozo.mc;

import net.minecraft.resources.ResourceKey;

/**
 * Minecraft helpers: registry identifiers, network class checks and the
 * event register method descriptors.
 */
public final class McCore {
    private McCore() { }

    // descriptors of the event register method, for mappings where the
    // identifier type is Identifier and for those where it is ResourceLocation
    public static final String EVENT_REGISTER =
        "register(Lnet/minecraft/resources/Identifier;Ljava/lang/Object;)V";
    /**
     * Mixins list both descriptors so that one of them matches the mappings present at runtime.
     */
    public static final String EVENT_REGISTER_DEV =
        "register(Lnet/minecraft/resources/ResourceLocation;Ljava/lang/Object;)V";

    /** "namespace:path" of a registry key */
    public static String id(ResourceKey<?> key) {
        // Formats the key's identifier as a full string, which RegistryTracker stores as the
        // sample id.
        return key.identifier().toString();
    }

    /** the namespace of a registry key */
    public static String namespace(ResourceKey<?> key) {
        return key.identifier().getNamespace();
    }

    /** whether a class is part of the network protocol layer */
    public static boolean isNetworkClass(String className) {
        // Protocol, codec and server-network packages are matched by prefix, while Connection and
        // FriendlyByteBuf are matched by exact name. Any class name containing ByteBufCodec also
        // matches.
        return className.startsWith("net.minecraft.network.protocol.")
            || className.startsWith("net.minecraft.network.codec.")
            || className.equals("net.minecraft.network.Connection")
            || className.equals("net.minecraft.network.FriendlyByteBuf")
            || className.startsWith("net.minecraft.server.network.")
            || className.contains("ByteBufCodec");
    }

}
