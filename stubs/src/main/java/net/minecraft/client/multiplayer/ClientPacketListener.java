/* Stand-in for Minecraft's ClientPacketListener: exists only while the client is in a world. Not the real class. */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
