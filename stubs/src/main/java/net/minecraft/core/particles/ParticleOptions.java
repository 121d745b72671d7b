// Stand-in for Minecraft's ParticleOptions (net.minecraft.core.particles): a particle kind with its settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** Readable text, e.g. {@code minecraft:portal} or {@code minecraft:dust 0.5 0.2 1.0 1.0}. */
    String describe();
}
