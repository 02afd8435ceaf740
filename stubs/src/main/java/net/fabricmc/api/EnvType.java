/* Stand-in for Fabric Loader's EnvType: the physical side. Not the real class. */
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
