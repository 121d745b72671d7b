// Stand-in for Minecraft's MobEffectInstance (net.minecraft.world.effect): one active effect with its NBT form.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds an effect id, not a MobEffect as Minecraft's does, and has no tick or duration and
 * amplifier getters.
 */
public class MobEffectInstance {
    private final ResourceLocation effectId;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(ResourceLocation effectId, int durationTicks, int amplifier) {
        this(effectId, durationTicks, amplifier, false, true, true);
    }

    private MobEffectInstance(ResourceLocation effectId, int duration, int amplifier, boolean ambient,
                              boolean visible, boolean showIcon) {
        this.effectId = effectId;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public ResourceLocation getEffectId() {
        return effectId;
    }

    /** save: writes the effect fields into the tag and returns it. */
    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128359_("forge:id", effectId.toString());
        tag.putByte("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    /** load: the inverse of save; null when the tag has no valid effect id. */
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        if (!tag.m_128425_("forge:id", 8)) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("forge:id"));
        if (id == null) {
            return null;
        }
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        boolean showIcon = tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible;
        return new MobEffectInstance(id, tag.m_128451_("Duration"), tag.getByte("Amplifier"),
                tag.m_128471_("Ambient"), visible, showIcon);
    }

    @Override
    public String toString() {
        return effectId + " amplifier " + amplifier + ", duration " + duration;
    }
}
