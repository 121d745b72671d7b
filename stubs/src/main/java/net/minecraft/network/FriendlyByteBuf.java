// Stand-in for Minecraft's FriendlyByteBuf (net.minecraft.network): packet fields over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps a netty ByteBuf rather than extending it as vanilla does, so only the few netty-named
 * methods below are available.
 */
public class FriendlyByteBuf {
    private static final int MAX_RESOURCE_LOCATION_LENGTH = 32767;

    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) {
        this.buf = buf;
    }

    /** A copy of the readable bytes; the reader index does not move. */
    public byte[] toByteArray() {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return bytes;
    }

    // ---- VarInt: 7 bits per byte, low groups first, high bit set while more follow

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    // ---- fields

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        buf.writeLong(pos.m_121878_());
        return this;
    }

    public BlockPos m_130135_() {
        return BlockPos.m_122022_(buf.readLong());
    }

    /** UTF-8 with a VarInt byte-length prefix; at most maxLength chars (and 3 bytes per char). */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + text.length() + " characters, max "
                    + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        long maxBytes = (long) maxLength * 3;
        if (bytes.length > maxBytes) {
            throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max "
                    + maxBytes + ")");
        }
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) {
        int length = readVarInt();
        long maxBytes = (long) maxLength * 3;
        if (length > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxBytes + ")");
        }
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalStateException("The received encoded string buffer length is not valid (" + length + ")");
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        writeVarInt(value.ordinal());
        return this;
    }

    /**
     * An out-of-range ordinal throws IllegalStateException here, while vanilla indexes the
     * constants array directly and so throws ArrayIndexOutOfBoundsException.
     */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        int ordinal = readVarInt();
        T[] constants = type.getEnumConstants();
        if (ordinal < 0 || ordinal >= constants.length) {
            throw new IllegalStateException("Bad ordinal " + ordinal + " for " + type.getSimpleName());
        }
        return constants[ordinal];
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        long most = buf.readLong();
        return new UUID(most, buf.readLong());
    }

    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130072_(id.toString(), MAX_RESOURCE_LOCATION_LENGTH);
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(MAX_RESOURCE_LOCATION_LENGTH));
    }

    /** VarInt length, then the bytes. */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public byte[] m_130101_(int maxSize) {
        int length = readVarInt();
        if (length > maxSize) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
        }
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalStateException("ByteArray with size " + length + " is not valid (readable "
                    + buf.readableBytes() + ")");
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    // ---- netty-named fields

    public FriendlyByteBuf writeBoolean(boolean value) {
        buf.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public FriendlyByteBuf writeInt(int value) {
        buf.writeInt(value);
        return this;
    }

    public int readInt() {
        return buf.readInt();
    }

    public FriendlyByteBuf writeFloat(float value) {
        buf.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return buf.readFloat();
    }
}
