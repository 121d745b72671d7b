/*
 * Copies the backing storage of each backpack found in a player's inventory into a transfer
 * payload, writes that payload back into the destination's storage, and then checks the result.
 * capture walks the inventory slots, resolves each backpack's contents UUID through reflection,
 * and stores each distinct UUID with its contents tag. restore and verifyRestoredState both parse
 * that payload through deserializeBackpacks, which rejects a malformed or inconsistent tag before
 * either one acts. Every class and method of the mod is reached by name through reflection, and
 * shouldTransfer gates the work on the mod being loaded. Reflection and storage errors are caught
 * and reported as null or false instead of being thrown.
 */
package com.lanlevio.worldlink.player.capability;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.api.transfer.WorldLinkPlayerDataHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * Optional Sophisticated Backpacks player-data handler.
 *
 * <p>Backpack contents live in {@code BackpackStorage} backing NBT keyed by the backpack contents UUID,
 * not in the backpack ItemStack NBT. This handler uses reflection against
 * {@code BackpackStorage.getOrCreateBackpackContents(UUID)} to read that backing storage and
 * {@code removeBackpackContents} / {@code setBackpackContents} to restore it.</p>
 */
public final class WorldLinkSophisticatedBackpacksTransferHandler implements WorldLinkPlayerDataHandler {

    /**
     * The one shared instance, since the constructor is private; the handler keeps no mutable
     * state, so sharing it across calls is harmless.
     */
    public static final WorldLinkSophisticatedBackpacksTransferHandler INSTANCE =
            new WorldLinkSophisticatedBackpacksTransferHandler();

    /**
     * Identifies this handler's payloads and is printed in every capture, restore and verification
     * log block.
     */
    private static final ResourceLocation HANDLER_ID =
            ResourceLocation.fromNamespaceAndPath("worldlink", "sophisticated_backpacks");
    /**
     * Version of the payload layout that capture writes, reported through getDataVersion.
     */
    private static final int DATA_VERSION = 1;

    /**
     * Mod id looked up in the mod list by shouldTransfer.
     */
    private static final String SOPHISTICATED_BACKPACKS_MOD_ID = "sophisticatedbackpacks";
    /**
     * Fully qualified names resolved with Class.forName on every use, so nothing from the mod is
     * linked when this class loads; a missing class surfaces as an exception inside the callers'
     * catch blocks.
     */
    private static final String CLASS_BACKPACK_ITEM =
            "net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem";
    private static final String CLASS_BACKPACK_WRAPPER =
            "net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper";
    private static final String CLASS_BACKPACK_STORAGE =
            "net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage";

    /**
     * Payload keys: PlayerUuid lets restore refuse a different player, and BackpackCount is
     * checked against the list length when the payload is parsed.
     */
    private static final String KEY_PLAYER_UUID = "PlayerUuid";
    private static final String KEY_PLAYER_NAME = "PlayerName";
    private static final String KEY_BACKPACKS = "Backpacks";
    private static final String KEY_BACKPACK_UUID = "BackpackUuid";
    private static final String KEY_CONTENTS = "Contents";
    private static final String KEY_BACKPACK_COUNT = "BackpackCount";

    private WorldLinkSophisticatedBackpacksTransferHandler() {
    }

    @Override
    public ResourceLocation getHandlerId() {
        return HANDLER_ID;
    }

    @Override
    public int getDataVersion() {
        return DATA_VERSION;
    }

    /**
     * Returns true only for a non-null player while the mod is loaded; the debug line records why
     * a transfer was skipped.
     */
    @Override
    public boolean shouldTransfer(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        boolean loaded = ModList.get().isLoaded(SOPHISTICATED_BACKPACKS_MOD_ID);
        if (!loaded) {
            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Sophisticated Backpacks handler skipped because {} is not loaded.",
                    SOPHISTICATED_BACKPACKS_MOD_ID
            );
        }

