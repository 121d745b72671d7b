/*
 * Picks a transfer-storage backend from the configured storage mode and builds it from the
 * matching config values. The mode string is trimmed and upper-cased, and only BROKER selects the
 * broker backend. Every other value selects FILE, with a warning unless the value is exactly FILE.
 * Each call to getStorage reads the config again and returns a new backend instance.
 */
package com.lanlevio.worldlink.player.transfer;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.config.WorldLinkConfig;

/**
 * Chooses the active transfer-storage implementation from the configured
 * storage mode. Unknown modes fall back to FILE.
 */
public final class WorldLinkTransferStorageManager {

    private enum StorageMode {
        FILE,
        BROKER
    }

    private WorldLinkTransferStorageManager() {
    }

    /**
     * The mode is resolved again on every call, so a config change affects the next call, and
     * callers that need one shared backend must keep the instance themselves.
     */
    public static WorldLinkTransferStorage getStorage() {
        StorageMode storageMode = resolveStorageMode();

        return switch (storageMode) {
            case FILE -> createFileStorage();
            case BROKER -> createBrokerStorage();
            default -> throw new IllegalStateException(
                    "Unsupported WorldLink transfer storage mode: " + storageMode
            );
        };
    }

    private static StorageMode resolveStorageMode() {
        String configuredMode = WorldLinkConfig.TRANSFER_STORAGE_MODE.get();
        // A null setting becomes the empty string, which then falls back to FILE with a warning
        // that logs the raw value. For example, " broker " becomes BROKER, and "memory" falls back
        // to FILE.
        String normalizedMode = configuredMode == null
                ? ""
                : configuredMode.trim().toUpperCase();

        if (normalizedMode.equals("BROKER")) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer storage mode selected: BROKER"
            );

            return StorageMode.BROKER;
        }

        // The warning prints the raw configured value, not the normalized one, so operators see
        // what they actually typed.
        if (!normalizedMode.equals("FILE")) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Unknown transfer storage mode '{}'. Falling back to FILE.",
                    configuredMode
            );
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transfer storage mode selected: FILE"
        );

        return StorageMode.FILE;
    }

    private static WorldLinkTransferStorage createFileStorage() {
        String configuredDirectory =
                WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.get();

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Creating FILE transfer-storage backend."
        );

        return new WorldLinkFileTransferStorage(configuredDirectory);
    }

    /**
     * The broker URL and server ID are logged at info level, while the secret is passed only to
     * the constructor and never logged.
     */
    private static WorldLinkTransferStorage createBrokerStorage() {
        String brokerUrl = WorldLinkConfig.BROKER_URL.get();
        String brokerSecret = WorldLinkConfig.BROKER_SECRET.get();
        String brokerServerId = WorldLinkConfig.BROKER_SERVER_ID.get();

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Creating BROKER transfer-storage backend."
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Broker URL: {}",
                brokerUrl
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Broker server ID: {}",
                brokerServerId
        );

        return new WorldLinkBrokerTransferStorage(
                brokerUrl,
                brokerSecret,
                brokerServerId
        );
    }
}
