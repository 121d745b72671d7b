/*
 * Checks how a portal is drawn and animated on the client, using the frame listings the console
 * records. With no configuration, the portal texture's first colour is white. After hue 240 is
 * set, it is pure blue with the same alpha of 173. After 300 ticks, client entity-effect particles
 * have appeared.
 */
package com.lanlevio.worldlink.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity.DestinationMode;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class PortalRendererTest {
    /**
     * Prefix of the frame line for the portal texture; the line ends with the colour of its first
     * vertex.
     */
    private static final String PORTAL_TEXTURE = "worldlink:textures/block/worldlink_portal.png (texture found): ";

    @Test
    void framesDrawEveryPortalBlockWithThePortalTextureInItsHueAndDisplayTicksAddParticles() {
        TestGame.run("save create render-home", "save open render-home", "move 2 64 3");
        TestGame.run(PortalConfigScreenTest.LIT_PORTAL_AND_SCREEN);
        // The screen opened by the script is closed so the next frame shows the world.
        TestGame.run("screen close", "tick");
        Minecraft minecraft = TestGame.console().minecraft();
        assertTrue(minecraft.lastFrame().stream().anyMatch(line -> line.startsWith(PORTAL_TEXTURE)
                && line.endsWith("first colour 255,255,255,173")), minecraft.lastFrame()::toString);

        // A configured portal is drawn in its hue: 240 is pure blue.
        WorldLinkPortalBlockEntity portal = (WorldLinkPortalBlockEntity) minecraft.connection().server.overworld()
                .m_7702_(new BlockPos(3, 67, 0));
        // The configuration is applied straight to the server-side block entity at (3,67,0), not
        // through the screen.
        portal.applyPortalConfiguration("Blue", DestinationMode.REMOTE_SERVER, "", "Hub", "hub.example.org", 25565,
                240.0F);
        List<String> lines = TestGame.run("tick 2", "show frame");
        assertTrue(lines.contains("[frame] block entity renderers drew 232 quads"), lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[frame] " + PORTAL_TEXTURE)
                && line.endsWith("first colour 0,0,255,173")), lines::toString);

        // 300 ticks are run so the random display ticks have a chance to spawn the ambient
        // particles.
        List<String> ambient = TestGame.run("tick 300");
        assertTrue(ambient.stream().anyMatch(line -> line.startsWith("[particles] client minecraft:entity_effect")),
                ambient::toString);
    }
}
