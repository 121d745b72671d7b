// Stand-in for Minecraft's LongTag (net.minecraft.nbt): an immutable long value, type id 4.
package net.minecraft.nbt;

/**
 * Unlike Minecraft's LongTag, this has no equals, so two tags with the same long are unequal.
 */
public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    public long getAsLong() {
        return value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
