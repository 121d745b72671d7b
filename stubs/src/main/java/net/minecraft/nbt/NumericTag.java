// Stand-in for Minecraft's NumericTag (net.minecraft.nbt): the common type of the number tags (ids 1-6).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    /** Number tags are immutable: the copy is the tag itself. */
    @Override
    public NumericTag m_6426_() {
        return this;
    }

    /** Equal when of the same tag type holding the same number (floats and doubles compared by their bits). */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }
}
