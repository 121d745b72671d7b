/*
 * Deletes expired transfer files from the pending and consumed subdirectories of a configured
 * storage root, and keeps any file it cannot fully validate. cleanup resolves both directories,
 * runs the pending pass and then the consumed pass, and combines their per-directory counters into
 * one CleanupResult, which it logs and returns. Each file must be named after a UUID with the .dat
 * extension. Its NBT must also pass checks on StorageFormatVersion, TransferId and CreatedAtMillis
 * before any age test runs. Pending files age from their stored CreatedAtMillis and consumed files
 * from their filesystem modification time, each against its own threshold.
 */
package com.lanlevio.worldlink.player;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.config.WorldLinkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class WorldLinkTransferCleaner {
    /**
     * Any file whose StorageFormatVersion differs from this value is retained, not deleted,
     * because the cleaner cannot vouch for its layout.
     */
    private static final int SUPPORTED_STORAGE_FORMAT_VERSION = 1;
    /**
     * A transfer file is named "<uuid>.dat". Names without this exact, case-sensitive suffix are
     * ignored rather than scanned.
     */
    private static final String TRANSFER_FILE_EXTENSION = ".dat";

    /**
     * Checks the enable toggle before touching the disk. When it is off, the method returns
     * CleanupResult.disabled(), whose counters and duration are all zero, so callers can tell a
     * skipped pass from an empty one through enabled().
     */
    public static CleanupResult cleanupConfiguredStorage() {
        if (!WorldLinkConfig.ENABLE_TRANSFER_CLEANER.get()) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer cleaner is disabled by configuration."
            );

            return CleanupResult.disabled();
        }

        // The raw configured string is handed on unchanged; cleanup resolves it through
        // WorldLinkPersistentTransferStorage.
        String configuredDirectory = WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.get();

        return cleanup(configuredDirectory);
    }

    /**
     * Runs one full pass against an explicit directory string. The root, pending and consumed
     * paths all come from that same string, and the threshold values are logged up front so each
     * run records the limits it used.
     */
    public static CleanupResult cleanup(String configuredDirectory) {
        long startedAtMillis = System.currentTimeMillis();

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] WORLDLINK TRANSFER CLEANUP STARTED");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        Path rootDirectory = WorldLinkPersistentTransferStorage.resolveRootDirectory(configuredDirectory);
        Path pendingDirectory = WorldLinkPersistentTransferStorage.getPendingDirectory(configuredDirectory);
        Path consumedDirectory = WorldLinkPersistentTransferStorage.getConsumedDirectory(configuredDirectory);

        WorldLinkMod.LOGGER.info("[WorldLink] Transfer root: {}", rootDirectory);
        WorldLinkMod.LOGGER.info("[WorldLink] Pending directory: {}", pendingDirectory);
        WorldLinkMod.LOGGER.info("[WorldLink] Consumed directory: {}", consumedDirectory);
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Pending expiration: {} ms",
                WorldLinkPersistentTransferStorage.getTransferExpirationMillis()
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Expired pending retention: {} ms",
                WorldLinkPersistentTransferStorage.getExpiredPendingRetentionMillis()
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Pending cleanup age: {} ms",
                WorldLinkPersistentTransferStorage.getPendingCleanupAgeMillis()
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Consumed retention: {} ms",
                WorldLinkPersistentTransferStorage.getConsumedTransferRetentionMillis()
        );

        // Pending runs before consumed. Each pass turns its own directory IOExceptions into error
        // counts instead of throwing, so a failed pending scan still lets the consumed pass run.
        DirectoryCleanupResult pendingResult = cleanPendingDirectory(pendingDirectory);
        DirectoryCleanupResult consumedResult = cleanConsumedDirectory(consumedDirectory);

        // The duration is wall-clock time and includes the logging above, not just file work.
        long durationMillis = System.currentTimeMillis() - startedAtMillis;

        CleanupResult result = new CleanupResult(
                true,
                pendingResult.scanned(),
                pendingResult.deleted(),
                pendingResult.retained(),
                pendingResult.ignored(),
                pendingResult.errors(),
                consumedResult.scanned(),
                consumedResult.deleted(),
                consumedResult.retained(),
                consumedResult.ignored(),
                consumedResult.errors(),
                durationMillis
        );

        logSummary(result);

        return result;
    }

    /**
     * A missing directory counts nothing and is not an error. A path that exists but is not a
     * directory counts one error. An IOException from opening or closing the stream adds one
     * error, and entries inspected before it keep their counts.
     */
    private static DirectoryCleanupResult cleanPendingDirectory(Path pendingDirectory) {
        MutableDirectoryCounters counters = new MutableDirectoryCounters();

        if (!Files.exists(pendingDirectory)) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Pending transfer directory does not exist. Nothing to clean."
            );

            return counters.toResult();
        }

        if (!Files.isDirectory(pendingDirectory)) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Pending transfer path is not a directory: {}",
                    pendingDirectory
            );

            counters.errors++;

            return counters.toResult();
        }

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(pendingDirectory)) {
            for (Path path : directoryStream) {
                inspectPendingEntry(path, counters);
            }
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Could not scan pending transfer directory: {}",
                    pendingDirectory,
                    exception
            );

            counters.errors++;
        }

        return counters.toResult();
    }

    /**
     * Sorts one entry into exactly one outcome. Non-files and bad names are ignored. Everything
     * else is scanned and then ends either deleted or retained, so for this pass scanned always
     * equals deleted plus retained. Only a failed delete also adds an error.
     */
    private static void inspectPendingEntry(
            Path path,
            MutableDirectoryCounters counters
    ) {
        // Directories and other non-regular entries are ignored without being scanned, and they
        // are logged only at debug level.
        if (!Files.isRegularFile(path)) {
            counters.ignored++;

            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Cleaner ignored non-file pending entry: {}",
                    path
            );

            return;
        }

        UUID filenameTransferId = parseTransferIdFromFileName(path);

        if (filenameTransferId == null) {
            counters.ignored++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Cleaner ignored unrecognized pending filename: {}",
                    path.getFileName()
            );

            return;
        }

        // Scanned is bumped before validation, so invalid but well-named files still appear in the
        // scanned total, as retained.
        counters.scanned++;

        PendingMetadata metadata = readPendingMetadata(path, filenameTransferId);

        if (metadata == null) {
            /*
            Fail-safe:
            If we cannot safely validate ownership/format/timestamp,
            the file is retained.
            */
            counters.retained++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Pending transfer retained because cleanup metadata could not be safely validated: {}",
                    path
            );

            return;
        }

        // Age comes from CreatedAtMillis stored inside the file, not from filesystem times.
        // Copying or touching the file therefore does not change when it expires.
        long nowMillis = System.currentTimeMillis();
        long ageMillis = nowMillis - metadata.createdAtMillis();

        // A CreatedAtMillis later than the current clock gives a negative age. It is retained
        // rather than treated as fresh or expired.
        if (ageMillis < 0L) {
            counters.retained++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Pending transfer {} has a future CreatedAtMillis value. File retained.",
                    filenameTransferId
            );

            return;
        }

        long cleanupAgeMillis = WorldLinkPersistentTransferStorage.getPendingCleanupAgeMillis();

        // The comparison is inclusive. With a cleanup age of 3,600,000 ms, a file created exactly
        // 3,600,000 ms ago is kept, and at 3,600,001 ms it is deleted.
        if (ageMillis <= cleanupAgeMillis) {
            counters.retained++;

            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Pending transfer {} retained. Age={} ms CleanupAge={} ms",
                    filenameTransferId,
                    ageMillis,
                    cleanupAgeMillis
            );

            return;
        }

        try {
            // deleteIfExists returns false if the file vanished between listing and deletion. That
            // case counts as retained, not deleted or error.
            boolean deleted = Files.deleteIfExists(path);

            if (deleted) {
                counters.deleted++;

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Expired pending transfer cleaned: {}",
                        path
                );
            } else {
                counters.retained++;

                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] Pending transfer disappeared before cleanup could delete it: {}",
                        path
                );
            }

        } catch (IOException exception) {
            // A failed delete is counted in both errors and retained, so errors can overlap the
            // other counters.
            counters.errors++;
            counters.retained++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Failed deleting expired pending transfer: {}",
                    path,
                    exception
            );
        }
    }

    /**
     * Returns null as soon as any check fails, and the caller turns null into retention. Checks
     * run in order: the stream reads via NbtIo.m_128939_ without IOException, the tag is non-null,
     * the version key is present and equals the supported version, TransferId parses as a UUID
     * equal to the filename's, and CreatedAtMillis is present and positive.
     */
    private static PendingMetadata readPendingMetadata(
            Path path,
            UUID filenameTransferId
    ) {
        CompoundTag rootTag;

        try (InputStream inputStream = Files.newInputStream(path)) {
            rootTag = NbtIo.m_128939_(inputStream);

        } catch (IOException exception) {
            // Only the exception message goes to warn. The full stack trace is logged separately
            // at debug to keep routine output short.
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Invalid or unreadable pending transfer retained: {} | Reason: {}",
                    path,
                    exception.getMessage()
            );

            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Pending transfer NBT read exception for {}.",
                    path,
                    exception
            );

            return null;
        }

        if (rootTag == null) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Cleaner found empty pending transfer NBT. File retained: {}",
                    path
            );

            return null;
        }

        // Key presence is tested separately before the value is read, so a missing key is reported
        // as missing rather than judged by whatever the read returns.
        if (!rootTag.m_128441_("StorageFormatVersion")) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Pending transfer has no StorageFormatVersion. File retained: {}",
                    path
            );

            return null;
        }

        int storageFormatVersion = rootTag.m_128451_("StorageFormatVersion");

        if (storageFormatVersion != SUPPORTED_STORAGE_FORMAT_VERSION) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Cleaner does not recognize pending transfer storage format {}. File retained: {}",
                    storageFormatVersion,
                    path
            );

            return null;
        }

        String transferIdString = rootTag.m_128461_("TransferId");
        UUID storedTransferId = parseUuid(transferIdString);

        if (storedTransferId == null) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Pending transfer contains an invalid TransferId. File retained: {}",
                    path
            );

            return null;
        }

        // The filename and stored id must agree, so a file renamed to another UUID is retained
        // even if its contents are valid.
        if (!filenameTransferId.equals(storedTransferId)) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Pending transfer filename UUID does not match internal TransferId. File retained: {}",
                    path
            );

            return null;
        }

        if (!rootTag.m_128441_("CreatedAtMillis")) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Pending transfer has no CreatedAtMillis. File retained: {}",
                    path
            );

            return null;
        }

        long createdAtMillis = rootTag.m_128454_("CreatedAtMillis");

        // Zero or negative creation times are rejected. The age check in inspectPendingEntry
        // therefore only ever sees a positive CreatedAtMillis.
        if (createdAtMillis <= 0L) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Pending transfer contains an invalid CreatedAtMillis. File retained: {}",
                    path
            );

            return null;
        }

        return new PendingMetadata(
                storedTransferId,
                createdAtMillis,
                storageFormatVersion
        );
    }

    /**
     * Same directory handling as cleanPendingDirectory: missing means nothing to do, a
     * non-directory is one error, and a stream IOException is one error.
     */
    private static DirectoryCleanupResult cleanConsumedDirectory(Path consumedDirectory) {
        MutableDirectoryCounters counters = new MutableDirectoryCounters();

        if (!Files.exists(consumedDirectory)) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Consumed transfer directory does not exist. Nothing to clean."
            );

            return counters.toResult();
        }

        if (!Files.isDirectory(consumedDirectory)) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Consumed transfer path is not a directory: {}",
                    consumedDirectory
            );

            counters.errors++;

            return counters.toResult();
        }

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(consumedDirectory)) {
            for (Path path : directoryStream) {
                inspectConsumedEntry(path, counters);
            }
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Could not scan consumed transfer directory: {}",
                    consumedDirectory,
                    exception
            );

            counters.errors++;
        }

        return counters.toResult();
    }

    /**
     * Like the pending pass, each scanned entry ends deleted or retained, with errors added on
     * timestamp or delete failures. Unlike the pending pass, the contents are only validated. Age
     * comes from the file's last-modified time, and non-file entries are ignored without any log
     * line.
     */
    private static void inspectConsumedEntry(
            Path path,
            MutableDirectoryCounters counters
    ) {
        if (!Files.isRegularFile(path)) {
            counters.ignored++;
            return;
        }

        UUID transferId = parseTransferIdFromFileName(path);

        if (transferId == null) {
            counters.ignored++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Cleaner ignored unrecognized consumed filename: {}",
                    path.getFileName()
            );

            return;
        }

        counters.scanned++;

        // Ownership is validated before the timestamp is read, so a well-named but foreign or
        // corrupt file is never deleted because of its age.
        if (!validateConsumedTransfer(path, transferId)) {
            counters.retained++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Consumed transfer retained because WorldLink ownership could not be safely validated: {}",
                    path
            );

            return;
        }

        FileTime lastModifiedTime;

        try {
            lastModifiedTime = Files.getLastModifiedTime(path);
        } catch (IOException exception) {
            counters.errors++;
            counters.retained++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Could not read consumed transfer timestamp. File retained: {}",
                    path,
                    exception
            );

            return;
        }

        if (lastModifiedTime == null) {
            counters.retained++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Consumed transfer has no readable timestamp. File retained: {}",
                    path
            );

            return;
        }

        // toMillis converts the FileTime, and anything at or before the epoch is treated as
        // unusable.
        long modifiedAtMillis = lastModifiedTime.toMillis();

        if (modifiedAtMillis <= 0L) {
            counters.retained++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Consumed transfer has an invalid timestamp. File retained: {}",
                    path
            );

            return;
        }

        // Example: with a retention of 86,400,000 ms, a file modified 86,400,000 ms ago is kept by
        // the inclusive check below, and one modified a millisecond earlier is deleted.
        long ageMillis = System.currentTimeMillis() - modifiedAtMillis;

        if (ageMillis < 0L) {
            counters.retained++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Consumed transfer {} has a future timestamp. File retained.",
                    transferId
            );

            return;
        }

        long retentionMillis = WorldLinkPersistentTransferStorage.getConsumedTransferRetentionMillis();

        if (ageMillis <= retentionMillis) {
            counters.retained++;

            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Consumed transfer {} retained. Age={} ms Retention={} ms",
                    transferId,
                    ageMillis,
                    retentionMillis
            );

            return;
        }

        try {
            // As in the pending pass, a file that vanished before deletion counts as retained, and
            // an IOException counts as both error and retained.
            boolean deleted = Files.deleteIfExists(path);

            if (deleted) {
                counters.deleted++;

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Old consumed transfer cleaned: {}",
                        path
                );
            } else {
                counters.retained++;

                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] Consumed transfer disappeared before cleanup could delete it: {}",
                        path
                );
            }

        } catch (IOException exception) {
            counters.errors++;
            counters.retained++;

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Failed deleting old consumed transfer: {}",
                    path,
                    exception
            );
        }
    }

    /**
     * Runs the same ordered checks as readPendingMetadata but returns a boolean. CreatedAtMillis
     * must still be present and positive here, even though the consumed age uses the modification
     * time.
     */
    private static boolean validateConsumedTransfer(
            Path path,
            UUID filenameTransferId
    ) {
        CompoundTag rootTag;

        try (InputStream inputStream = Files.newInputStream(path)) {
            rootTag = NbtIo.m_128939_(inputStream);

        } catch (IOException exception) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Invalid or unreadable consumed transfer retained: {} | Reason: {}",
                    path,
                    exception.getMessage()
            );

            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Consumed transfer NBT read exception for {}.",
                    path,
                    exception
            );

            return false;
        }

        if (rootTag == null) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Cleaner found empty consumed transfer NBT. File retained: {}",
                    path
            );

            return false;
        }

        if (!rootTag.m_128441_("StorageFormatVersion")) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Consumed transfer has no StorageFormatVersion. File retained: {}",
                    path
            );

            return false;
        }

        int storageFormatVersion = rootTag.m_128451_("StorageFormatVersion");

        if (storageFormatVersion != SUPPORTED_STORAGE_FORMAT_VERSION) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Cleaner does not recognize consumed transfer storage format {}. File retained: {}",
                    storageFormatVersion,
                    path
            );

            return false;
        }

        String transferIdString = rootTag.m_128461_("TransferId");
        UUID storedTransferId = parseUuid(transferIdString);

        if (storedTransferId == null) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Consumed transfer contains an invalid TransferId. File retained: {}",
                    path
            );

            return false;
        }

        if (!filenameTransferId.equals(storedTransferId)) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Consumed transfer filename UUID does not match internal TransferId. File retained: {}",
                    path
            );

            return false;
        }

        if (!rootTag.m_128441_("CreatedAtMillis")) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Consumed transfer has no CreatedAtMillis. File retained: {}",
                    path
            );

            return false;
        }

        long createdAtMillis = rootTag.m_128454_("CreatedAtMillis");

        if (createdAtMillis <= 0L) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Consumed transfer contains an invalid CreatedAtMillis. File retained: {}",
                    path
            );

            return false;
        }

        return true;
    }

    /**
     * Example: "123e4567-e89b-12d3-a456-426614174000.dat" yields that UUID. "notes.dat" fails UUID
     * parsing, and ".dat" leaves a blank stem; both return null, as does any name not ending in
     * ".dat".
     */
    private static UUID parseTransferIdFromFileName(Path path) {
        if (path == null || path.getFileName() == null) {
            return null;
        }

        String fileName = path.getFileName().toString();

        if (!fileName.endsWith(TRANSFER_FILE_EXTENSION)) {
            return null;
        }

        String uuidPart = fileName.substring(
                0,
                fileName.length() - TRANSFER_FILE_EXTENSION.length()
        );

        if (uuidPart.isBlank()) {
            return null;
        }

        return parseUuid(uuidPart);
    }

    /**
     * Trims surrounding whitespace before parsing. Null, blank and unparseable input all return
     * null instead of throwing, so callers only need a null check.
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
     * Prints the per-directory counters, then totals that add pending and consumed values.
     */
    private static void logSummary(CleanupResult result) {
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] WORLDLINK TRANSFER CLEANUP COMPLETE");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Pending scanned: {}",
                result.pendingScanned()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Pending deleted: {}",
                result.pendingDeleted()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Pending retained: {}",
                result.pendingRetained()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Pending ignored: {}",
                result.pendingIgnored()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Pending errors: {}",
                result.pendingErrors()
        );

        WorldLinkMod.LOGGER.info("[WorldLink] ----------------------------------------");

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Consumed scanned: {}",
                result.consumedScanned()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Consumed deleted: {}",
                result.consumedDeleted()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Consumed retained: {}",
                result.consumedRetained()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Consumed ignored: {}",
                result.consumedIgnored()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Consumed errors: {}",
                result.consumedErrors()
        );

        WorldLinkMod.LOGGER.info("[WorldLink] ----------------------------------------");

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Total deleted: {}",
                result.totalDeleted()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Total errors: {}",
                result.totalErrors()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Duration: {} ms",
                result.durationMillis()
        );

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
    }

    /**
     * Holds the validated fields from a pending file. Only createdAtMillis is read by the cleaner.
     */
    private record PendingMetadata(
            UUID transferId,
            long createdAtMillis,
            int storageFormatVersion
    ) {
    }

    /**
     * Immutable snapshot of one directory pass, taken from MutableDirectoryCounters once the pass
     * ends.
     */
    private record DirectoryCleanupResult(
            int scanned,
            int deleted,
            int retained,
            int ignored,
            int errors
    ) {
    }

    /**
     * One instance per directory pass. It is passed to each inspect call, which increments it in
     * place, and it is frozen with toResult at every return point.
     */
    private static final class MutableDirectoryCounters {
        private int scanned = 0;
        private int deleted = 0;
        private int retained = 0;
        private int ignored = 0;
        private int errors = 0;

        private DirectoryCleanupResult toResult() {
            return new DirectoryCleanupResult(
                    scanned,
                    deleted,
                    retained,
                    ignored,
                    errors
            );
        }
    }

    /**
     * Aggregate outcome of a cleanup call. enabled is false only for the disabled() result, whose
     * counts are all zero.
     */
    public record CleanupResult(
            boolean enabled,

            int pendingScanned,
            int pendingDeleted,
            int pendingRetained,
            int pendingIgnored,
            int pendingErrors,

            int consumedScanned,
            int consumedDeleted,
            int consumedRetained,
            int consumedIgnored,
            int consumedErrors,

            long durationMillis
    ) {
        public static CleanupResult disabled() {
            return new CleanupResult(
                    false,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0L
            );
        }

        /**
         * The sum of both directories' deletions. Retained and ignored have no combined accessor.
         */
        public int totalDeleted() {
            return pendingDeleted + consumedDeleted;
        }

        public int totalErrors() {
            return pendingErrors + consumedErrors;
        }
    }

    /**
     * Not instantiable; all behaviour is static.
     */
    private WorldLinkTransferCleaner() {
    }
}
