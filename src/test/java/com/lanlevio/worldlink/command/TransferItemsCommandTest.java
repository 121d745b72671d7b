/*
 * Drives the /worldlink transfer items command through TestGame and checks two things: the chat
 * replies, and the player-data transfer flag in WorldLinkConfig, including the value written to
 * config/worldlink-common.toml. The first test runs at operator level 2. The second shows that at
 * level 0 the command is unknown and the flag stays on.
 */
package com.lanlevio.worldlink.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.config.WorldLinkConfig;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransferItemsCommandTest {
    @Test
    void operatorTurnsPlayerDataTransferOffAndOnInTheConfigFile() throws Exception {
        List<String> status = TestGame.run("save create items", "save open items", "op 2",
                "/worldlink transfer items status");
        assertTrue(status.contains("[command] §a[WorldLink] Player-data transfer is ENABLED."), status::toString);

        // No save is opened in this run, so the command depends on the world and the level-2 op
        // set by the earlier run.
        TestGame.run("/worldlink transfer items off");
        assertFalse(WorldLinkConfig.PLAYER_DATA_TRANSFER_ENABLED.get());
        String config = Files.readString(TestGame.gameDir().resolve("config/worldlink-common.toml"));
        assertTrue(config.contains("playerDataTransferEnabled = false"), config);

        // The status query comes before on, so its DISABLED reply reflects the earlier off, and
        // the check that follows sees the flag turned back on.
        List<String> disabled = TestGame.run("/worldlink transfer items status", "/worldlink transfer items on");
        assertTrue(disabled.contains("[command] §e[WorldLink] Player-data transfer is DISABLED."), disabled::toString);
        assertTrue(WorldLinkConfig.PLAYER_DATA_TRANSFER_ENABLED.get());
    }

    @Test
    void playerBelowLevelTwoIsRefused() {
        List<String> lines = TestGame.run("save create refused", "save open refused", "op 0",
                "/worldlink transfer items off");
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[command-error] Unknown or incomplete command")),
                lines::toString);
        assertTrue(WorldLinkConfig.PLAYER_DATA_TRANSFER_ENABLED.get());
    }
}
