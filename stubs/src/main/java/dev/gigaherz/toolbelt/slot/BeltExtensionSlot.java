// Stand-in for Tool Belt's BeltExtensionSlot (dev.gigaherz.toolbelt.slot): the player's dedicated belt slot.
package dev.gigaherz.toolbelt.slot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import standin.PlayerStore;

public class BeltExtensionSlot {
    /** Each server (world) keeps its own players' belt slots, in memory. */
    private static final PlayerStore<BeltExtensionSlot> SLOTS = new PlayerStore<>(BeltExtensionSlot::new);

    private ItemStack belt = ItemStack.f_41583_;

    /** The entity's belt slot on the server it is on; empty for an entity on no server. */
    public static LazyOptional<BeltExtensionSlot> get(LivingEntity entity) {
        return SLOTS.get(entity);
    }

    public synchronized ItemStack getBelt() {
        return belt;
    }

    public synchronized void setBelt(ItemStack stack) {
        belt = stack == null ? ItemStack.f_41583_ : stack;
    }

    /** {Belt:{id:..,Count:..}}, or {} when the slot is empty. */
    public synchronized CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        if (!belt.m_41619_()) {
            tag.m_128365_("Belt", belt.save(new CompoundTag()));
        }
        return tag;
    }

    public synchronized void deserializeNBT(CompoundTag tag) {
        belt = tag.m_128425_("Belt", 10) ? ItemStack.of(tag.m_128469_("Belt")) : ItemStack.f_41583_;
    }
}
