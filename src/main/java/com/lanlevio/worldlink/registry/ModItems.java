/*
 * Registers the item form of the portal core block under the same registry name the block uses.
 */
package com.lanlevio.worldlink.registry;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "worldlink");

    /**
     * get() is deferred into the supplier so it runs after blocks are registered; Item.Properties
     * stay at defaults.
     */
    public static final RegistryObject<Item> WORLDLINK_PORTAL_CORE =
            ITEMS.register("worldlink_portal_core", () ->
                    new BlockItem(
                            ModBlocks.WORLDLINK_PORTAL_CORE.get(),
                            new Item.Properties()
                    )
            );

    private ModItems() {
    }
}
