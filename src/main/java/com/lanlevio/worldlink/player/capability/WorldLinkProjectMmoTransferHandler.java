/*
 * Carries a player's Project MMO skill XP across a WorldLink transfer, reaching that mod only
 * through reflection on class names so nothing is linked until a method runs. shouldTransfer gates
 * on the mod being loaded, capture reads the XP map and writes it into a tag, and restore
 * validates that tag, checks the player UUID, writes the map back and resends XP to the client.
 * verifyRestoredState then re-reads the live map and compares it with the same tag. Every failure
 * is logged and becomes null or false, and any Throwable is caught rather than propagated.
 */
package com.lanlevio.worldlink.player.capability;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.api.transfer.WorldLinkPlayerDataHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

/**
 * WorldLink handler for Project MMO player progression.
 *
 * This handler is optional. It activates only when the Project MMO mod is
 * present and uses reflection to avoid a hard compile/runtime dependency.
 */
public final class WorldLinkProjectMmoTransferHandler implements WorldLinkPlayerDataHandler {
    private static final ResourceLocation HANDLER_ID =
            ResourceLocation.fromNamespaceAndPath("worldlink", "project_mmo");

    private static final int DATA_VERSION = 1;

    private static final String PMMO_MOD_ID = "pmmo";

    /**
     * Each class name is resolved with Class.forName only inside a call, so this class loads even
     * when Project MMO is absent.
     */
    private static final String CLASS_CORE =
            "harmonised.pmmo.core.Core";

    private static final String CLASS_CP_RESET_XP =
            "harmonised.pmmo.network.clientpackets.CP_ResetXP";

    private static final String CLASS_CP_UPDATE_EXPERIENCE =
            "harmonised.pmmo.network.clientpackets.CP_UpdateExperience";

    private static final String CLASS_NETWORKING =
            "harmonised.pmmo.network.Networking";

    /**
     * These keys are shared by capture, isValidPayload and deserializeXpMap, so renaming one makes
     * earlier payloads fail validation.
     */
    private static final String KEY_PLAYER_UUID = "PlayerUuid";
    private static final String KEY_PLAYER_NAME = "PlayerName";
    private static final String KEY_XP = "Xp";
    private static final String KEY_SKILL = "Skill";
    private static final String KEY_AMOUNT = "Amount";
    private static final String KEY_SKILL_COUNT = "SkillCount";

    /**
     * Single shared handler instance, since the constructor is private.
     */
    public static final WorldLinkProjectMmoTransferHandler INSTANCE =
            new WorldLinkProjectMmoTransferHandler();

    private WorldLinkProjectMmoTransferHandler() {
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
     * Returns false for a null player or when the pmmo mod id is not loaded, logging only at debug
     * level for the second case.
     */
    @Override
    public boolean shouldTransfer(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        boolean loaded = ModList.get().isLoaded(PMMO_MOD_ID);

        if (!loaded) {
            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Project MMO handler skipped because pmmo is not loaded."
            );
        }

        return loaded;
    }

