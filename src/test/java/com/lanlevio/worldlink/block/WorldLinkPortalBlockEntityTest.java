/*
 * Builds and lights a blackstone portal with a 2x2 interior at x 1..2, y 65..66. It then
 * configures one portal block entity for a remote server and serialises it. After the world is
 * disconnected and reopened, the reloaded entity must give the same tag and still report its
 * anchor and remote address.
 */
package com.lanlevio.worldlink.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity.DestinationMode;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class WorldLinkPortalBlockEntityTest {
    /**
     * The level is looked up through the console's server player on every call, so calls made
     * after the reopen reach the reloaded level.
     */
    private static ServerLevel level() throws Exception {
        return TestGame.console().serverPlayer().m_284548_();
    }

    @Test
    void portalStateSurvivesTheLevelsSaveAndLoad() throws Exception {
        TestGame.run("save create keep", "save open keep",
                "fill 0 64 0 3 67 0 minecraft:blackstone", "fill 1 65 0 2 66 0 minecraft:air",
                "hold minecraft:flint_and_steel", "use 1 64 0 up");
        // (2,66,0) is the upper-right block of the 2x2 interior.
        BlockPos pos = new BlockPos(2, 66, 0);
        ((WorldLinkPortalBlockEntity) level().m_7702_(pos)).applyPortalConfiguration(
                "Gate", DestinationMode.REMOTE_SERVER, "", "Hub", "play.example", 25570, 200f);
        // The tag is taken before the disconnect, so the equality below covers every saved field,
        // not just the two checked afterwards.
        CompoundTag saved = level().m_7702_(pos).m_187482_();

        TestGame.run("disconnect", "save open keep");

        WorldLinkPortalBlockEntity loaded = (WorldLinkPortalBlockEntity) level().m_7702_(pos);
        assertEquals(saved, loaded.m_187482_());
        // The anchor is the interior's lowest corner, (1,65,0), even though the configured block
        // was (2,66,0).
        assertEquals(new BlockPos(1, 65, 0), loaded.getPortalAnchor());
        assertEquals("play.example", loaded.getRemoteAddress());
    }
}
