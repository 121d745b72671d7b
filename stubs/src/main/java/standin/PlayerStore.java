// Stand-in game's memory for the optional mods' stand-ins: one value per player on each server (world).
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;

public final class PlayerStore<T> {
    private final Map<MinecraftServer, Map<UUID, T>> values = new WeakHashMap<>();
    private final Supplier<T> factory;

    public PlayerStore(Supplier<T> factory) {
        this.factory = factory;
    }

    /** The entity's value on the server it is on, made on first use; empty for an entity on no server. */
    public LazyOptional<T> get(LivingEntity entity) {
        MinecraftServer server = entity.m_9236_().m_7654_();
        if (server == null) {
            return LazyOptional.empty();
        }
        UUID id = entity.m_20148_();
        return LazyOptional.of(() -> {
            synchronized (values) {
                return values.computeIfAbsent(server, s -> new HashMap<>()).computeIfAbsent(id, key -> factory.get());
            }
        });
    }
}
