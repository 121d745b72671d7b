/*
 * Tests the /worldlink player subcommands pending, inspect and recover. The transfers they act on
 * are written straight into storage by storePending, not made by travel. Before each test the
 * transfer storage setting is pointed at that test's own temp folder and restored afterwards, and
 * the permission level is reset to 0, because the game and its config are shared. Output is
 * matched on the exact lines the commands print, including the section-sign colour codes.
 */
package com.lanlevio.worldlink.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.config.WorldLinkConfig;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage;
import com.lanlevio.worldlink.player.WorldLinkPlayerDataManager;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerTransferCommandsTest {
    /**
     * The name-based UUID the game gives an offline-mode player named Player, which the commands
     * print next to the name.
     */
    private static final String PLAYER_UUID = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()).toString();

    /**
     * JUnit gives each test a fresh folder, so stored transfers never carry over between tests.
     */
    @TempDir
    Path transfers;
    private String configuredDirectory;

    @BeforeEach
    void useOwnTransferFolder() {
        TestGame.console(); // its start loads the config file
        configuredDirectory = WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.get();
        // Transfers now go to this test's folder; the next method puts the old value back.
        WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.set(transfers.toString());
    }

    @AfterEach
    void restoreTransferFolder() {
        // Tests raise the level to 2; it goes back to 0 so the next test starts without operator
        // rights.
        TestGame.run("op 0");
        WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.set(configuredDirectory);
    }

    @Test
    void pendingListsTheCallersOwnTransfers() throws Exception {
        TestGame.run("save create pend-self", "save open pend-self", "op 0");
        UUID id = storePending(null);

        // With no name argument the command lists the caller's own transfers.
        List<String> lines = TestGame.run("/worldlink player pending");

        assertTrue(lines.contains("[command] §a[WorldLink] Pending transfers for §fPlayer §7(" + PLAYER_UUID + ")"),
                lines::toString);
        // Each entry shows the transfer id, its creation time and its age in whole seconds.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[command] §7- §f" + id + " §8| §7Created: §f")
                && line.matches(".*§7Age: §f\\d+s")), lines::toString);
        assertTrue(lines.contains("[command] §7Total pending transfers: §f1"));
    }

    @Test
    void pendingByNameNeedsLevelTwoAndFindsAJoinedPlayer() throws Exception {
        TestGame.run("save create pend-name", "save open pend-name");
        UUID id = storePending(null);

        // At level 0 the by-name form is not available to the caller and is reported as an unknown
        // command.
        List<String> refused = TestGame.run("op 0", "/worldlink player pending Player");
        List<String> lines = TestGame.run("op 2", "/worldlink player pending Player");

        assertTrue(refused.stream().anyMatch(line -> line.startsWith("[command-error] Unknown or incomplete command")),
                refused::toString);
        assertTrue(lines.contains("[command] §a[WorldLink] Pending transfers for §fPlayer §7(" + PLAYER_UUID + ")"),
                lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[command] §7- §f" + id)), lines::toString);
    }

    @Test
    void inspectShowsTheStoredTransferAndItsFile() throws Exception {
        TestGame.run("save create inspect", "save open inspect");
        UUID id = storePending(null);

        // inspect takes only the transfer id; the storage file shown is the absolute path under
        // the pending folder.
        List<String> lines = TestGame.run("op 2", "/worldlink player inspect " + id);

        assertTrue(lines.containsAll(List.of("[command] §7Transfer ID: §f" + id, "[command] §7Player: §fPlayer",
                "[command] §7Player UUID: §f" + PLAYER_UUID, "[command] §7Storage format: §f1",
                "[command] §7Storage file: §f" + transfers.resolve("pending/" + id + ".dat").toAbsolutePath())),
                lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[command] §7Created: §f")));
    }

    @Test
    void recoverRestoresTheTransferOntoThePlayerAndConsumesIt() throws Exception {
        // The stored state is set first, then overwritten below, so only a working recover can
        // bring back the diamonds, health and xp.
        TestGame.run("save create recover", "save open recover", "item 0 minecraft:diamond 5", "health 15", "xp 7 0.5");
        UUID id = storePending(null);
        TestGame.run("item 0 minecraft:dirt 1", "health 4", "xp 0 0");

        List<String> lines = TestGame.run("op 2", "/worldlink player recover " + id + " Player", "show player");

        assertTrue(lines.containsAll(List.of("[command] §a[WorldLink] Player transfer recovered successfully.",
                "[command] §a[WorldLink] Restore verification passed. Pending transfer consumed.",
                "[player] slot 0: 5 minecraft:diamond", "[player] health 15.0 absorption 0.0",
                "[player] xp level 7 progress 0.5 total 102")), lines::toString);
        // A recovery that passes verification moves the record from pending to consumed.
        assertFalse(Files.exists(transfers.resolve("pending/" + id + ".dat")));
        assertTrue(Files.isRegularFile(transfers.resolve("consumed/" + id + ".dat")));
    }

    @Test
    void eachCommandAnswersItsOwnErrors() throws Exception {
        // A dedicated server is started so the pending command can be sent from a server console
        // rather than a player.
        TestGame.run("save create cmd-errors", "save open cmd-errors", "server start localhost:25681 cmd-errors");
        // This transfer belongs to another player, so recovering it for Player must fail.
        UUID othersTransfer = storePending(UUID.nameUUIDFromBytes("OfflinePlayer:Other".getBytes()));
        UUID unknown = UUID.randomUUID();

        // The first command comes from the server console, which the self form of pending refuses.
        List<String> lines = TestGame.run("console localhost:25681 /worldlink player pending", "op 2",
                "/worldlink player inspect not-a-uuid", "/worldlink player recover not-a-uuid Player",
                "/worldlink player pending Nobody",
                "/worldlink player inspect " + unknown, "/worldlink player recover " + unknown + " Player",
                "/worldlink player recover " + othersTransfer + " Player");

        assertTrue(lines.containsAll(List.of(
                "[command-error] [WorldLink] This form of the command must be run by a player.",
                "[command-error] [WorldLink] Invalid transfer UUID: not-a-uuid",
                "[command-error] [WorldLink] No known player profile found for Nobody.",
                "[command-error] [WorldLink] Transfer " + unknown + " status: NOT_FOUND",
                "[command-error] [WorldLink] Player transfer recovery failed: TRANSFER_NOT_FOUND",
                "[command-error] [WorldLink] Player transfer recovery failed: PLAYER_MISMATCH")), lines::toString);
        // Both inspect and recover reject the malformed id, so the message appears twice.
        assertEquals(2, lines.stream().filter(line -> line.contains("Invalid transfer UUID")).count());
        // The refused recovery leaves the other player's record pending.
        assertTrue(Files.isRegularFile(transfers.resolve("pending/" + othersTransfer + ".dat")));
    }

    /** Stores the open world's player's state as a pending transfer, made now; owned by {@code owner} if given. */
    private UUID storePending(UUID owner) throws Exception {
        WorldLinkPlayerSnapshot snapshot = WorldLinkPlayerDataManager.capture(TestGame.console().serverPlayer());
        if (owner != null) {
            // The PlayerUuid entry is replaced in the snapshot's tag and the snapshot is rebuilt
            // from it, so the stored transfer belongs to owner.
            CompoundTag tag = snapshot.toTag();
            tag.m_128359_("PlayerUuid", owner.toString());
            snapshot = WorldLinkPlayerSnapshot.fromTag(tag);
        }
        UUID id = UUID.randomUUID();
        // The record is written with the current time as its creation time, which pending shows as
        // an age of a few seconds.
        assertTrue(WorldLinkPersistentTransferStorage.writePendingTransfer(transfers.toString(), id, snapshot,
                System.currentTimeMillis()));
        return id;
    }
}
