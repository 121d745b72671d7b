// Stand-in for Sophisticated Backpacks' BackpackItem (net.p3pp3rf1y.sophisticatedbackpacks.backpack): the backpack item.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public class BackpackItem extends Item {
    /** The backpack, registered as sophisticatedbackpacks:backpack when this class is first used. */
    public static final BackpackItem BACKPACK = new BackpackItem();

    static {
        ForgeRegistries.ITEMS.register(new ResourceLocation("sophisticatedbackpacks", "backpack"), BACKPACK);
    }

    public BackpackItem() {
        super(new Item.Properties());
    }
}
