// Stand-in for the Curios mod's CuriosApi (top.theillusivec4.curios.api): a player's curios inventory.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;
import standin.PlayerStore;
import top.theillusivec4.curios.api.type.capability.CuriosItemHandler;

public final class CuriosApi {
    /** Each server (world) keeps its own players' curios, in memory. */
    private static final PlayerStore<CuriosItemHandler> INVENTORIES = new PlayerStore<>(CuriosItemHandler::new);

    private CuriosApi() {
    }

    /** The entity's curios inventory on the server it is on; empty for an entity on no server. */
    public static LazyOptional<CuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return INVENTORIES.get(entity);
    }
}
