/*
 * Persists player transfer snapshots as one NBT file per transfer ID under a configurable root
 * directory, then reads them back, checks them and archives them once consumed.
 * writePendingTransfer writes to a uniquely named temporary file and moves it to
 * pending/<transferId>.dat. The read methods reload that file through a single internal path that
 * checks format, IDs, age and snapshot owner, and report the outcome as a
 * PendingTransferReadResult. archiveConsumedTransfer moves the same file into consumed/. Every
 * path is derived from the configured directory string on each call, so no state is kept between
 * calls apart from the files themselves.
 */
package com.lanlevio.worldlink.player;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.config.WorldLinkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Static-only helper with a private constructor; callers must pass the same configured directory
 * string to writes, reads and archiving, or they will resolve different folders.
 */
public final class WorldLinkPersistentTransferStorage {
    /**
     * Written into each file and required to match exactly on read; a file with any other value is
     * reported as INVALID.
     */
    private static final int STORAGE_FORMAT_VERSION = 1;
    /**
     * Relative fallback used when the configured directory is null or blank; it is resolved
     * against the process working directory, not against any world folder.
     */
    private static final String DEFAULT_TRANSFER_DIRECTORY = "../WorldLink-Transfers";
    private static final String PENDING_DIRECTORY_NAME = "pending";
    private static final String CONSUMED_DIRECTORY_NAME = "consumed";
    private static final String TRANSFER_FILE_EXTENSION = ".dat";

    /**
     * Outcome of a pending-transfer read; only SUCCESS comes with a transfer, and PLAYER_MISMATCH
     * is produced only by the player-checked read path.
     */
    public enum PendingTransferReadStatus {
        SUCCESS,
        NOT_FOUND,
        EXPIRED,
        INVALID,
        PLAYER_MISMATCH
    }

    /**
     * Pairs a status with the loaded transfer; the factories keep the two consistent, so a failure
     * never carries a transfer.
     */
    public record PendingTransferReadResult(
            PendingTransferReadStatus status,
            StoredTransfer transfer
    ) {
        /**
         * A null status becomes INVALID, so callers can switch on status without a null check.
         */
        public PendingTransferReadResult {
            if (status == null) {
                status = PendingTransferReadStatus.INVALID;
            }
        }

        /**
         * A null transfer cannot be reported as success; it is turned into an INVALID failure
         * instead.
         */
        public static PendingTransferReadResult success(StoredTransfer transfer) {
            if (transfer == null) {
                return failure(PendingTransferReadStatus.INVALID);
            }

            return new PendingTransferReadResult(PendingTransferReadStatus.SUCCESS, transfer);
        }

        /**
         * Passing SUCCESS or null here yields INVALID, so a failure result can never claim success
         * while holding no transfer.
         */
        public static PendingTransferReadResult failure(PendingTransferReadStatus status) {
            if (status == null || status == PendingTransferReadStatus.SUCCESS) {
                status = PendingTransferReadStatus.INVALID;
            }

            return new PendingTransferReadResult(status, null);
        }

        /**
         * Checks both fields, so even a directly constructed record with SUCCESS and a null
         * transfer is not treated as a success.
         */
        public boolean isSuccess() {
            return status == PendingTransferReadStatus.SUCCESS && transfer != null;
        }
    }

    private WorldLinkPersistentTransferStorage() {
    }

    /**
     * Decoded contents of one pending file together with the path it was read from; filePath is
     * the pending location and is not updated if the file is later archived.
     */
    public record StoredTransfer(
            UUID transferId,
            UUID playerUuid,
            String playerName,
            long createdAtMillis,
            int storageFormatVersion,
            WorldLinkPlayerSnapshot snapshot,
            Path filePath
    ) {
        /**
         * A null player name is stored as an empty string, so playerName() never returns null.
         */
        public StoredTransfer {
            if (playerName == null) {
                playerName = "";
            }
        }

        public boolean hasFilePath() {
            return filePath != null;
        }
    }

