// Stand-in for Minecraft's SimpleParticleType (net.minecraft.core.particles): a particle kind without settings.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    private final String id;

    public SimpleParticleType(String id) {
        this.id = id;
    }

    @Override
    public String describe() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
