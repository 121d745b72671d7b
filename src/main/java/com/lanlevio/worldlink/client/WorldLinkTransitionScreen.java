/*
 * Draws a screen that the player cannot dismiss, showing a title, "Traveling to <destination>..."
 * and a line that depends on whether player data transfer is enabled; the one-argument constructor
 * assumes it is. A null or blank destination is shown as "another world".
 */
package com.lanlevio.worldlink.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Short destination-loading GUI displayed while a client transitions between
 * connected WorldLink worlds.
 */
public class WorldLinkTransitionScreen extends Screen {
    private final String destinationName;
    private final boolean playerDataTransferEnabled;

    public WorldLinkTransitionScreen(String destinationName) {
        this(destinationName, true);
    }

    public WorldLinkTransitionScreen(String destinationName, boolean playerDataTransferEnabled) {
        super(Component.m_237113_("WorldLink"));
        // The name is trimmed here so the rendered sentence has no stray spaces around it.
        this.destinationName = destinationName == null || destinationName.isBlank()
                ? "another world"
                : destinationName.trim();
        this.playerDataTransferEnabled = playerDataTransferEnabled;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // The transition screen cannot be closed by the player.
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn before the text so it does not cover it.
        this.m_280273_(guiGraphics);

        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        // Lines are centred horizontally at fixed offsets from the vertical centre (-45, -5, +18);
        // the § codes inside the strings style them beyond the white base colour.
        guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237113_("§a§lWorldLink"),
                centerX,
                centerY - 45,
                0xFFFFFF
        );

        guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237113_("Traveling to " + destinationName + "..."),
                centerX,
                centerY - 5,
                0xFFFFFF
        );

        guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237113_(playerDataTransferEnabled
                        ? "§7Your bags are packed"
                        : "§7Your items are left behind"),
                centerX,
                centerY + 18,
                0xFFFFFF
        );

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
