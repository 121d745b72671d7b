/*
 * Lights a portal with a 3x3 interior (x 1..3, y 65..67) and breaks only its middle block. The
 * block listing of the interior must then report no blocks left. The server must also have played
 * a glass-break sound and emitted dust and reverse-portal particles.
 */
package com.lanlevio.worldlink.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;

import java.util.List;

import org.junit.jupiter.api.Test;

class WorldLinkPortalBlockTest {
    @Test
    void breakingOnePortalBlockRemovesTheWholeMembrane() {
        List<String> lines = TestGame.run("save create membrane", "save open membrane",
                "fill 0 64 0 4 68 0 minecraft:blackstone", "fill 1 65 0 3 67 0 minecraft:air",
                "hold minecraft:flint_and_steel", "use 1 64 0 up", "break 2 66 0", "show blocks 1 65 0 3 67 0");

        assertTrue(lines.contains("[block] 0 blocks"), lines::toString);
        // 2.5 66.5 0.5 is the centre of the broken block (2,66,0).
        assertTrue(lines.contains("[sound] server minecraft:block.glass.break at 2.5 66.5 0.5"), lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[particles] server minecraft:dust ")));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[particles] server minecraft:reverse_portal ")));
    }
}
