// Stand-in for Minecraft's ParticleTypes (net.minecraft.core.particles): the particle kinds the mod uses.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123811_ = new SimpleParticleType("minecraft:entity_effect");
    public static final SimpleParticleType f_123770_ = new SimpleParticleType("minecraft:ambient_entity_effect");
    public static final SimpleParticleType f_123789_ = new SimpleParticleType("minecraft:reverse_portal");
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("minecraft:portal");

    private ParticleTypes() {
    }
}
