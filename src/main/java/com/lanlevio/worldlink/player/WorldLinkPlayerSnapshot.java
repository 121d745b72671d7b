/*
 * Holds one player's transferable state (inventory and ender chest NBT, occupied slot counts,
 * hotbar selection, experience, health, food, effects and capability data) and converts it to and
 * from a CompoundTag. Callers build an instance with either public constructor, store or send the
 * result of toTag, and rebuild it with fromTag. fromTag returns null instead of throwing when the
 * tag is absent, has another format version, holds an unparsable UUID or lacks usable capability
 * data. contentEquals compares two snapshots field by field. Tag-typed fields are never null after
 * construction, and their getters return the result of m_6426_ instead of the stored field.
 */
package com.lanlevio.worldlink.player;

import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferData;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Every field is final, and the no-argument constructor always throws, so instances come only from
 * the two public constructors, including the one that fromTag calls.
 */
public final class WorldLinkPlayerSnapshot {
    /**
     * fromTag rejects any tag whose stored version differs from this value, so changing it makes
     * every previously written snapshot unreadable.
     */
    private static final int SNAPSHOT_FORMAT_VERSION = 3;

    /**
     * toTag and fromTag share these keys, so renaming one stops fromTag from finding data written
     * under the old key.
     */
    private static final String KEY_SNAPSHOT_FORMAT_VERSION = "SnapshotFormatVersion";
    private static final String KEY_PLAYER_UUID = "PlayerUuid";
    private static final String KEY_PLAYER_NAME = "PlayerName";
    private static final String KEY_INVENTORY = "Inventory";
    private static final String KEY_ENDER_CHEST = "EnderChest";
    private static final String KEY_OCCUPIED_INVENTORY_SLOTS = "OccupiedInventorySlots";
    private static final String KEY_OCCUPIED_ARMOR_SLOTS = "OccupiedArmorSlots";
    private static final String KEY_OCCUPIED_OFFHAND_SLOTS = "OccupiedOffhandSlots";
    private static final String KEY_OCCUPIED_ENDER_CHEST_SLOTS = "OccupiedEnderChestSlots";
    private static final String KEY_SELECTED_HOTBAR_SLOT = "SelectedHotbarSlot";
    private static final String KEY_EXPERIENCE_LEVEL = "ExperienceLevel";
    private static final String KEY_EXPERIENCE_PROGRESS = "ExperienceProgress";
    private static final String KEY_TOTAL_EXPERIENCE = "TotalExperience";
    private static final String KEY_HEALTH = "Health";
    private static final String KEY_ABSORPTION = "Absorption";
    private static final String KEY_FOOD_LEVEL = "FoodLevel";
    private static final String KEY_SATURATION = "Saturation";
    private static final String KEY_EXHAUSTION = "Exhaustion";
    private static final String KEY_ACTIVE_EFFECTS = "ActiveEffects";
    /**
     * toTag writes this count, but fromTag never reads it back; getActiveEffectCount always
     * recomputes the count from the effects list.
     */
    private static final String KEY_ACTIVE_EFFECT_COUNT = "ActiveEffectCount";
    private static final String KEY_CAPABILITY_TRANSFER_DATA = "CapabilityTransferData";

    private final UUID playerUuid;
    private final String playerName;
    private final CompoundTag inventoryData;
    private final CompoundTag enderChestData;
    /**
     * The occupied-slot counts are stored exactly as passed, with no range check against any
     * container size.
     */
    private final int occupiedInventorySlots;
    private final int occupiedArmorSlots;
    private final int occupiedOffhandSlots;
    private final int occupiedEnderChestSlots;
    private final int selectedHotbarSlot;
    private final int experienceLevel;
    private final float experienceProgress;
    private final int totalExperience;
    private final float health;
    private final float absorption;
    private final int foodLevel;
    private final float saturation;
    private final float exhaustion;
    private final ListTag activeEffectsData;
    private final WorldLinkCapabilityTransferData capabilityTransferData;

