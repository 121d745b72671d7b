/*
 * Captures, restores and verifies the contents of the Tool Belt mod's dedicated belt slot for a
 * transferring player, reaching that mod's BeltExtensionSlot class only through reflection so
 * nothing here links against it at compile time. capture wraps the slot's serializeNBT output in a
 * payload that also holds the player's UUID and name. restore checks that payload's shape and UUID
 * before handing the slot data to deserializeNBT. verifyRestoredState re-serializes the live slot
 * and requires exact tag equality with the payload. All three phases share the three private
 * reflective helpers and turn any thrown error into a null or false result instead of letting it
 * escape.
 */
package com.lanlevio.worldlink.player.capability;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.api.transfer.WorldLinkPlayerDataHandler;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

/**
 * Transfers the contents of the Tool Belt mod's dedicated belt extension slot.
 *
 * <p>The Tool Belt classes are accessed reflectively, so this handler has no compile-time
 * dependency on that mod.</p>
 */
public final class WorldLinkToolBeltTransferHandler implements WorldLinkPlayerDataHandler {

    /**
     * Single shared handler; the constructor is private, so this is the only instance the class
     * creates.
     */
    public static final WorldLinkToolBeltTransferHandler INSTANCE = new WorldLinkToolBeltTransferHandler();

    /**
     * Returned by getHandlerId and printed in every capture, restore and verification log banner.
     */
    private static final ResourceLocation HANDLER_ID =
            ResourceLocation.fromNamespaceAndPath("worldlink", "tool_belt");

    private static final int DATA_VERSION = 1;

    /**
     * When no mod with this id is loaded, shouldTransfer returns false, so callers that consult it
     * skip the reflective lookups below, which would otherwise fail to find the class.
     */
    private static final String TOOL_BELT_MOD_ID =
            "toolbelt";

    /**
     * Resolved with Class.forName on every helper call; if this class cannot be found, each phase
     * fails inside its catch block and returns null or false.
     */
    private static final String CLASS_BELT_EXTENSION_SLOT =
            "dev.gigaherz.toolbelt.slot.BeltExtensionSlot";

    /**
     * The three payload keys are written by capture and all required by isValidPayload; restore
     * and verification read the UUID and slot-data keys, while the name key is only checked for
     * presence and string type.
     */
    private static final String KEY_PLAYER_UUID =
            "PlayerUuid";

    private static final String KEY_PLAYER_NAME =
            "PlayerName";

    private static final String KEY_DEDICATED_SLOT_DATA =
            "DedicatedSlotData";

    private WorldLinkToolBeltTransferHandler() {
    }

    @Override
    public ResourceLocation getHandlerId() {
        return HANDLER_ID;
    }

    @Override
    public int getDataVersion() {
        return DATA_VERSION;
    }

    @Override
    public boolean shouldTransfer(ServerPlayer player) {
        // A null player short-circuits before ModList is queried.
        return player != null && ModList.get().isLoaded(TOOL_BELT_MOD_ID);
    }

    @Override
    public CompoundTag capture(ServerPlayer player) {
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Tool Belt capture failed: player is null.");

            return null;
        }

        try {
            Object beltExtensionSlot =
                    getBeltExtensionSlot(player);

            // getBeltExtensionSlot yields null both when the static get returns null and when the
            // resolved Optional is empty; either way nothing is captured.
            if (beltExtensionSlot == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Tool Belt capture failed: dedicated belt-slot capability was unavailable."
                );

                return null;
            }

            // Throws IllegalStateException if serializeNBT returns anything other than a
            // CompoundTag, which lands in the catch below and makes capture return null.
            CompoundTag dedicatedSlotData =
                    serializeDedicatedSlot(beltExtensionSlot);

            if (dedicatedSlotData == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Tool Belt capture failed: dedicated slot serialization returned null."
                );

