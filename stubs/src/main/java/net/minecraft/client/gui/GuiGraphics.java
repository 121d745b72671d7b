// Stand-in for Minecraft's GuiGraphics (net.minecraft.client.gui): records what a screen draws.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics() {
    }

    /** drawCenteredString(font, text, x, y, color). */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    /** drawString(font, text, x, y, color, shadow); returns the x after the text (6 pixels a character here). */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
        return x + 6 * text.length();
    }

    /** fill(x1, y1, x2, y2, argb): not recorded. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** Internal: every text drawn, in draw order. */
    public List<String> drawnText() {
        return new ArrayList<>(texts);
    }
}
