/*
 * Builds blackstone frames with fill commands, then lights them by using the held item on a frame
 * face. It reads back portal-core blocks, effects and block entities to check ignition, refusal
 * and collapse.
 */
package com.lanlevio.worldlink.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;

class WorldLinkPortalIgnitionHandlerTest {
    private static long portalBlocks(List<String> lines) {
        // Counts matching lines. A summary line such as "[block] 0 blocks" names no block id, so
        // it adds nothing.
        return lines.stream().filter(line -> line.contains("worldlink:worldlink_portal_core")).count();
    }

    @Test
    void flintAndSteelOnAnInnerFaceFillsTheFrameWithOnePortal() throws Exception {
        // The frame spans x 0..5 and y 64..70, and the air fill leaves a 4-wide, 5-tall opening.
        // The use targets the top face of bottom frame block 1 64 0, which faces into the opening.
        List<String> lines = TestGame.run("save create ignite", "save open ignite",
                "fill 0 64 0 5 70 0 minecraft:blackstone", "fill 1 65 0 4 69 0 minecraft:air",
                "hold minecraft:flint_and_steel", "use 1 64 0 up", "show blocks 1 65 0 4 69 0");

        // The opening is 4 × 5, so a full fill gives 20 portal-core blocks.
        assertEquals(20, portalBlocks(lines), lines::toString);
        assertTrue(lines.contains("[block] 1 65 0 worldlink:worldlink_portal_core[axis=x,section=tall_bottom_left]"));
        assertTrue(lines.contains("[block] 4 67 0 worldlink:worldlink_portal_core[axis=x,section=tall_top_right]"));
        assertTrue(lines.contains("[entity] server minecraft:lightning_bolt at 1.5 64.5 0.5 (visual only)"));
        // Sound and particles sit at the opening's centre: x runs from 1 to 5, giving 3.0, and y
        // from 65 to 70, giving 67.5.
        assertTrue(lines.contains("[sound] server minecraft:block.portal.trigger at 3.0 67.5 0.5"));
        assertTrue(lines.contains("[particles] server minecraft:portal x160 at 3.0 67.5 0.5"));

        ServerPlayer player = TestGame.console().serverPlayer();
        // One ignition costs the flint and steel one point of durability.
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).getDamageValue());
        // Casts every block entity in the level, so this assumes the only block entities in this
        // fresh world are the portal cores.
        List<WorldLinkPortalBlockEntity> portals = player.m_284548_().blockEntities().values().stream()
                .map(blockEntity -> (WorldLinkPortalBlockEntity) blockEntity).toList();
        assertEquals(20, portals.size());
        assertEquals(1, portals.stream().map(WorldLinkPortalBlockEntity::getPortalId).distinct().count());
        // Every core shares the lower-left inner corner as anchor and the opening's 4 × 5 size.
        assertTrue(portals.stream().allMatch(portal -> portal.getPortalAnchor().equals(new BlockPos(1, 65, 0))
                && portal.getPortalWidth() == 4 && portal.getPortalHeight() == 5));
    }

    @Test
    void anotherItemLightsNothing() {
        // Builds the same kind of frame with a 2 × 2 opening but holds a stick, so nothing is
        // placed.
        List<String> lines = TestGame.run("save create stick", "save open stick",
                "fill 0 64 0 3 67 0 minecraft:blackstone", "fill 1 65 0 2 66 0 minecraft:air",
                "hold minecraft:stick", "use 1 64 0 up", "show blocks 1 65 0 2 66 0");
        assertTrue(lines.contains("[block] 0 blocks"), lines::toString);
    }

    @Test
    void breakingASideOrExplodingAFrameBlockCollapsesThePortalButACornerDoesNot() {
        // Builds two 2 × 2 portals, with frames at x 0..3 and x 10..13, so that each collapse
        // check has its own portal.
        TestGame.run("save create collapse", "save open collapse", "hold minecraft:flint_and_steel",
                "fill 0 64 0 3 67 0 minecraft:blackstone", "fill 1 65 0 2 66 0 minecraft:air", "use 1 64 0 up",
                "fill 10 64 0 13 67 0 minecraft:blackstone", "fill 11 65 0 12 66 0 minecraft:air", "use 11 64 0 up");

        // 0 64 0 is the frame's bottom-left corner, which touches no opening block, so all 4 cores
        // remain.
        assertEquals(4, portalBlocks(TestGame.run("break 0 64 0", "show blocks 1 65 0 2 66 0")));
        // 3 65 0 is the right side beside the opening's bottom row, and breaking it removes every
        // core.
        assertEquals(0, portalBlocks(TestGame.run("break 3 65 0", "show blocks 1 65 0 2 66 0")));
        // 11 67 0 is the top frame block above the second opening. The explosion must remove it
        // and take the portal down.
        List<String> exploded = TestGame.run("explode 11 67 0 0.5", "show blocks 11 65 0 12 66 0");
        assertEquals(0, portalBlocks(exploded), exploded::toString);
        assertFalse(exploded.contains("[block] 11 67 0 minecraft:blackstone"));
    }
}