                return null;
            }

            CompoundTag payload =
                    new CompoundTag();

            // The source player's UUID is stored so that restore and verification can refuse a
            // payload applied to a different player.
            payload.m_128362_(
                    KEY_PLAYER_UUID,
                    player.m_20148_()
            );

            payload.m_128359_(
                    KEY_PLAYER_NAME,
                    player.m_36316_().getName()
            );

            // Stored as a nested compound; isValidPayload later requires tag type 10 at this key,
            // so restore and verification can read it back with m_128469_.
            payload.m_128365_(
                    KEY_DEDICATED_SLOT_DATA,
                    dedicatedSlotData.m_6426_()
            );

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] TOOL BELT DEDICATED SLOT CAPTURE");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] Handler: {}", HANDLER_ID);
            WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", player.m_36316_().getName());
            WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", player.m_20148_());
            WorldLinkMod.LOGGER.info("[WorldLink] Dedicated Tool Belt slot serialized.");
            WorldLinkMod.LOGGER.info("[WorldLink] TOOL BELT DEDICATED SLOT CAPTURE: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            // Only reached after the slot was found and serialized; every earlier failure returns
            // null instead of a partial payload.
            return payload;
        } catch (Throwable throwable) {
            // Catching Throwable also covers reflective failures such as a missing class or method
            // and errors thrown inside the Tool Belt code itself, which Method.invoke delivers
            // wrapped in InvocationTargetException.
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Tool Belt dedicated-slot capture threw an exception.",
                    throwable
            );

            return null;
        }
    }

    @Override
    public boolean restore(ServerPlayer player, CompoundTag data) {
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Tool Belt restore failed: player is null.");

            return false;
        }

        // Shape is checked before the UUID is read, so a payload missing any of the three keys
        // never reaches the UUID comparison or the slot.
        if (!isValidPayload(data)) {
            WorldLinkMod.LOGGER.error("[WorldLink] Tool Belt restore rejected invalid transferred payload.");

            return false;
        }

        UUID expectedPlayerUuid =
                data.m_128342_(KEY_PLAYER_UUID);

        // For example, a payload captured from player A and handed to player B stops here with
        // false, leaving B's belt slot untouched.
        if (!player.m_20148_().equals(expectedPlayerUuid)) {
            WorldLinkMod.LOGGER.error("[WorldLink] Tool Belt restore rejected because player UUID does not match.");

            return false;
        }

        try {
            Object beltExtensionSlot =
                    getBeltExtensionSlot(player);

            if (beltExtensionSlot == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Tool Belt restore failed: destination dedicated belt-slot capability was unavailable."
                );

                return false;
            }

            CompoundTag transferredSlotData =
                    data.m_128469_(KEY_DEDICATED_SLOT_DATA);

            // The slot's deserializeNBT returns nothing here, so a failed apply is detected only
            // through an exception, caught below as a false result.
            deserializeDedicatedSlot(
                    beltExtensionSlot,
                    transferredSlotData.m_6426_()
            );

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] TOOL BELT DEDICATED SLOT RESTORE");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] Handler: {}", HANDLER_ID);
            WorldLinkMod.LOGGER.info("[WorldLink] Destination player: {}", player.m_36316_().getName());
            WorldLinkMod.LOGGER.info("[WorldLink] Dedicated Tool Belt slot deserializeNBT: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] TOOL BELT DEDICATED SLOT RESTORE: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return true;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Tool Belt dedicated-slot restore threw an exception.",
                    throwable
            );

            return false;
        }
    }

    @Override
    public boolean verifyRestoredState(
            ServerPlayer destinationPlayer,
            CompoundTag expectedData
    ) {
        if (destinationPlayer == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Tool Belt verification failed: destination player is null.");

            return false;
        }

        if (!isValidPayload(expectedData)) {
            WorldLinkMod.LOGGER.error("[WorldLink] Tool Belt verification rejected invalid expected payload.");

            return false;
        }

        try {
            // Unlike restore, a UUID mismatch does not return early; it is recorded, the slot is
            // still compared, and both results are logged before being combined.
            boolean playerUuidMatch =
                    expectedData.m_128342_(KEY_PLAYER_UUID)
                            .equals(destinationPlayer.m_20148_());

            Object beltExtensionSlot =
                    getBeltExtensionSlot(destinationPlayer);

            if (beltExtensionSlot == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Tool Belt verification failed: destination dedicated belt-slot capability was unavailable."
                );

                return false;
            }

            CompoundTag expectedSlotData =
                    expectedData.m_128469_(KEY_DEDICATED_SLOT_DATA);

            CompoundTag actualSlotData =
                    serializeDedicatedSlot(beltExtensionSlot);

            // CompoundTag.equals compares the whole tag tree, so a single extra, missing or
            // changed entry anywhere in the live slot's data makes this false.
            boolean exactNbtMatch =
                    expectedSlotData.equals(actualSlotData);

            boolean overallMatch =
                    playerUuidMatch
                            && exactNbtMatch;

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] TOOL BELT DEDICATED SLOT VERIFICATION");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] Handler: {}", HANDLER_ID);
            WorldLinkMod.LOGGER.info("[WorldLink] Player UUID match: {}", playerUuidMatch);
            WorldLinkMod.LOGGER.info("[WorldLink] Dedicated Tool Belt slot exact NBT equality: {}", exactNbtMatch);

            if (overallMatch) {
                WorldLinkMod.LOGGER.info("[WorldLink] TOOL BELT DEDICATED SLOT VERIFICATION: PASS");
            } else {
                WorldLinkMod.LOGGER.error("[WorldLink] TOOL BELT DEDICATED SLOT VERIFICATION: FAIL");
            }

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return overallMatch;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Tool Belt dedicated-slot verification threw an exception.",
                    throwable
            );

            return false;
        }
    }

    /**
     * Calls the static BeltExtensionSlot.get(LivingEntity), then unwraps the returned holder by
     * reflectively calling its resolve() method, which must return a java.util.Optional. Returns
     * the contained slot, or null when get returns null or the Optional is empty; any other
     * resolve result throws IllegalStateException.
     */
    private static Object getBeltExtensionSlot(ServerPlayer player) throws Exception {
        Class<?> beltExtensionSlotClass =
                Class.forName(CLASS_BELT_EXTENSION_SLOT);

        // getMethod matches only a public method whose single parameter is declared exactly as
        // LivingEntity; the ServerPlayer passed at invoke time fits it as a subtype.
        Method get =
                beltExtensionSlotClass.getMethod(
                        "get",
                        LivingEntity.class
                );

        // The null receiver works only because get is static; invoking an instance method with a
        // null receiver throws NullPointerException.
        Object lazyOptional =
                get.invoke(null, player);

        if (lazyOptional == null) {
            return null;
        }

        // resolve is looked up on the runtime class of the returned object, so this code needs no
        // compile-time reference to the holder type.
        Method resolve =
                lazyOptional.getClass().getMethod("resolve");

        Object rawResolved =
                resolve.invoke(lazyOptional);

        if (rawResolved instanceof Optional<?> resolved) {
            return resolved.orElse(null);
        }

        throw new IllegalStateException(
                "Tool Belt LazyOptional.resolve() did not return Optional."
        );
    }

    /**
     * Re-resolves the class and serializeNBT() on each call and returns the result only if it is a
     * CompoundTag, otherwise throwing IllegalStateException; it is used by both capture and
     * verification, so both see the same form of slot data.
     */
    private static CompoundTag serializeDedicatedSlot(Object beltExtensionSlot) throws Exception {
        Class<?> beltExtensionSlotClass =
                Class.forName(CLASS_BELT_EXTENSION_SLOT);

        Method serializeNbt =
                beltExtensionSlotClass.getMethod("serializeNBT");

        Object rawTag =
                serializeNbt.invoke(beltExtensionSlot);

        if (rawTag instanceof CompoundTag compoundTag) {
            return compoundTag;
        }

        throw new IllegalStateException(
                "Tool Belt serializeNBT() did not return CompoundTag."
        );
    }

    /**
     * Looks up deserializeNBT(CompoundTag) on the named class and applies the tag to the given
     * slot; any failure surfaces only as a thrown exception.
     */
    private static void deserializeDedicatedSlot(
            Object beltExtensionSlot,
            CompoundTag tag
    ) throws Exception {
        Class<?> beltExtensionSlotClass =
                Class.forName(CLASS_BELT_EXTENSION_SLOT);

        Method deserializeNbt =
                beltExtensionSlotClass.getMethod(
                        "deserializeNBT",
                        CompoundTag.class
                );

        deserializeNbt.invoke(beltExtensionSlot, tag);
    }

    /**
     * Null data is rejected; otherwise all three keys must exist, the name and slot data with the
     * exact tag types below, while the UUID key is tested only with m_128403_.
     */
    private static boolean isValidPayload(CompoundTag data) {
        if (data == null) {
            return false;
        }

        // Tag type 8 is a string tag, 10 a compound tag.
        return data.m_128403_(KEY_PLAYER_UUID)
                && data.m_128425_(KEY_PLAYER_NAME, 8)
                && data.m_128425_(KEY_DEDICATED_SLOT_DATA, 10);
    }

}
