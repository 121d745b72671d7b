// Stand-in for Forge's FMLJavaModLoadingContext (net.minecraftforge.fml.javafmlmod): given to the mod constructor.
package net.minecraftforge.fml.javafmlmod;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class FMLJavaModLoadingContext {
    private final String modId;
    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(String modId, IEventBus modEventBus) {
        this.modId = modId;
        this.modEventBus = modEventBus;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Loads `<gamedir>/config/<modid>-<type>.toml` into the spec (written with defaults if missing). */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        Path file = FMLPaths.GAMEDIR.get().resolve("config").resolve(modId + "-" + type.extension() + ".toml");
        spec.load(file);
    }
}
