// Stand-in for the Curios mod's CuriosApi (top.theillusivec4.curios.api): a player's curios inventory.
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.CuriosItemHandler;

public final class CuriosApi {
    /** Each server (world) keeps its own players' curios, in memory. */
    private static final Map<MinecraftServer, Map<UUID, CuriosItemHandler>> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    /** The entity's curios inventory on the server it is on; empty for an entity on no server. */
    public static LazyOptional<CuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        MinecraftServer server = entity instanceof ServerPlayer player
                ? player.getServer() : entity.m_9236_().m_7654_();
        if (server == null) {
            return LazyOptional.empty();
        }
        UUID id = entity.m_20148_();
        return LazyOptional.of(() -> {
            synchronized (INVENTORIES) {
                return INVENTORIES.computeIfAbsent(server, s -> new HashMap<>())
                        .computeIfAbsent(id, key -> new CuriosItemHandler());
            }
        });
    }
}
