/*
 * Builds a snapshot of a server player's inventory, ender chest, active effects, occupied-slot
 * counts, stats and modded capability data, and checks snapshots after serialization and after
 * restore. captureResult gathers the vanilla data first and then asks
 * WorldLinkCapabilityTransferRegistry for capability data. Any failure along the way returns a
 * PlayerDataCaptureResult with no snapshot, and that result carries a handler id only when the
 * registry's failed result names one. verifySerializationRoundTrip compares a snapshot with its
 * own toTag/fromTag copy. verifyRestoredState compares an expected snapshot with one taken from
 * the destination player, field by field, and logs each mismatch. Every method is static and none
 * keeps state between calls.
 */
package com.lanlevio.worldlink.player;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityCaptureResult;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferData;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferRegistry;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
public final class WorldLinkPlayerDataManager {

    /**
     * Captures a player snapshot.
     *
     * It returns null when capture fails.
     *
     * Use captureResult(ServerPlayer) when the failed capability handler id
     * is needed.
     */
    @Nullable
    public static WorldLinkPlayerSnapshot capture(ServerPlayer player) {
        // Drops the failed handler id, so every kind of failure, including a null player,
        // collapses to the same null return.
        return captureResult(player).getSnapshot();
    }

    /**
     * Captures a complete player snapshot when possible and returns structured
     * failure information when reliable capture is not possible.
     *
     * A snapshot is intentionally not produced when modded capability capture
     * fails, because returning a vanilla-only snapshot could permit a partial
     * transfer.
     */
    public static PlayerDataCaptureResult captureResult(ServerPlayer player) {
        // A null player gives a failure with no handler id, so callers can tell it apart from a
        // vanilla serialization failure only through the log.
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot capture player snapshot: player is null.");
            return PlayerDataCaptureResult.failure(null);
        }

        Inventory inv      = player.m_150109_();
        // The inventory call fills this list, and what m_6426_ returns on it is stored under
        // "Items" next to the selected slot.
        ListTag   itemsTag = new ListTag();
        inv.m_36026_(itemsTag);
        CompoundTag inventoryData = new CompoundTag();
        inventoryData.m_128365_("Items", itemsTag.m_6426_());
        // The same f_35977_ value is also passed to the snapshot constructor separately, so the
        // selected slot appears both inside inventoryData and as its own field.
        inventoryData.m_128405_("SelectedSlot", inv.f_35977_);

        ListTag      enderChestTag  = player.m_36327_().m_7927_();
        CompoundTag  enderChestData = new CompoundTag();
        // Uses the same "Items" key as the inventory compound, which lets verifyRestoredState read
        // entry counts from both through one lookup.
        enderChestData.m_128365_("Items", enderChestTag.m_6426_());

