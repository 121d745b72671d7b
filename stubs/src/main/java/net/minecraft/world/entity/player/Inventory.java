// Stand-in for Minecraft's player Inventory (net.minecraft.world.entity.player): 36 main, 4 armour and 1 offhand slot.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Only slot storage and its NBT form; Minecraft's Inventory also adds, finds and ticks items.
 */
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected hotbar slot 0..8 */
    public int f_35977_;
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    /** Slots 0-35 main, 36-39 armour, 40 offhand. */
    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot >= 0 && slot < list.size()) {
                return list.get(slot);
            }
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot >= 0 && slot < list.size()) {
                list.set(slot, stack == null ? ItemStack.f_41583_ : stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public void m_6211_() {
        compartments.forEach(NonNullList::clear);
    }

    /**
     * Does nothing here; Minecraft's Inventory counts each change.
     */
    @Override
    public void m_6596_() {
    }

    /** save: one compound per non-empty stack, Slot byte 0-35 main, 100-103 armour, 150 offhand. */
    public ListTag m_36026_(ListTag out) {
        saveList(out, f_35974_, 0);
        saveList(out, f_35975_, 100);
        saveList(out, f_35976_, 150);
        return out;
    }

    /** Internal: one compound per non-empty stack of the list, its Slot byte firstSlot + index. */
    public static void saveList(ListTag out, NonNullList<ItemStack> list, int firstSlot) {
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).m_41619_()) {
                CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) (firstSlot + i));
                list.get(i).save(tag);
                out.add(tag);
            }
        }
    }

    /** load: empties every slot, then fills the slots named in the list. */
    public void m_36035_(ListTag in) {
        m_6211_();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag tag = in.m_128728_(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.of(tag);
            if (stack.m_41619_()) {
                continue;
            }
            if (slot < f_35974_.size()) {
                f_35974_.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + f_35975_.size()) {
                f_35975_.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + f_35976_.size()) {
                f_35976_.set(slot - 150, stack);
            }
        }
    }
}