    /**
     * Produces a tag with the UUID, the name, one Skill/Amount entry per skill and SkillCount, or
     * null on any failure.
     */
    @Override
    public CompoundTag capture(ServerPlayer player) {
        if (player == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] PMMO capture failed: player is null."
            );
            return null;
        }

        try {
            Map<String, Long> xpMap = readXpMap(player);

            if (xpMap == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] PMMO capture failed: XP map was null."
                );
                return null;
            }

            // The TreeMap orders skills by string order so repeated captures list entries
            // identically, e.g. {woodcutting, archery} yields archery first.
            Map<String, Long> sortedXp = new TreeMap<>(xpMap);

            CompoundTag data = new CompoundTag();
            data.m_128362_(KEY_PLAYER_UUID, player.m_20148_());
            data.m_128359_(KEY_PLAYER_NAME, player.m_36316_().getName());

            ListTag xpList = new ListTag();

            for (Map.Entry<String, Long> entry : sortedXp.entrySet()) {
                String skill = entry.getKey();
                Long amount = entry.getValue();

                // One bad entry aborts the whole capture, so a payload never holds partial XP.
                if (skill == null || skill.isBlank() || amount == null) {
                    WorldLinkMod.LOGGER.error(
                            "[WorldLink] PMMO capture found invalid XP entry. skill={} amount={}",
                            skill,
                            amount
                    );
                    return null;
                }

                CompoundTag skillTag = new CompoundTag();
                skillTag.m_128359_(KEY_SKILL, skill);
                skillTag.m_128356_(KEY_AMOUNT, amount);

                xpList.add(skillTag);
            }

            data.m_128365_(KEY_XP, xpList);
            // The count is stored beside the list so deserializeXpMap can reject a payload whose
            // list lost or gained entries.
            data.m_128405_(KEY_SKILL_COUNT, sortedXp.size());

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Project MMO player data captured. Player={} skills={}",
                    player.m_36316_().getName(),
                    sortedXp.size()
            );

            return data;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Project MMO capture threw an exception.",
                    throwable
            );
            return null;
        }
    }

    @Override
    public boolean restore(ServerPlayer player, CompoundTag data) {
        if (player == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] PMMO restore failed: player is null."
            );
            return false;
        }

        // Only the top-level keys and their types are checked here; individual entries are checked
        // in deserializeXpMap.
        if (!isValidPayload(data)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] PMMO restore rejected invalid transferred payload."
            );
            return false;
        }

        UUID expectedUuid = data.m_128342_(KEY_PLAYER_UUID);

        // Refuses a payload captured for a different player, logging both UUIDs.
        if (!player.m_20148_().equals(expectedUuid)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] PMMO restore rejected because player UUID does not match."
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Expected UUID: {}",
                    expectedUuid
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Destination UUID: {}",
                    player.m_20148_()
            );
            return false;
        }

        try {
            Map<String, Long> expectedXp = deserializeXpMap(data);

            // deserializeXpMap already logged the reason, so this path returns without another
            // message.
            if (expectedXp == null) {
                return false;
            }

            // writeXpMap returns true whenever no exception occurs; reflection failures reach the
            // catch below instead.
            boolean set = writeXpMap(player, expectedXp);

            if (!set) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] PMMO restore failed while writing XP map."
                );
                return false;
            }

            // Runs after the server-side write, so a sync failure returns false with the new XP
            // already stored on the server.
            boolean synced = synchronizeClient(player, expectedXp);

            if (!synced) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] PMMO restore failed because client synchronization failed."
                );
                return false;
            }

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Project MMO player data restored and synchronized. Player={} skills={}",
                    player.m_36316_().getName(),
                    expectedXp.size()
            );

            return true;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Project MMO restore threw an exception.",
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
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] PMMO verification failed: destination player is null."
            );
            return false;
        }

        if (!isValidPayload(expectedData)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] PMMO verification failed: expected payload is invalid."
            );
            return false;
        }

        // Compares the deserialized payload with a fresh read of the live storage; the result is
        // true only if the UUID, the skill count and every skill/amount pair all match.
        try {
            Map<String, Long> expectedXp = deserializeXpMap(expectedData);
            Map<String, Long> actualXp = readXpMap(destinationPlayer);

            if (expectedXp == null || actualXp == null) {
                return false;
            }

            // Map.equals compares contents regardless of map type; the TreeMap copies give the
            // size checks and lookups below a sorted, uniform view.
            Map<String, Long> expectedNormalized = new TreeMap<>(expectedXp);
            Map<String, Long> actualNormalized = new TreeMap<>(actualXp);

            boolean countMatch = expectedNormalized.size() == actualNormalized.size();
            boolean exactMatch = expectedNormalized.equals(actualNormalized);
            boolean uuidMatch =
                    expectedData.m_128342_(KEY_PLAYER_UUID).equals(
                            destinationPlayer.m_20148_()
                    );

            // Logs each skill missing on either side or holding a different amount; e.g. expected
            // {mining=50} against actual {fishing=5, mining=40} logs fishing expected=null
            // actual=5, then mining 50 versus 40.
            if (!exactMatch) {
                List<String> allSkills = new ArrayList<>();

                allSkills.addAll(expectedNormalized.keySet());

                // Builds the union of skill names without duplicates so skills present only in the
                // live storage are reported too.
                for (String skill : actualNormalized.keySet()) {
                    if (!allSkills.contains(skill)) {
                        allSkills.add(skill);
                    }
                }

                allSkills.sort(String::compareTo);

                for (String skill : allSkills) {
                    Long expected = expectedNormalized.get(skill);
                    Long actual = actualNormalized.get(skill);

                    if (expected == null || actual == null || !expected.equals(actual)) {
                        WorldLinkMod.LOGGER.error(
                                "[WorldLink] PMMO XP mismatch | skill={} expected={} actual={}",
                                skill,
                                expected,
                                actual
                        );
                    }
                }
            }

            boolean overallMatch = uuidMatch && countMatch && exactMatch;

            if (overallMatch) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Project MMO player data verification passed. Player={} skills={}",
                        destinationPlayer.m_36316_().getName(),
                        expectedNormalized.size()
                );
            } else {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Project MMO player data verification failed. "
                                + "Player={} expectedSkills={} actualSkills={}",
                        destinationPlayer.m_36316_().getName(),
                        expectedNormalized.size(),
                        actualNormalized.size()
                );
            }

            return overallMatch;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Project MMO verification threw an exception.",
                    throwable
            );
            return false;
        }
    }

    /**
     * Follows Core.get(Level), then getData(), then getXpMap(uuid), copying the result into a new
     * HashMap; any non-String key or non-Number value throws.
     */
    private static Map<String, Long> readXpMap(ServerPlayer player) throws Exception {
        Object dataStorage = getPmmoDataStorage(player);
        Method getXpMap = dataStorage.getClass().getMethod("getXpMap", UUID.class);
        Object rawResult = getXpMap.invoke(dataStorage, player.m_20148_());

        if (!(rawResult instanceof Map<?, ?> rawMap)) {
            throw new IllegalStateException("Project MMO getXpMap() did not return a Map.");
        }

        Map<String, Long> result = new HashMap<>();

        for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
            if (!(entry.getKey() instanceof String skill)) {
                throw new IllegalStateException("Project MMO XP map contained non-String skill key.");
            }

            if (!(entry.getValue() instanceof Number amount)) {
                throw new IllegalStateException("Project MMO XP map contained non-numeric XP value.");
            }

            // Number.longValue accepts any numeric type, so an Integer 1200 is stored as 1200L.
            result.put(skill, amount.longValue());
        }

        return result;
    }

    /**
     * Replaces the player's whole XP map in Project MMO storage through a reflected setXpMap(UUID,
     * Map) call.
     */
    private static boolean writeXpMap(
            ServerPlayer player,
            Map<String, Long> xpMap
    ) throws Exception {
        Object dataStorage = getPmmoDataStorage(player);
        Method setXpMap = dataStorage.getClass().getMethod(
                "setXpMap",
                UUID.class,
                Map.class
        );

        // Passes a fresh HashMap so the map held by restore is not the instance handed to
        // setXpMap.
        Map<String, Long> copied = new HashMap<>(xpMap);

        setXpMap.invoke(dataStorage, player.m_20148_(), copied);

        return true;
    }

    /**
     * Shared lookup for readXpMap and writeXpMap; Core.get is called statically with the Level
     * from player.m_9236_(), and a null core or data object throws instead of returning null.
     */
    private static Object getPmmoDataStorage(ServerPlayer player) throws Exception {
        Class<?> coreClass = Class.forName(CLASS_CORE);
        Method getCore = coreClass.getMethod("get", Level.class);

        Object core = getCore.invoke(null, player.m_9236_());

        if (core == null) {
            throw new IllegalStateException("Project MMO Core.get(Level) returned null.");
        }

        Method getData = coreClass.getMethod("getData");
        Object dataStorage = getData.invoke(core);

        if (dataStorage == null) {
            throw new IllegalStateException("Project MMO Core.getData() returned null.");
        }

        return dataStorage;
    }

    /**
     * Sends a reset packet first, then one update packet per skill in sorted order. If a send
     * fails partway, the client may have been reset with only some skills resent, and false is
     * returned. Its own catch keeps failures out of restore's exception path.
     */
    private static boolean synchronizeClient(
            ServerPlayer player,
            Map<String, Long> xpMap
    ) {
        try {
            Class<?> networkingClass = Class.forName(CLASS_NETWORKING);
            Method sendToClient = networkingClass.getMethod(
                    "sendToClient",
                    Object.class,
                    ServerPlayer.class
            );

            Class<?> resetClass = Class.forName(CLASS_CP_RESET_XP);
            Constructor<?> resetConstructor = resetClass.getConstructor();
            Object resetPacket = resetConstructor.newInstance();

            sendToClient.invoke(null, resetPacket, player);

            Class<?> updateClass = Class.forName(CLASS_CP_UPDATE_EXPERIENCE);
            // The constructor is looked up with primitive long, so newInstance unboxes each Long
            // value.
            Constructor<?> updateConstructor = updateClass.getConstructor(
                    String.class,
                    long.class
            );

            Map<String, Long> sorted = new TreeMap<>(xpMap);

            for (Map.Entry<String, Long> entry : sorted.entrySet()) {
                Object updatePacket = updateConstructor.newInstance(
                        entry.getKey(),
                        entry.getValue()
                );

                sendToClient.invoke(null, updatePacket, player);
            }

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] PMMO client XP synchronized. Entries sent: {}",
                    sorted.size()
            );

            return true;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed synchronizing restored Project MMO XP to client.",
                    throwable
            );
            return false;
        }
    }

    /**
     * Re-runs isValidPayload because both restore and verifyRestoredState call this directly.
     */
    private static Map<String, Long> deserializeXpMap(CompoundTag data) {
        if (!isValidPayload(data)) {
            return null;
        }

        ListTag xpList = data.m_128437_(KEY_XP, 10);
        Map<String, Long> xpMap = new HashMap<>();

        for (int index = 0; index < xpList.size(); index++) {
            CompoundTag skillTag = xpList.m_128728_(index);

            // An entry lacking either field with the required tag type rejects the whole payload
            // rather than being skipped.
            if (!skillTag.m_128425_(KEY_SKILL, 8)) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] PMMO transferred XP entry {} is missing skill name.",
                        index
                );
                return null;
            }

            if (!skillTag.m_128425_(KEY_AMOUNT, 4)) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] PMMO transferred XP entry {} is missing XP amount.",
                        index
                );
                return null;
            }

            String skill = skillTag.m_128461_(KEY_SKILL);
            long amount = skillTag.m_128454_(KEY_AMOUNT);

            if (skill.isBlank()) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] PMMO transferred XP entry {} contains blank skill name.",
                        index
                );
                return null;
            }

            // Rejects duplicates explicitly because HashMap.put would otherwise keep only the last
            // amount silently.
            if (xpMap.containsKey(skill)) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] PMMO transferred XP payload contains duplicate skill: {}",
                        skill
                );
                return null;
            }

            xpMap.put(skill, amount);
        }

        // Compared after duplicates are already excluded, so e.g. three valid entries with
        // SkillCount 4 returns null.
        int declaredSkillCount = data.m_128451_(KEY_SKILL_COUNT);

        if (declaredSkillCount != xpMap.size()) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] PMMO transferred skill count mismatch. declared={} actual={}",
                    declaredSkillCount,
                    xpMap.size()
            );
            return null;
        }

        return xpMap;
    }

    /**
     * Returns false for null or when any of the four top-level keys is absent or has the wrong tag
     * type; entry contents are not inspected here.
     */
    private static boolean isValidPayload(CompoundTag data) {
        if (data == null) {
            return false;
        }

        return data.m_128403_(KEY_PLAYER_UUID)
                && data.m_128425_(KEY_PLAYER_NAME, 8)
                && data.m_128425_(KEY_XP, 9)
                && data.m_128425_(KEY_SKILL_COUNT, 3);
    }
}
