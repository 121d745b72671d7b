// Stand-in for Minecraft's AbstractWidget (net.minecraft.client.gui.components).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /** active: inactive widgets ignore clicks. */
    public boolean f_93623_ = true;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setMessage. */
    public void m_93666_(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    /** Internal: a click; runs the widget's action if it is active. */
    public boolean click() {
        if (!f_93623_) {
            return false;
        }
        onClick();
        return true;
    }

    /** Internal: e.g. {@code button "Save" active}. */
    public abstract String describe();

    /** render: the widget records its label or value through the graphics. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderWidget(graphics, x, y, width, height);
    }

    protected void onClick() {
    }

    /** The label, centred; grey when inactive. */
    protected void renderWidget(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280653_(null, getMessage(), x + width / 2, y + (height - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    static String quoted(String text) {
        return "\"" + text + "\"";
    }

    String label() {
        return message == null ? "" : message.getString();
    }
}
