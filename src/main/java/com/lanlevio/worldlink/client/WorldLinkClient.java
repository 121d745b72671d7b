/*
 * Registers the renderer for the WorldLink portal block entity type with Forge's mod event bus, on
 * the client side only.
 */
package com.lanlevio.worldlink.client;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.registry.ModBlockEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "worldlink",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
public final class WorldLinkClient {
    private WorldLinkClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The type is looked up with get() inside the event handler because registry objects are
        // only usable once registration has run; the renderer constructor is passed as the
        // factory.
        event.registerBlockEntityRenderer(
                ModBlockEntities.WORLDLINK_PORTAL.get(),
                WorldLinkPortalRenderer::new
        );

        WorldLinkMod.LOGGER.info("[WorldLink] Portal renderer registered.");
    }
}
