/*
 * Stores pending transfers on the filesystem by passing the configured directory to the static
 * methods of WorldLinkPersistentTransferStorage for every operation. The only logic of its own is
 * finding a player's pending transfers: it scans the pending directory for files named after a
 * transfer UUID with a ".dat" suffix, reads each one through readPendingTransferResult, keeps
 * those owned by the player and returns them newest first.
 */
package com.lanlevio.worldlink.player.transfer;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage.PendingTransferReadResult;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage.StoredTransfer;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Filesystem transfer storage that delegates to {@link WorldLinkPersistentTransferStorage}.
 */
public final class WorldLinkFileTransferStorage implements WorldLinkTransferStorage {
    /**
     * Passed unchanged to every delegated call; turning it into a path is left to
     * WorldLinkPersistentTransferStorage.
     */
    private final String configuredDirectory;

    public WorldLinkFileTransferStorage(String configuredDirectory) {
        this.configuredDirectory = configuredDirectory;
    }

    @Override
    public boolean storePendingTransfer(UUID transferId,
                                        WorldLinkPlayerSnapshot snapshot,
                                        long createdAtMillis) {
        return WorldLinkPersistentTransferStorage.writePendingTransfer(
                configuredDirectory,
                transferId,
                snapshot,
                createdAtMillis
        );
    }

    @Override
    public WorldLinkPersistentTransferStorage.PendingTransferReadResult readPendingTransferResult(UUID transferId) {
        return WorldLinkPersistentTransferStorage.readPendingTransferResult(configuredDirectory, transferId);
    }

    @Override
    public WorldLinkPersistentTransferStorage.PendingTransferReadResult readPendingTransferForPlayerResult(
            UUID transferId,
            UUID claimingPlayerUuid
    ) {
        return WorldLinkPersistentTransferStorage.readPendingTransferForPlayerResult(
                configuredDirectory,
                transferId,
                claimingPlayerUuid
        );
    }

    @Override
    public WorldLinkPersistentTransferStorage.PendingTransferReadResult readPendingTransferForAdministrativeRecoveryResult(
            UUID transferId,
            UUID recoveringPlayerUuid
    ) {
        return WorldLinkPersistentTransferStorage.readPendingTransferForAdministrativeRecoveryResult(
                configuredDirectory,
                transferId,
                recoveringPlayerUuid
        );
    }

    /**
     * A null player gives invalid, a missing pending directory gives an empty success, and a
     * pending path that exists but is not a directory gives error.
     */
    @Override
    public PendingTransferDiscoveryResult findPendingTransfersForPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return PendingTransferDiscoveryResult.invalid();
        }

        final Path pendingDirectory = WorldLinkPersistentTransferStorage.getPendingDirectory(configuredDirectory);
        // With NOFOLLOW_LINKS a symbolic link at the pending path counts as existing but not as a
        // directory, so it leads to the error branch rather than being followed.
        if (!Files.exists(pendingDirectory, LinkOption.NOFOLLOW_LINKS)) {
            return PendingTransferDiscoveryResult.success(List.of());
        }

        if (!Files.isDirectory(pendingDirectory, LinkOption.NOFOLLOW_LINKS)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot discover pending transfers: pending transfer path is not a directory: {}",
                    pendingDirectory
            );
            return PendingTransferDiscoveryResult.error();
        }

        final List<StoredTransfer> matches = new ArrayList<>();

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(pendingDirectory)) {
            for (Path path : directoryStream) {
                // Directories, symbolic links and other non-regular entries are skipped without
                // reading.
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }

                final String fileName = path.getFileName().toString();
                if (!fileName.endsWith(".dat")) {
                    continue;
                }

                // Strips the ".dat" suffix; file names whose remainder is not a UUID are skipped
                // silently rather than failing the scan.
                final String transferIdText = fileName.substring(0, fileName.length() - ".dat".length());
                final UUID transferId;

                try {
                    transferId = UUID.fromString(transferIdText);
                } catch (IllegalArgumentException exception) {
                    continue;
                }

                // Each candidate is fully read and validated, so expired, invalid or unreadable
                // transfers are left out without aborting the scan, and the cost grows with the
                // number of files in the directory.
                final PendingTransferReadResult readResult = readPendingTransferResult(transferId);
                if (readResult == null || !readResult.isSuccess() || readResult.transfer() == null) {
                    continue;
                }

                final StoredTransfer transfer = readResult.transfer();
                if (!playerUuid.equals(transfer.playerUuid())) {
                    continue;
                }

                matches.add(transfer);
            }
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Could not scan pending FILE transfers in {}.",
                    pendingDirectory,
                    exception
            );
            return PendingTransferDiscoveryResult.error();
        }

        // Sorts by creation time descending, breaking ties by ascending transfer ID text;
        // transfers created at 2000 and 1000 come back in that order.
        matches.sort(
                Comparator.comparingLong(StoredTransfer::createdAtMillis)
                        .reversed()
                        .thenComparing(transfer -> transfer.transferId().toString())
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] FILE pending-transfer discovery found {} transfer(s) for player UUID {}.",
                matches.size(),
                playerUuid
        );

        return PendingTransferDiscoveryResult.success(matches);
    }

    @Override
    public boolean pendingTransferExists(UUID transferId) {
        return WorldLinkPersistentTransferStorage.pendingTransferExists(configuredDirectory, transferId);
    }

    @Override
    public boolean consumeTransfer(UUID transferId) {
        return WorldLinkPersistentTransferStorage.archiveConsumedTransfer(configuredDirectory, transferId);
    }

    public String getConfiguredDirectory() {
        return configuredDirectory;
    }
}