    /**
     * Converts the configured minutes to milliseconds; the cast to long comes before the
     * multiplications so large values do not overflow int, e.g. 30 minutes gives 30 * 60 * 1000 =
     * 1,800,000 ms.
     */
    public static long getTransferExpirationMillis() {
        return (long) WorldLinkConfig.TRANSFER_EXPIRATION_MINUTES.get()
                * 60L
                * 1000L;
    }

    /**
     * Hours to milliseconds in long arithmetic, e.g. 24 hours gives 86,400,000 ms.
     */
    public static long getExpiredPendingRetentionMillis() {
        return WorldLinkConfig.EXPIRED_PENDING_RETENTION_HOURS.get()
                .longValue() * 60L * 60L * 1000L;
    }

    /**
     * Days to milliseconds, e.g. 7 days gives 7 * 86,400,000 = 604,800,000 ms.
     */
    public static long getConsumedTransferRetentionMillis() {
        return WorldLinkConfig.CONSUMED_TRANSFER_RETENTION_DAYS.get()
                .longValue() * 24L * 60L * 60L * 1000L;
    }

    /**
     * Total age after which a pending file is outside administrative recovery: expiry plus
     * retention, e.g. 1,800,000 + 86,400,000 = 88,200,000 ms with the figures above.
     */
    public static long getPendingCleanupAgeMillis() {
        return getTransferExpirationMillis() + getExpiredPendingRetentionMillis();
    }

    /**
     * Returns true only when the final .dat file exists after the move; every failure is logged
     * and returns false, and an existing file for the same ID is never replaced.
     */
    public static boolean writePendingTransfer(
            String configuredDirectory,
            UUID transferId,
            WorldLinkPlayerSnapshot snapshot,
            long createdAtMillis
    ) {
        if (transferId == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot persist transfer: transfer ID is null.");
            return false;
        }

        if (snapshot == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot persist transfer {}: snapshot is null.", transferId);
            return false;
        }

        // The player UUID is written as the outer owner field and later compared with the
        // snapshot's own UUID on read, so it must be present before anything is written.
        if (snapshot.getPlayerUuid() == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot persist transfer {}: snapshot player UUID is null.", transferId);
            return false;
        }

        Path pendingDirectory;

        try {
            pendingDirectory = getPendingDirectory(configuredDirectory);
            // Creates the root and pending folders if needed; this succeeds when they already
            // exist.
            Files.createDirectories(pendingDirectory);
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Could not create persistent WorldLink transfer directory.",
                    exception
            );
            return false;
        }

        Path finalPath = getPendingTransferPath(configuredDirectory, transferId);

