// Stand-in for Sophisticated Backpacks' BackpackWrapper (net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper): a backpack stack's link to its stored contents.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class BackpackWrapper {
    private static final String CONTENTS_UUID = "contentsUuid";

    private final ItemStack stack;

    public BackpackWrapper(ItemStack stack) {
        this.stack = stack;
    }

    /** The UUID under which BackpackStorage keeps this backpack's contents (in the stack's tag). */
    public Optional<UUID> getContentsUuid() {
        CompoundTag tag = stack.getTag();
        return tag != null && tag.m_128403_(CONTENTS_UUID) ? Optional.of(tag.m_128342_(CONTENTS_UUID))
                : Optional.empty();
    }

    /** Links the stack to a new contents UUID and returns it. */
    public UUID createContentsUuid() {
        UUID id = UUID.randomUUID();
        stack.getOrCreateTag().m_128362_(CONTENTS_UUID, id);
        return id;
    }
}
