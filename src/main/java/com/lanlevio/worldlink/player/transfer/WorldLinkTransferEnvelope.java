/*
 * Holds one immutable transfer record: metadata, the serialized snapshot bytes, and an
 * authentication tag that stays empty until the envelope is signed. The constructor requires
 * positive versions and timestamp, non-null IDs and a non-empty payload. It trims text fields,
 * turning null into empty, and copies both arrays. The array getters also return copies, so no
 * caller can change an envelope after it is built. unsigned creates the tagless form,
 * withAuthenticationTag derives the signed copy, and equals and hashCode compare every field,
 * including array contents.
 */
package com.lanlevio.worldlink.player.transfer;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Relay envelope for WorldLink transfer.
 *
 * It carries one serialized WorldLink player snapshot together with its
 * transfer metadata and an optional authentication tag.
 */
public final class WorldLinkTransferEnvelope {
    /**
     * Version stamped by unsigned. It is included in the HMAC input.
     */
    public static final int CURRENT_ENVELOPE_FORMAT_VERSION = 1;

    private final int envelopeFormatVersion;
    private final UUID transferId;
    private final UUID playerUuid;
    private final String playerName;
    private final long createdAtMillis;
    private final String sourceId;
    private final String destinationId;
    private final int storageFormatVersion;
    /**
     * Owned copy of the serialized snapshot. It is never empty and is only handed out as a copy.
     */
    private final byte[] snapshotPayload;

    /**
     * HMAC-SHA-256 authentication tag.
     *
     * Empty for unsigned envelopes.
     * Added by signing with WorldLinkTransferAuthenticator.
     */
    private final byte[] authenticationTag;

    /**
     * All validation happens here, so every instance, including those made by unsigned and
     * withAuthenticationTag, meets the checks that isStructurallyValid tests. playerName, sourceId
     * and destinationId are not required to be non-blank.
     */
    public WorldLinkTransferEnvelope(
            int envelopeFormatVersion,
            UUID transferId,
            UUID playerUuid,
            String playerName,
            long createdAtMillis,
            String sourceId,
            String destinationId,
            int storageFormatVersion,
            byte[] snapshotPayload,
            byte[] authenticationTag
    ) {
        if (envelopeFormatVersion <= 0) {
            throw new IllegalArgumentException("envelopeFormatVersion must be greater than zero");
        }

        if (transferId == null) {
            throw new IllegalArgumentException("transferId cannot be null");
        }

        if (playerUuid == null) {
            throw new IllegalArgumentException("playerUuid cannot be null");
        }

        if (createdAtMillis <= 0L) {
            throw new IllegalArgumentException("createdAtMillis must be greater than zero");
        }

        if (storageFormatVersion <= 0) {
            throw new IllegalArgumentException("storageFormatVersion must be greater than zero");
        }

        // A payload of at least one byte is required by both isStructurallyValid and the
        // authenticator.
        if (snapshotPayload == null || snapshotPayload.length == 0) {
            throw new IllegalArgumentException("snapshotPayload cannot be null or empty");
        }

        this.envelopeFormatVersion = envelopeFormatVersion;
        this.transferId = transferId;
        this.playerUuid = playerUuid;
        // Trimming stores " abc " as "abc", so envelopes that differ only in surrounding
        // whitespace compare equal and sign identically.
        this.playerName = normalizeText(playerName);
        this.createdAtMillis = createdAtMillis;
        this.sourceId = normalizeText(sourceId);
        this.destinationId = normalizeText(destinationId);
        this.storageFormatVersion = storageFormatVersion;
        // The array is cloned so that later changes to the caller's array cannot alter the content
        // that was signed.
        this.snapshotPayload = snapshotPayload.clone();
        // A null tag is stored as an empty array, which hasAuthenticationTag treats as unsigned.
        this.authenticationTag =
                authenticationTag == null ? new byte[0] : authenticationTag.clone();
    }

    public static WorldLinkTransferEnvelope unsigned(
            UUID transferId,
            UUID playerUuid,
            String playerName,
            long createdAtMillis,
            String sourceId,
            String destinationId,
            int storageFormatVersion,
            byte[] snapshotPayload
    ) {
        return new WorldLinkTransferEnvelope(
                CURRENT_ENVELOPE_FORMAT_VERSION,
                transferId,
                playerUuid,
                playerName,
                createdAtMillis,
                sourceId,
                destinationId,
                storageFormatVersion,
                snapshotPayload,
                new byte[0]
        );
    }

