// Stand-in for Minecraft's InteractionResult (net.minecraft.world).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
