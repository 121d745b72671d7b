package com.lanlevio.worldlink.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.config.WorldLinkConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldLinkTransferCleanerTest {
    private static final long NOW = System.currentTimeMillis();
    private static final long TWO_DAYS = Duration.ofDays(2).toMillis();

    /**
     * With the default retentions (pending: 30 min expiry + 24 h, consumed: 7 days) a server start deletes a
     * pending transfer made two days ago and a consumed one archived eight days ago, and keeps the fresh ones;
     * switched off, the start deletes nothing; the periodic pass comes after transferCleanupIntervalMinutes.
     */
    @Test
    void serverStartAndIntervalDeleteOnlyTransfersPastTheirRetention(@TempDir Path transfers) throws Exception {
        TestGame.console(); // its start loads the config file
        String directory = WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.get();
        int interval = WorldLinkConfig.TRANSFER_CLEANUP_INTERVAL_MINUTES.get();
        boolean enabled = WorldLinkConfig.ENABLE_TRANSFER_CLEANER.get();
        WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.set(transfers.toString());
        try {
            TestGame.run("save create cleaner", "save open cleaner");
            store(transfers, NOW - TWO_DAYS);
            UUID freshPending = store(transfers, NOW);
            consume(transfers, store(transfers, NOW), NOW - Duration.ofDays(8).toMillis());
            UUID freshConsumed = consume(transfers, store(transfers, NOW), NOW - TWO_DAYS);

            WorldLinkConfig.ENABLE_TRANSFER_CLEANER.set(false);
            TestGame.run("save open cleaner");
            assertEquals(4, files(transfers));

            WorldLinkConfig.ENABLE_TRANSFER_CLEANER.set(true);
            TestGame.run("save open cleaner");
            assertEquals(List.of("consumed/" + freshConsumed + ".dat", "pending/" + freshPending + ".dat"),
                    names(transfers));

            WorldLinkConfig.TRANSFER_CLEANUP_INTERVAL_MINUTES.set(1);
            UUID later = store(transfers, NOW - TWO_DAYS);
            // The integrated server's own ticks (the console's tick also runs any dedicated server of other tests).
            MinecraftServer server = TestGame.console().minecraft().m_91092_();
            for (int tick = 0; tick < 1199; tick++) {
                server.tick();
            }
            assertTrue(Files.exists(transfers.resolve("pending/" + later + ".dat")));
            server.tick();
            assertEquals(2, files(transfers));
        } finally {
            WorldLinkConfig.ENABLE_TRANSFER_CLEANER.set(enabled);
            WorldLinkConfig.TRANSFER_CLEANUP_INTERVAL_MINUTES.set(interval);
            WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.set(directory);
        }
    }

    private static UUID store(Path transfers, long createdAtMillis) throws Exception {
        UUID id = UUID.randomUUID();
        assertTrue(WorldLinkPersistentTransferStorage.writePendingTransfer(transfers.toString(), id,
                WorldLinkPlayerDataManager.capture(TestGame.console().serverPlayer()), createdAtMillis));
        return id;
    }

    /** Archives the pending transfer as consumed, as if that happened at {@code consumedAtMillis}. */
    private static UUID consume(Path transfers, UUID id, long consumedAtMillis) throws Exception {
        assertTrue(WorldLinkPersistentTransferStorage.archiveConsumedTransfer(transfers.toString(), id));
        Files.setLastModifiedTime(transfers.resolve("consumed/" + id + ".dat"), FileTime.fromMillis(consumedAtMillis));
        return id;
    }

    private static long files(Path transfers) throws Exception {
        return names(transfers).size();
    }

    private static List<String> names(Path transfers) throws Exception {
        try (Stream<Path> all = Files.walk(transfers)) {
            return all.filter(Files::isRegularFile).map(path -> transfers.relativize(path).toString()).sorted().toList();
        }
    }
}
