// Stand-in for Minecraft's NbtIo (net.minecraft.nbt): binary NBT inside GZIP, as vanilla files hold it.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /** Writes the root compound (type 10, empty name, payload) in gzip; the gzip stream is finished on return. */
    public static void m_128947_(CompoundTag tag, OutputStream stream) throws IOException {
        // The caller's stream stays open here, whereas Minecraft's NbtIo closes it once the tag is
        // written.
        GZIPOutputStream gzip = new GZIPOutputStream(stream);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
        out.writeByte(10);
        out.writeUTF("");
        writePayload(tag, out);
        out.flush();
        gzip.finish();
        stream.flush();
    }

    /** Reads what {@link #m_128947_} wrote; any malformed input gives an IOException. */
    public static CompoundTag m_128939_(InputStream stream) throws IOException {
        // Unlike Minecraft, which closes the stream and wraps read failures in a
        // ReportedException, this leaves the stream open and turns runtime failures into an
        // IOException.
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
            if (in.readByte() != 10) {
                throw new IOException("Root tag must be a named compound tag");
            }
            in.readUTF();
            return (CompoundTag) readPayload((byte) 10, in, 0);
        } catch (RuntimeException e) {
            throw new IOException("Malformed NBT data", e);
        }
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag.getId()) {
            case 1 -> out.writeByte(((ByteTag) tag).getAsByte());
            case 2 -> out.writeShort(((ShortTag) tag).getAsShort());
            case 3 -> out.writeInt(((IntTag) tag).getAsInt());
            case 4 -> out.writeLong(((LongTag) tag).getAsLong());
            case 5 -> out.writeFloat(((FloatTag) tag).getAsFloat());
            case 6 -> out.writeDouble(((DoubleTag) tag).getAsDouble());
            case 7 -> {
                byte[] data = ((ByteArrayTag) tag).getAsByteArray();
                out.writeInt(data.length);
                out.write(data);
            }
            case 8 -> out.writeUTF(((StringTag) tag).getAsString());
            case 9 -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.getElementType());
                out.writeInt(list.size());
                for (Tag element : list) {
                    writePayload(element, out);
                }
            }
            case 10 -> {
                CompoundTag compound = (CompoundTag) tag;
                for (String key : compound.m_128431_()) {
                    Tag value = compound.m_128423_(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(0);
            }
            case 11 -> {
                int[] data = ((IntArrayTag) tag).getAsIntArray();
                out.writeInt(data.length);
                for (int value : data) {
                    out.writeInt(value);
                }
            }
            case 12 -> {
                long[] data = ((LongArrayTag) tag).getAsLongArray();
                out.writeInt(data.length);
                for (long value : data) {
                    out.writeLong(value);
                }
            }
            default -> throw new IOException("Unknown tag type " + tag.getId());
        }
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("NBT tree is too deep (over " + MAX_DEPTH + ")");
        }
        return switch (type) {
            case 1 -> ByteTag.valueOf(in.readByte());
            case 2 -> ShortTag.valueOf(in.readShort());
            case 3 -> IntTag.valueOf(in.readInt());
            case 4 -> LongTag.valueOf(in.readLong());
            case 5 -> FloatTag.valueOf(in.readFloat());
            case 6 -> DoubleTag.valueOf(in.readDouble());
            case 7 -> readByteArray(in);
            case 8 -> StringTag.valueOf(in.readUTF());
            case 9 -> readList(in, depth);
            case 10 -> readCompound(in, depth);
            case 11 -> readIntArray(in);
            case 12 -> readLongArray(in);
            default -> throw new IOException("Unknown tag type " + type);
        };
    }

    private static ListTag readList(DataInput in, int depth) throws IOException {
        byte elementType = in.readByte();
        int length = readLength(in);
        if (length > 0 && (elementType < 1 || elementType > 12)) {
            throw new IOException("Bad list element type " + elementType);
        }
        ListTag list = new ListTag();
        for (int i = 0; i < length; i++) {
            list.add(readPayload(elementType, in, depth + 1));
        }
        return list;
    }

    private static CompoundTag readCompound(DataInput in, int depth) throws IOException {
        CompoundTag compound = new CompoundTag();
        for (byte childType = in.readByte(); childType != 0; childType = in.readByte()) {
            String key = in.readUTF();
            compound.m_128365_(key, readPayload(childType, in, depth + 1));
        }
        return compound;
    }

    // Arrays grow while they are read, so a corrupt length hits the end of input before a huge allocation.

    private static ByteArrayTag readByteArray(DataInput in) throws IOException {
        int length = readLength(in);
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 65536));
        byte[] chunk = new byte[8192];
        for (int left = length; left > 0; left -= chunk.length) {
            int count = Math.min(left, chunk.length);
            in.readFully(chunk, 0, count);
            data.write(chunk, 0, count);
        }
        return new ByteArrayTag(data.toByteArray());
    }

    private static IntArrayTag readIntArray(DataInput in) throws IOException {
        int length = readLength(in);
        int[] data = new int[Math.min(length, 1024)];
        for (int i = 0; i < length; i++) {
            if (i == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(length, 2L * data.length));
            }
            data[i] = in.readInt();
        }
        return new IntArrayTag(data);
    }

    private static LongArrayTag readLongArray(DataInput in) throws IOException {
        int length = readLength(in);
        long[] data = new long[Math.min(length, 1024)];
        for (int i = 0; i < length; i++) {
            if (i == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(length, 2L * data.length));
            }
            data[i] = in.readLong();
        }
        return new LongArrayTag(data);
    }

    private static int readLength(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative length " + length);
        }
        return length;
    }
}
