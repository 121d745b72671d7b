// Stand-in for Minecraft's ClientboundSetExperiencePacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * No getters and no buffer reading or writing, unlike vanilla.
 */
public class ClientboundSetExperiencePacket implements Packet<ClientGamePacketListener> {
    private final float progress;
    private final int total;
    private final int level;

    public ClientboundSetExperiencePacket(float progress, int total, int level) {
        this.progress = progress;
        this.total = total;
        this.level = level;
    }

    @Override
    public String toString() {
        return "ClientboundSetExperiencePacket level=" + level + " total=" + total + " progress=" + progress;
    }
}
