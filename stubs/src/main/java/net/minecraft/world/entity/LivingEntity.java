// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity): health, absorption and effects.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health;
    private float absorption;
    private final Map<ResourceLocation, MobEffectInstance> effects = new LinkedHashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    /** getItemInHand; entities without hands hold nothing. */
    public ItemStack m_21120_(InteractionHand hand) {
        return ItemStack.f_41583_;
    }

    /** broadcastBreakEvent: the item-break animation, nothing to keep. */
    public void m_21190_(InteractionHand hand) {
    }

    /** getActiveEffects */
    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    /** removeAllEffects: true if any was removed. */
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    /** addEffect: one entry per effect id; a new one replaces the old. */
    public boolean m_7292_(MobEffectInstance effect) {
        effects.put(effect.getEffectId(), effect);
        return true;
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** getMaxHealth */
    public float m_21233_() {
        return 20.0F;
    }

    /** setHealth, clamped to [0, max] */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    /** getAbsorptionAmount */
    public float m_6103_() {
        return absorption;
    }

    /** setAbsorptionAmount, at least 0 */
    public void m_7911_(float absorption) {
        this.absorption = absorption < 0.0F ? 0.0F : absorption;
    }
}
