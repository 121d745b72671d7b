// Stand-in for Minecraft's WorldOpenFlows: opens a local save as the world list does.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_233133_(Screen parent, String folder) {
        minecraft.openSave(folder);
    }
}
