/*
 * Wraps the root tag that holds all capability transfer data and stores it inside an envelope that
 * also carries a format version. toTag writes the version and the data under fixed keys. fromTag
 * reads them back and returns null for a null tag, a missing or non-int version, a version other
 * than the current one, or a missing compound data entry. Equality and hashing use only the
 * wrapped tag, so two containers built from equal tags compare equal.
 */
package com.lanlevio.worldlink.player.capability;

import net.minecraft.nbt.CompoundTag;

/**
 * Root transfer data container for all WorldLink capability systems.
 */
public final class WorldLinkCapabilityTransferData {

    /**
     * fromTag accepts only this exact value, so an envelope written with version 1 reads back as
     * null if this constant is changed to 2.
     */
    private static final int TRANSFER_DATA_FORMAT_VERSION = 1;
    private static final String KEY_FORMAT_VERSION = "TransferDataFormatVersion";
    private static final String KEY_CAPABILITY_DATA = "CapabilityData";
    private final CompoundTag capabilityData;

    public WorldLinkCapabilityTransferData(CompoundTag capabilityData) {
        // A null argument gives an empty container rather than a null field, so the other methods
        // never need a null check.
        this.capabilityData = capabilityData == null
                ? new CompoundTag()
                : capabilityData.m_6426_();
    }

    public static WorldLinkCapabilityTransferData empty() {
        return new WorldLinkCapabilityTransferData(new CompoundTag());
    }

    public CompoundTag getCapabilityData() {
        return this.capabilityData.m_6426_();
    }

    public boolean isEmpty() {
        return this.capabilityData.m_128456_();
    }

    public int getRootKeyCount() {
        return this.capabilityData.m_128431_().size();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();

        // The version sits beside the data in the envelope, not inside it, so no capability key
        // can clash with it.
        tag.m_128405_(KEY_FORMAT_VERSION, TRANSFER_DATA_FORMAT_VERSION);
        tag.m_128365_(KEY_CAPABILITY_DATA, this.capabilityData.m_6426_());

        return tag;
    }

    public static WorldLinkCapabilityTransferData fromTag(CompoundTag tag) {
        if (tag == null) {
            return null;
        }

        // 3 = int tag
        if (!tag.m_128425_(KEY_FORMAT_VERSION, 3)) {
            return null;
        }

        int formatVersion = tag.m_128451_(KEY_FORMAT_VERSION);

        // The match must be exact: a version of 0 or 2 is rejected in the same way as a missing
        // version.
        if (formatVersion != TRANSFER_DATA_FORMAT_VERSION) {
            return null;
        }

        // 10 = compound tag
        if (!tag.m_128425_(KEY_CAPABILITY_DATA, 10)) {
            return null;
        }

        return new WorldLinkCapabilityTransferData(tag.m_128469_(KEY_CAPABILITY_DATA));
    }

    public boolean contentEquals(WorldLinkCapabilityTransferData other) {
        if (other == null) {
            return false;
        }

        // Compares the wrapped tags with equals rather than by reference, so separately built
        // containers with equal content match.
        return this.capabilityData.equals(other.capabilityData);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object instanceof WorldLinkCapabilityTransferData other) {
            return this.contentEquals(other);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same tag that contentEquals compares, so equal containers always give equal
        // hash codes.
        return this.capabilityData.hashCode();
    }

    @Override
    public String toString() {
        // Reports only whether the container is empty and how many root keys it has, never the tag
        // contents.
        return "WorldLinkCapabilityTransferData{"
                + "empty=" + this.isEmpty()
                + ", rootKeys=" + this.getRootKeyCount()
                + '}';
    }
}
