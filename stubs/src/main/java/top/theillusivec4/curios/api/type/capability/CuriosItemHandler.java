// Stand-in for the Curios mod's curios inventory handler (top.theillusivec4.curios.api.type.capability): curio slots by name.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class CuriosItemHandler {
    private final Map<String, ItemStack> slots = new TreeMap<>();

    /** Puts an item in a curio slot; an empty stack clears the slot. */
    public synchronized void setStack(String slot, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            slots.remove(slot);
        } else {
            slots.put(slot, stack);
        }
    }

    /** Slot names to items, in name order (a copy). */
    public synchronized Map<String, ItemStack> getSlots() {
        return new TreeMap<>(slots);
    }

    /** {Curios:[{Slot:"ring",Item:{id:..,Count:..}}, ...]} in slot-name order. */
    public synchronized Tag writeTag() {
        ListTag list = new ListTag();
        for (Map.Entry<String, ItemStack> entry : slots.entrySet()) {
            CompoundTag slotTag = new CompoundTag();
            slotTag.m_128359_("Slot", entry.getKey());
            slotTag.m_128365_("Item", entry.getValue().save(new CompoundTag()));
            list.add(slotTag);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Curios", list);
        return tag;
    }

    /** Replaces every slot with the ones in a tag written by writeTag. */
    public synchronized void readTag(Tag tag) {
        slots.clear();
        if (!(tag instanceof CompoundTag compound)) {
            return;
        }
        ListTag list = compound.m_128437_("Curios", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag slotTag = list.m_128728_(i);
            ItemStack stack = ItemStack.of(slotTag.m_128469_("Item"));
            if (!stack.m_41619_()) {
                slots.put(slotTag.m_128461_("Slot"), stack);
            }
        }
    }
}