        ListTag activeEffectsData = new ListTag();
        // Null entries are skipped, so the serialized list can be shorter than the live effect
        // collection without this counting as a failure.
        for (MobEffectInstance effect : player.m_21220_()) {
            if (effect == null) {
                continue;
            }

            CompoundTag effectTag = new CompoundTag();
            try {
                effect.m_19555_(effectTag);
                activeEffectsData.add(effectTag);
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Failed serializing active effect {} for player {}.",
                        effect,
                        player.m_36316_().getName(),
                        throwable
                );
                return PlayerDataCaptureResult.failure(null);
            }
        }

        // Counts come from the live stacks rather than from the NBT just written, giving restore
        // verification a second check that does not depend on NBT equality.
        int occupiedInventorySlots = countOccupied(inv.f_35974_);
        int occupiedArmorSlots     = countOccupied(inv.f_35975_);
        int occupiedOffhandSlots   = countOccupied(inv.f_35976_);
        int occupiedEnderChestSlots = countOccupiedEnderChest(player);

        WorldLinkCapabilityCaptureResult capabilityCaptureResult;
        // Wrapping the registry call turns any unexpected exception into an ordinary failure
        // result, so the caller gets no snapshot instead of an exception.
        try {
            capabilityCaptureResult = WorldLinkCapabilityTransferRegistry.captureAllResult(player);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected failure while capturing modded player data for {}.",
                    player.m_36316_().getName(),
                    throwable
            );
            return PlayerDataCaptureResult.failure(null);
        }

        // A null result is treated like a failure, so no snapshot is built without a definite
        // success from the registry.
        if (capabilityCaptureResult == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability capture returned a null structured result for {}.",
                    player.m_36316_().getName()
            );
            WorldLinkMod.LOGGER.error("[WorldLink] Player snapshot creation aborted to prevent partial transfer.");
            return PlayerDataCaptureResult.failure(null);
        }

        if (capabilityCaptureResult.isFailure()) {
            // Forwarded as is, and it may be null; it is logged only when present but is always
            // placed in the returned failure.
            ResourceLocation failedHandlerId = capabilityCaptureResult.getFailedHandlerId();

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Modded player data capture failed for {}.",
                    player.m_36316_().getName()
            );
            if (failedHandlerId != null) {
                WorldLinkMod.LOGGER.error("[WorldLink] Failed capability handler: {}", failedHandlerId);
            }
            WorldLinkMod.LOGGER.error("[WorldLink] Player snapshot creation aborted to prevent partial transfer.");

            return PlayerDataCaptureResult.failure(failedHandlerId);
        }

        CompoundTag capabilityContainer = capabilityCaptureResult.getCapturedData();
        // Even a success that carries no container aborts, so a snapshot never holds a null
        // capability container.
        if (capabilityContainer == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Successful capability capture contained no data for {}.",
                    player.m_36316_().getName()
            );
            WorldLinkMod.LOGGER.error("[WorldLink] Player snapshot creation aborted to prevent partial transfer.");
            return PlayerDataCaptureResult.failure(null);
        }

        WorldLinkCapabilityTransferData capabilityTransferData =
                new WorldLinkCapabilityTransferData(capabilityContainer);

        // Argument order must match the WorldLinkPlayerSnapshot constructor exactly, because many
        // neighbouring parameters share a type and a swap would still compile.
        WorldLinkPlayerSnapshot snapshot = new WorldLinkPlayerSnapshot(
                player.m_20148_(),
                player.m_36316_().getName(),
                inventoryData,
                enderChestData,
                occupiedInventorySlots,
                occupiedArmorSlots,
                occupiedOffhandSlots,
                occupiedEnderChestSlots,
                inv.f_35977_,
                player.f_36078_,
                player.f_36080_,
                player.f_36079_,
                player.m_21223_(),
                player.m_6103_(),
                player.m_36324_().m_38702_(),
                player.m_36324_().m_38722_(),
                player.m_36324_().m_150380_(),
                activeEffectsData,
                capabilityTransferData
        );

        // Reached only after every check above passed; success() rejects null, but the snapshot
        // here was just constructed, so it cannot be null.
        return PlayerDataCaptureResult.success(snapshot);
    }

    /**
     * Performs a serialization round trip:
     * WorldLinkPlayerSnapshot -> CompoundTag -> WorldLinkPlayerSnapshot,
     * and compares the result with the original.
     */
    public static boolean verifySerializationRoundTrip(
            WorldLinkPlayerSnapshot original
    ) {
        // A null input fails verification with a log line instead of throwing.
        if (original == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot verify snapshot serialization: original snapshot is null."
            );
            return false;
        }

        // Serializes and then deserializes; a null from fromTag counts as a failure before any
        // comparison happens.
        CompoundTag serialized = original.toTag();
        WorldLinkPlayerSnapshot restored = WorldLinkPlayerSnapshot.fromTag(serialized);

        if (restored == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Snapshot deserialization returned null.");
            return false;
        }

        // contentEquals alone decides the result; a match is not logged, only a failure is.
        boolean overallMatch = original.contentEquals(restored);

        if (!overallMatch) {
            WorldLinkMod.LOGGER.error("[WorldLink] SERIALIZATION ROUND TRIP: FAIL");
        }

        return overallMatch;
    }

    /**
     * Checks that a restore reproduced the expected snapshot; each null argument returns false
     * after logging which argument was missing.
     */
    public static boolean verifyRestoredState(
            ServerPlayer destinationPlayer,
            WorldLinkPlayerSnapshot expected,
            WorldLinkPlayerSnapshot actual
    ) {
        if (destinationPlayer == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Restore verification failed: destination ServerPlayer is null."
            );
            return false;
        }

        if (expected == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Restore verification failed: expected snapshot is null."
            );
            return false;
        }

        if (actual == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Restore verification failed: actual destination snapshot is null."
            );
            return false;
        }

        // Requires a non-null expected UUID, so two snapshots that both have a null UUID still
        // count as a mismatch.
        boolean uuidMatch =
                expected.getPlayerUuid() != null
                        && expected.getPlayerUuid().equals(actual.getPlayerUuid());

        // Compares whole compounds, so the SelectedSlot entry stored inside inventoryData also
        // takes part in this check.
        boolean inventoryNbtMatch =
                expected.getInventoryData().equals(actual.getInventoryData());

        boolean enderChestNbtMatch =
                expected.getEnderChestData().equals(actual.getEnderChestData());

        boolean inventoryCountMatch =
                expected.getOccupiedInventorySlots()
                        == actual.getOccupiedInventorySlots();

        boolean armorCountMatch =
                expected.getOccupiedArmorSlots()
                        == actual.getOccupiedArmorSlots();

        boolean offhandCountMatch =
                expected.getOccupiedOffhandSlots()
                        == actual.getOccupiedOffhandSlots();

        boolean enderChestCountMatch =
                expected.getOccupiedEnderChestSlots()
                        == actual.getOccupiedEnderChestSlots();

        boolean selectedSlotMatch =
                expected.getSelectedHotbarSlot()
                        == actual.getSelectedHotbarSlot();

        boolean experienceLevelMatch =
                expected.getExperienceLevel()
                        == actual.getExperienceLevel();

        // Float.compare(...) == 0 is exact: it treats NaN as equal to NaN, but 0.0 and -0.0 as
        // different, and it allows no tolerance.
        boolean experienceProgressMatch =
                Float.compare(
                        expected.getExperienceProgress(),
                        actual.getExperienceProgress()
                ) == 0;

        boolean totalExperienceMatch =
                expected.getTotalExperience()
                        == actual.getTotalExperience();

        // Read from the destination player, not from either snapshot, because the clamp below
        // depends on the destination's own limit.
        float destinationMaxHealth = destinationPlayer.m_21233_();

        // The destination clamps health to its own max health, so compare against the clamped value.
        float expectedEffectiveHealth = expected.getHealth();
        // NaN and both infinities are replaced by the destination maximum, so negative infinity
        // becomes the maximum rather than 0.
        if (
                Float.isNaN(expectedEffectiveHealth)
                        || Float.isInfinite(expectedEffectiveHealth)
        ) {
            expectedEffectiveHealth = destinationMaxHealth;
        }

        // Clamps into [0, max]; with a max of 20, an expected 30 becomes 20, an expected -5
        // becomes 0, and 12.5 stays 12.5.
        expectedEffectiveHealth = Math.max(
                0.0F,
                Math.min(
                        destinationMaxHealth,
                        expectedEffectiveHealth
                )
        );

        boolean healthMatch =
                Float.compare(
                        expectedEffectiveHealth,
                        actual.getHealth()
                ) == 0;

        // Absorption, food, saturation and exhaustion are compared unclamped, unlike health.
        boolean absorptionMatch =
                Float.compare(
                        expected.getAbsorption(),
                        actual.getAbsorption()
                ) == 0;

        boolean foodMatch =
                expected.getFoodLevel()
                        == actual.getFoodLevel();

        boolean saturationMatch =
                Float.compare(
                        expected.getSaturation(),
                        actual.getSaturation()
                ) == 0;

        boolean exhaustionMatch =
                Float.compare(
                        expected.getExhaustion(),
                        actual.getExhaustion()
                ) == 0;

        // Both the count and the order-independent NBT check must pass; the count is also logged
        // on its own, which makes the cause of a mismatch easier to read.
        boolean activeEffectCountMatch =
                expected.getActiveEffectCount()
                        == actual.getActiveEffectCount();

        boolean activeEffectNbtMatch =
                activeEffectsMatchIgnoringOrder(
                        expected.getActiveEffectsData(),
                        actual.getActiveEffectsData()
                );

        // Every flag is computed before any logging, so each mismatched field gets its own log
        // line instead of checking stopping at the first failure.
        boolean overallMatch =
                uuidMatch
                        && inventoryNbtMatch
                        && enderChestNbtMatch
                        && inventoryCountMatch
                        && armorCountMatch
                        && offhandCountMatch
                        && enderChestCountMatch
                        && selectedSlotMatch
                        && experienceLevelMatch
                        && experienceProgressMatch
                        && totalExperienceMatch
                        && healthMatch
                        && absorptionMatch
                        && foodMatch
                        && saturationMatch
                        && exhaustionMatch
                        && activeEffectCountMatch
                        && activeEffectNbtMatch;

        // logVerification writes only failures; matching fields produce no output.
        logVerification(
                "Player UUID",
                uuidMatch,
                expected.getPlayerUuid(),
                actual.getPlayerUuid()
        );

        // Only the Items entry counts are logged, so an NBT mismatch with equal counts shows the
        // same number on both sides; unlike effects, the full inventory NBT is never dumped.
        logVerification(
                "Inventory NBT",
                inventoryNbtMatch,
                expected.getInventoryData()
                        .m_128437_("Items", 10)
                        .size() + " entries",
                actual.getInventoryData()
                        .m_128437_("Items", 10)
                        .size() + " entries"
        );

        logVerification(
                "Main inventory occupied slots",
                inventoryCountMatch,
                expected.getOccupiedInventorySlots(),
                actual.getOccupiedInventorySlots()
        );

        logVerification(
                "Armor occupied slots",
                armorCountMatch,
                expected.getOccupiedArmorSlots(),
                actual.getOccupiedArmorSlots()
        );

        logVerification(
                "Offhand occupied slots",
                offhandCountMatch,
                expected.getOccupiedOffhandSlots(),
                actual.getOccupiedOffhandSlots()
        );

        logVerification(
                "Ender Chest NBT",
                enderChestNbtMatch,
                expected.getEnderChestData()
                        .m_128437_("Items", 10)
                        .size() + " entries",
                actual.getEnderChestData()
                        .m_128437_("Items", 10)
                        .size() + " entries"
        );

        logVerification(
                "Ender Chest occupied slots",
                enderChestCountMatch,
                expected.getOccupiedEnderChestSlots(),
                actual.getOccupiedEnderChestSlots()
        );

        logVerification(
                "Selected hotbar slot",
                selectedSlotMatch,
                expected.getSelectedHotbarSlot(),
                actual.getSelectedHotbarSlot()
        );

        logVerification(
                "XP level",
                experienceLevelMatch,
                expected.getExperienceLevel(),
                actual.getExperienceLevel()
        );

        logVerification(
                "XP progress",
                experienceProgressMatch,
                expected.getExperienceProgress(),
                actual.getExperienceProgress()
        );

        logVerification(
                "Total XP",
                totalExperienceMatch,
                expected.getTotalExperience(),
                actual.getTotalExperience()
        );

        // Logged at info on every call, so the clamped value shown in the Health line can be
        // traced back to the raw source value and the destination limit.
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Source snapshot health: {}",
                expected.getHealth()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Destination max health: {}",
                destinationMaxHealth
        );

        logVerification(
                "Health",
                healthMatch,
                expectedEffectiveHealth,
                actual.getHealth()
        );

        logVerification(
                "Absorption",
                absorptionMatch,
                expected.getAbsorption(),
                actual.getAbsorption()
        );

        logVerification(
                "Food level",
                foodMatch,
                expected.getFoodLevel(),
                actual.getFoodLevel()
        );

        logVerification(
                "Saturation",
                saturationMatch,
                expected.getSaturation(),
                actual.getSaturation()
        );

        logVerification(
                "Exhaustion",
                exhaustionMatch,
                expected.getExhaustion(),
                actual.getExhaustion()
        );

        logVerification(
                "Active-effect count",
                activeEffectCountMatch,
                expected.getActiveEffectCount(),
                actual.getActiveEffectCount()
        );

        logVerification(
                "Active-effect NBT (order-independent)",
                activeEffectNbtMatch,
                expected.getActiveEffectsData().size() + " entries",
                actual.getActiveEffectsData().size() + " entries"
        );

        // On an effect mismatch, both full lists are dumped, because entry counts alone cannot
        // show which effect differs.
        if (!activeEffectNbtMatch) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Complete active-effect state: FAIL"
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Expected active-effect NBT: {}",
                    expected.getActiveEffectsData()
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Actual active-effect NBT: {}",
                    actual.getActiveEffectsData()
            );
        }

        // Returning false here is the only signal to the caller; the method itself changes no
        // state.
        if (!overallMatch) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] RESTORE VERIFICATION: FAIL"
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer must NOT be archived as consumed."
            );
        }

        return overallMatch;
    }

    /**
     * Multiset comparison of two effect lists: both null gives true, one null gives false,
     * different sizes give false, and otherwise each expected tag must claim a distinct, equal,
     * not yet used actual tag.
     */
    private static boolean activeEffectsMatchIgnoringOrder(
            ListTag expectedEffects,
            ListTag actualEffects
    ) {
        if (expectedEffects == null || actualEffects == null) {
            return expectedEffects == actualEffects;
        }

        if (expectedEffects.size() != actualEffects.size()) {
            return false;
        }

        if (expectedEffects.isEmpty()) {
            return true;
        }

        // Marks actual entries already claimed, so duplicates must match one to one; expected [A,
        // A] against actual [A, B] takes index 0 for the first A, finds only B for the second, and
        // returns false.
        boolean[] matched = new boolean[actualEffects.size()];

        for (int expectedIndex = 0; expectedIndex < expectedEffects.size(); expectedIndex++) {
            // Each element is read through m_128728_ as a compound; the scan is quadratic in the
            // number of effects.
            CompoundTag expectedTag = expectedEffects.m_128728_(expectedIndex);
            boolean foundMatch = false;

            for (int actualIndex = 0; actualIndex < actualEffects.size(); actualIndex++) {
                if (matched[actualIndex]) {
                    continue;
                }

                CompoundTag actualTag = actualEffects.m_128728_(actualIndex);
                // Exact compound equality; greedy first-fit matching is enough because equality is
                // all-or-nothing, so claiming an earlier equal tag never blocks a later match.
                if (!expectedTag.equals(actualTag)) {
                    continue;
                }

                matched[actualIndex] = true;
                foundMatch = true;
                break;
            }

            if (!foundMatch) {
                return false;
            }
        }

        return true;
    }

    /**
     * Formats one field's expected and actual values, and only when they differ.
     */
    private static void logVerification(
            String field,
            boolean matches,
            Object expected,
            Object actual
    ) {
        if (!matches) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] {}: FAIL | expected={} actual={}",
                    field,
                    expected,
                    actual
            );
        }
    }

    /**
     * Counts stacks that are non-null and for which m_41619_ returns false; null entries count as
     * empty.
     */
    private static int countOccupied(Iterable<ItemStack> stacks) {
        int occupied = 0;

        for (ItemStack stack : stacks) {
            if (stack != null && !stack.m_41619_()) {
                occupied++;
            }
        }

        return occupied;
    }

    /**
     * Walks the ender chest by index up to m_6643_ slots and, unlike countOccupied, does not guard
     * against a null stack.
     */
    private static int countOccupiedEnderChest(ServerPlayer player) {
        int occupied = 0;
        int size = player.m_36327_().m_6643_();

        for (int slot = 0; slot < size; slot++) {
            ItemStack stack =
                    player.m_36327_().m_8020_(slot);

            if (!stack.m_41619_()) {
                occupied++;
            }
        }

        return occupied;
    }

    private WorldLinkPlayerDataManager() {
    }

    /**
     * Structured result for WorldLink player-data capture.
     *
     * A successful capture contains snapshot.
     * A failed capture contains snapshot == null.
     *
     * Player capture can fail for more than one reason: vanilla NBT
     * serialization may fail, or modded capability capture may fail.
     *
     * failedHandlerId can be present only for modded capability capture
     * failures. Vanilla serialization failures and successful captures leave
     * it null.
     *
     * This object does not log. WorldLinkPlayerDataManager logs the
     * diagnostic detail where this result is created.
     */
    public static final class PlayerDataCaptureResult {

        /**
         * The invariant is that snapshot is non-null exactly when the capture succeeded; isSuccess
         * and isFailure read nothing else.
         */
        private final WorldLinkPlayerSnapshot snapshot;
        /**
         * Always null on success, and possibly null on failure as well.
         */
        private final ResourceLocation failedHandlerId;

        private PlayerDataCaptureResult(
                @Nullable WorldLinkPlayerSnapshot snapshot,
                @Nullable ResourceLocation failedHandlerId
        ) {
            this.snapshot = snapshot;
            this.failedHandlerId = failedHandlerId;
        }

        public static PlayerDataCaptureResult success(
                WorldLinkPlayerSnapshot snapshot
        ) {
            // Rejecting null here keeps success() from building a result that isSuccess would
            // report as a failure.
            if (snapshot == null) {
                throw new IllegalArgumentException(
                        "WorldLink player-data capture success cannot contain a null snapshot."
                );
            }

            return new PlayerDataCaptureResult(snapshot, null);
        }

        /**
         * Accepts any id, including null, which is used for null players, effect serialization
         * errors and registry results that lack data.
         */
        public static PlayerDataCaptureResult failure(
                @Nullable ResourceLocation failedHandlerId
        ) {
            return new PlayerDataCaptureResult(null, failedHandlerId);
        }

        public boolean isSuccess() {
            return snapshot != null;
        }

        public boolean isFailure() {
            return snapshot == null;
        }

        @Nullable
        public WorldLinkPlayerSnapshot getSnapshot() {
            return snapshot;
        }

        /**
         * Returns the modded capability handler which failed reliable capture.
         *
         * This is nullable because not all capture failures come from modded
         * capabilities. Vanilla serialization can fail independently.
         * Successful captures also leave this null.
         */
        @Nullable
        public ResourceLocation getFailedHandlerId() {
            return failedHandlerId;
        }

        /**
         * Whether a failed capability handler id is present.
         */
        public boolean hasFailedHandlerId() {
            // Shortcut for callers that only need to know whether a capability handler was named;
            // it is false for every success.
            return failedHandlerId != null;
        }
    }
}
