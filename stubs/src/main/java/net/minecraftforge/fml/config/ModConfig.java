// Stand-in for Forge's ModConfig (net.minecraftforge.fml.config): only its Type enum is used.
package net.minecraftforge.fml.config;

import java.util.Locale;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER;

        /** File name part: `<modid>-<extension>.toml`. */
        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
