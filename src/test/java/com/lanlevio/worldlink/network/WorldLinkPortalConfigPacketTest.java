/*
 * Checks WorldLinkPortalConfigPacket both as bytes and as a server-side request. Encode followed
 * by decode must reproduce the exact bytes. The server must ignore a request from a distant player
 * or with an empty destination field, and apply a valid request from a near player. The second
 * test lights a 4 × 5 portal, sends packets through WorldLinkNetwork, then reads the server's
 * block entity.
 */
package com.lanlevio.worldlink.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity.DestinationMode;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class WorldLinkPortalConfigPacketTest {
    /**
     * (2, 66, 0) lies inside the 4 × 5 opening lit in the second test, at x 1..4 and y 65..69.
     */
    private static final BlockPos PORTAL = new BlockPos(2, 66, 0);

    @Test
    void decodeReadsBackWhatEncodeWrote() {
        WorldLinkPortalConfigPacket packet = new WorldLinkPortalConfigPacket(new BlockPos(-7, 70, 300), "portal-id",
                "Gate", DestinationMode.REMOTE_SERVER, "folder", "Hub", "hub.example.org", 25570, 200.5F);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        WorldLinkPortalConfigPacket.encode(packet, buffer);
        byte[] sent = buffer.toByteArray();

        WorldLinkPortalConfigPacket decoded = WorldLinkPortalConfigPacket.decode(buffer);
        // decode must consume every byte that encode wrote; a leftover byte would mean a field was
        // left unread.
        assertEquals(0, buffer.toByteArray().length);
        FriendlyByteBuf again = new FriendlyByteBuf(Unpooled.buffer());
        WorldLinkPortalConfigPacket.encode(decoded, again);
        // Re-encoding the decoded packet and comparing bytes checks every field without relying on
        // an equals method on the packet.
        assertArrayEquals(sent, again.toByteArray());
    }

    @Test
    void serverRefusesFarPlayersAndBlankDestinations() {
        TestGame.run("save create pkt-home", "save open pkt-home");
        TestGame.run("fill 0 64 0 5 70 0 minecraft:blackstone", "fill 1 65 0 4 69 0 minecraft:air",
                "hold minecraft:flint_and_steel", "use 1 64 0 up", "tick", "move 20 64 0");
        send(DestinationMode.LOCAL_WORLD, "pkt-home", "");
        // Back beside the portal, the next two sends fail on content: LOCAL_WORLD with an empty
        // folder, and REMOTE_SERVER with an address that is only a space.
        TestGame.run("tick", "move 2 64 3");
        send(DestinationMode.LOCAL_WORLD, "", "");
        send(DestinationMode.REMOTE_SERVER, "pkt-home", " ");
        TestGame.run("tick");
        // None of the three refused requests changed the mode from AUTOMATIC.
        assertEquals(DestinationMode.AUTOMATIC, serverPortal().getDestinationMode());

        // The same request that was refused from far away is accepted from near.
        send(DestinationMode.LOCAL_WORLD, "pkt-home", "");
        TestGame.run("tick");
        assertEquals(DestinationMode.LOCAL_WORLD, serverPortal().getDestinationMode());
        assertEquals("pkt-home", serverPortal().getLocalSaveFolder());
    }

    private static void send(DestinationMode mode, String folder, String address) {
        WorldLinkNetwork.sendToServer(new WorldLinkPortalConfigPacket(PORTAL, serverPortal().getPortalId(), "Gate",
                mode, folder, "Hub", address, 25565, 30.0F));
    }

    private static WorldLinkPortalBlockEntity serverPortal() {
        // Reads the block entity from the integrated server's overworld rather than the client's
        // level, so it shows what the server applied.
        return (WorldLinkPortalBlockEntity) TestGame.console().minecraft().connection().server.overworld()
                .m_7702_(PORTAL);
    }
}
