/*
 * Moves a player's Curios data between servers in three steps: capture serializes it on the source
 * player, restore applies it to the destination player, and verifyRestoredState checks the result.
 * The Curios API is reached only through reflection, so the class does not refer to any Curios
 * type directly. The payload that capture builds holds the player's UUID, name and the serialized
 * Curios tag, and restore and verifyRestoredState expect exactly that shape. All three steps find
 * the player's Curios inventory through getCuriosHandler, and each reports failure as null or
 * false with a log entry instead of throwing.
 */
package com.lanlevio.worldlink.player.capability;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.api.transfer.WorldLinkPlayerDataHandler;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

/**
 * WorldLink-owned transfer handler for the Curios capability.
 *
 * <p>This handler uses Curios' public serialized-data API: {@code writeTag()} and {@code readTag(...)}.
 * WorldLink never accesses Curios internal maps or fields. The serialized Tag is stored as an opaque
 * NBT blob so verification can compare the exact source and restored Curios data.</p>
 */
public final class WorldLinkCuriosTransferHandler implements WorldLinkPlayerDataHandler {
    /**
     * Shared singleton; the private constructor makes this the only instance.
     */
    public static final WorldLinkCuriosTransferHandler INSTANCE = new WorldLinkCuriosTransferHandler();

    /**
     * Returned by getHandlerId and printed in every capture, restore and verification log block.
     */
    private static final ResourceLocation HANDLER_ID = ResourceLocation.fromNamespaceAndPath("worldlink", "curios");
    /**
     * Reported through getDataVersion only; nothing in the payload itself records this number.
     */
    private static final int DATA_VERSION = 1;
    private static final String CURIOS_MOD_ID = "curios";
    /**
     * Resolved by name at call time in getCuriosHandler, so a missing Curios class surfaces as an
     * exception inside the callers' catch blocks.
     */
    private static final String CLASS_CURIOS_API = "top.theillusivec4.curios.api.CuriosApi";

    /**
     * Payload keys written by capture, checked by isValidPayload and read by restore and
     * verifyRestoredState; renaming one makes earlier payloads fail validation.
     */
    private static final String KEY_PLAYER_UUID = "PlayerUuid";
    private static final String KEY_PLAYER_NAME = "PlayerName";
    private static final String KEY_CURIOS_DATA = "CuriosData";

    private WorldLinkCuriosTransferHandler() {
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
        // A null player is refused silently, unlike the other methods, which log it.
        if (player == null) {
            return false;
        }

        // Checks only that the mod is loaded; whether the player actually has a Curios inventory
        // is discovered later, in capture.
        boolean loaded = ModList.get().isLoaded(CURIOS_MOD_ID);
        if (!loaded) {
            WorldLinkMod.LOGGER.debug("[WorldLink] Curios handler skipped because curios is not loaded.");
        }
        return loaded;
    }

    @Override
    public CompoundTag capture(ServerPlayer player) {
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Curios capture failed: player is null.");
            return null;
        }

