/* Stand-in for Minecraft's CommandBuildContext (registry access for command arguments; nothing here). Not the real class. */
package net.minecraft.commands;

public class CommandBuildContext {
}
