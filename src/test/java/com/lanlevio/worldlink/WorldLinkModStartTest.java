/*
 * Checks that starting the shared test game brings the mod up. The portal block, item and
 * block-entity registry entries resolve, and the common config file is written into the game
 * directory with the player-data transfer key. The command tree also accepts the pending-transfers
 * command on a freshly created world that exactly one player has joined.
 */
package com.lanlevio.worldlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.block.WorldLinkPortalBlock;
import com.lanlevio.worldlink.registry.ModBlockEntities;
import com.lanlevio.worldlink.registry.ModBlocks;
import com.lanlevio.worldlink.registry.ModItems;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class WorldLinkModStartTest {
    @Test
    void modStartsWithRegistriesConfigAndCommandTree() throws Exception {
        TestGame.console();

        assertTrue(ModBlocks.WORLDLINK_PORTAL_CORE.get() instanceof WorldLinkPortalBlock);
        assertTrue(ModItems.WORLDLINK_PORTAL_CORE.get() != null);
        assertTrue(ModBlockEntities.WORLDLINK_PORTAL.get() != null);
        assertTrue(Files.readString(TestGame.gameDir().resolve("config/worldlink-common.toml"))
                .contains("playerDataTransferEnabled"));

        // "op 0" leaves the player at level 0, so the check passes only if the self form of the
        // pending command needs no operator level.
        List<String> lines = TestGame.run("save create start", "save open start", "op 0", "/worldlink player pending");
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("[command-error] Unknown")), lines::toString);
        assertEquals(1, TestGame.console().minecraft().connection().server.getPlayerList().size());
    }
}
