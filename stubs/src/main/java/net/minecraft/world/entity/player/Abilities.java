// Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player).
package net.minecraft.world.entity.player;

public class Abilities {
    /** instabuild (creative): items take no damage. */
    public boolean f_35937_;
}
