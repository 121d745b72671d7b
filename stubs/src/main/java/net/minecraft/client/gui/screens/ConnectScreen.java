// Stand-in for Minecraft's ConnectScreen: drops the current world and connects to a server by address.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private ConnectScreen() {
        super(Component.m_237113_("Connecting to the server..."));
    }

    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                 boolean quickPlay) {
        minecraft.connectTo(address, data);
        minecraft.m_91152_(new ConnectScreen());
    }
}
