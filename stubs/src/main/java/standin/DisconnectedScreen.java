// Stand-in for Minecraft's DisconnectedScreen: shows why a world could not be joined.
package standin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Component reason;

    /**
     * Unlike the game's, takes strings and no parent screen, and prints the reason.
     */
    public DisconnectedScreen(String title, String reason) {
        super(Component.m_237113_(title));
        this.reason = Component.m_237113_(reason);
        Out.print("screen", title + ": " + reason);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(f_96547_, getTitle(), f_96543_ / 2, 60, 0xFFFFFF);
        graphics.m_280653_(f_96547_, reason, f_96543_ / 2, 80, 0xAAAAAA);
    }
}
