// Stand-in for Minecraft's DustParticleOptions (net.minecraft.core.particles): coloured dust with a size.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        // The scale is not clamped here; Minecraft limits it to 0.01 through 4.0.
        this.scale = scale;
    }

    @Override
    public String describe() {
        return "minecraft:dust " + color.x() + " " + color.y() + " " + color.z() + " " + scale;
    }

    @Override
    public String toString() {
        return describe();
    }
}
