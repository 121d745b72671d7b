/*
 * Registers, under the worldlink namespace, one block entity type that creates
 * WorldLinkPortalBlockEntity instances for the portal core block from ModBlocks.
 */
package com.lanlevio.worldlink.registry;

import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlockEntities {

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(
                    ForgeRegistries.BLOCK_ENTITY_TYPES,
                    "worldlink"
            );

    /**
     * The supplier runs only when the registry fires, so ModBlocks.WORLDLINK_PORTAL_CORE.get()
     * needs the block entry already registered; reading this field's value before registration
     * would fail.
     */
    public static final RegistryObject<BlockEntityType<WorldLinkPortalBlockEntity>> WORLDLINK_PORTAL =
            BLOCK_ENTITIES.register("worldlink_portal", () ->
                    BlockEntityType.Builder.m_155273_(
                            WorldLinkPortalBlockEntity::new,
                            ModBlocks.WORLDLINK_PORTAL_CORE.get()
                    ).m_58966_(null)
            );

    private ModBlockEntities() {
    }
}