        // Existing files are not replaced, which keeps a transfer ID tied to the first snapshot
        // written for it.
        if (Files.exists(finalPath)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Refusing to overwrite existing persistent transfer file: {}",
                    finalPath
            );
            return false;
        }

        // A random suffix keeps concurrent writers of the same ID from sharing a temp file, and
        // the name does not end in .dat, so readers looking for <id>.dat never pick up a
        // half-written file.
        String tempFileName = transferId + ".tmp-" + UUID.randomUUID();
        Path tempPath = pendingDirectory.resolve(tempFileName);

        CompoundTag rootTag = new CompoundTag();

        // Key names here must match the keys read back in readPendingTransferResultInternal;
        // renaming one on either side makes existing files unreadable.
        rootTag.m_128405_("StorageFormatVersion", STORAGE_FORMAT_VERSION);
        rootTag.m_128359_("TransferId", transferId.toString());
        rootTag.m_128359_("PlayerUuid", snapshot.getPlayerUuid().toString());
        rootTag.m_128359_("PlayerName", snapshot.getPlayerName());
        rootTag.m_128356_("CreatedAtMillis", createdAtMillis);
        rootTag.m_128365_("Snapshot", snapshot.toTag());

        // CREATE_NEW makes the open fail if the temp name already exists instead of appending to
        // or truncating another writer's file.
        try (OutputStream outputStream = Files.newOutputStream(
                tempPath,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
        )) {
            NbtIo.m_128947_(rootTag, outputStream);
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed writing temporary transfer file for {}.",
                    transferId,
                    exception
            );

            // A partly written temp file is removed so it does not linger in the pending folder.
            deleteQuietly(tempPath);
            return false;
        }

        try {
            // The temp file sits in the same directory as the target, so this is a rename; where
            // atomic moves are not supported it falls back to a plain move, which fails if the
            // target has appeared in the meantime.
            try {
                Files.move(
                        tempPath,
                        finalPath,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(tempPath, finalPath);
            }
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed finalizing persistent transfer file {}.",
                    transferId,
                    exception
            );

            deleteQuietly(tempPath);
            return false;
        }
        // Extra guard that the move really produced a regular file before reporting success.
        if (!Files.isRegularFile(finalPath)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer write reported success but final file does not exist: {}",
                    finalPath
            );

            return false;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] PERSISTENT PLAYER TRANSFER WRITTEN");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", transferId);
        WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", snapshot.getPlayerName());
        WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", snapshot.getPlayerUuid());
        WorldLinkMod.LOGGER.info("[WorldLink] Storage format: {}", STORAGE_FORMAT_VERSION);
        WorldLinkMod.LOGGER.info("[WorldLink] Created at: {}", createdAtMillis);
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer file: {}", finalPath);

        // The size is only for the log, so a failure to read it does not change the true result.
        try {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] File size: {} bytes",
                    Files.size(finalPath)
            );
        } catch (IOException ignored) {
            WorldLinkMod.LOGGER.info("[WorldLink] File size: unavailable");
        }

        WorldLinkMod.LOGGER.info("[WorldLink] Persistent storage status: PASS");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        return true;
    }

    /**
     * Normal player-facing read: expired files are always rejected with EXPIRED.
     */
    public static PendingTransferReadResult readPendingTransferResult(
            String configuredDirectory,
            UUID requestedTransferId
    ) {
        return readPendingTransferResultInternal(
                configuredDirectory,
                requestedTransferId,
                false
        );
    }

    /**
     * Runs every check in order and stops at the first failure: missing file, unreadable data, no
     * root, wrong format, bad or mismatched transfer ID, bad player UUID, age, bad snapshot, owner
     * mismatch; only a file passing all of them yields SUCCESS.
     */
    private static PendingTransferReadResult readPendingTransferResultInternal(
            String configuredDirectory,
            UUID requestedTransferId,
            boolean allowExpiredForAdministrativeRecovery
    ) {
        if (requestedTransferId == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot read persistent transfer: requested transfer ID is null.");
            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }

        Path transferPath = getPendingTransferPath(configuredDirectory, requestedTransferId);

        // Missing files and directories both map to NOT_FOUND, the only status that tells callers
        // nothing is stored for this ID.
        if (!Files.isRegularFile(transferPath)) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Persistent transfer file not found: {}", transferPath);
            return PendingTransferReadResult.failure(PendingTransferReadStatus.NOT_FOUND);
        }

        CompoundTag rootTag;

        try (InputStream inputStream = Files.newInputStream(
                transferPath,
                StandardOpenOption.READ
        )) {
            rootTag = NbtIo.m_128939_(inputStream);
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed reading persistent transfer {}.",
                    requestedTransferId,
                    exception
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }

        if (rootTag == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer {} contained no root NBT.",
                    requestedTransferId
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }
        // Read before any other field, so files of an unknown format are rejected before their
        // contents are interpreted.
        int storageFormatVersion = rootTag.m_128451_("StorageFormatVersion");

        if (storageFormatVersion != STORAGE_FORMAT_VERSION) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer {} has unsupported storage format {}. Expected {}.",
                    requestedTransferId,
                    storageFormatVersion,
                    STORAGE_FORMAT_VERSION
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }
        // parseUuid returns null for blank or malformed text, which becomes INVALID here.
        UUID storedTransferId = parseUuid(rootTag.m_128461_("TransferId"));

        if (storedTransferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer {} contains an invalid stored transfer ID.",
                    requestedTransferId
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }
        // Rejects a file whose name and contents disagree, e.g. a file copied to another ID's
        // name, so the transfer returned always matches the requested ID.
        if (!requestedTransferId.equals(storedTransferId)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID mismatch. Requested={}, stored={}",
                    requestedTransferId,
                    storedTransferId
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }
        UUID playerUuid = parseUuid(rootTag.m_128461_("PlayerUuid"));

        if (playerUuid == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer {} contains an invalid player UUID.",
                    requestedTransferId
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }

        String playerName = rootTag.m_128461_("PlayerName");
        long createdAtMillis = rootTag.m_128454_("CreatedAtMillis");
        // Age is checked before the snapshot is decoded, so an expired file reports EXPIRED even
        // when its snapshot would not parse.
        if (isExpired(createdAtMillis)) {
            if (!allowExpiredForAdministrativeRecovery) {
                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] Persistent transfer {} has expired.",
                        requestedTransferId
                );

                return PendingTransferReadResult.failure(PendingTransferReadStatus.EXPIRED);
            }

            // Administrative recovery still has an upper bound: a file created 40 minutes ago
            // passes with the figures above, while one 25 hours old exceeds 88,200,000 ms and
            // stays EXPIRED.
            long ageMillis = System.currentTimeMillis() - createdAtMillis;

            // A non-positive timestamp is always treated as expired by isExpired, and here it is
            // also refused for recovery, since its age cannot be trusted.
            if (
                    createdAtMillis <= 0L ||
                            ageMillis > getPendingCleanupAgeMillis()
            ) {
                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] Persistent transfer {} is outside the administrative recovery retention window.",
                        requestedTransferId
                );

                return PendingTransferReadResult.failure(PendingTransferReadStatus.EXPIRED);
            }

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Administrative recovery is reading retained expired pending transfer {}.",
                    requestedTransferId
            );
        }

        // If WorldLinkPlayerSnapshot.fromTag cannot build a snapshot it returns null here, which
        // is reported as INVALID.
        CompoundTag snapshotTag = rootTag.m_128469_("Snapshot");
        WorldLinkPlayerSnapshot snapshot = WorldLinkPlayerSnapshot.fromTag(snapshotTag);
        if (snapshot == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer {} contains an invalid player snapshot.",
                    requestedTransferId
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }
        // The outer owner UUID and the snapshot's UUID must agree; otherwise the owner check done
        // by callers could pass while a different player's data is restored.
        if (!playerUuid.equals(snapshot.getPlayerUuid())) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer {} player UUID mismatch between outer metadata and snapshot.",
                    requestedTransferId
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }
        // The player name comes from the outer field, not from the snapshot, and filePath records
        // where the file was found.
        StoredTransfer transfer = new StoredTransfer(
                storedTransferId,
                playerUuid,
                playerName,
                createdAtMillis,
                storageFormatVersion,
                snapshot,
                transferPath
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] PERSISTENT PLAYER TRANSFER READ");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", transfer.transferId());
        WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", transfer.playerName());
        WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", transfer.playerUuid());
        WorldLinkMod.LOGGER.info("[WorldLink] Storage format: {}", transfer.storageFormatVersion());
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer file: {}", transfer.filePath());
        WorldLinkMod.LOGGER.info("[WorldLink] Persistent read status: PASS");
        WorldLinkMod.LOGGER.info("[WorldLink] Structured read status: {}", PendingTransferReadStatus.SUCCESS);
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        return PendingTransferReadResult.success(transfer);
    }

    /**
     * Convenience wrapper that drops the status: any failure, including NOT_FOUND and EXPIRED,
     * becomes null.
     */
    public static StoredTransfer readPendingTransfer(
            String configuredDirectory,
            UUID requestedTransferId
    ) {
        PendingTransferReadResult result = readPendingTransferResult(
                configuredDirectory,
                requestedTransferId
        );

        if (!result.isSuccess()) {
            return null;
        }

        return result.transfer();
    }

    /**
     * Player claim path: the same checks as the normal read, plus the stored owner must equal the
     * claiming player, and expired files are refused.
     */
    public static PendingTransferReadResult readPendingTransferForPlayerResult(
            String configuredDirectory,
            UUID requestedTransferId,
            UUID claimingPlayerUuid
    ) {
        return readPendingTransferForPlayerResultInternal(
                configuredDirectory,
                requestedTransferId,
                claimingPlayerUuid,
                false
        );
    }

    /**
     * Same owner check as a player claim, but expired files are accepted while still inside the
     * pending cleanup window.
     */
    public static PendingTransferReadResult readPendingTransferForAdministrativeRecoveryResult(
            String configuredDirectory,
            UUID requestedTransferId,
            UUID recoveringPlayerUuid
    ) {
        return readPendingTransferForPlayerResultInternal(
                configuredDirectory,
                requestedTransferId,
                recoveringPlayerUuid,
                true
        );
    }

    /**
     * The claiming UUID is checked first, so a null claimant gives INVALID without touching the
     * file; failures from the read are passed through unchanged so callers still see NOT_FOUND or
     * EXPIRED.
     */
    private static PendingTransferReadResult readPendingTransferForPlayerResultInternal(
            String configuredDirectory,
            UUID requestedTransferId,
            UUID claimingPlayerUuid,
            boolean allowExpiredForAdministrativeRecovery
    ) {
        if (claimingPlayerUuid == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot validate persistent transfer: claiming player UUID is null."
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }

        PendingTransferReadResult readResult = readPendingTransferResultInternal(
                configuredDirectory,
                requestedTransferId,
                allowExpiredForAdministrativeRecovery
        );

        if (!readResult.isSuccess()) {
            return readResult;
        }

        StoredTransfer transfer = readResult.transfer();

        if (transfer == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Structured transfer read reported success but returned no transfer."
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }

        // Compares with the outer owner UUID, which the read has already matched against the
        // snapshot's UUID.
        if (!claimingPlayerUuid.equals(transfer.playerUuid())) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer {} rejected: claiming player UUID {} does not match transfer owner {}.",
                    requestedTransferId,
                    claimingPlayerUuid,
                    transfer.playerUuid()
            );

            return PendingTransferReadResult.failure(PendingTransferReadStatus.PLAYER_MISMATCH);
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Persistent transfer {} owner verification: PASS",
                requestedTransferId
        );

        return PendingTransferReadResult.success(transfer);
    }

    /**
     * Wrapper around the player-checked read that returns null for every failure status, including
     * PLAYER_MISMATCH.
     */
    public static StoredTransfer readPendingTransferForPlayer(
            String configuredDirectory,
            UUID requestedTransferId,
            UUID claimingPlayerUuid
    ) {
        PendingTransferReadResult result = readPendingTransferForPlayerResult(
                configuredDirectory,
                requestedTransferId,
                claimingPlayerUuid
        );

        if (!result.isSuccess()) {
            return null;
        }

        return result.transfer();
    }

    /**
     * Checks only that the file exists; it does not read or validate its contents, and a null ID
     * gives false instead of the exception getPendingTransferPath would throw.
     */
    public static boolean pendingTransferExists(
            String configuredDirectory,
            UUID transferId
    ) {
        if (transferId == null) {
            return false;
        }

        return Files.isRegularFile(
                getPendingTransferPath(configuredDirectory, transferId)
        );
    }

    /**
     * Moves a pending file into consumed/ under the same name, so a later read of that ID reports
     * NOT_FOUND; returns false if the source is missing, the archive name is taken or the move
     * fails.
     */
    public static boolean archiveConsumedTransfer(
            String configuredDirectory,
            UUID transferId
    ) {
        if (transferId == null) {
            return false;
        }

        Path source = getPendingTransferPath(configuredDirectory, transferId);

        if (!Files.isRegularFile(source)) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Cannot archive transfer {} because pending file does not exist.",
                    transferId
            );

            return false;
        }

        Path consumedDirectory = getConsumedDirectory(configuredDirectory);
        Path destination = consumedDirectory.resolve(transferId + TRANSFER_FILE_EXTENSION);

        try {
            Files.createDirectories(consumedDirectory);

            // An archive with the same ID is never replaced; the pending file then stays where it
            // is and the method returns false.
            if (Files.exists(destination)) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Refusing to overwrite consumed transfer archive: {}",
                        destination
                );

                return false;
            }

            try {
                Files.move(
                        source,
                        destination,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException exception) {
                // Fallback when an atomic move is not supported; a plain move may copy and delete
                // across file systems.
                Files.move(source, destination);
            }
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed archiving consumed transfer {}.",
                    transferId,
                    exception
            );

            return false;
        }

        // Sets the archived file's modified time to the archive moment, so its age counts from
        // consumption rather than from when it was written; if this fails the method is still
        // true, because the move already happened.
        try {
            Files.setLastModifiedTime(
                    destination,
                    FileTime.fromMillis(System.currentTimeMillis())
            );
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Transfer {} was archived successfully, but its consumed timestamp could not be updated: {}",
                    transferId,
                    destination,
                    exception
            );
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Persistent transfer archived as consumed: {}",
                destination
        );

        return true;
    }

    /**
     * Null or whitespace-only input falls back to the default; otherwise the trimmed value is
     * used, e.g. with working directory /srv/server the default becomes /srv/WorldLink-Transfers.
     */
    public static Path resolveRootDirectory(String configuredDirectory) {
        String cleanedDirectory = configuredDirectory == null
                ? ""
                : configuredDirectory.trim();

        if (cleanedDirectory.isBlank()) {
            cleanedDirectory = DEFAULT_TRANSFER_DIRECTORY;
        }

        // Making the path absolute and normalizing it removes ".." segments, so the same setting
        // always resolves to one canonical folder.
        return Path.of(cleanedDirectory)
                .toAbsolutePath()
                .normalize();
    }

    /**
     * Pending folder under the resolved root, e.g. /srv/WorldLink-Transfers/pending.
     */
    public static Path getPendingDirectory(String configuredDirectory) {
        return resolveRootDirectory(configuredDirectory)
                .resolve(PENDING_DIRECTORY_NAME)
                .normalize();
    }

    public static Path getConsumedDirectory(String configuredDirectory) {
        return resolveRootDirectory(configuredDirectory)
                .resolve(CONSUMED_DIRECTORY_NAME)
                .normalize();
    }

    /**
     * Builds <root>/pending/<uuid>.dat; a UUID's string form has only hex digits and hyphens, so
     * the file name cannot step outside the pending folder.
     */
    public static Path getPendingTransferPath(
            String configuredDirectory,
            UUID transferId
    ) {
        // Throws instead of returning a path, which is why public callers check for a null ID
        // before calling this.
        if (transferId == null) {
            throw new IllegalArgumentException("transferId cannot be null");
        }

        return getPendingDirectory(configuredDirectory)
                .resolve(transferId + TRANSFER_FILE_EXTENSION)
                .normalize();
    }

    /**
     * A non-positive timestamp always counts as expired; otherwise the age must be strictly
     * greater than the limit, e.g. with 1,800,000 ms a file exactly 30 minutes old is still valid
     * and one 31 minutes old (1,860,000 ms) is expired.
     */
    public static boolean isExpired(long createdAtMillis) {
        if (createdAtMillis <= 0L) {
            return true;
        }

        // A timestamp in the future gives a negative age and so is never expired by this check.
        long ageMillis = System.currentTimeMillis() - createdAtMillis;

        return ageMillis > getTransferExpirationMillis();
    }

    /**
     * Turns blank or malformed text into null instead of throwing, so each caller can report its
     * own error; surrounding whitespace is trimmed first.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Best-effort removal used on write failure paths; a failed delete is only logged and does not
     * change the caller's false result.
     */
    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }

        try {
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Could not clean up temporary transfer file {}.",
                    path
            );
        }
    }
}
