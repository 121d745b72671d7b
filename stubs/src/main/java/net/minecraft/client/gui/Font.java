// Stand-in for Minecraft's Font (net.minecraft.client.gui).
package net.minecraft.client.gui;

public class Font {
    public Font() {
    }
}