    /**
     * Normalises null inputs so that later code can call methods on every tag field and on
     * capabilityTransferData without null checks.
     */
    public WorldLinkPlayerSnapshot(
            UUID playerUuid,
            String playerName,
            CompoundTag inventoryData,
            CompoundTag enderChestData,
            int occupiedInventorySlots,
            int occupiedArmorSlots,
            int occupiedOffhandSlots,
            int occupiedEnderChestSlots,
            int selectedHotbarSlot,
            int experienceLevel,
            float experienceProgress,
            int totalExperience,
            float health,
            float absorption,
            int foodLevel,
            float saturation,
            float exhaustion,
            ListTag activeEffectsData,
            WorldLinkCapabilityTransferData capabilityTransferData) {
        this.playerUuid = playerUuid;
        // A null name becomes an empty string, so getPlayerName never returns null and
        // contentEquals compares names safely.
        this.playerName = playerName == null ? "" : playerName;
        // A null tag becomes a new empty CompoundTag; otherwise the value stored is the result of
        // m_6426_ on the argument, not the argument itself.
        this.inventoryData = inventoryData == null ? new CompoundTag() : inventoryData.m_6426_();
        this.enderChestData = enderChestData == null ? new CompoundTag() : enderChestData.m_6426_();
        this.occupiedInventorySlots = occupiedInventorySlots;
        this.occupiedArmorSlots = occupiedArmorSlots;
        this.occupiedOffhandSlots = occupiedOffhandSlots;
        this.occupiedEnderChestSlots = occupiedEnderChestSlots;
        this.selectedHotbarSlot = selectedHotbarSlot;
        this.experienceLevel = experienceLevel;
        this.experienceProgress = experienceProgress;
        this.totalExperience = totalExperience;
        this.health = health;
        this.absorption = absorption;
        this.foodLevel = foodLevel;
        this.saturation = saturation;
        this.exhaustion = exhaustion;
        this.activeEffectsData = activeEffectsData == null ? new ListTag() : activeEffectsData.m_6426_();
        // A null argument becomes WorldLinkCapabilityTransferData.empty(); otherwise a new
        // instance is built from the argument's getCapabilityData().
        this.capabilityTransferData = capabilityTransferData == null
                ? WorldLinkCapabilityTransferData.empty()
                : new WorldLinkCapabilityTransferData(capabilityTransferData.getCapabilityData());
    }

    /**
     * Builds a snapshot with no capability data by delegating with
     * WorldLinkCapabilityTransferData.empty(), so hasCapabilityTransferData on the result depends
     * only on what empty() reports.
     */
    public WorldLinkPlayerSnapshot(
            UUID playerUuid,
            String playerName,
            CompoundTag inventoryData,
            CompoundTag enderChestData,
            int occupiedInventorySlots,
            int occupiedArmorSlots,
            int occupiedOffhandSlots,
            int occupiedEnderChestSlots,
            int selectedHotbarSlot,
            int experienceLevel,
            float experienceProgress,
            int totalExperience,
            float health,
            float absorption,
            int foodLevel,
            float saturation,
            float exhaustion,
            ListTag activeEffectsData) {
        this(
                playerUuid,
                playerName,
                inventoryData,
                enderChestData,
                occupiedInventorySlots,
                occupiedArmorSlots,
                occupiedOffhandSlots,
                occupiedEnderChestSlots,
                selectedHotbarSlot,
                experienceLevel,
                experienceProgress,
                totalExperience,
                health,
                absorption,
                foodLevel,
                saturation,
                exhaustion,
                activeEffectsData,
                WorldLinkCapabilityTransferData.empty());
    }

