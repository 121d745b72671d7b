/*
 * Checks the statuses the file transfer storage reports when a pending transfer is read back for a
 * player. A stored snapshot reads as success for its own player, PLAYER_MISMATCH for another UUID
 * and NOT_FOUND for an unknown transfer id. One stored with a timestamp past the expiration window
 * reads as EXPIRED. A file that does not parse, or that holds another transfer's record, reads as
 * INVALID. The test writes into the pending folder under the temporary root directly, so it relies
 * on the storage naming each file by transfer id with a .dat suffix.
 */
package com.lanlevio.worldlink.player.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage.PendingTransferReadStatus;
import com.lanlevio.worldlink.player.WorldLinkPlayerDataManager;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldLinkFileTransferStorageTest {
    @Test
    void readsReportNotFoundExpiredPlayerMismatchAndInvalid(@TempDir Path root) throws Exception {
        // Creates and opens a save and gives the player an item stack, so capture has a live
        // server player with inventory to snapshot.
        TestGame.run("save create file-store", "save open file-store", "item 0 minecraft:diamond 5");
        WorldLinkPlayerSnapshot snapshot = WorldLinkPlayerDataManager.capture(TestGame.console().serverPlayer());
        UUID player = snapshot.getPlayerUuid();
        WorldLinkFileTransferStorage storage = new WorldLinkFileTransferStorage(root.toString());
        // One timestamp for the fresh transfer; the expired one is dated relative to it.
        long now = System.currentTimeMillis();
        UUID stored = UUID.randomUUID();
        UUID expired = UUID.randomUUID();
        UUID corrupt = UUID.randomUUID();
        UUID renamed = UUID.randomUUID();

        assertTrue(storage.storePendingTransfer(stored, snapshot, now));
        assertTrue(storage.readPendingTransferForPlayerResult(stored, player).isSuccess());
        assertEquals(PendingTransferReadStatus.PLAYER_MISMATCH,
                storage.readPendingTransferForPlayerResult(stored, UUID.randomUUID()).status());
        assertEquals(PendingTransferReadStatus.NOT_FOUND,
                storage.readPendingTransferForPlayerResult(UUID.randomUUID(), player).status());

        // Dated a minute beyond the window: with a window of W ms the stamp is now - W - 60000, so
        // the read sees it as too old even if the test runs slowly.
        long tooOld = now - WorldLinkPersistentTransferStorage.getTransferExpirationMillis() - 60_000L;
        assertTrue(storage.storePendingTransfer(expired, snapshot, tooOld));
        assertEquals(PendingTransferReadStatus.EXPIRED,
                storage.readPendingTransferForPlayerResult(expired, player).status());

        // A corrupt file, and a good file under another transfer's name, are INVALID.
        Path pending = root.resolve("pending");
        // The expected INVALID below shows that unparsable content is reported as a status rather
        // than thrown.
        Files.writeString(pending.resolve(corrupt + ".dat"), "not a transfer");
        // The copy keeps the stored transfer's content but sits under the renamed id's file name,
        // so the record inside no longer matches the id it is read under.
        Files.copy(pending.resolve(stored + ".dat"), pending.resolve(renamed + ".dat"));
        assertEquals(PendingTransferReadStatus.INVALID,
                storage.readPendingTransferForPlayerResult(corrupt, player).status());
        assertEquals(PendingTransferReadStatus.INVALID,
                storage.readPendingTransferForPlayerResult(renamed, player).status());
    }
}