        try {
            // Reflection failures here, such as a missing class or method, are thrown and end in
            // the catch block below.
            Object curiosHandler = getCuriosHandler(player);
            if (curiosHandler == null) {
                WorldLinkMod.LOGGER.error("[WorldLink] Curios capture failed: player Curios capability was unavailable.");
                return null;
            }

            Tag curiosData = writeCuriosTag(curiosHandler);
            if (curiosData == null) {
                WorldLinkMod.LOGGER.error("[WorldLink] Curios capture failed: Curios writeTag() returned null.");
                return null;
            }

            CompoundTag data = new CompoundTag();
            // The UUID is recorded so restore can refuse to apply this data to a different player.
            data.m_128362_(KEY_PLAYER_UUID, player.m_20148_());
            data.m_128359_(KEY_PLAYER_NAME, player.m_36316_().getName());
            // The whole serialized Curios tag is stored as an opaque entry, and its contents are
            // never inspected here.
            data.m_128365_(KEY_CURIOS_DATA, curiosData.m_6426_());

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] CURIOS PLAYER DATA CAPTURE");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] Handler: {}", HANDLER_ID);
            WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", player.m_36316_().getName());
            WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", player.m_20148_());
            WorldLinkMod.LOGGER.info("[WorldLink] Curios serialized tag type: {}", curiosData.getClass().getSimpleName());
            WorldLinkMod.LOGGER.info("[WorldLink] CURIOS PLAYER DATA CAPTURE: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return data;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Curios capture threw an exception.", throwable);
            return null;
        }
    }

    @Override
    public boolean restore(ServerPlayer player, CompoundTag data) {
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Curios restore failed: player is null.");
            return false;
        }
        // Validation comes first, so the UUID read below only ever runs on a payload whose keys
        // passed their checks.
        if (!isValidPayload(data)) {
            WorldLinkMod.LOGGER.error("[WorldLink] Curios restore rejected invalid transferred payload.");
            return false;
        }

        UUID expectedPlayerUuid = data.m_128342_(KEY_PLAYER_UUID);
        // A mismatched UUID is rejected before the capability is touched, so the destination's
        // Curios data stays unchanged.
        if (!player.m_20148_().equals(expectedPlayerUuid)) {
            WorldLinkMod.LOGGER.error("[WorldLink] Curios restore rejected because player UUID does not match.");
            WorldLinkMod.LOGGER.error("[WorldLink] Expected UUID: {}", expectedPlayerUuid);
            WorldLinkMod.LOGGER.error("[WorldLink] Destination UUID: {}", player.m_20148_());
            return false;
        }

        try {
            Object curiosHandler = getCuriosHandler(player);
            if (curiosHandler == null) {
                WorldLinkMod.LOGGER.error("[WorldLink] Curios restore failed: destination Curios capability was unavailable.");
                return false;
            }

            Tag transferredCuriosData = data.m_128423_(KEY_CURIOS_DATA);
            if (transferredCuriosData == null) {
                WorldLinkMod.LOGGER.error("[WorldLink] Curios restore failed: transferred Curios tag was missing.");
                return false;
            }

            // The maintenance calls run only after readTag succeeds, and each is skipped if the
            // handler class has no public no-argument method by that name.
            readCuriosTag(curiosHandler, transferredCuriosData.m_6426_());
            invokeNoArgIfPresent(curiosHandler, "clearCachedSlotModifiers");
            invokeNoArgIfPresent(curiosHandler, "processSlots");

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] CURIOS PLAYER DATA RESTORE");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] Handler: {}", HANDLER_ID);
            WorldLinkMod.LOGGER.info("[WorldLink] Destination player: {}", player.m_36316_().getName());
            WorldLinkMod.LOGGER.info("[WorldLink] Curios capability readTag: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] CURIOS PLAYER DATA RESTORE: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            return true;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Curios restore threw an exception.", throwable);
            return false;
        }
    }

    @Override
    public boolean verifyRestoredState(ServerPlayer destinationPlayer, CompoundTag expectedData) {
        if (destinationPlayer == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Curios verification failed: destination player is null.");
            return false;
        }
        if (!isValidPayload(expectedData)) {
            WorldLinkMod.LOGGER.error("[WorldLink] Curios verification rejected invalid expected payload.");
            return false;
        }

        try {
            // Unlike restore, a UUID mismatch does not return early; it is folded into
            // overallMatch so that both results are logged.
            boolean playerUuidMatch = expectedData.m_128342_(KEY_PLAYER_UUID).equals(destinationPlayer.m_20148_());

            Object curiosHandler = getCuriosHandler(destinationPlayer);
            if (curiosHandler == null) {
                WorldLinkMod.LOGGER.error("[WorldLink] Curios verification failed: destination capability was unavailable.");
                return false;
            }

            Tag expectedCuriosData = expectedData.m_128423_(KEY_CURIOS_DATA);
            // Serializes the destination's current state with the same writeTag call that capture
            // used, so a match means readTag followed by writeTag reproduced the source tag.
            Tag actualCuriosData = writeCuriosTag(curiosHandler);
            if (expectedCuriosData == null || actualCuriosData == null) {
                WorldLinkMod.LOGGER.error("[WorldLink] Curios verification failed: expected or actual Curios NBT was null.");
                return false;
            }

            boolean exactNbtMatch = expectedCuriosData.equals(actualCuriosData);
            // Both checks must hold; for example, matching NBT with a different UUID still returns
            // false and logs FAIL.
            boolean overallMatch = playerUuidMatch && exactNbtMatch;

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] CURIOS PLAYER DATA VERIFICATION");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] Handler: {}", HANDLER_ID);
            WorldLinkMod.LOGGER.info("[WorldLink] Player UUID match: {}", playerUuidMatch);
            WorldLinkMod.LOGGER.info("[WorldLink] Curios exact serialized NBT equality: {}", exactNbtMatch);
            if (overallMatch) {
                WorldLinkMod.LOGGER.info("[WorldLink] CURIOS PLAYER DATA VERIFICATION: PASS");
            } else {
                WorldLinkMod.LOGGER.error("[WorldLink] CURIOS PLAYER DATA VERIFICATION: FAIL");
            }
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return overallMatch;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Curios verification threw an exception.", throwable);
            return false;
        }
    }

    /**
     * Calls the static CuriosApi.getCuriosInventory(LivingEntity), then resolve() on its result;
     * an empty Optional gives null, and anything other than an Optional throws. The lookups are
     * repeated on every call and nothing is cached.
     */
    private static Object getCuriosHandler(ServerPlayer player) throws Exception {
        Class<?> curiosApiClass = Class.forName(CLASS_CURIOS_API);
        Method getCuriosInventory = curiosApiClass.getMethod("getCuriosInventory", LivingEntity.class);
        // The null target in invoke is correct only because getCuriosInventory is static.
        Object lazyOptional = getCuriosInventory.invoke(null, player);
        if (lazyOptional == null) {
            return null;
        }

        Method resolve = lazyOptional.getClass().getMethod("resolve");
        Object rawResolved = resolve.invoke(lazyOptional);
        // An empty Optional means the player has no Curios inventory; callers treat the resulting
        // null as "capability unavailable".
        if (rawResolved instanceof Optional<?> resolved) {
            return resolved.orElse(null);
        }

        throw new IllegalStateException("Curios LazyOptional.resolve() did not return Optional.");
    }

    /**
     * Fails with IllegalStateException if writeTag returns something other than an NBT Tag;
     * capture and verifyRestoredState both catch this.
     */
    private static Tag writeCuriosTag(Object curiosHandler) throws Exception {
        Method writeTag = curiosHandler.getClass().getMethod("writeTag");
        Object rawTag = writeTag.invoke(curiosHandler);
        if (rawTag instanceof Tag tag) {
            return tag;
        }
        throw new IllegalStateException("Curios writeTag() did not return an NBT Tag.");
    }

    private static void readCuriosTag(Object curiosHandler, Tag tag) throws Exception {
        // getMethod matches parameter types exactly, so only a public readTag declared with a Tag
        // parameter is found; otherwise NoSuchMethodException reaches restore's catch.
        Method readTag = curiosHandler.getClass().getMethod("readTag", Tag.class);
        readTag.invoke(curiosHandler, tag);
    }

    /**
     * Only a missing method is tolerated; an exception thrown by the method itself is passed up to
     * restore.
     */
    private static void invokeNoArgIfPresent(Object target, String methodName) throws Exception {
        try {
            Method method = target.getClass().getMethod(methodName);
            method.invoke(target);
        } catch (NoSuchMethodException ignored) {
            WorldLinkMod.LOGGER.debug("[WorldLink] Optional Curios maintenance method not present: {}", methodName);
        }
    }

    private static boolean isValidPayload(CompoundTag data) {
        // A null payload is invalid, so restore and verifyRestoredState reject it before reading
        // any key.
        if (data == null) {
            return false;
        }
        // Every one of the three keys must pass its check; a payload lacking CuriosData is
        // rejected here, which makes the later null checks on that entry a second guard.
        return data.m_128403_(KEY_PLAYER_UUID)
                && data.m_128425_(KEY_PLAYER_NAME, 8)
                && data.m_128441_(KEY_CURIOS_DATA);
    }
}