    /**
     * Rejects a null or empty tag so the result always reports hasAuthenticationTag as true. The
     * tag's length is checked by verify, not here.
     */
    public WorldLinkTransferEnvelope withAuthenticationTag(byte[] newAuthenticationTag) {
        if (newAuthenticationTag == null || newAuthenticationTag.length == 0) {
            throw new IllegalArgumentException("authentication tag cannot be null or empty");
        }

        // The existing fields go back through the constructor, which trims and copies them again.
        // Trimming text that is already trimmed leaves it unchanged.
        return new WorldLinkTransferEnvelope(
                envelopeFormatVersion,
                transferId,
                playerUuid,
                playerName,
                createdAtMillis,
                sourceId,
                destinationId,
                storageFormatVersion,
                snapshotPayload,
                newAuthenticationTag
        );
    }

    /**
     * Restates the constructor's checks. Since the fields are final and the payload is a private
     * copy, every constructed instance passes; the authenticator calls this as a guard.
     */
    public boolean isStructurallyValid() {
        return envelopeFormatVersion > 0
                && transferId != null
                && playerUuid != null
                && createdAtMillis > 0L
                && storageFormatVersion > 0
                && snapshotPayload.length > 0;
    }

    /**
     * An empty tag marks an unsigned envelope.
     */
    public boolean hasAuthenticationTag() {
        return authenticationTag.length > 0;
    }

    public int getEnvelopeFormatVersion() {
        return envelopeFormatVersion;
    }

    public UUID getTransferId() {
        return transferId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public long getCreatedAtMillis() {
        return createdAtMillis;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public int getStorageFormatVersion() {
        return storageFormatVersion;
    }

    /**
     * Returns a fresh copy on each call, so callers may modify the result. getSnapshotPayloadSize
     * gives the length without copying.
     */
    public byte[] getSnapshotPayload() {
        return snapshotPayload.clone();
    }

    /**
     * Returns a copy, so a caller cannot alter the stored tag.
     */
    public byte[] getAuthenticationTag() {
        return authenticationTag.clone();
    }

    public int getSnapshotPayloadSize() {
        return snapshotPayload.length;
    }

    public int getAuthenticationTagSize() {
        return authenticationTag.length;
    }

    /**
     * Null becomes "" and other text is trimmed, so the text fields are never null and equals can
     * call equals on them directly.
     */
    private static String normalizeText(String value) {
        if (value == null) {
            return "";
        }

        return value.trim();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof WorldLinkTransferEnvelope other)) {
            return false;
        }

        // The object fields here are never null, because the constructor rejects null UUIDs and
        // normalizes text to non-null strings.
        return envelopeFormatVersion == other.envelopeFormatVersion
                && createdAtMillis == other.createdAtMillis
                && storageFormatVersion == other.storageFormatVersion
                && transferId.equals(other.transferId)
                && playerUuid.equals(other.playerUuid)
                && playerName.equals(other.playerName)
                && sourceId.equals(other.sourceId)
                && destinationId.equals(other.destinationId)
                && Arrays.equals(snapshotPayload, other.snapshotPayload)
                && Arrays.equals(authenticationTag, other.authenticationTag);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(
                envelopeFormatVersion,
                transferId,
                playerUuid,
                playerName,
                createdAtMillis,
                sourceId,
                destinationId,
                storageFormatVersion
        );

        // The arrays are folded in by content with the usual multiplier of 31, matching equals,
        // which also compares them by content.
        result = 31 * result + Arrays.hashCode(snapshotPayload);
        result = 31 * result + Arrays.hashCode(authenticationTag);

        return result;
    }

    @Override
    public String toString() {
        // Prints only the lengths of the payload and tag, not their bytes, so log lines stay short
        // and do not contain the tag.
        return "WorldLinkTransferEnvelope{"
                + "envelopeFormatVersion=" + envelopeFormatVersion
                + ", transferId=" + transferId
                + ", playerUuid=" + playerUuid
                + ", playerName='" + playerName + '\''
                + ", createdAtMillis=" + createdAtMillis
                + ", sourceId='" + sourceId + '\''
                + ", destinationId='" + destinationId + '\''
                + ", storageFormatVersion=" + storageFormatVersion
                + ", snapshotPayloadBytes=" + snapshotPayload.length
                + ", authenticationTagBytes=" + authenticationTag.length
                + '}';
    }
}
