/*
 * Contract for moving one kind of player data: a handler captures it from a ServerPlayer into a
 * CompoundTag, then restores and verifies it from that tag, and by default it applies to every
 * player.
 */
package com.lanlevio.worldlink.api.transfer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public interface WorldLinkPlayerDataHandler {

    ResourceLocation getHandlerId();

    int getDataVersion();

    default boolean shouldTransfer(ServerPlayer player) {
        return true;
    }

    CompoundTag capture(ServerPlayer player);

    boolean restore(ServerPlayer player, CompoundTag data);

    boolean verifyRestoredState(ServerPlayer player, CompoundTag data);
}
