// Stand-in for Minecraft's EditBox (net.minecraft.client.gui.components).
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setMaxLength: also truncates the current value. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        value = cut(value);
    }

    /** setValue: only if the filter accepts it, cut to the max length. */
    public void m_94144_(String text) {
        // The stub has no cursor to move and no responder to notify, where the game's setValue
        // does both.
        if (text != null && filter.test(text)) {
            value = cut(text);
        }
    }

    /** getValue. */
    public String m_94155_() {
        return value;
    }

    /** setFilter. */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setEditable. */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /** setTextColor. */
    public void m_94202_(int color) {
        this.textColor = color;
    }

    /** Internal: typing that replaces the whole text; returns whether the value changed. */
    public boolean type(String text) {
        if (!editable || text == null) {
            return false;
        }
        String next = cut(text);
        if (!filter.test(next) || next.equals(value)) {
            return false;
        }
        value = next;
        return true;
    }

    private String cut(String text) {
        return text.length() > maxLength ? text.substring(0, Math.max(0, maxLength)) : text;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280056_(font, value, x + 4, y + (height - 8) / 2, editable ? textColor : 0x707070, true);
    }

    @Override
    public String describe() {
        return "editbox " + quoted(value) + (editable ? " editable" : " read-only") + (f_93623_ ? "" : " inactive");
    }
}
