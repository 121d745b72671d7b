// Stand-in for Minecraft's Input: the local player's movement impulses.
package net.minecraft.client.player;

public class Input {
    public float f_108566_;
    public float f_108567_;
}