    /**
     * Writes the version first, then every field under its key: int fields through m_128405_,
     * float fields through m_128350_, strings through m_128359_ and nested tags through m_128365_.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();

        tag.m_128405_(KEY_SNAPSHOT_FORMAT_VERSION, SNAPSHOT_FORMAT_VERSION);
        // A null UUID is written as an empty string, so toTag never calls toString on null.
        tag.m_128359_(KEY_PLAYER_UUID, playerUuid == null ? "" : playerUuid.toString());
        tag.m_128359_(KEY_PLAYER_NAME, playerName);

        // Each nested tag goes through m_6426_ before it is put into the output, instead of
        // inserting the stored field directly.
        tag.m_128365_(KEY_INVENTORY, inventoryData.m_6426_());
        tag.m_128365_(KEY_ENDER_CHEST, enderChestData.m_6426_());

        tag.m_128405_(KEY_OCCUPIED_INVENTORY_SLOTS, occupiedInventorySlots);
        tag.m_128405_(KEY_OCCUPIED_ARMOR_SLOTS, occupiedArmorSlots);
        tag.m_128405_(KEY_OCCUPIED_OFFHAND_SLOTS, occupiedOffhandSlots);
        tag.m_128405_(KEY_OCCUPIED_ENDER_CHEST_SLOTS, occupiedEnderChestSlots);

        tag.m_128405_(KEY_SELECTED_HOTBAR_SLOT, selectedHotbarSlot);
        tag.m_128405_(KEY_EXPERIENCE_LEVEL, experienceLevel);
        tag.m_128350_(KEY_EXPERIENCE_PROGRESS, experienceProgress);
        tag.m_128405_(KEY_TOTAL_EXPERIENCE, totalExperience);

        tag.m_128350_(KEY_HEALTH, health);
        tag.m_128350_(KEY_ABSORPTION, absorption);
        tag.m_128405_(KEY_FOOD_LEVEL, foodLevel);
        tag.m_128350_(KEY_SATURATION, saturation);
        tag.m_128350_(KEY_EXHAUSTION, exhaustion);

        tag.m_128365_(KEY_ACTIVE_EFFECTS, activeEffectsData.m_6426_());
        // The count reflects the list size at write time; for example, a list of two effect
        // compounds writes 2.
        tag.m_128405_(KEY_ACTIVE_EFFECT_COUNT, activeEffectsData.size());

        tag.m_128365_(KEY_CAPABILITY_TRANSFER_DATA, capabilityTransferData.toTag());

        return tag;
    }

    /**
     * Returns null for every rejected input, so callers must check the result rather than catch an
     * exception.
     */
    public static WorldLinkPlayerSnapshot fromTag(CompoundTag tag) {
        if (tag == null) {
            return null;
        }

        // 3 is the NBT int tag type
        if (!tag.m_128425_(KEY_SNAPSHOT_FORMAT_VERSION, 3)) {
            return null;
        }

        // The type check above guarantees the key holds an int, so this read returns the stored
        // number.
        int formatVersion = tag.m_128451_(KEY_SNAPSHOT_FORMAT_VERSION);

        // Only an exact match is accepted; for example, a tag written with version 2 returns null
        // here.
        if (formatVersion != SNAPSHOT_FORMAT_VERSION) {
            return null;
        }

        String uuidString = tag.m_128461_(KEY_PLAYER_UUID);
        UUID playerUuid;

        // UUID.fromString throws IllegalArgumentException for malformed text; that case is turned
        // into a null result.
        try {
            playerUuid = UUID.fromString(uuidString);
        } catch (IllegalArgumentException exception) {
            return null;
        }

        // 10 is the NBT compound tag type
        ListTag activeEffectsData = tag.m_128437_(
                KEY_ACTIVE_EFFECTS,
                10);

        // Capability data is required: a missing key, or a value that is not a compound (type 10),
        // makes the whole snapshot unreadable.
        if (!tag.m_128425_(KEY_CAPABILITY_TRANSFER_DATA, 10)) {
            return null;
        }

        WorldLinkCapabilityTransferData capabilityTransferData =
                WorldLinkCapabilityTransferData.fromTag(tag.m_128469_(KEY_CAPABILITY_TRANSFER_DATA));
        // A null result from WorldLinkCapabilityTransferData.fromTag rejects the snapshot instead
        // of substituting empty data.
        if (capabilityTransferData == null) {
            return null;
        }

        // Only the version, the UUID and the capability data are checked for presence; every other
        // field is taken as whatever m_128461_, m_128469_, m_128451_ or m_128457_ returns for its
        // key, and the constructor then applies its own null handling.
        return new WorldLinkPlayerSnapshot(
                playerUuid,
                tag.m_128461_(KEY_PLAYER_NAME),
                tag.m_128469_(KEY_INVENTORY),
                tag.m_128469_(KEY_ENDER_CHEST),
                tag.m_128451_(KEY_OCCUPIED_INVENTORY_SLOTS),
                tag.m_128451_(KEY_OCCUPIED_ARMOR_SLOTS),
                tag.m_128451_(KEY_OCCUPIED_OFFHAND_SLOTS),
                tag.m_128451_(KEY_OCCUPIED_ENDER_CHEST_SLOTS),
                tag.m_128451_(KEY_SELECTED_HOTBAR_SLOT),
                tag.m_128451_(KEY_EXPERIENCE_LEVEL),
                tag.m_128457_(KEY_EXPERIENCE_PROGRESS),
                tag.m_128451_(KEY_TOTAL_EXPERIENCE),
                tag.m_128457_(KEY_HEALTH),
                tag.m_128457_(KEY_ABSORPTION),
                tag.m_128451_(KEY_FOOD_LEVEL),
                tag.m_128457_(KEY_SATURATION),
                tag.m_128457_(KEY_EXHAUSTION),
                activeEffectsData,
                capabilityTransferData);
    }

