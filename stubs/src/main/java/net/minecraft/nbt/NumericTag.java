// Stand-in for Minecraft's NumericTag (net.minecraft.nbt): the common type of the number tags (ids 1-6).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();
}
