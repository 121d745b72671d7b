// Stand-in for Minecraft's Items (net.minecraft.world.item): the vanilla items the mod and the console name.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item f_42409_ = register("flint_and_steel", new Item(new Item.Properties().durability(64)));

    private Items() {
    }

    private static Item register(String path, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", path), item);
        return item;
    }

    /**
     * The registered item with this id ("ns:path", namespace minecraft if left out). An unknown minecraft id gets a
     * new plain item (a BlockItem when a block of that id is registered); any other unknown or invalid id gives
     * null.
     */
    public static synchronized Item byId(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            return null;
        }
        if (ForgeRegistries.ITEMS.containsKey(location)) {
            return ForgeRegistries.ITEMS.getValue(location);
        }
        if (!"minecraft".equals(location.getNamespace())) {
            return null;
        }
        Item item;
        if (ForgeRegistries.BLOCKS.containsKey(location)) {
            Block block = ForgeRegistries.BLOCKS.getValue(location);
            item = new BlockItem(block, new Item.Properties());
        } else {
            item = new Item(new Item.Properties());
        }
        ForgeRegistries.ITEMS.register(location, item);
        return item;
    }
}
