/*
 * Copies a saved player snapshot back onto a live ServerPlayer through three separate public entry
 * points: restore for inventory, Ender Chest, condition and effects, then restoreDeferredHealth
 * and restoreDeferredExperience for the values applied later. Each entry point first rejects a
 * null player, a null snapshot, or a snapshot whose UUID is null or differs from the player's, and
 * returns false. restore runs its steps in a fixed order and stops at the first failing step.
 * Private helpers clamp non-finite or out-of-range snapshot numbers before each value is written.
 * The class keeps no state of its own; the entry points share only the player and snapshot passed
 * in, and nothing here enforces the order in which callers invoke them.
 */
package com.lanlevio.worldlink.player;

import com.lanlevio.worldlink.WorldLinkMod;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Restores a completed player snapshot onto a ServerPlayer in the destination world.
 *
 * <p>This <strong>does not teleport the player</strong>. It only restores local destination
 * player state.</p>
 *
 * <p>This restores inventory, Ender Chest, active effects, absorption, food/saturation
 * and exhaustion. Health is deferred to {@link #restoreDeferredHealth} and experience
 * to {@link #restoreDeferredExperience}.</p>
 */
public final class WorldLinkPlayerRestorer {
    private WorldLinkPlayerRestorer() {
    }

    /**
     * Restores inventory, selected hotbar slot, Ender Chest, absorption, food/saturation,
     * exhaustion and active effects onto the destination player.
     * Health and experience are restored separately.
     */
    public static boolean restore(ServerPlayer player, WorldLinkPlayerSnapshot snapshot) {
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot restore player: ServerPlayer is null.");
            return false;
        }

        if (snapshot == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot restore player {}: snapshot is null.", player.m_36316_().getName());
            return false;
        }

        // A null snapshot UUID short-circuits before equals is called, so a snapshot without an
        // owner is never applied; the same three guards open each public method.
        if (snapshot.getPlayerUuid() == null || !player.m_20148_().equals(snapshot.getPlayerUuid())) {
            WorldLinkMod.LOGGER.error("[WorldLink] Refusing player restore because UUID does not match.");
            WorldLinkMod.LOGGER.error("[WorldLink] Destination player UUID: {}", player.m_20148_());
            WorldLinkMod.LOGGER.error("[WorldLink] Snapshot player UUID: {}", snapshot.getPlayerUuid());
            return false;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] PLAYER RESTORE STARTED");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", player.m_36316_().getName());
        WorldLinkMod.LOGGER.info("[WorldLink] UUID: {}", player.m_20148_());

        // Steps stop at the first false result without undoing earlier ones, so a failure in the
        // Ender Chest or effect step leaves the inventory already replaced on the player.
        if (!restoreInventory(player, snapshot)) {
            WorldLinkMod.LOGGER.error("[WorldLink] Player restore failed while restoring inventory.");
            return false;
        }

        if (!restoreEnderChest(player, snapshot)) {
            WorldLinkMod.LOGGER.error("[WorldLink] Player restore failed while restoring Ender Chest.");
            return false;
        }

        // Health is not restored here; see restoreDeferredHealth().
        restorePlayerConditionWithoutHealth(player, snapshot);

        // Effects are applied after the condition step, so the condition values are already
        // written even when effect restore returns false.
        if (!restoreActiveEffects(player, snapshot)) {
            WorldLinkMod.LOGGER.error("[WorldLink] Player restore failed while restoring active effects.");
            return false;
        }

        // syncPlayer is reached only after every earlier step passed; any earlier return skips it.
        syncPlayer(player);

        // These summary lines are fixed text, not values read back from the player; only the
        // effect count comes from the snapshot.
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] PLAYER RESTORE APPLY: PASS");
        WorldLinkMod.LOGGER.info("[WorldLink] Inventory: RESTORED");
        WorldLinkMod.LOGGER.info("[WorldLink] Armor: RESTORED");
        WorldLinkMod.LOGGER.info("[WorldLink] Offhand: RESTORED");
        WorldLinkMod.LOGGER.info("[WorldLink] Ender Chest: RESTORED");
        WorldLinkMod.LOGGER.info("[WorldLink] Experience: DEFERRED");
        WorldLinkMod.LOGGER.info("[WorldLink] Absorption/Hunger: RESTORED");
        WorldLinkMod.LOGGER.info("[WorldLink] Active effects: RESTORED ({})", snapshot.getActiveEffectCount());
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        return true;
    }

    /**
     * Applies the snapshot health to the destination player, clamped to the player's
     * current max health. Falls back to max health when the snapshot value is not finite.
     */
    public static boolean restoreDeferredHealth(ServerPlayer player, WorldLinkPlayerSnapshot snapshot) {
        // The guards repeat those of restore because this method checks its own inputs rather than
        // relying on restore having run first.
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot restore deferred health: ServerPlayer is null.");
            return false;
        }
        if (snapshot == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot restore deferred health for {}: snapshot is null.", player.m_36316_().getName());
            return false;
        }
        if (snapshot.getPlayerUuid() == null || !player.m_20148_().equals(snapshot.getPlayerUuid())) {
            WorldLinkMod.LOGGER.error("[WorldLink] Refusing deferred health restore because UUID does not match.");
            return false;
        }

        // The max-health value is read when this method runs, so the clamp uses whatever the
        // player reports at that moment, not a value stored in the snapshot.
        float maxHealth = player.m_21233_();
        float snapshotHealth = snapshot.getHealth();
        float health = snapshotHealth;

        // Non-finite snapshot health becomes maxHealth and the clamp then bounds everything; with
        // maxHealth 20, NaN gives 20, 25 gives 20, -3 gives 0 and 14.5 stays 14.5.
        if (Float.isNaN(health) || Float.isInfinite(health)) {
            health = maxHealth;
        }

        // Clamp to [0, maxHealth].
        health = Math.max(0.0F, Math.min(maxHealth, health));

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] DEFERRED HEALTH RESTORE");
        WorldLinkMod.LOGGER.info("[WorldLink] Snapshot health: {}", snapshotHealth);
        WorldLinkMod.LOGGER.info("[WorldLink] Destination max health after capability restore: {}", maxHealth);
        WorldLinkMod.LOGGER.info("[WorldLink] Health to apply: {}", health);

        // Any Throwable from m_21153_ is caught and turned into a false result instead of reaching
        // the caller.
        try {
            player.m_21153_(health);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Exception while applying deferred health restore.", throwable);
            return false;
        }

        // applied is read back only for the log; the method returns true here even if it differs
        // from health.
        float applied = player.m_21223_();
        WorldLinkMod.LOGGER.info("[WorldLink] Health immediately after deferred restore: {}", applied);
        WorldLinkMod.LOGGER.info("[WorldLink] DEFERRED HEALTH RESTORE: PASS");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        return true;
    }

    /**
     * Applies the snapshot experience fields and immediately sends them to the client.
     * Returns whether the player's experience matches the sanitized snapshot values.
     */
    public static boolean restoreDeferredExperience(ServerPlayer player, WorldLinkPlayerSnapshot snapshot) {
        // Like the health method, this one checks player, snapshot and UUID itself and does not
        // depend on restore having run.
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot restore deferred experience: ServerPlayer is null.");
            return false;
        }
        if (snapshot == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot restore deferred experience for {}: snapshot is null.", player.m_36316_().getName());
            return false;
        }
        if (snapshot.getPlayerUuid() == null || !player.m_20148_().equals(snapshot.getPlayerUuid())) {
            WorldLinkMod.LOGGER.error("[WorldLink] Refusing deferred experience restore because UUID does not match.");
            return false;
        }

        // Fields are written first, then one packet carries the new progress, total and level
        // values to the client; an exception from either step returns false.
        try {
            applyExperienceFields(player, snapshot);

            // Sync experience to the client right away.
            player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                    player.f_36080_,
                    player.f_36079_,
                    player.f_36078_
            ));
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Exception while applying deferred experience restore.", throwable);
            return false;
        }

        // Success re-derives the same sanitized values applyExperienceFields wrote and compares
        // each field exactly, progress via Float.compare; for example a snapshot level of -2 and
        // progress 1.4 are expected as 0 and 1.0.
        boolean success = player.f_36078_ == Math.max(0, snapshot.getExperienceLevel())
                && Float.compare(player.f_36080_, sanitizeExperienceProgress(snapshot.getExperienceProgress())) == 0
                && player.f_36079_ == Math.max(0, snapshot.getTotalExperience());

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] DEFERRED EXPERIENCE RESTORE");
        WorldLinkMod.LOGGER.info("[WorldLink] Snapshot XP: level={}, progress={}, total={}",
                snapshot.getExperienceLevel(), snapshot.getExperienceProgress(), snapshot.getTotalExperience());
        WorldLinkMod.LOGGER.info("[WorldLink] Destination XP immediately after deferred restore: level={}, progress={}, total={}",
                player.f_36078_, player.f_36080_, player.f_36079_);
        // A mismatch is logged at info level, not error, and the false result is still returned to
        // the caller.
        WorldLinkMod.LOGGER.info(success
                ? "[WorldLink] DEFERRED EXPERIENCE RESTORE: PASS"
                : "[WorldLink] DEFERRED EXPERIENCE RESTORE: FAIL");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        return success;
    }

    private static boolean restoreInventory(ServerPlayer player, WorldLinkPlayerSnapshot snapshot) {
        CompoundTag inventoryData = snapshot.getInventoryData();
        if (inventoryData == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Snapshot inventory data is null.");
            return false;
        }

        // The list is read from the snapshot's Items entry; restoreEnderChest reads its data from
        // an Items entry the same way.
        ListTag itemList = inventoryData.m_128437_("Items", 10);
        Inventory inventory = player.m_150109_();

        // The inventory is emptied before the load and not refilled if the load throws, so a false
        // result here can leave the player without the items it held before.
        inventory.m_6211_();

        try {
            inventory.m_36035_(itemList);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Exception while loading snapshot inventory.", throwable);
            return false;
        }

        // The hotbar index must be 0 to 8; any other value, such as 9 or -1, is logged and
        // replaced by 0 before being written to f_35977_.
        int selectedSlot = snapshot.getSelectedHotbarSlot();
        if (selectedSlot < 0 || selectedSlot > 8) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Snapshot selected slot {} is invalid. Falling back to slot 0.", selectedSlot);
            selectedSlot = 0;
        }

        inventory.f_35977_ = selectedSlot;
        inventory.m_6596_();

        WorldLinkMod.LOGGER.info("[WorldLink] Inventory restore completed.");
        WorldLinkMod.LOGGER.info("[WorldLink] Selected hotbar slot restored to {}.", inventory.f_35977_);
        return true;
    }

    private static boolean restoreEnderChest(ServerPlayer player, WorldLinkPlayerSnapshot snapshot) {
        CompoundTag enderChestData = snapshot.getEnderChestData();
        if (enderChestData == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Snapshot Ender Chest data is null.");
            return false;
        }

        // Unlike the inventory, the Ender Chest is emptied slot by slot: each of the m_6643_()
        // slots is set to ItemStack.f_41583_ before the list is handed to m_7797_.
        ListTag itemList = enderChestData.m_128437_("Items", 10);

        int slotCount = player.m_36327_().m_6643_();
        for (int slot = 0; slot < slotCount; slot++) {
            player.m_36327_().m_6836_(slot, ItemStack.f_41583_);
        }

        // As with the inventory, the emptied slots are not refilled if this call throws, and the
        // method returns false.
        try {
            player.m_36327_().m_7797_(itemList);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Exception while restoring Ender Chest.", throwable);
            return false;
        }

        player.m_36327_().m_6596_();

        WorldLinkMod.LOGGER.info("[WorldLink] Ender Chest restore completed.");
        return true;
    }

    /**
     * Level and total are floored at 0 and progress goes through sanitizeExperienceProgress; the
     * three values are assigned to the player fields with no check that they agree with each
     * other, so level 5 with total 0 is written as given.
     */
    private static void applyExperienceFields(ServerPlayer player, WorldLinkPlayerSnapshot snapshot) {
        int level = Math.max(0, snapshot.getExperienceLevel());
        float progress = sanitizeExperienceProgress(snapshot.getExperienceProgress());
        int total = Math.max(0, snapshot.getTotalExperience());

        player.f_36078_ = level;
        player.f_36080_ = progress;
        player.f_36079_ = total;

        WorldLinkMod.LOGGER.info("[WorldLink] Experience restored: level={}, progress={}, total={}",
                level, progress, total);
    }

    /**
     * NaN and both infinities map to 0 and every other value is clamped to [0, 1]: -0.2 becomes 0,
     * 0.75 stays 0.75 and 1.4 becomes 1.
     */
    private static float sanitizeExperienceProgress(float progress) {
        if (Float.isNaN(progress) || Float.isInfinite(progress)) {
            return 0.0F;
        }

        return Math.max(0.0F, Math.min(1.0F, progress));
    }

    /**
     * Restores absorption, food, saturation and exhaustion. Health is restored
     * separately by {@link #restoreDeferredHealth}.
     */
    private static void restorePlayerConditionWithoutHealth(ServerPlayer player, WorldLinkPlayerSnapshot snapshot) {
        // Non-finite floats become 0 before clamping; absorption and exhaustion are only floored
        // at 0, while food and saturation are also capped at 20, so absorption -4 becomes 0.
        float absorption = snapshot.getAbsorption();
        if (Float.isNaN(absorption) || Float.isInfinite(absorption)) {
            absorption = 0.0F;
        }
        absorption = Math.max(0.0F, absorption);
        player.m_7911_(absorption);

        // Food is an int, so it needs no finiteness check and gets only the 0 to 20 clamp: 27
        // becomes 20 and -1 becomes 0.
        int food = Math.max(0, Math.min(20, snapshot.getFoodLevel()));
        player.m_36324_().m_38705_(food);

        float saturation = snapshot.getSaturation();
        if (Float.isNaN(saturation) || Float.isInfinite(saturation)) {
            saturation = 0.0F;
        }
        saturation = Math.max(0.0F, Math.min(20.0F, saturation));
        player.m_36324_().m_38717_(saturation);

        // Exhaustion has no upper bound here, so a large finite value such as 100 is passed on
        // unchanged.
        float exhaustion = snapshot.getExhaustion();
        if (Float.isNaN(exhaustion) || Float.isInfinite(exhaustion)) {
            exhaustion = 0.0F;
        }
        exhaustion = Math.max(0.0F, exhaustion);
        player.m_36324_().m_150378_(exhaustion);

        WorldLinkMod.LOGGER.info("[WorldLink] Player condition restored: absorption={}, food={}, saturation={}, exhaustion={}",
                absorption, food, saturation, exhaustion);
    }

    private static boolean restoreActiveEffects(ServerPlayer player, WorldLinkPlayerSnapshot snapshot) {
        ListTag activeEffectData = snapshot.getActiveEffectsData();
        if (activeEffectData == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Snapshot active-effect data is null.");
            return false;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] ACTIVE EFFECT RESTORE STARTED");
        WorldLinkMod.LOGGER.info("[WorldLink] Snapshot effect entries: {}", activeEffectData.size());

        // All entries are decoded into this list before the player's effects are touched, so a bad
        // entry returns false while the player's current effects are still in place.
        ArrayList<MobEffectInstance> restoredEffects = new ArrayList<>();

        // A decode that throws or returns null aborts the whole restore rather than skipping that
        // entry; an empty list skips the loop and goes straight to clearing.
        for (int index = 0; index < activeEffectData.size(); index++) {
            CompoundTag effectTag = activeEffectData.m_128728_(index);

            MobEffectInstance effect;
            try {
                effect = MobEffectInstance.m_19560_(effectTag);
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error("[WorldLink] Exception while deserializing active effect entry {}.", index, throwable);
                return false;
            }

            if (effect == null) {
                WorldLinkMod.LOGGER.error("[WorldLink] Active effect entry {} could not be deserialized.", index);
                return false;
            }

            restoredEffects.add(effect);
            WorldLinkMod.LOGGER.info("[WorldLink] Active effect entry {} decoded: {}", index, effect);
        }

        // Existing effects are cleared only once every entry has decoded; from here on a failure
        // leaves the player with just the effects added so far.
        try {
            player.m_21219_();
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Exception while clearing destination active effects.", throwable);
            return false;
        }

        int applied = 0;

        // A false result from m_7292_ is treated as a rejection and stops the loop; applied counts
        // only effects that returned true and is used for the log.
        for (MobEffectInstance effect : restoredEffects) {
            try {
                boolean added = player.m_7292_(effect);
                if (!added) {
                    WorldLinkMod.LOGGER.error("[WorldLink] Destination player rejected active effect: {}", effect);
                    return false;
                }

                applied++;
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error("[WorldLink] Exception while applying active effect {}.", effect, throwable);
                return false;
            }
        }

        // The number of effects on the player must equal the number decoded: three decoded entries
        // with two present returns false, and an empty snapshot list passes only if no effects
        // remain after the clear.
        int destinationEffectCount = player.m_21220_().size();
        if (destinationEffectCount != restoredEffects.size()) {
            WorldLinkMod.LOGGER.error("[WorldLink] Active effect restore count mismatch.");
            WorldLinkMod.LOGGER.error("[WorldLink] Expected effect count: {}", restoredEffects.size());
            WorldLinkMod.LOGGER.error("[WorldLink] Destination effect count: {}", destinationEffectCount);
            return false;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] Active effects restored successfully: {}", applied);
        WorldLinkMod.LOGGER.info("[WorldLink] ACTIVE EFFECT RESTORE: PASS");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        return true;
    }

    /**
     * Marks the inventory and Ender Chest through m_6596_ again, then calls m_38946_ on f_36095_
     * and f_36096_ in turn.
     */
    private static void syncPlayer(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.m_36327_().m_6596_();

        try {
            // A Throwable from either broadcast is logged as a warning only, so syncPlayer never
            // fails the restore and the second call still runs if the first throws.
            player.f_36095_.m_38946_();
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Inventory menu broadcast failed after restore.", throwable);
        }

        try {
            player.f_36096_.m_38946_();
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Container menu broadcast failed after restore.", throwable);
        }

        WorldLinkMod.LOGGER.info("[WorldLink] Destination player state sync requested.");
    }
}
