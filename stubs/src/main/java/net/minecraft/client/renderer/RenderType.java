// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TRANSLUCENT_EMISSIVE = new HashMap<>();

    private final String name;
    private final ResourceLocation texture;

    /**
     * Holds only a name and texture; Minecraft's type also carries shader, transparency, cull and
     * overlay state.
     */
    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** entityTranslucentEmissive(texture): one instance per texture. */
    public static synchronized RenderType m_234338_(ResourceLocation texture) {
        String key = texture.getNamespace() + ":" + texture.getPath();
        return TRANSLUCENT_EMISSIVE.computeIfAbsent(key, k -> new RenderType("entity_translucent_emissive", texture));
    }

    /** Internal: the texture this type draws with. */
    public ResourceLocation getTexture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + "(" + texture.getNamespace() + ":" + texture.getPath() + ")";
    }
}
