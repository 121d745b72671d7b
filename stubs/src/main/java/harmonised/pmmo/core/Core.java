// Stand-in for Project MMO's Core (harmonised.pmmo.core): the mod's state for one server.
package harmonised.pmmo.core;

import java.util.Map;
import java.util.WeakHashMap;

import harmonised.pmmo.storage.PmmoSavedData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class Core {
    /** One Core per server (world), in memory; levels on no server share one. */
    private static final Map<MinecraftServer, Core> CORES = new WeakHashMap<>();

    private final PmmoSavedData data = new PmmoSavedData();

    private Core() {
    }

    /** The Core of the server the level belongs to. */
    public static Core get(Level level) {
        synchronized (CORES) {
            return CORES.computeIfAbsent(level.m_7654_(), server -> new Core());
        }
    }

    public PmmoSavedData getData() {
        return data;
    }
}