        return loaded;
    }

    /**
     * Builds the payload from the live inventory: each backpack stack with a contents UUID adds
     * one entry holding that UUID and its storage contents. A null player, an unexpected storage
     * result or any thrown error gives null, so callers never receive a partial payload.
     */
    @Override
    public CompoundTag capture(ServerPlayer player) {
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks capture failed: player is null.");
            return null;
        }

        try {
            // Resolved before the loop, so a missing mod class fails once, up front, into the
            // catch below.
            Class<?> backpackItemClass = Class.forName(CLASS_BACKPACK_ITEM);
            Object backpackStorage = getBackpackStorage();
            Method getOrCreateBackpackContents =
                    backpackStorage.getClass().getMethod("getOrCreateBackpackContents", UUID.class);

            CompoundTag data = new CompoundTag();
            data.m_128362_(KEY_PLAYER_UUID, player.m_20148_());
            data.m_128359_(KEY_PLAYER_NAME, player.m_36316_().getName());

            ListTag backpacks = new ListTag();
            // Tracks UUIDs already written, so two stacks that share one contents UUID produce one
            // entry. Example: slots 3 and 7 both pointing at UUID A give a single list entry and a
            // BackpackCount of 1.
            Set<UUID> capturedUuids = new HashSet<>();

            int inventorySize = player.m_150109_().m_6643_();
            for (int slot = 0; slot < inventorySize; slot++) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                // Empty stacks and items that are not backpacks have no backing storage and are
                // skipped.
                if (stack == null || stack.m_41619_() || !backpackItemClass.isInstance(stack.m_41720_())) {
                    continue;
                }

                Optional<UUID> contentsUuid = readContentsUuid(stack);
                // A backpack with no contents UUID has no storage entry to carry, so skipping it
                // does not fail the capture.
                if (contentsUuid.isEmpty()) {
                    WorldLinkMod.LOGGER.debug(
                            "[WorldLink] Sophisticated Backpack in player inventory slot {} has no contents UUID. No backing storage needs to be transferred.",
                            slot
                    );
                    continue;
                }

                UUID backpackUuid = contentsUuid.get();
                if (!capturedUuids.add(backpackUuid)) {
                    WorldLinkMod.LOGGER.warn(
                            "[WorldLink] Duplicate Sophisticated Backpack contents UUID found in player inventory. UUID={} Additional reference will use the same transferred backing storage.",
                            backpackUuid
                    );
                    continue;
                }

                // Reads the storage entry for this UUID; any result that is not a CompoundTag
                // aborts the whole capture with null instead of silently dropping one backpack.
                Object rawContents = getOrCreateBackpackContents.invoke(backpackStorage, backpackUuid);
                if (!(rawContents instanceof CompoundTag contents)) {
                    WorldLinkMod.LOGGER.error(
                            "[WorldLink] Sophisticated Backpacks capture failed because BackpackStorage returned an unexpected contents type. UUID={}",
                            backpackUuid
                    );
                    return null;
                }

                // Each entry pairs the UUID with its contents under the two keys that
                // deserializeBackpacks requires.
                CompoundTag backpackTag = new CompoundTag();
                backpackTag.m_128362_(KEY_BACKPACK_UUID, backpackUuid);
                backpackTag.m_128365_(KEY_CONTENTS, contents.m_6426_());
                backpacks.add(backpackTag);
            }

            data.m_128365_(KEY_BACKPACKS, backpacks);
            // The count is written next to the list so that parsing can detect a list whose length
            // no longer matches it.
            data.m_128405_(KEY_BACKPACK_COUNT, backpacks.size());

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] SOPHISTICATED BACKPACKS DATA CAPTURE");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] Handler: {}", HANDLER_ID);
            WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", player.m_36316_().getName());
            WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", player.m_20148_());
            WorldLinkMod.LOGGER.info("[WorldLink] Backpack backing stores captured: {}", backpacks.size());
            // Every list element was built above as a CompoundTag, so this cast cannot fail.
            for (Tag rawBackpackTag : backpacks) {
                CompoundTag backpackTag = (CompoundTag) rawBackpackTag;
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Sophisticated Backpack captured | UUID={}",
                        backpackTag.m_128342_(KEY_BACKPACK_UUID)
                );
            }
            WorldLinkMod.LOGGER.info("[WorldLink] SOPHISTICATED BACKPACKS DATA CAPTURE: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return data;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks capture threw an exception.", throwable);
            return null;
        }
    }

    /**
     * Writes the transferred contents into the destination's storage, but only after the payload
     * parses, the player UUID matches and every transferred UUID is found on a backpack in the
     * destination inventory. Returns true on success and false on any rejection or thrown error.
     */
    @Override
    public boolean restore(ServerPlayer player, CompoundTag data) {
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks restore failed: player is null.");
            return false;
        }

        // Parsing comes first; it returns null for a null tag, so the UUID read below always has a
        // payload to read from.
        Map<UUID, CompoundTag> expectedBackpacks = deserializeBackpacks(data);
        if (expectedBackpacks == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks restore rejected invalid transferred payload.");
            return false;
        }

        // Stops one player's backpack contents from being applied to another; both UUIDs are
        // logged for comparison.
        UUID expectedPlayerUuid = data.m_128342_(KEY_PLAYER_UUID);
        if (!player.m_20148_().equals(expectedPlayerUuid)) {
            WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks restore rejected because player UUID does not match.");
            WorldLinkMod.LOGGER.error("[WorldLink] Expected UUID: {}", expectedPlayerUuid);
            WorldLinkMod.LOGGER.error("[WorldLink] Destination UUID: {}", player.m_20148_());
            return false;
        }

        try {
            // All presence checks finish before any storage write, so one missing backpack leaves
            // the storage untouched. Example: payload UUIDs A and B with only A in the destination
            // inventory fails here before A is written.
            Set<UUID> destinationBackpackUuids = findPlayerBackpackUuids(player);
            for (UUID backpackUuid : expectedBackpacks.keySet()) {
                if (!destinationBackpackUuids.contains(backpackUuid)) {
                    WorldLinkMod.LOGGER.error(
                            "[WorldLink] Sophisticated Backpacks restore failed because the destination player does not contain the expected backpack ItemStack. UUID={}",
                            backpackUuid
                    );
                    return false;
                }
            }

            Object backpackStorage = getBackpackStorage();
            Method removeBackpackContents = backpackStorage.getClass().getMethod("removeBackpackContents", UUID.class);
            Method setBackpackContents =
                    backpackStorage.getClass().getMethod("setBackpackContents", UUID.class, CompoundTag.class);

            // Iterates in payload list order, since deserializeBackpacks returns a LinkedHashMap.
            for (Map.Entry<UUID, CompoundTag> entry : expectedBackpacks.entrySet()) {
                UUID entryUuid = entry.getKey();
                CompoundTag transferredContents = entry.getValue();

                // The existing entry for the UUID is removed before the transferred contents are
                // set in its place.
                removeBackpackContents.invoke(backpackStorage, entryUuid);
                setBackpackContents.invoke(backpackStorage, entryUuid, transferredContents.m_6426_());
            }

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] SOPHISTICATED BACKPACKS DATA RESTORE");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] Handler: {}", HANDLER_ID);
            WorldLinkMod.LOGGER.info("[WorldLink] Destination player: {}", player.m_36316_().getName());
            WorldLinkMod.LOGGER.info("[WorldLink] Backpack backing stores restored: {}", expectedBackpacks.size());
            WorldLinkMod.LOGGER.info("[WorldLink] SOPHISTICATED BACKPACKS DATA RESTORE: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            return true;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks restore threw an exception.", throwable);
            return false;
        }
    }

    /**
     * Checks the destination against the expected payload, returning true only when the player
     * UUID, the count, the presence of every backpack item and the exact contents NBT all match.
     * Failures set flags instead of returning early, so the log reports every failing check in one
     * pass.
     */
    @Override
    public boolean verifyRestoredState(ServerPlayer destinationPlayer, CompoundTag expectedData) {
        if (destinationPlayer == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks verification failed: destination player is null.");
            return false;
        }

        Map<UUID, CompoundTag> expectedBackpacks = deserializeBackpacks(expectedData);
        if (expectedBackpacks == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks verification rejected invalid expected payload.");
            return false;
        }

        try {
            boolean playerUuidMatch = expectedData.m_128342_(KEY_PLAYER_UUID).equals(destinationPlayer.m_20148_());
            Set<UUID> destinationBackpackUuids = findPlayerBackpackUuids(destinationPlayer);
            boolean allBackpackItemsPresent = true;

            Object backpackStorage = getBackpackStorage();
            Method getOrCreateBackpackContents =
                    backpackStorage.getClass().getMethod("getOrCreateBackpackContents", UUID.class);
            boolean exactContentsMatch = true;

            for (Map.Entry<UUID, CompoundTag> entry : expectedBackpacks.entrySet()) {
                UUID backpackUuid = entry.getKey();
                // A missing item fails the presence check and skips the storage read for that
                // UUID.
                if (!destinationBackpackUuids.contains(backpackUuid)) {
                    allBackpackItemsPresent = false;
                    WorldLinkMod.LOGGER.error(
                            "[WorldLink] Sophisticated Backpack verification missing expected destination ItemStack. UUID={}",
                            backpackUuid
                    );
                    continue;
                }

                Object rawActualContents = getOrCreateBackpackContents.invoke(backpackStorage, backpackUuid);
                // An unreadable storage entry counts as a contents mismatch, not as a thrown
                // error.
                if (!(rawActualContents instanceof CompoundTag actualContents)) {
                    exactContentsMatch = false;
                    WorldLinkMod.LOGGER.error(
                            "[WorldLink] Sophisticated Backpack verification could not read destination contents. UUID={}",
                            backpackUuid
                    );
                    continue;
                }

                CompoundTag expectedContents = entry.getValue();
                // Whole-tag equality, so any differing, missing or extra key in the stored
                // contents fails the match.
                boolean thisBackpackMatches = expectedContents.equals(actualContents);
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Sophisticated Backpack exact NBT equality: {} | UUID={}",
                        thisBackpackMatches,
                        backpackUuid
                );
                if (!thisBackpackMatches) {
                    exactContentsMatch = false;
                }
            }

            // Compares the parsed entry count with the declared BackpackCount, which
            // deserializeBackpacks already requires to agree.
            boolean countMatch = expectedBackpacks.size() == expectedData.m_128451_(KEY_BACKPACK_COUNT);
            boolean overallMatch = playerUuidMatch
                    && countMatch
                    && allBackpackItemsPresent
                    && exactContentsMatch;

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] SOPHISTICATED BACKPACKS DATA VERIFICATION");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] Handler: {}", HANDLER_ID);
            WorldLinkMod.LOGGER.info("[WorldLink] Player UUID match: {}", playerUuidMatch);
            WorldLinkMod.LOGGER.info("[WorldLink] Backpack count match: {} | expected={}", countMatch, expectedBackpacks.size());
            WorldLinkMod.LOGGER.info("[WorldLink] Expected backpack ItemStacks present: {}", allBackpackItemsPresent);
            WorldLinkMod.LOGGER.info("[WorldLink] Exact backpack backing NBT equality: {}", exactContentsMatch);
            if (overallMatch) {
                WorldLinkMod.LOGGER.info("[WorldLink] SOPHISTICATED BACKPACKS DATA VERIFICATION: PASS");
            } else {
                WorldLinkMod.LOGGER.error("[WorldLink] SOPHISTICATED BACKPACKS DATA VERIFICATION: FAIL");
            }
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return overallMatch;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks verification threw an exception.", throwable);
            return false;
        }
    }

    /**
     * Gathers the contents UUID of every backpack stack in the inventory into a set, so duplicates
     * collapse and an inventory without backpacks gives an empty set. Reflection errors propagate
     * to the caller's catch.
     */
    private static Set<UUID> findPlayerBackpackUuids(ServerPlayer player) throws Exception {
        Class<?> backpackItemClass = Class.forName(CLASS_BACKPACK_ITEM);
        Set<UUID> result = new HashSet<>();

        int inventorySize = player.m_150109_().m_6643_();
        for (int slot = 0; slot < inventorySize; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack == null || stack.m_41619_() || !backpackItemClass.isInstance(stack.m_41720_())) {
                continue;
            }

            Optional<UUID> contentsUuid = readContentsUuid(stack);
            contentsUuid.ifPresent(result::add);
        }

        return result;
    }

    /**
     * Wraps the stack in the mod's wrapper class and asks it for the contents UUID. Because invoke
     * returns Object, the result is checked at run time: a non-Optional or non-UUID value throws
     * IllegalStateException, and an empty Optional becomes Optional.empty().
     */
    private static Optional<UUID> readContentsUuid(ItemStack stack) throws Exception {
        Class<?> wrapperClass = Class.forName(CLASS_BACKPACK_WRAPPER);
        Constructor<?> constructor = wrapperClass.getConstructor(ItemStack.class);
        Object wrapper = constructor.newInstance(stack);
        Method getContentsUuid = wrapperClass.getMethod("getContentsUuid");
        Object rawResult = getContentsUuid.invoke(wrapper);

        if (!(rawResult instanceof Optional<?> rawOptional)) {
            throw new IllegalStateException("Sophisticated Backpacks getContentsUuid() did not return Optional.");
        }

        if (rawOptional.isEmpty()) {
            return Optional.empty();
        }

        Object rawUuid = rawOptional.get();
        if (!(rawUuid instanceof UUID uuid)) {
            throw new IllegalStateException("Sophisticated Backpacks getContentsUuid() returned a non-UUID value.");
        }

        return Optional.of(uuid);
    }

    /**
     * Calls the storage class's static get method, hence the null receiver; a null result throws
     * here so callers never invoke methods on null.
     */
    private static Object getBackpackStorage() throws Exception {
        Class<?> storageClass = Class.forName(CLASS_BACKPACK_STORAGE);
        Method get = storageClass.getMethod("get");
        Object storage = get.invoke(null);
        if (storage == null) {
            throw new IllegalStateException("Sophisticated Backpacks BackpackStorage.get() returned null.");
        }
        return storage;
    }

    /**
     * Parses a payload into a map from UUID to contents, kept in list order. Any bad entry rejects
     * the whole payload with null, so restore and verification never act on part of a payload.
     */
    private static Map<UUID, CompoundTag> deserializeBackpacks(CompoundTag data) {
        if (!isValidPayload(data)) {
            return null;
        }

        // 10 = compound tag type
        ListTag backpacks = data.m_128437_(KEY_BACKPACKS, 10);
        Map<UUID, CompoundTag> result = new LinkedHashMap<>();
        for (int index = 0; index < backpacks.size(); index++) {
            CompoundTag backpackTag = backpacks.m_128728_(index);
            // Each entry must carry both a UUID and a compound contents tag; either one missing
            // rejects the payload.
            if (!backpackTag.m_128403_(KEY_BACKPACK_UUID)) {
                WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks transferred entry {} is missing backpack UUID.", index);
                return null;
            }
            if (!backpackTag.m_128425_(KEY_CONTENTS, 10)) {
                WorldLinkMod.LOGGER.error("[WorldLink] Sophisticated Backpacks transferred entry {} is missing contents NBT.", index);
                return null;
            }

            UUID backpackUuid = backpackTag.m_128342_(KEY_BACKPACK_UUID);
            // A repeated UUID is rejected because capture never writes one twice, and a map would
            // keep only one of the two contents.
            if (result.containsKey(backpackUuid)) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Sophisticated Backpacks transferred payload contains duplicate backpack UUID: {}",
                        backpackUuid
                );
                return null;
            }

            result.put(backpackUuid, backpackTag.m_128469_(KEY_CONTENTS).m_6426_());
        }

        // Example: a list with two valid entries and a BackpackCount of 3 is rejected here.
        int declaredBackpackCount = data.m_128451_(KEY_BACKPACK_COUNT);
        if (declaredBackpackCount != result.size()) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Sophisticated Backpacks transferred backpack count mismatch. declared={} actual={}",
                    declaredBackpackCount,
                    result.size()
            );
            return null;
        }

        return result;
    }

    /**
     * True only when the tag is non-null and has all four top-level keys with the expected types;
     * the list entries themselves are checked later by deserializeBackpacks.
     */
    private static boolean isValidPayload(CompoundTag data) {
        if (data == null) {
            return false;
        }

        // Tag types: 8 = string, 9 = list, 3 = int
        return data.m_128403_(KEY_PLAYER_UUID)
                && data.m_128425_(KEY_PLAYER_NAME, 8)
                && data.m_128425_(KEY_BACKPACKS, 9)
                && data.m_128425_(KEY_BACKPACK_COUNT, 3);
    }
}
