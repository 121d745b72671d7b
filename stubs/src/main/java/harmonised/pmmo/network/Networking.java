// Stand-in for Project MMO's Networking (harmonised.pmmo.network): sends its packets to a player's client.
package harmonised.pmmo.network;

import net.minecraft.server.level.ServerPlayer;
import standin.Out;

public final class Networking {
    private Networking() {
    }

    /** Sends a packet to the player's client (printed as "[packet] ... -> client NAME"). */
    public static void sendToClient(Object packet, ServerPlayer player) {
        Out.print("packet", packet + " -> client " + player.m_36316_().getName());
    }
}
