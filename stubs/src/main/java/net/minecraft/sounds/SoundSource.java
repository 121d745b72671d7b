// Stand-in for Minecraft's SoundSource (net.minecraft.sounds): sound categories.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    BLOCKS,
    PLAYERS,
    AMBIENT
}
