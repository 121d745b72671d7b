/*
 * Builds Blackstone frames with fill commands in one shared save and checks which ones
 * findPortalFrameContainingInterior accepts. Interiors from 2 to 32 blocks wide or tall are
 * accepted and 1 or 33 refused. A frame with a gap in a side is refused, and one with all four
 * corners missing is still accepted. Every frame sits at its own z (or at x 60), so frames from
 * different cases never touch in the shared level. openSave must run before the tests, since
 * frame() and find() both use the level it fetches.
 */
package com.lanlevio.worldlink.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.portal.WorldLinkPortalGeometry.PortalFrame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorldLinkPortalGeometryTest {
    /**
     * Set once in openSave and shared by every test, so frames built by one test stay in the world
     * during the others.
     */
    private static ServerLevel level;

    @BeforeAll
    static void openSave() throws Exception {
        TestGame.run("save create geometry", "save open geometry");
        level = TestGame.console().serverPlayer().m_284548_();
    }

    /** A Blackstone frame in the X plane z around a width x height interior whose bottom left is (1, 65, z). */
    private static BlockPos frame(int z, int width, int height) {
        // For z 10, width 2, height 2 the first fill covers x 0..3, y 64..67 and the second clears
        // x 1..2, y 65..66, leaving a one-block ring around a 2x2 hole.
        TestGame.run("fill 0 64 " + z + " " + (width + 1) + " " + (height + 65) + " " + z + " minecraft:blackstone",
                "fill 1 65 " + z + " " + width + " " + (height + 64) + " " + z + " minecraft:air");
        return new BlockPos(1, 65, z);
    }

    /** Searched as the ignition handler searches: from the interior cell beside the clicked frame face. */
    private static PortalFrame find(BlockPos interior) {
        return WorldLinkPortalGeometry.findPortalFrameContainingInterior(level, interior);
    }

    @Test
    void interiorsFromTwoToThirtyTwoAreAcceptedInBothDirections() {
        // Each pair is {width, height}: the minimum, then the maximum along each direction with
        // the other at its minimum.
        int[][] sizes = {{2, 2}, {32, 2}, {2, 32}};
        for (int i = 0; i < sizes.length; i++) {
            // Frames step by 2 in z, so each sits in its own plane with an empty plane between.
            PortalFrame frame = find(frame(10 + 2 * i, sizes[i][0], sizes[i][1]));
            assertNotNull(frame, () -> "no frame found");
            assertEquals(sizes[i][0], frame.getInteriorWidth());
            assertEquals(sizes[i][1], frame.getInteriorHeight());
        }
    }

    @Test
    void interiorsOfOneOrThirtyThreeAreRefused() {
        // One below the minimum or one above the maximum on each side, built at z 30 to 36.
        int[][] sizes = {{1, 2}, {2, 1}, {33, 2}, {2, 33}};
        for (int i = 0; i < sizes.length; i++) {
            BlockPos interior = frame(30 + 2 * i, sizes[i][0], sizes[i][1]);
            assertNull(find(interior), "interior " + sizes[i][0] + "x" + sizes[i][1]);
        }
    }

    @Test
    void aMissingSideIsRefusedButCornersAreNotNeeded() {
        BlockPos interior = frame(50, 3, 3);
        // For a 3x3 interior the right side is the column at x 4, so one stone cell there leaves a
        // side that is not all Blackstone.
        TestGame.run("fill 4 66 50 4 66 50 minecraft:stone");
        assertNull(find(interior));

        // A Z-plane frame at x 60 with all four corners left out.
        TestGame.run("fill 60 64 1 60 64 3 minecraft:blackstone", "fill 60 68 1 60 68 3 minecraft:blackstone",
                "fill 60 65 0 60 67 0 minecraft:blackstone", "fill 60 65 4 60 67 4 minecraft:blackstone");
        PortalFrame frame = find(new BlockPos(60, 66, 2));
        assertNotNull(frame);
        assertEquals(Direction.Axis.Z, frame.getAxis());
        // Along the Z axis the bottom left is the interior's lowest z, here z 1, at the lowest
        // interior y 65.
        assertEquals(new BlockPos(60, 65, 1), frame.getInteriorBottomLeft());
        assertEquals(3, frame.getInteriorWidth());
        assertEquals(3, frame.getInteriorHeight());
    }
}
