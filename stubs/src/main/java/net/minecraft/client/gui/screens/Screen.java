// Stand-in for Minecraft's Screen (net.minecraft.client.gui.screens).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private final Component title;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /** minecraft. */
    protected Minecraft f_96541_;
    /** font. */
    protected Font f_96547_;
    /** width. */
    public int f_96543_;
    /** height. */
    public int f_96544_;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Internal: run by setScreen (and on every re-init): size, font, client, no widgets, then m_7856_. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96543_ = width;
        this.f_96544_ = height;
        this.f_96547_ = new Font();
        widgets.clear();
        m_7856_();
    }

    /** Internal: the added widgets, in order. */
    public List<AbstractWidget> widgets() {
        return Collections.unmodifiableList(widgets);
    }

    public Component getTitle() {
        return title;
    }

    /** init: the screen adds its widgets. */
    protected void m_7856_() {
    }

    /** addRenderableWidget. */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** render: draws every added widget. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground: nothing to draw here. */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** isPauseScreen. */
    public boolean m_7043_() {
        return true;
    }

    /** onClose: closes the screen. */
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(null);
    }
}