    /**
     * Reports whether two snapshots hold the same data; a null argument gives false.
     */
    public boolean contentEquals(WorldLinkPlayerSnapshot other) {
        if (other == null) {
            return false;
        }

        // Float fields use Float.compare rather than ==, so NaN equals NaN, while 0.0f and -0.0f
        // count as different because Float.compare(0.0f, -0.0f) is 1.
        return Objects.equals(playerUuid, other.playerUuid)
                && Objects.equals(playerName, other.playerName)
                && inventoryData.equals(other.inventoryData)
                && enderChestData.equals(other.enderChestData)
                && occupiedInventorySlots == other.occupiedInventorySlots
                && occupiedArmorSlots == other.occupiedArmorSlots
                && occupiedOffhandSlots == other.occupiedOffhandSlots
                && occupiedEnderChestSlots == other.occupiedEnderChestSlots
                && selectedHotbarSlot == other.selectedHotbarSlot
                && experienceLevel == other.experienceLevel
                && Float.compare(experienceProgress, other.experienceProgress) == 0
                && totalExperience == other.totalExperience
                && Float.compare(health, other.health) == 0
                && Float.compare(absorption, other.absorption) == 0
                && foodLevel == other.foodLevel
                && Float.compare(saturation, other.saturation) == 0
                && Float.compare(exhaustion, other.exhaustion) == 0
                && activeEffectsData.equals(other.activeEffectsData)
                && capabilityTransferData.contentEquals(other.capabilityTransferData);
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    /**
     * Returns the result of m_6426_ rather than the field itself, so callers never receive the
     * stored tag object.
     */
    public CompoundTag getInventoryData() {
        return inventoryData.m_6426_();
    }

    public CompoundTag getEnderChestData() {
        return enderChestData.m_6426_();
    }

    public int getOccupiedInventorySlots() {
        return occupiedInventorySlots;
    }

    public int getOccupiedArmorSlots() {
        return occupiedArmorSlots;
    }

    public int getOccupiedOffhandSlots() {
        return occupiedOffhandSlots;
    }

    public int getOccupiedEnderChestSlots() {
        return occupiedEnderChestSlots;
    }

    public int getSelectedHotbarSlot() {
        return selectedHotbarSlot;
    }

    public int getExperienceLevel() {
        return experienceLevel;
    }

    public float getExperienceProgress() {
        return experienceProgress;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public float getHealth() {
        return health;
    }

    public float getAbsorption() {
        return absorption;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public ListTag getActiveEffectsData() {
        return activeEffectsData.m_6426_();
    }

    /**
     * Derived from the stored list on each call, not from any count read out of a tag.
     */
    public int getActiveEffectCount() {
        return activeEffectsData.size();
    }

    /**
     * Builds a new wrapper around the stored capability data on each call, so callers never
     * receive the stored capabilityTransferData instance.
     */
    public WorldLinkCapabilityTransferData getCapabilityTransferData() {
        return new WorldLinkCapabilityTransferData(capabilityTransferData.getCapabilityData());
    }

    /**
     * Delegates to isEmpty on the stored data, which the constructor guarantees is never null.
     */
    public boolean hasCapabilityTransferData() {
        return !capabilityTransferData.isEmpty();
    }

    /**
     * Always throws, so a snapshot can never exist without the data passed to a public
     * constructor.
     */
    private WorldLinkPlayerSnapshot() {
        throw new UnsupportedOperationException("WorldLinkPlayerSnapshot requires transferable player data.");
    }
}
