// Stand-in for Minecraft's WorldData (the world's level.dat data).
package net.minecraft.world.level.storage;

public interface WorldData {
    String m_5462_();
}
