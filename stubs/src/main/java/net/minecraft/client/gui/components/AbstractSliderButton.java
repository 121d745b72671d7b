// Stand-in for Minecraft's AbstractSliderButton (net.minecraft.client.gui.components).
package net.minecraft.client.gui.components;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** value, 0..1. */
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** updateMessage: called after the value changes. */
    protected abstract void m_5695_();

    /** applyValue: called after the value changes. */
    protected abstract void m_5697_();

    /** Internal: moves the slider to value (clamped to 0..1). */
    public void slideTo(double value) {
        f_93577_ = Math.max(0.0D, Math.min(1.0D, value));
        m_5695_();
        m_5697_();
    }

    @Override
    public String describe() {
        return "slider " + quoted(label()) + String.format(Locale.ROOT, " %.3f", f_93577_) + (f_93623_ ? "" : " inactive");
    }
}
