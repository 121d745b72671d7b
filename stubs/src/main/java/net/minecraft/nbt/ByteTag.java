// Stand-in for Minecraft's ByteTag (net.minecraft.nbt): an immutable byte value, type id 1.
package net.minecraft.nbt;

/**
 * Unlike Minecraft's ByteTag, this has no equals, so two tags with the same byte are unequal.
 */
public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public byte getAsByte() {
        return value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
