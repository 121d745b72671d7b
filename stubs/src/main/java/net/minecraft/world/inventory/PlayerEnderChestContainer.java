// Stand-in for Minecraft's PlayerEnderChestContainer (net.minecraft.world.inventory): a player's 27 ender chest slots.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer implements Container {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    @Override
    public void m_6211_() {
        items.clear();
    }

    @Override
    public void m_6596_() {
    }

    /** createTag: one compound with a Slot byte per non-empty slot. */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        Inventory.saveList(list, items, 0);
        return list;
    }

    /** fromTag: empties every slot, then fills the slots named in the list. */
    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.getByte("Slot") & 255;
            if (slot < items.size()) {
                items.set(slot, ItemStack.of(tag));
            }
        }
    }
}
