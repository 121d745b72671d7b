// Stand-in for Minecraft's AbstractContainerMenu (net.minecraft.world.inventory): an open container's menu.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    protected AbstractContainerMenu() {
    }

    /** Sends changed slots to the client; the stand-in client reads the player's inventory directly. */
    public void m_38946_() {
    }
}
