// Stand-in for Minecraft's Connection: the in-process link between the client and one server's player.
package net.minecraft.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Connection {
    public final MinecraftServer server;
    public final ServerPlayer player;
    private boolean connected = true;

    public Connection(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Called from the client: the world is torn down on the client's next tick. */
    public void m_129507_(Component reason) {
        if (connected) {
            connected = false;
            Minecraft.m_91087_().requestDisconnect(this, reason);
        }
    }

    public void close() {
        connected = false;
    }
}
