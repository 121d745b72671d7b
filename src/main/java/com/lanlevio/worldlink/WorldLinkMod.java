/*
 * Entry point that attaches WorldLink's block, item and block-entity registers to the mod event
 * bus, subscribes this instance to the game-wide Forge bus, registers the common config and the
 * network, and logs the result of WorldLinkTransferRelaySelfTest.run(). For each of four optional
 * mods that is loaded, it registers that mod's built-in player-data handler through WorldLinkAPI,
 * so built-in handlers pass the same validation and adapter as any other handler. It then compares
 * the registry's handler count with the number of loaded optional mods and logs the outcome.
 */
package com.lanlevio.worldlink;

import com.lanlevio.worldlink.api.WorldLinkAPI;
import com.lanlevio.worldlink.config.WorldLinkConfig;
import com.lanlevio.worldlink.network.WorldLinkNetwork;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferRegistry;
import com.lanlevio.worldlink.player.capability.WorldLinkCuriosTransferHandler;
import com.lanlevio.worldlink.player.capability.WorldLinkProjectMmoTransferHandler;
import com.lanlevio.worldlink.player.capability.WorldLinkSophisticatedBackpacksTransferHandler;
import com.lanlevio.worldlink.player.capability.WorldLinkToolBeltTransferHandler;
import com.lanlevio.worldlink.player.transfer.WorldLinkTransferRelaySelfTest;
import com.lanlevio.worldlink.registry.ModBlockEntities;
import com.lanlevio.worldlink.registry.ModBlocks;
import com.lanlevio.worldlink.registry.ModItems;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(WorldLinkMod.MOD_ID)
public class WorldLinkMod {
    public static final String MOD_ID = "worldlink";
    public static final String MOD_NAME = "WorldLink";
    public static final String VERSION = "0.2.2";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    public WorldLinkMod(FMLJavaModLoadingContext context) {
        // Deferred registers must be attached to the mod event bus here, during construction, so
        // they are in place before the registry events fire.
        IEventBus modEventBus = context.getModEventBus();

        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        // The Forge bus is the game-wide bus, separate from the mod bus that the registers above
        // use.
        MinecraftForge.EVENT_BUS.register(this);

        context.registerConfig(ModConfig.Type.COMMON, WorldLinkConfig.SPEC);
        WorldLinkNetwork.register();

        // The self-test only decides whether PASS or FAIL is logged. Construction carries on
        // either way.
        LOGGER.info(
                "[WorldLink] Client relay authentication self-test: {}",
                WorldLinkTransferRelaySelfTest.run() ? "PASS" : "FAIL"
        );

        // Each integration is keyed by the other mod's loader id, and its handler is registered
        // only when that mod is present. A failed registration is logged and returns false rather
        // than throwing, so one bad integration does not stop the rest.
        boolean projectMmoLoaded = ModList.get().isLoaded("pmmo");
        if (projectMmoLoaded) {
            LOGGER.info("[WorldLink] Project MMO detected.");

            boolean registered = WorldLinkAPI.registerPlayerDataHandler(
                    WorldLinkProjectMmoTransferHandler.INSTANCE
            );

            LOGGER.info(
                    "[WorldLink] Project MMO player-data handler registration: {}",
                    registered ? "PASS" : "FAIL"
            );
        }

        boolean sophisticatedBackpacksLoaded = ModList.get().isLoaded(
                "sophisticatedbackpacks"
        );
        if (sophisticatedBackpacksLoaded) {
            LOGGER.info("[WorldLink] Sophisticated Backpacks detected.");

            boolean registered = WorldLinkAPI.registerPlayerDataHandler(
                    WorldLinkSophisticatedBackpacksTransferHandler.INSTANCE
            );

            LOGGER.info(
                    "[WorldLink] Sophisticated Backpacks player-data handler registration: {}",
                    registered ? "PASS" : "FAIL"
            );
        }

        boolean curiosLoaded = ModList.get().isLoaded("curios");
        if (curiosLoaded) {
            LOGGER.info("[WorldLink] Curios detected.");

            boolean registered = WorldLinkAPI.registerPlayerDataHandler(
                    WorldLinkCuriosTransferHandler.INSTANCE
            );

            LOGGER.info(
                    "[WorldLink] Curios player-data handler registration: {}",
                    registered ? "PASS" : "FAIL"
            );
        }

        boolean toolBeltLoaded = ModList.get().isLoaded("toolbelt");
        if (toolBeltLoaded) {
            LOGGER.info("[WorldLink] Tool Belt detected.");

            boolean registered = WorldLinkAPI.registerPlayerDataHandler(
                    WorldLinkToolBeltTransferHandler.INSTANCE
            );

            LOGGER.info(
                    "[WorldLink] Tool Belt dedicated-slot player-data handler registration: {}",
                    registered ? "PASS" : "FAIL"
            );

            // The Tool Belt handler covers only the belt's dedicated slot. When Curios is also
            // loaded, belts in ordinary Curios slots travel with the worldlink:curios handler, as
            // the log line says.
            if (curiosLoaded) {
                LOGGER.info(
                        "[WorldLink] Tool Belt normal Curios-slot compatibility is provided by worldlink:curios."
                );
            }
        }

        // For example, with Curios and Tool Belt loaded the expected count is 2. An actual count
        // of 3 still passes, because the registry may already hold handlers registered before this
        // point. Only a count below the expected number is reported as an error.
        int actualHandlerCount = WorldLinkCapabilityTransferRegistry.getRegisteredHandlerCount();
        int expectedBuiltInHandlerCount =
                (projectMmoLoaded ? 1 : 0)
                        + (sophisticatedBackpacksLoaded ? 1 : 0)
                        + (curiosLoaded ? 1 : 0)
                        + (toolBeltLoaded ? 1 : 0);

        LOGGER.info(
                "[WorldLink] Capability transfer handlers registered so far: {}",
                actualHandlerCount
        );

        if (actualHandlerCount >= expectedBuiltInHandlerCount) {
            LOGGER.info("[WorldLink] Built-in player-data handler registration: PASS");
        } else {
            LOGGER.error("[WorldLink] Built-in player-data handler registration: FAIL");
            LOGGER.error(
                    "[WorldLink] Minimum expected handlers: {}",
                    expectedBuiltInHandlerCount
            );
            LOGGER.error(
                    "[WorldLink] Actual handlers: {}",
                    actualHandlerCount
            );
        }

        // The banner is printed whatever the handler check above decided.
        LOGGER.info("========================================");
        LOGGER.info("        WORLDLINK INITIALIZED");
        LOGGER.info("        VERSION {}", VERSION);
        LOGGER.info("        PLAYER-DATA API READY");
        LOGGER.info("========================================");
    }
}
