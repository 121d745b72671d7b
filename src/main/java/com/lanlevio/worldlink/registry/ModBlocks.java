/*
 * Declares the worldlink block register and its one entry, the portal core, a WorldLinkPortalBlock
 * built lazily from a chain of block properties.
 */
package com.lanlevio.worldlink.registry;

import com.lanlevio.worldlink.block.WorldLinkPortalBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "worldlink");

    /**
     * The lambda state -> 15 returns 15 for every block state. ModItems and ModBlockEntities call
     * get() on this entry inside their own suppliers, so this block must be registered before
     * items and block entity types.
     */
    public static final RegistryObject<Block> WORLDLINK_PORTAL_CORE =
            BLOCKS.register("worldlink_portal_core", () ->
                    new WorldLinkPortalBlock(
                            BlockBehaviour.Properties.m_284310_()
                                    .m_60913_(1.5F, 6.0F)
                                    .m_60918_(SoundType.f_56742_)
                                    .m_60953_(state -> 15)
                                    .m_60955_()
                    )
            );

    private ModBlocks() {
    }
}
