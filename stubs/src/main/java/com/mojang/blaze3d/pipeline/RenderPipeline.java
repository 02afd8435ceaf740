/* Stand-in for Minecraft's RenderPipeline: only a name here, the stand-in draws with Java2D. Not the real class. */
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
