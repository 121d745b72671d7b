// Stand-in for Sophisticated Backpacks' BackpackStorage (net.p3pp3rf1y.sophisticatedbackpacks.backpack): backpack contents by UUID on one server.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class BackpackStorage {
    /** Each server (world) keeps its own backpack contents, in memory. */
    private static final Map<MinecraftServer, BackpackStorage> STORAGES = new WeakHashMap<>();

    private final Map<UUID, CompoundTag> contents = new HashMap<>();

    /**
     * The storage of the server the client is on (this JVM's one client decides which of its
     * servers "the" server is); null when the client is on none.
     */
    public static BackpackStorage get() {
        Connection connection = Minecraft.m_91087_().connection();
        return connection == null ? null : of(connection.server);
    }

    /** The storage of that server. */
    public static BackpackStorage of(MinecraftServer server) {
        synchronized (STORAGES) {
            return STORAGES.computeIfAbsent(server, s -> new BackpackStorage());
        }
    }

    /** The stored contents (live tag), an empty one stored first if there is none. */
    public synchronized CompoundTag getOrCreateBackpackContents(UUID id) {
        return contents.computeIfAbsent(id, key -> new CompoundTag());
    }

    public synchronized void removeBackpackContents(UUID id) {
        contents.remove(id);
    }

    public synchronized void setBackpackContents(UUID id, CompoundTag tag) {
        contents.put(id, tag);
    }

    /** The stored contents, or null when none are stored (does not create). */
    public synchronized CompoundTag peekBackpackContents(UUID id) {
        return contents.get(id);
    }
}
