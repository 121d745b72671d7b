// Stand-in for Minecraft's PlayerEnderChestContainer (net.minecraft.world.inventory): a player's 27 ender chest slots.
package net.minecraft.world.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public PlayerEnderChestContainer() {
        m_6211_();
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack == null ? ItemStack.f_41583_ : stack;
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < items.length; i++) {
            items[i] = ItemStack.f_41583_;
        }
    }

    @Override
    public void m_6596_() {
    }

    /** createTag: one compound with a Slot byte per non-empty slot. */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (!items[i].m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) i);
                items[i].save(tag);
                list.add(tag);
            }
        }
        return list;
    }

    /** fromTag: empties every slot, then fills the slots named in the list. */
    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.getByte("Slot") & 255;
            if (slot < items.length) {
                items[slot] = ItemStack.of(tag);
            }
        }
    }
}
