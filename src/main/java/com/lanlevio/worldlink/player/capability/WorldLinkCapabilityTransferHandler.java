package com.lanlevio.worldlink.player.capability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Generic transfer hook for a gameplay system that owns persistent player state.
 *
 * <h2>Lifecycle</h2>
 * <ol>
 * <li>{@link #capture(ServerPlayer)} creates a CompoundTag for the current system.</li>
 * <li>{@link #restore(ServerPlayer, CompoundTag)} writes that data back onto a new player.</li>
 * <li>{@link #verifyRestoredState(ServerPlayer, CompoundTag)} checks the restore worked.</li>
 * </ol>
 */
public interface WorldLinkCapabilityTransferHandler {

    /**
     * Unique id for this capability handler.
     */
    ResourceLocation getHandlerId();

    /**
     * Version number for the data this handler stores.
     */
    default int getDataVersion() {
        // Every handler that doesn't override this reports 1.
        return 1;
    }

    /**
     * Whether this system should transfer its data for the supplied player.
     *
     * @return {@code true} when the player is not {@code null}
     */
    default boolean shouldTransfer(ServerPlayer player) {
        // By default every non-null player is transferred. Overrides may narrow this per player.
        return player != null;
    }

    /**
     * Creates this system's transfer data for the supplied player.
     */
    CompoundTag capture(ServerPlayer player);

    /**
     * Restores this system's transfer data onto the supplied player.
     *
     * @return {@code true} if the restore succeeded.
     */
    boolean restore(ServerPlayer player, CompoundTag data);

    /**
     * Verifies that this system was restored correctly onto the supplied player.
     *
     * @return {@code true} when the restored state is valid.
     */
    boolean verifyRestoredState(ServerPlayer player, CompoundTag data);

    /**
     * Display name of this handler, falling back to a generic name when it has no id.
     */
    default String getDisplayName() {
        ResourceLocation id = this.getHandlerId();
        // A handler with a null id gets this fixed text, so several such handlers show the same
        // name.
        return id == null ? "Unknown Capability Handler" : id.toString();
    }
}
